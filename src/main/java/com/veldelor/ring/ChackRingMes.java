/*
 * Builds one count request URL for each channel of each logged-in device and runs each request as
 * a getNet task on a thread pool. Each request starts from the last alarm id stored for that
 * device and channel in the TongdaoRing preferences. The login info is copied from MyApplication
 * when the object is made, so a later login is not seen. Each call makes a new pool.
 */
package com.veldelor.ring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import so.eliu.hy.LoginInfo;
import so.eliu.hy.MyApplication;

public class ChackRingMes {

	public LoginInfo mLoginInfo;

	public ChackRingMes() {
		mLoginInfo=MyApplication.mLoginInfo;

	}

	@SuppressLint("NewApi")
	public void chackNewRing(Context context) {

		SharedPreferences sp = context.getSharedPreferences("TongdaoRing", Context.MODE_APPEND);

		BlockingQueue<Runnable> bq = new LinkedBlockingDeque<Runnable>();
		// With an unbounded queue the pool never grows past its 3 core threads; further tasks wait
		// in the queue.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 20, 1, TimeUnit.SECONDS, bq);
		if (mLoginInfo != null) {
			for (int i = 0; i < mLoginInfo.devices.size(); i++) {
				for (int j = 0; j < mLoginInfo.devices.get(i).channels.size(); j++) {

					// Key is device id, a dash and the channel index, e.g. "12-0"; with no stored
					// id the count starts from "0".
					String lastNum = sp.getString(mLoginInfo.devices.get(i).id + "-" + j, null);                      //key: 设备id+通道号---value:最新一条报警的id
					if (lastNum == null) {
						lastNum = "0";
					}
					if (mLoginInfo.devices.get(i).ASip == null || mLoginInfo.devices.get(i).ASip.equals("0.0.0.0"))
						break;
					String urlStr = "http://" + mLoginInfo.devices.get(i).ASip + ":" + mLoginInfo.devices.get(i).ASport
							+ "/Count/" + mLoginInfo.devices.get(i).id + "/"+mLoginInfo.devices.get(i).channels.get(j).channelport+"/"
							+ lastNum + "/" + mLoginInfo.devices.get(i).code + "/" + mLoginInfo.devices.get(i).acode
							+ "?t";
					// The device and channel indexes go along with the URL.
					pool.execute(new getNet(urlStr, i, j));
				}

			}
		}
		// The requests already given still run; the threads end once they are done.
		pool.shutdown();
	}

}
