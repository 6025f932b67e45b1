/*
 * Alarm settings screen for one device channel. The checkboxes start from the cached flags of the
 * channel at MyApplication.currentDeviceI/currentDeviceJ, and the connection values are copied
 * from MyApplication fields. On confirm, settingAll runs two HTTP GETs in order on a worker
 * thread: ChangeAlarmList with the yidong/tantou choice, then Alarm with the bufang choice. Only a
 * result of 200 from the second request writes the three choices back into the cached channel.
 * Messages reach the user through mHandler, which shows the text left in the shared resultStr
 * field.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

/**
 * 报警设置。
 */
public class SettingRing extends Activity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Only the yidong and tantou boxes get this activity as their change listener; bufang is read
	 * only when settings are sent.
	 */
	private CheckBox cb_settingring_yidong, cb_settingring_tantou,cb_setting_bufang;

	/**
	 * strResulr holds the combined alarm-list path segment that settingAll builds.
	 */
	String yidong, tantou,strResulr;
	private String deviceID;
	private int channalNum;
	private String ip;
	private String port;
	private String channalID;
	private int deviceIndex, channelIndex;
	private String code;
	private String aCode;
	/**
	 * Written by the worker thread and read by mHandler on the main thread; the empty message
	 * carries no data itself.
	 */
	private String resultStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingring);

		cb_settingring_yidong = (CheckBox) findViewById(R.id.cb_settingring_yidong);
		cb_settingring_tantou = (CheckBox) findViewById(R.id.cb_settingring_tantou);
		cb_setting_bufang = (CheckBox) findViewById(R.id.cb_setting_bufang);

		// 取到之前获取的值.
		deviceID = MyApplication.deviceID;
		// These values are copied once, in onCreate, so later changes to the MyApplication fields
		// do not reach requests sent from this screen.
		channalNum = MyApplication.channalNum;
		ip = MyApplication.ip;
		port = MyApplication.port;
		channalID = MyApplication.channalID;

		code = MyApplication.code;
		aCode = MyApplication.acode;

		// The listeners are attached after these setChecked calls, so restoring the cached state
		// does not trigger onCheckedChanged.
		cb_setting_bufang.setChecked(MyApplication.mLoginInfo.devices
				.get(MyApplication.currentDeviceI).channels
				.get(MyApplication.currentDeviceJ).isBufangOpen);
		cb_settingring_tantou.setChecked(MyApplication.mLoginInfo.devices
				.get(MyApplication.currentDeviceI).channels
				.get(MyApplication.currentDeviceJ).isTantouOpen);
		cb_settingring_yidong.setChecked(MyApplication.mLoginInfo.devices
				.get(MyApplication.currentDeviceI).channels
				.get(MyApplication.currentDeviceJ).isYidongOpen);
		// The indexes are saved so the worker thread writes results back to the channel shown
		// here, even if the global selection changes.
		deviceIndex = MyApplication.currentDeviceI;
		channelIndex = MyApplication.currentDeviceJ;

		cb_settingring_tantou.setOnCheckedChangeListener(this);
		cb_settingring_yidong.setOnCheckedChangeListener(this);

	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (resultStr != null) {
				Toast.makeText(getApplicationContext(), resultStr,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void settingAll() {
		if (cb_settingring_yidong.isChecked()) {
			yidong = "1-1";
		} else {
			yidong = "1-0";
		}
		if (cb_settingring_tantou.isChecked()) {
			tantou = "2-1";
		} else {
			tantou = "2-0";
		}
		// For example, yidong checked and tantou unchecked give "1-1-2-0".
		strResulr=yidong+"-"+tantou;
		new Thread() {
			public void run() {

				String urlStr = "http://" + ip + ":" + port + "/ChangeAlarmList/" + deviceID
						+ "/" + channalNum + "/"+strResulr+"/"
						+ code + "/" + aCode + "?t"; 
				String net = GetNetHttpByGet.getNet(urlStr);
				if (net == null) {
					resultStr = "网路连接失败,请稍候重试.";
					mHandler.sendEmptyMessage(0);
				} else {
					Log.i("ssdd", net + "..///...");
					// listResult starts at 0, so a reply that fails to parse or lacks "result"
					// counts as a failure at the check below.
					int listResult = 0;
					try {
						Log.i("ssdd", ".........1");
						JSONObject json = new JSONObject(net);
						listResult = json.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (listResult != 200) {
						resultStr = "网路连接失败,请稍候重试.";
						mHandler.sendEmptyMessage(0);
						// Returning here skips the Alarm request and leaves the cached flags
						// unchanged.
						return;
					}
					int bufang;
					// bufang becomes 1 or 0 in the Alarm URL path.
					if (cb_setting_bufang.isChecked()) {
						bufang = 1;
					}else{
						bufang=0;
					}
					String urlStr2 = "http://" + ip + ":" + port + "/Alarm/" + deviceID
							+ "/" + channalNum + "/"+bufang+"/"
							+ code + "/" + aCode + "?t";
					HttpURLConnection conn;
					try {
						Log.i("ssdd", urlStr2);
						URL url = new URL(urlStr2);
						conn = (HttpURLConnection) url.openConnection();
						conn.setReadTimeout(5000);
						conn.setRequestMethod("GET");
						conn.connect();
						if (conn.getResponseCode() == 200) {
							InputStream is = conn.getInputStream();
							byte[] b = new byte[1024];
							int len = -1;
							String str = null;
							while ((len = is.read(b)) != -1) {
								str = new String(b, 0, len);
							}
							Log.i("ssdd", str);
							if (str != null) {
								JSONObject jso = new JSONObject(str);
								int result = jso.getInt("result");
								// Only this success path updates the cached flags, so reopening
								// the screen shows what the server accepted.
								if (result == 200) {
									resultStr = "设置成功.";
									mHandler.sendEmptyMessage(0);
									MyApplication.mLoginInfo.devices.get(deviceIndex).channels
											.get(channelIndex).isBufangOpen = cb_setting_bufang
											.isChecked();
									MyApplication.mLoginInfo.devices.get(deviceIndex).channels
											.get(channelIndex).isTantouOpen = cb_settingring_tantou
											.isChecked();
									MyApplication.mLoginInfo.devices.get(deviceIndex).channels
											.get(channelIndex).isYidongOpen = cb_settingring_yidong
											.isChecked();
								} else {
									resultStr = "网路连接失败,请稍候重试.";
									mHandler.sendEmptyMessage(0);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * Confirm action; it sends every setting, not only the boxes that changed.
	 */
	public void sureWithBufang(View view) {
		settingAll();
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Set by onCheckedChanged; it is true when the box toggled last differs from its cached flag,
	 * so it reflects only that one box.
	 */
	boolean isChangeOfList = false;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Compares the new state with the cached flag of the currently selected channel.
		switch (buttonView.getId()) {
		case R.id.cb_settingring_yidong:
			if (MyApplication.mLoginInfo.devices.get(MyApplication.currentDeviceI).channels
					.get(MyApplication.currentDeviceJ).isYidongOpen != isChecked) {
				isChangeOfList = true;
			} else
				isChangeOfList = false;
			break;
		case R.id.cb_settingring_tantou:
			if (MyApplication.mLoginInfo.devices.get(MyApplication.currentDeviceI).channels
					.get(MyApplication.currentDeviceJ).isTantouOpen != isChecked) {
				isChangeOfList = true;
			} else
				isChangeOfList = false;
			break;
		default:
			break;
		}
	}
}
