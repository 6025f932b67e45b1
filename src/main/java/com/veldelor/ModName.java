/*
 * Lets the user rename a video channel, first on a web service and then on the device itself.
 * onCreate copies the channel and device context from MyApplication's static fields and pre-fills
 * the edit box with the current name. sure builds a GET request from the stored credentials, the
 * channel ID and the URL-encoded new name, then runs ServiceRenameThread. Only when that reply's
 * ResultCode is "200" does it start DeviceRenameThread, which sends the rename to the device's own
 * ip and port. Both threads write the shared result field and then post message 0, which mHandler
 * shows as a toast on the UI thread.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

/**
 * 更改通道名
 */
public class ModName extends Activity {

	// 设备原来名字
	private String modDeviceName;
	private String modCode;
	private String modAcode;
	// 通道ID,在修改服务器名字的时候要用
	private String modchannalID;
	private String moddeviceID;
	private String port;
	private String ip;
	// 修改后的名字
	private String afterMod;
	/**
	 * Written by the worker threads and read by mHandler on the UI thread; it is always set before
	 * a message is posted.
	 */
	private String result;
	// 通道名
	private String channalName;
	// 通道号
	private int channalNum;
	// 用户输入的名称，utf转码和URL转码后的名称
	private String utf8Name;
	String encode;
	// 设备名分别用URL和utf编码
	String utf8DeviceName;
	private EditText et_modname;

	@SuppressLint("HandlerLeak")
	/* 显示请求结果 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), result,
				 Toast.LENGTH_SHORT).show();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modename);
		et_modname = (EditText) findViewById(R.id.et_modname);
		
		getIntent();
		// These values come only from MyApplication's static fields, so an earlier screen must
		// fill them before this activity starts.
		modchannalID = MyApplication.channalID;
		moddeviceID = MyApplication.deviceID;
		modDeviceName = MyApplication.deviceName;
		modAcode = MyApplication.acode;
		modCode = MyApplication.code;
		channalName = MyApplication.channalName;// 要更改的设备通道名
		channalNum = MyApplication.channalNum;
		ip = MyApplication.ip;
		port = MyApplication.port;
		et_modname.setText(MyApplication.name);

	}

	// 通道标题的确定按钮
	public void sure(View v) {
		/**
		 * API地址：/API/Common/CommonEditChannelName?
		 * Username
		 * =用户名&Password=密码&ChannelID=通道ID&ChannelName=通道名称，服务器端需要对通道名称进行js的Server.URLEncode后的结果
		 */
		String uriStr = "http://service-one.example/API/Common/CommonEditChannelName";
		StringBuffer buffer = new StringBuffer(uriStr);
		// 修改后的名字
		afterMod = et_modname.getText().toString().trim();

		// 中文转为utf-8编码防止乱码
		byte b[] = afterMod.getBytes();
		try {
			utf8Name = new String(b, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// URL转码
		encode = URLEncoder.encode(utf8Name);
		String url = buffer.append("?").append("Username=")
				.append(URLEncoder.encode(MyApplication.user.getUsername())).append("&")
				.append("Password=").append(URLEncoder.encode(MyApplication.user.getPassword()))
				.append("&").append("ChannelID=").append(modchannalID)
				.append("&")
				.append("ChannelName=").append(encode).toString();

		// 在子线程中请求网络
		new ServiceRenameThread(url).start();

	}

	// 设备标题的取消按钮
	public void back(View v) {
		finish();
	}

	/**
	 * 请求网络连接的线程
	 */
	class ServiceRenameThread extends Thread {
		private String urlStr;

		public ServiceRenameThread(String urlStr) {
			this.urlStr = urlStr;
		}

		@Override
		public void run() {
			super.run();

			// 请求数据
			String[] keys = new String[] { "Message", "ResultCode" };
			String net = GetNetHttpByGet.getNet(urlStr);
			// Because of the key order, value[0] is Message and value[1] is ResultCode. A null
			// array means the request or the parse failed.
			String[] value = GetNetHttpByGet.getResult(keys, net);
			if (value == null) {
				result = "连接服务器失败，请检查网络";
			} else {
				if (!"200".equals(value[1])) {
					result = value[0];
				} else {
					// The new name is published before the grid screen's refresh fires, 1000 ms
					// later with message 10, so that screen can read it.
					MyApplication.afterMod = afterMod;
					if (LiuwenhaoGridViewSelectActivity.instance != null) {
						// 延迟刷新的handler
						LiuwenhaoGridViewSelectActivity.instance.freshHandler
								.sendEmptyMessageDelayed(10, 1000);
					}
					// The device rename starts only after the server has accepted the new name. It
					// runs alongside this thread and may overwrite result later.
					new DeviceRenameThread().start();
					result = value[0];

				}

			}
			Message msg = Message.obtain();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}

	/** 请求网络设置设备名的线程 */
	class DeviceRenameThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			// modDeviceName is the name captured in onCreate, not the new channel name.
			byte b[] = modDeviceName.getBytes();
			try {
				utf8DeviceName = new String(b, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// URL转码
			String encodedDeviceName = URLEncoder.encode(utf8DeviceName);
			String encodedName = URLEncoder.encode(afterMod);

			// Path order is device ID / encoded device name / channel number-new name / code /
			// acode. For example, channel 3 renamed to "Door" gives the segment "3-Door".
			String url = "http://" + ip + ":" + port + "/ChangeNames/"
					+ moddeviceID + "/" + encodedDeviceName + "/" + channalNum + "-"
					+ encodedName + "/" + modCode + "/" + modAcode + "?t";

			String net = GetNetHttpByGet.getNet(url);
			
			// A toast appears only when getNet returns null. A non-null reply posts nothing.
			if (net == null) {
				result = "重启设备后生效！";
				mHandler.sendEmptyMessage(0);
			}
			
		}
	}
}
