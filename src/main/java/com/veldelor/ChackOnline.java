/*
 * Checks channel status by sending an HTTP GET to each device's Check path on a cached thread
 * pool. It checks either every channel of one device (isOne with postion) or every channel of
 * every logged-in device. Each task parses the JSON reply and writes the result and alarm flags
 * into the shared MyApplication.mLoginInfo channel, using the indices captured when it was
 * scheduled. It then increments MyApplication.num under a class lock and notifies whichever
 * screens have a live static instance.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.LiuwenhaoMapViewActivity;
import so.eliu.hy.LoginInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.sqcto.SqCtoPlayer;

public class ChackOnline {
	/* 已发起请求的通道数 */
	static int requestCount = 0;
	/**
	 * Captured at construction and written back to MyApplication after each result.
	 */
	LoginInfo mLoginInfo = MyApplication.mLoginInfo;
	private boolean isOne;
	private int postion;

	public ChackOnline() {
	}

	public ChackOnline(boolean isOne, int postion) {
		this.isOne = isOne;
		this.postion = postion;
	}

	@SuppressLint("NewApi")
	public void chack() {
		// A new pool is created on each call, so results arrive in any order.
		ExecutorService pool = Executors.newCachedThreadPool();
		if (mLoginInfo != null) {
			if (isOne) {
				for (int i = 0; i < mLoginInfo.devices.get(postion).channels
						.size(); i++) {
					String url = "http://"
							+ mLoginInfo.devices.get(postion).ip
							+ ":"
							+ mLoginInfo.devices.get(postion).port
							+ "/Check/"
							+ mLoginInfo.devices.get(postion).id
							+ "/"
							+ mLoginInfo.devices.get(postion).channels.get(i).channelport
							+ "/" + mLoginInfo.devices.get(postion).code + "/"
							+ mLoginInfo.devices.get(postion).acode + "?t";

					pool.execute(new getNet(url, postion, i));
				}
			} else {
				// isChack and Over are touched only in the all-devices mode.
				MyApplication.isChack = true;

				for (int i = 0; i < mLoginInfo.devices.size(); i++) {
					for (int j = 0; j < mLoginInfo.devices.get(i).channels
							.size(); j++) {
						// Over counts every channel scheduled, including ones that run() later
						// skips without calling setValues.
						MyApplication.Over += 1;
						String url = "http://" + mLoginInfo.devices.get(i).ip
								+ ":" + mLoginInfo.devices.get(i).port
								+ "/Check/" + mLoginInfo.devices.get(i).id
								+ "/"
								+ mLoginInfo.devices.get(i).channels.get(j).channelport
								+ "/" + mLoginInfo.devices.get(i).code + "/"
								+ mLoginInfo.devices.get(i).acode + "?t";
						pool.execute(new getNet(url, i, j));
						requestCount++;
					}
				}
			}
		}
	}

	class getNet implements Runnable {
		String str;
		private int i;
		private int j;

		public getNet(String str, int i, int j) {
			this.str = str;
			this.i = i;
			this.j = j;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				if (str != null) {
					// 地址或端口为空的设备不检测
					if (str.subSequence(7, 16).equals("0.0.0.0:0")) {
						return;
					} else {
						if(str.split(":")[2].split("/")[0].equals("0")){
							return;
						}
					}
				}

				URL url = new URL(str);

				conn = (HttpURLConnection) url
						.openConnection();

				conn.setConnectTimeout(5000);

				conn.setRequestMethod("GET");
				conn.connect();

				InputStream is = conn.getInputStream();
				byte[] b = new byte[1024];
				StringBuffer buffer = new StringBuffer();
				int len = -1;
				while ((len = is.read(b)) != -1) {
					buffer.append(new String(b, 0, len));
				}
				is.close();
				json(buffer.toString());

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		public void json(String string) {
			try {
				JSONObject jo = new JSONObject(string);
				String alarm = null;
				boolean isHasAlarm = false;

				// A reply without "result" throws JSONException, which is caught below, so
				// setValues and the num increment are skipped.
				String result = (String) jo.get("result");
				try {
					// "alarm" is optional, and when it is absent the flags stay untouched.
					alarm = jo.getString("alarm");
				} catch (Exception e) {
				}
				if (alarm != null) {
					isHasAlarm = true;
					JSONObject jo2 = new JSONObject(alarm);
					boolean isBufangOpen = jo2.getBoolean("status");
					String list = jo2.getString("list");
					JSONArray ja = new JSONArray(list);
					// The first list entry gives the Yidong flag and the second the Tantou flag,
					// so the list needs at least two entries.
					JSONObject first = new JSONObject(ja.get(0).toString());
					boolean isYidongOpen = first.getBoolean("enable");
					JSONObject second = new JSONObject(ja.get(1).toString());
					boolean isTantouOpen = second.getBoolean("enable");
					// Result "1" with status true and enables false and true becomes
					// "1-true-false-true", which setValues splits on '-'. A result containing '-'
					// would shift the fields.
					result += ("-" + isBufangOpen + "-" + isYidongOpen + "-" + isTantouOpen);
				}
				setValues(result, isHasAlarm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void setValues(String result, boolean isHasAlarm) {
			// The checks run on several threads at once.
			synchronized (ChackOnline.class) {
				MyApplication.num++;
			}
			if (isHasAlarm) {
				String[] result2 = result.split("-");
				// i and j are the device and channel indices fixed when the task was built.
				mLoginInfo.devices.get(i).channels.get(j).result = result2[0];

				mLoginInfo.devices.get(i).channels.get(j).isBufangOpen = Boolean
						.parseBoolean(result2[1]);

				mLoginInfo.devices.get(i).channels.get(j).isYidongOpen = Boolean
						.parseBoolean(result2[2]);

				mLoginInfo.devices.get(i).channels.get(j).isTantouOpen = Boolean
						.parseBoolean(result2[3]);
			} else {
				mLoginInfo.devices.get(i).channels.get(j).result = result;
			}
			MyApplication.mLoginInfo = mLoginInfo;

			if (isOne) {
				// In single-device mode the player also receives what 0 with the result string.
				if (SqCtoPlayer.instance != null) {
					Message message = Message.obtain();
					Bundle data = new Bundle();
					data.putString("result",
							mLoginInfo.devices.get(i).channels.get(j).result);
					message.setData(data);
					message.what = 0;
					SqCtoPlayer.instance.myHandler.sendMessage(message);
				}
			}

			// The grid screen gets what 200 with i and j so it can refresh one cell, and the map
			// screen just gets message 5.
			if (LiuwenhaoGridViewSelectActivity.instance != null) {
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putInt("i", i);
				data.putInt("j", j);
				msg.setData(data);
				msg.what = 200;
				LiuwenhaoGridViewSelectActivity.instance.freshHandler
						.sendMessage(msg);
			}

			if (LiuwenhaoMapViewActivity.instance != null) {
				LiuwenhaoMapViewActivity.instance.mHandler.sendEmptyMessage(5);
			}
		}
	}
}
