/*
 * Lists either open periods or alarm periods, chosen by MyApplication.isOpenTime, for one device
 * channel whose details are read from MyApplication at creation. NetThread fetches the list from
 * the server into timelist, and MyAdapter renders each entry as HH:MM-HH:MM. A long press deletes
 * a period on the server, removes it locally on the main thread, then UpdataMS pushes the
 * remaining list to the device's own HTTP endpoint. New periods come from AddOpenTime through
 * MyApplication.data and are appended in onResume.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

public class SettingOpenTime extends Activity implements AdapterView.OnItemLongClickListener{
	
	private String channalID;
	private boolean isOpenTime;             //判断是否是开放时段
	/**
	 * Each entry is {periodID, beginMinute, endMinute}, with minutes counted from midnight.
	 * Deletion uses index 0; display and timeC use indexes 1 and 2.
	 */
	private ArrayList<int[]> timelist;                                     //存储一天里面的开放时间段，包括开始，结束时间
	/**
	 * Cleared in onPause and set again in onResume, so toasts that arrive while the screen is
	 * hidden are dropped.
	 */
	private boolean isShownToast = true;
	private ListView lv_settingopentime;
	private ImageView iv_time;
	private MyAdapter adapter;
	private ProgressBar pb_opentime;
	/**
	 * Worker threads set this before sending a message. The handler shows it on every message
	 * while it is non-null, and it is not cleared after showing.
	 */
	private String toatStr = null;
	private RelativeLayout rl_noOpenTime;
	private String urlStr;
	private String deviceID;
	private int channalNum;
	private String ip;
	private String port;
	private String code;
	private String aCode;
	
	
	/**
	 * Message 0 binds the adapter after the first load. Message 2 follows a local change: it
	 * clears MyApplication.data so onResume cannot append the same period twice, hides the empty
	 * view and refreshes. Messages 1 and 3 only reach the toast and the empty-list check.
	 */
	Handler mHandler = new Handler(){
		
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg){
			//显示Toast提示
				if (toatStr != null && isShownToast) {
					Toast.makeText(getApplicationContext(), toatStr, Toast.LENGTH_SHORT).show();
				}
			
			// An empty list shows the no-period view and stops the spinner on any message,
			// failures included.
			if(timelist.size() == 0){
				rl_noOpenTime.setVisibility(View.VISIBLE);
				pb_opentime.setVisibility(View.GONE);
			}
			
			if(msg.what == 0){
				pb_opentime.setVisibility(View.GONE);
				lv_settingopentime.setAdapter(adapter);
				
			}
			//列表已更新
			if(msg.what == 2){
				MyApplication.data = null;
				rl_noOpenTime.setVisibility(View.GONE);
				lv_settingopentime.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//加载布局
		setContentView(R.layout.settingopentime);
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayH=dm.heightPixels;
		int displayW=dm.widthPixels;
		
		deviceID = MyApplication.deviceID;
		channalID = MyApplication.channalID;
		ip = MyApplication.ip;
		port = MyApplication.port;
		channalNum = MyApplication.channalNum;
		code = MyApplication.code;
		aCode = MyApplication.acode;
		isOpenTime = MyApplication.isOpenTime;
		lv_settingopentime = (ListView) findViewById(R.id.lv_settingopentime);
		lv_settingopentime.setOnItemLongClickListener(this);
		rl_noOpenTime = (RelativeLayout) findViewById(R.id.rl_noOpenTime);
		pb_opentime = (ProgressBar) findViewById(R.id.pb_opentime);
		pb_opentime.setVisibility(View.VISIBLE);
		
		lv_settingopentime = (ListView) findViewById(R.id.lv_settingopentime);
		
		timelist = new ArrayList<int[]>();
		adapter = new MyAdapter();
		
		iv_time = (ImageView) findViewById(R.id.iv_time);
		LinearLayout.LayoutParams lp;
		// The image width follows the shorter screen side minus 40 px, e.g. 1080x1920 gives
		// 1040x100, so it fits in either orientation.
		if (displayH <= displayW) {
			lp = new LinearLayout.LayoutParams(displayH-40, 100);
		} else {
			lp = new LinearLayout.LayoutParams(displayW-40, 100);
		}
		lp.topMargin = 20;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		iv_time.setLayoutParams(lp);
		if (isOpenTime) {
			iv_time.setImageResource(R.drawable.add_opentime);
		} else {
			iv_time.setImageResource(R.drawable.add_ringtime);
		}
		getUrl();
	}

	/**
	 * Builds the list URL for the chosen period type with URL-encoded credentials; deviceID and
	 * channalID are appended as they are. The fetch then runs on NetThread.
	 */
	private void getUrl() {
		String urlStr;
		if (isOpenTime) {
			urlStr = "http://service.example/API/Common/CommonListOpenPeriod";
		} else {
			urlStr = "http://service.example/API/Common/CommonListAlarmPeriod";
		}
		StringBuffer sb = new StringBuffer(urlStr);  
		sb.append("?").append("Username=").append(URLEncoder.encode(MyApplication.user.getUsername())).append("&")
		.append("Password=").append(URLEncoder.encode(MyApplication.user.getPassword())).append("&")
		.append("DeviceID=").append(deviceID).append("&")
		.append("ChannelID=").append(channalID);
		this.urlStr = sb.toString();
		
		new NetThread(this.urlStr).start();
	}
	
	/**
	 * Rows come straight from timelist by position; getItem and getItemId just return that
	 * position.
	 */
	@SuppressLint("InflateParams")
	class MyAdapter extends BaseAdapter{

		//listview填充多少条条目
		@Override
		public int getCount() {
			return timelist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each minute count is split into hour m/60 and minute m%60, each zero-padded below 10.
		 * For example, begin 545 and end 1290 show as 09:05-21:30.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//由于没有其他item，可以初始化单条item布局
			View v = View.inflate(getApplicationContext(), R.layout.opentime, null);
			TextView tv = (TextView) v.findViewById(R.id.tv_opentime);
			
			//填充视图，拿到条目
			String beginTimeOfH;
			if ((timelist.get(position)[1]/60) >= 10) {
				beginTimeOfH = ((timelist.get(position)[1]/60)) + "";
			}else {
				beginTimeOfH = "0" + timelist.get(position)[1]/60;
			}
			
			String beginTimeOfM;
			if ((timelist.get(position)[1]%60) >= 10) {
				beginTimeOfM = (timelist.get(position)[1]%60) + "";
			}else {
				beginTimeOfM = "0" + timelist.get(position)[1]%60;
			}
			
			String endTimeOfH;
			if ((timelist.get(position)[2]/60) >= 10) {
				endTimeOfH = ((timelist.get(position)[2]/60)) + "";
			}else {
				endTimeOfH = "0" + timelist.get(position)[2]/60;
			}
			
			String endTimeOfM;
			if ((timelist.get(position)[2]%60) >= 10) {
				endTimeOfM = (timelist.get(position)[2]%60) + "";
			}else {
				endTimeOfM = "0" + timelist.get(position)[2]%60;
			}
			
			tv.setText(beginTimeOfH + ":" + beginTimeOfM + "-" + endTimeOfH + ":" +
					endTimeOfM);
			
			//返回具体视图
			return v;
		}
	}


	//添加按钮
	public void add(View v) {
		// Passes the channel details to AddOpenTime and shares the current list through
		// MyApplication.time. The new period is read back from MyApplication.data in onResume.
		Intent intent = new Intent(this, AddOpenTime.class);
		intent.putExtra("deviceID", deviceID);
		intent.putExtra("channalID", channalID);
		intent.putExtra("ip", ip);
		intent.putExtra("port", port);
		intent.putExtra("aCode", aCode);
		intent.putExtra("channalNum", channalNum);
		intent.putExtra("code", code);
		intent.putExtra("isOpenTime", isOpenTime);
		MyApplication.time = timelist;
		startActivityForResult(intent, 200);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isShownToast = true;
		// MyApplication.data is filled elsewhere. Message 2 nulls it afterwards, so each new
		// period is appended once.
		if (MyApplication.data != null) {
			int[] newtime = MyApplication.data.getIntArrayExtra("newTime");
			timelist.add(newtime);
			toatStr = "已更新";
			mHandler.sendEmptyMessage(2);
		}
		
	}
	
	//把时间段同步到设备
	class UpdataMS extends Thread{
		@Override
		public void run() {
			super.run();
			String urlStr;
			if (isOpenTime) {
				urlStr = "ChangeOpenPeriods";
				
			} else {
				urlStr = "ChangeAlarmPeriods";
			}
			String u = "http://"+ip+":"+port+"/"+urlStr+"/"+deviceID+"/"+channalNum+"/"+ timeC()+
					"/"+code+"/"+aCode+"?t";
			GetNetHttpByGet.getNet(u);
		}
	}
	//拼接所有时间段的开始、结束时间，用“-”分隔
	public String timeC() {
		// Flattens begin and end minutes pair by pair, e.g. periods 480-720 and 780-1080 give
		// "480-720-780-1080".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < timelist.size(); i++) {
			if (i != 0) {
				sb.append("-");
			}
			sb.append(timelist.get(i)[1]).append("-").append(timelist.get(i)[2]);
		}
		return sb.toString();
	}

	//返回到上一页,该方法被添加监听到了按钮
	public void back(View v) {
		finish();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
		String deviceID = this.deviceID;
		String channelID = this.channalID;
		// Only the pressed row's period ID goes to the server. Returning true marks the long press
		// as handled.
		int periodID = timelist.get(position)[0];
		
		delect(deviceID, channelID, periodID, position);
		return true;
	}

	//删除时间段
	private void delect(final String deviceID, final String channelID, final int periodID, final int position){
			// The list is edited inside mHandler.post, so timelist changes only on the main
			// thread. The device sync starts after removal, so timeC sees the shortened list. A
			// failure keeps the list and shows the server Message, or a network text when
			// getResult returns null.
			new Thread(){
				public void run() {
					String urlStr;
					if (isOpenTime) {
						urlStr = "http://service.example/API/Common/CommonRemoveOpenPeriod";
					} else {
						urlStr = "http://service.example/API/Common/CommonRemoveAlarmPeriod";
					}
					StringBuffer sb = new StringBuffer(urlStr);
					sb.append("?").append("Username=").append(URLEncoder.encode(MyApplication.user.getUsername())).append("&")
					.append("Password=").append(URLEncoder.encode(MyApplication.user.getPassword())).append("&")
					.append("DeviceID=").append(deviceID).append("&")
					.append("ChannelID=").append(channelID).append("&")
					.append("PeriodID=").append(periodID);
					String net = GetNetHttpByGet.getNet(sb.toString());
					String[] result = GetNetHttpByGet.getResult(new String[]{"ResultCode","Message"}, net);
					if(result != null && result[0].equals("200")){
						toatStr = result[1];
						//列表在UI线程中修改
						mHandler.post(new Runnable() {
							public void run() {
								timelist.remove(position);

								mHandler.sendEmptyMessage(2);
								//同步到设备
								new UpdataMS().start();
							}
						});
					} else { 
						toatStr = result == null ? "请求服务器失败，请检查网络或者稍后再试！" : result[1];
						mHandler.sendEmptyMessage(3);
					}
				};
			}.start();
		}

		@Override
		protected void onPause() {
			super.onPause();
			isShownToast = false;
		}
	
	//开放时段接口
	class NetThread extends Thread{
		String urlStr;
		public NetThread(String urlStr)
		{
			this.urlStr=urlStr;
		}
		@Override
		public void run()
		{
			super.run();
			String net = GetNetHttpByGet.getNet(urlStr);
			if (net == null) {
				toatStr = "请求服务器失败，请检查网络或者稍后再试！";
				mHandler.sendEmptyMessage(1);
			}else{
				String[] result = GetNetHttpByGet.getResult(new String[]{"ResultCode","Message"}, net);
				// A 200 reply is narrowed to its first bracketed array by splitStr before
				// getResultInt reads PeriodID, BeginTime and EndTime from it. A null result is
				// reported as having no periods set.
				if(result[0].equals("200")){
					ArrayList<int[]> resultInt = GetNetHttpByGet.getResultInt(new String[]{"PeriodID","BeginTime","EndTime"}, splitStr(net));
					if (resultInt == null) {
						toatStr = "没有设置的开放时段！";
						mHandler.sendEmptyMessage(1);
					}else {
						// The whole list is replaced from this worker thread; message 0 then binds
						// the adapter on the main thread.
						timelist = resultInt;
						Message message = Message.obtain();
						message.what = 0;
						mHandler.sendMessage(message);
					}
				}else{
					toatStr = "请求服务器失败！";
					mHandler.sendEmptyMessage(1);
				}
			}
		}
		
		//取出第一对方括号之间的内容
		public String splitStr(String code){
			// Takes the text after the first '[' up to the next ']'. A reply with no '[' makes
			// index 1 throw ArrayIndexOutOfBoundsException.
			return code.split("\\[")[1].split("\\]")[0];
		}
	}

}
