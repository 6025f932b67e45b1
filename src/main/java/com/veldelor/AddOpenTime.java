/*
 * Lets the user pick a start and an end time on two 24-hour pickers and turns each into minutes
 * since midnight. After checking the range and a five-entry limit, NetThread registers the period
 * with the web API, and the isOpenTime extra chooses between the open-period and alarm-period
 * endpoints. When the server accepts it, the new period is stored in MyApplication.data and
 * DevicePeriodsThread sends the full list of periods to the device. Worker threads leave their
 * outcome in resultStr, and mHandler shows it as a toast on the UI thread.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

public class AddOpenTime extends Activity {
	private String deviceID;
	private String channalID;
	private TimePicker tp_start;
	private TimePicker tp_end;
	private int startH;
	private int startM;
	private int endH;
	private int endM;
	/**
	 * These hold minutes since midnight, set in add before any thread is started.
	 */
	private int startTime;
	private int endTime;
	/**
	 * Written by NetThread and read by mHandler after the empty message is sent.
	 */
	private String resultStr = null;
	private Intent data;
	private String ip;
	private String port;
	private int channalNum;
	private String code;
	private String aCode;
	private boolean isOpenTime;
	private TextView tv_addopentime;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), resultStr,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addopentime);
		tp_end = (TimePicker) this.findViewById(R.id.tp_end);
		tp_start = (TimePicker) this.findViewById(R.id.tp_start);
		Intent intent = getIntent();
		deviceID = intent.getStringExtra("deviceID");
		channalID = intent.getStringExtra("channalID");
		ip = intent.getStringExtra("ip");
		port = intent.getStringExtra("port");
		channalNum = intent.getIntExtra("channalNum", 0);
		code = intent.getStringExtra("code");
		aCode = intent.getStringExtra("aCode");
		// With no extra given, the screen works in open-period mode.
		isOpenTime = intent.getBooleanExtra("isOpenTime", true);
		tv_addopentime=(TextView) findViewById(R.id.tv_addopentime);
		if(isOpenTime)
		{
			tv_addopentime.setText("设置开放时段");
		}
		else
		{
			tv_addopentime.setText("设置报警时段");
		}
		
		tp_start.setIs24HourView(true);
		tp_end.setIs24HourView(true);
	}

	@SuppressWarnings("deprecation")
	public void add(View view) {

		// Hours are multiplied by 60 here, so startH is already in minutes: 08:30 gives 480 + 30 =
		// 510.
		startH = tp_start.getCurrentHour() * 60;
		startM = tp_start.getCurrentMinute();
		endH = tp_end.getCurrentHour() * 60;
		endM = tp_end.getCurrentMinute();
		startTime = startH + startM;
		endTime = endH + endM;
		
		// Equal times are rejected too, and a period cannot wrap past midnight: 22:00 to 02:00
		// gives 1320 >= 120.
		if ((startH + startM) >= (endH + endM)) {
			Toast.makeText(getApplicationContext(), "起始时间不能大于结束时间！",
					Toast.LENGTH_SHORT).show();
		} else if (MyApplication.time.size() >= 5) {
			Toast.makeText(getApplicationContext(), "添加的时段不能大于5条！",
					Toast.LENGTH_SHORT).show();
		} else {
			getUrl();
		}

	}

	private void getUrl() {
		String strUrl;
		
		if(isOpenTime)
		{
			strUrl = "http://service.example/API/Common/CommonAddOpenPeriod";
		}else{
			strUrl = "http://service.example/API/Common/CommonAddAlarmPeriod";
		}
		
		StringBuffer url = new StringBuffer(strUrl);
		// Only the username and password are URL-encoded. The other values are appended as they
		// are.
		url.append("?")
				.append("Username=").append(URLEncoder.encode(MyApplication.user.getUsername()))
				.append("&")
				.append("Password=").append(URLEncoder.encode(MyApplication.user.getPassword()))
				.append("&").append("DeviceID=").append(deviceID).append("&")
				.append("ChannelID=").append(channalID).append("&")
				.append("BeginTime=").append(startTime).append("&")
				.append("EndTime=").append(endTime);
		NetThread nt = new NetThread(url.toString());
		nt.start();
	}

	class NetThread extends Thread {
		private String urlStr;

		public NetThread(String urlStr) {
			this.urlStr = urlStr;
		}

		@Override
		public void run() {
			super.run();
			String str = GetNetHttpByGet.getNet(urlStr);
			if (str == null) {
				resultStr = "请求网络失败";
			} else {
				String[] result = GetNetHttpByGet.getResult(new String[] {
						"ResultCode", "Message" }, str);
				// When the ResultCode is not 200, the server's Message becomes the toast text.
				if (!result[0].equals("200")) {
					resultStr = result[1];
				} else {

					String idStr = splitStr(str);

					String[] ids = GetNetHttpByGet.getResult(
							new String[] { "PeriodID" }, idStr);
					data = new Intent();
					// The array layout is {PeriodID, start, end}, and timeC reads indices 1 and 2
					// of entries in this form.
					data.putExtra("newTime", new int[] {Integer.parseInt(ids[0]), startH + startM,
							endH + endM });
					MyApplication.data=data;
					resultStr = result[1];
					
					// The device is updated only after the server accepts the period.
					DevicePeriodsThread nt = new DevicePeriodsThread();
					nt.start();
				}

			}
			// The toast is requested on both the failure and the success path.
			mHandler.sendEmptyMessage(0);

		}
	}

	class DevicePeriodsThread extends Thread {
		public DevicePeriodsThread() {
			
		}

		@Override
		public void run() {
			super.run();
			String strurl = null;
			if(isOpenTime)
			{
				strurl = "ChangeOpenPeriods";
			}else{
				strurl = "ChangeAlarmPeriods";
			}
			
			// timeC runs on this thread and reads startTime and endTime as set by add.
			String url = "http://" + ip + ":" + port + "/" + strurl + "/" + deviceID
					+ "/" + channalNum + "/" + timeC() + "/" + code + "/"
					+ aCode + "?t";
			GetNetHttpByGet.getNet(url);
		}
	}

	/**
	 * Returns the text between the second '{' and the next '}', wrapped in braces. For
	 * {"A":1,"Data":{"PeriodID":7}} it yields {"PeriodID":7}. The input must contain at least two
	 * '{'.
	 */
	public String splitStr(String str) {

		String[] tempStr = str.split("\\{");

		String[] strSec = tempStr[2].split("\\}");

		return "{" + strSec[0] + "}";
	}

	/**
	 * Joins the start and end of every stored period with hyphens, then appends the new pair.
	 * Stored {3,480,600} plus a new 720 to 900 gives "480-600-720-900".
	 */
	public String timeC() {
		StringBuffer time_Str = new StringBuffer();
		ArrayList<int[]> time = MyApplication.time;

		if (time.size() == 0) {
			return (startH + startM) + "-" + (endH + endM);
		} else {
			for (int i = 0; i < time.size(); i++) {
				if (!(i == 0)) {
					time_Str.append("-");
				}
				time_Str.append(time.get(i)[1]).append("-").append(
						time.get(i)[2]);
			}
			return time_Str.toString() + "-" +startTime+"-"+ endTime;

		}

	}

	public void back(View view) {
		this.finish();
	}

}
