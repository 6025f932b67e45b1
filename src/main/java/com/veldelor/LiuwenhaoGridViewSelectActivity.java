/*
 * Shows every channel of every device in the login info held by MyApplication as a grid of
 * thumbnails. Tapping a cell opens the player for that channel, and a long press opens a popup of
 * actions. getListData flattens the devices into terminalInfoList (device by device, channel by
 * channel) and records each device's channel count in numOfdev. That flat order is what lets
 * logo2term and posi2dev convert between a (device, channel) pair and a grid position. The long
 * press copies the chosen cell into the mod* fields that the popup's click listeners read later.
 * freshHandler runs on the main thread and either rebuilds the grid or patches single entries when
 * other code posts to it; pull-to-refresh also ends through it.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.veldelor.adapter.PopChoiceAdapter;
import com.veldelor.ring.ChackRingMes;
import com.veldelor.ring.RingListView;

import java.util.ArrayList;
import java.util.List;

import so.eliu.hy.LoginInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.sqcto.EliuStreamParser;
import so.eliu.hy.sqcto.SqCtoPlayer;
import so.eliu.hy.sqcto.TerminalInfo;

public class LiuwenhaoGridViewSelectActivity extends Activity implements PullRefreshView.RefreshListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Taken from MyApplication in onCreate and again on each rebuild message; every index lookup
	 * in this class reads devices and channels from it.
	 */
	private LoginInfo mLoginInfo;
	ImageView imageView;
	GridView gridView;
	ImageView backMainImageView;
	ImageView backListImageView;
	ImageView backMapImageView;
	private TerminalInfo currentInfo;
	private ListView lv_pop_choice_list;
	private PopupWindow mLoginPopView;
	private PopChoiceAdapter choiceAdapter;

	/**
	 * Snapshot of the last long-pressed cell, filled by onItemLongClick and read by the popup's
	 * click listeners after the popup has been shown.
	 */
	private String modChannalID;
	private String modname;
	private String modDeviceID;
	private String modDeviceName;
	private String modAcode;
	private String modCode;
	public static final String LOGIN_INFO_PREFERENCE = "login";
	public static final String SAVE_LOGIN_INFO_PREFERENCE = "savelogin";
	public static final String LOGIN_USER_NAME = "username";
	public static final String LOGIN_USER_PWD = "password";
	public static final String SAVE_LOGIN_USER_NAME = "saveusername";
	public static final String SAVE_LOGIN_USER_PWD = "savepassword";
	public static final String SAVE_LOGIN_ISAUTO = "isautologin";
	public static final String SAVE_LOGIN_ISREMENBER_PWD = "isremenberpwd";
	public static final int LOGININFOCHANGE = 1;
	private String channalName;
	private String result;
	private String ip;
	private String port;
	private String ASip;
	private String ASport;
	private String LanIP;
	private int channalNum;
	private DisplayMetrics dm;
	private Context mContext;
	private PullRefreshView mPullRefreshView;
	protected static final int REFRESH_OVER = 0;
	public LiuwenhaoGridAdapter liuwenhaoGridAdapter;
	LiuwenhaoGridView liuwenhaoGridView;
	int mDeviceIndex, mChannelIndex;
	boolean isLongClick = false;
	boolean alive = true;
	// 当前已经鉴权的视频播放器
	EliuStreamParser mCurParser = null;
	// 当前已经鉴权等待成功的列表
	List<Integer> waitList = new ArrayList<Integer>();
	/**
	 * One entry per device holding its channel count, in device order; posi2dev walks it to map a
	 * grid position back to a device.
	 */
	private List<Integer> numOfdev;
	// 终端信息的列表
	List<TerminalInfo> terminalInfoList = new ArrayList<TerminalInfo>();

	private AlertDialog dialog;

	private LinearLayout ll_listOfAll;
	/**
	 * True only between onResume and onPause, so other code can tell whether this grid is on
	 * screen.
	 */
	public static boolean isForeground = false;

	/**
	 * Returns the sum of the channel counts of devices 0..i-1, plus j. For example, with counts
	 * [3,2,4], i=2 and j=1: the loop adds nothing, then X = 0+1+3+2 = 6, which is the second
	 * channel of the third device in the flat list. Any i of 2 or more needs at least two devices,
	 * and i must be below devices.size().
	 */
	public int logo2term(int i, int j) {
		// 转换到terminalInfoList中的顺序
		int X = 0;
		if (i >= 1) {
			if (i == 1) {
				X = j + mLoginInfo.devices.get(0).channels.size();
			} else {
				for (int m = 2; m < i; m++) {
					X += mLoginInfo.devices.get(m).channels.size();
				}
				X = X + j + mLoginInfo.devices.get(0).channels.size() + mLoginInfo.devices.get(1).channels.size();
			}
		} else {
			X = j;
		}
		return X;
	}

	/**
	 * Appends to numOfdev and terminalInfoList and never clears either list. A caller that
	 * rebuilds has to clear both first.
	 */
	public void getListData() {
		// Device numbers are one-based and two digits wide, so device index 0 gets num "01" and
		// index 11 gets "12".
		String formatString = "%02d";
		for (int i = 0; i < mLoginInfo.devices.size(); i++) {
			numOfdev.add(mLoginInfo.devices.get(i).channels.size());
			for (int j = 0; j < mLoginInfo.devices.get(i).channels.size(); j++) {
				TerminalInfo terminalInfo = new TerminalInfo();
				terminalInfo.num = String.format(formatString, (i + 1));
				terminalInfo.px = mLoginInfo.devices.get(i).px;
				terminalInfo.py = mLoginInfo.devices.get(i).py;
				terminalInfo.groupID = mLoginInfo.devices.get(i).groupID;
				terminalInfo.name = mLoginInfo.devices.get(i).channels.get(j).name;
				terminalInfo.deviceName = mLoginInfo.devices.get(i).name;
				terminalInfo.id = mLoginInfo.devices.get(i).id;
				terminalInfo.ACode = mLoginInfo.devices.get(i).acode;
				terminalInfo.Code = mLoginInfo.devices.get(i).code;
				// deviceID stores the channel's offset j within its device, not a device
				// identifier; onItemClick and the popup pass it on as the channel number.
				terminalInfo.deviceID = j;
				terminalInfo.ip = mLoginInfo.devices.get(i).ip;
				terminalInfo.port = mLoginInfo.devices.get(i).port;
				terminalInfo.ASip = mLoginInfo.devices.get(i).ASip;
				terminalInfo.ASport = mLoginInfo.devices.get(i).ASport;
				terminalInfo.ringNum = mLoginInfo.devices.get(i).channels.get(j).ringNum;
				terminalInfo.LanIP = mLoginInfo.devices.get(i).LanIP;
				terminalInfo.result = mLoginInfo.devices.get(i).channels.get(j).result;
				// Channel ids must be decimal integers, or parseInt throws NumberFormatException
				// and aborts the whole build.
				terminalInfo.channelID = Integer.parseInt(mLoginInfo.devices.get(i).channels.get(j).id);
				terminalInfo.thumbName = mLoginInfo.devices.get(i).channels.get(j).thumbsName;
				terminalInfo.deviceType=mLoginInfo.devices.get(i).deciveType;
				terminalInfo.hasAlarm = mLoginInfo.devices.get(i).hasAlarm;
				terminalInfoList.add(terminalInfo);

			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity through the static field so that other code can reach it;
		// nothing in this class clears it.
		instance = this;
		setContentView(R.layout.liuwenhaorelativeviewone);
		mLoginInfo = MyApplication.mLoginInfo;
		// Must exist before getListData runs, because getListData adds to it.
		numOfdev = new ArrayList<>();
		mContext = this;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		 ll_listOfAll = (LinearLayout) findViewById(R.id.ll_listOfAll);

		mDeviceIndex = getIntent().getIntExtra("deviceIndex", 0);
		mChannelIndex = getIntent().getIntExtra("channelIndex", 0);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int displayW = outMetrics.widthPixels;
		int displayH = outMetrics.heightPixels;
		int t = 0;
		// t is the longer screen side in pixels, which does not depend on orientation.
		if (displayH > displayW) {
			t = displayH;
		} else {
			t = displayW;
		}
		liuwenhaoGridView = (LiuwenhaoGridView) findViewById(R.id.LiuwenhaoGridViewOne11);
		liuwenhaoGridAdapter = new LiuwenhaoGridAdapter(this);
		 mPullRefreshView = (PullRefreshView) findViewById(R.id.refresh_root);
		// Width is 600 either way; only the cell height changes, for example 300 on a 1080x1920
		// screen (t=1920) and 200 on a 720x1280 screen (t=1280).
		if (t > 1500) {
			liuwenhaoGridAdapter.setViewWidth(600);
			liuwenhaoGridAdapter.setViewHeight(300);
		} else {
			liuwenhaoGridAdapter.setViewWidth(600);
			liuwenhaoGridAdapter.setViewHeight(200);
		}
		getListData();
		// Thumb names and items are added in the same order as terminalInfoList, so adapter
		// positions match the indices that logo2term produces.
		for (int i = 0; i < terminalInfoList.size(); i++) {
			liuwenhaoGridAdapter.addThumbName(terminalInfoList.get(i).thumbName);
			liuwenhaoGridAdapter.addItem(terminalInfoList.get(i));
		}
		liuwenhaoGridView.setFadingEdgeLength(0);
		liuwenhaoGridView.setAdapter(this.liuwenhaoGridAdapter);
		// Scrolls to the cell named by the launching intent; when both extras are missing this is
		// position 0.
		liuwenhaoGridView.setSelection(logo2term(mDeviceIndex, mChannelIndex));
		mPullRefreshView.setRefreshListener(this);
		liuwenhaoGridView.setOnItemClickListener(this);
		liuwenhaoGridView.setOnItemLongClickListener(this);
		ll_listOfAll.setOnClickListener(this);
	}



	/**
	 * A tap while the popup is showing only closes it. Otherwise the tap opens the player for that
	 * cell and finishes this activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SqCtoPlayer.class);
		// 点击事件
		
		if (null != this.mLoginPopView && this.mLoginPopView.isShowing()) {
			hidePopView();
		} else {
			int[] positions = new int[2];
			positions = posi2dev(position);
			// positions[0]: 设备号, positions[1]: 第一频道号
			if (positions[1] == -1 || positions[0] == -1) {
				
			} else {
				// positions is used only for the -1 check, which skips a position beyond the total
				// counted in numOfdev; the extras themselves come from the adapter's shownImages
				// at the same position.
				intent.putExtra("deviceid", liuwenhaoGridAdapter.shownImages.get(position).id);
				// This is the channel's offset within its device (the cell's deviceID field).
				intent.putExtra("channalNum", liuwenhaoGridAdapter.shownImages.get(position).deviceID);
				MyApplication.witch =  liuwenhaoGridAdapter.shownImages.get(position).id;
				startActivity(intent);
				finish();
			}
		}

	}

	// 由格子位置求出设备序号和该设备第一个频道的位置
	private int[] posi2dev(int position) {
		// Accumulates channel counts until the total passes the position. For example, with counts
		// [3,2,4] and position 4, the total is 3 and then 5 ≥ 5, giving {1, 3}. Position 9, or an
		// empty numOfdev, leaves {-1, -1}.
		int[] positions = { -1, -1 };
		int sum = 0;
		for (int i = 0; i < numOfdev.size(); i++) {
			sum += numOfdev.get(i);
			if (sum >= position + 1) {
				positions[0] = i;
				positions[1] = sum - numOfdev.get(i);
				break;
			}
		}
		return positions;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Only dismisses the popup and does not null it, so later checks rely on isShowing rather
		// than null.
		isLongClick = true;
		if (null != this.mLoginPopView && this.mLoginPopView.isShowing()) {
			this.mLoginPopView.dismiss();
		}
		// Users of type 0 get no popup; the method then returns false and the press is not
		// consumed.
		if (MyApplication.user.getUserType().intValue() != 0) 
		{
			// The cell is identified by parsing the adapter item's string form back to a channel
			// id (see image2device).
			TerminalInfo info = image2device(liuwenhaoGridView.getItemAtPosition(position).toString());
			currentInfo = info;
			MyApplication.location = position;
			// If no cell matches, nothing is copied and the method falls through to return false.
			if (null != info) {
				modChannalID = info.channelID + "";
				modname = info.name;
				modDeviceID = info.id;
				modDeviceName = info.deviceName;
				modAcode = info.ACode;
				modCode = info.Code;
				channalNum = info.deviceID;
				channalName = info.thumbName;
				ip = info.ip;
				port = info.port;
				ASip = info.ASip;
				ASport = info.ASport;
				LanIP = info.LanIP;
				// Copies the latest registration result for the selected channel from mLoginInfo
				// into info, and points currentDeviceI/J at the channel that matched.
				for (int i = 0; i < mLoginInfo.devices.size(); i++) {
					if (mLoginInfo.devices.get(i).id.equals(modDeviceID)) {
						for (int j = 0; j < mLoginInfo.devices.get(i).channels.size(); j++) {
							if (mLoginInfo.devices.get(i).channels.get(j).id.equals(modChannalID)) {
								// 设备唯一标识的注册结果
								info.result = mLoginInfo.devices.get(i).channels.get(j).result;
								MyApplication.currentDeviceI = i;
								MyApplication.currentDeviceJ = j;
							}
						
						}
						
					}
				}
				// If no channel matched in the loop, result is the value built in getListData, and
				// currentDeviceI/J keep whatever they held before; showPopMenu reads
				// currentDeviceI.
				result = info.result;
					showPopMenu(view);
				// Returning true consumes the long press.
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes the text between the first '-' and the next '.', for example "x-12.jpg" gives "12",
	 * and returns the first entry whose channelID prints as that text. The string must contain a
	 * '-', or names[1] throws. Equal channel ids on different devices resolve to the first one.
	 */
	private TerminalInfo image2device(String string_image) {
		TerminalInfo mTerminalInfo = null;
		if (null != string_image) {
			String names[] = string_image.split("-");
			names = names[1].split("\\.");
			for (int i = 0; i < terminalInfoList.size(); i++) {
				if ((terminalInfoList.get(i).channelID + "").equals(names[0])) {
					mTerminalInfo = terminalInfoList.get(i);
					return mTerminalInfo;
				}
			}
		}
		return mTerminalInfo;
	}

	public void showPopMenu(View parentView) {
		// 一个自定义的布局，作为显示的内容

		View contentView = View.inflate(LiuwenhaoGridViewSelectActivity.this, R.layout.popwindow_menu, null);
		// A fresh popup is built on every long press; hidePopView is the only place that sets the
		// field back to null.
		mLoginPopView = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		mLoginPopView.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		// 使其聚集
		mLoginPopView.setFocusable(true);
		LinearLayout ll_tv_popMenu_shiping = (LinearLayout) contentView.findViewById(R.id.ll_tv_popMenu_shiping);
		LinearLayout ll_tv_popMenu_wlan = (LinearLayout) contentView.findViewById(R.id.ll_tv_popMenu_wlan);
		LinearLayout ll_tv_popMenu_ringsetting = (LinearLayout) contentView.findViewById(R.id.ll_tv_popMenu_ringsetting);
		LinearLayout ll_tv_popMenu_ringvedio = (LinearLayout) contentView.findViewById(R.id.ll_tv_popMenu_ringvedio);

		Drawable dw = new ColorDrawable(0);
		mLoginPopView.setBackgroundDrawable(dw);
		// The popup is already showing, so the focus set above takes effect only on update.
		mLoginPopView.update();
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
		// 设置动画播放时间
		scaleAnimation.setDuration(1000);
		// 开始动画
		contentView.startAnimation(scaleAnimation);
		
		// The visibility rules run in order and later blocks override earlier ones: first the user
		// type, then the EBABY package check, then the device's hasWiFi flag. Rows that no branch
		// touches keep the visibility from the popwindow_menu layout.
		if(MyApplication.user.getUserType().intValue()==2){
				 ll_tv_popMenu_shiping.setVisibility(View.VISIBLE);
				 ll_tv_popMenu_wlan.setVisibility(View.VISIBLE);
				if (MyApplication.user.canRecevieAlarm) {
					ll_tv_popMenu_ringsetting.setVisibility(View.VISIBLE);
					ll_tv_popMenu_ringvedio.setVisibility(View.VISIBLE);
				}
		}else if(MyApplication.user.getUserType().intValue()==1){
			
			// Type-1 users get rows only for device types above 100; for any other type all four
			// rows keep their layout defaults.
			if(currentInfo.deviceType.intValue()>100){
				ll_tv_popMenu_shiping.setVisibility(View.VISIBLE);
				// WLAN needs device type 300 and a non-empty LAN IP.
				if(currentInfo.deviceType.intValue()==300&&(LanIP!=null&&!LanIP.isEmpty())){
				ll_tv_popMenu_wlan.setVisibility(View.VISIBLE);
				}else{
				ll_tv_popMenu_wlan.setVisibility(View.GONE);
				}
				
				if (currentInfo.hasAlarm&&!currentInfo.ASip.equals("0.0.0.0")) {
					if( MyApplication.user.canRecevieAlarm){
						ll_tv_popMenu_ringsetting.setVisibility(View.VISIBLE);
						ll_tv_popMenu_ringvedio.setVisibility(View.VISIBLE);
					}else {
						ll_tv_popMenu_ringsetting.setVisibility(View.GONE);
						ll_tv_popMenu_ringvedio.setVisibility(View.GONE);
					}
				}
				else {
					ll_tv_popMenu_ringsetting.setVisibility(View.GONE);
					ll_tv_popMenu_ringvedio.setVisibility(View.GONE);
				}
			}
			
		}else if(MyApplication.user.getUserType().intValue()==0){
			ll_tv_popMenu_shiping.setVisibility(View.GONE);
			 ll_tv_popMenu_wlan.setVisibility(View.GONE);
			 ll_tv_popMenu_ringsetting.setVisibility(View.GONE);
			 ll_tv_popMenu_ringvedio.setVisibility(View.GONE);
		}
		 if(JudgeVersion.judge(MyApplication.pakegNameNow) == MyApplication.EBABY){
			 ll_tv_popMenu_shiping.setVisibility(View.VISIBLE);
			 ll_tv_popMenu_wlan.setVisibility(View.GONE);
			 ll_tv_popMenu_ringsetting.setVisibility(View.GONE);
			 ll_tv_popMenu_ringvedio.setVisibility(View.GONE);
		 }
		
		// Indexes with currentDeviceI from the last long press that matched, so WLAN is hidden for
		// any device that reports hasWiFi.
		if(mLoginInfo.devices.get(MyApplication.currentDeviceI).hasWiFi){
			   ll_tv_popMenu_wlan.setVisibility(View.GONE);
			
		}
		ll_tv_popMenu_shiping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopView();
				Intent intent = new Intent(LiuwenhaoGridViewSelectActivity.this, SettingShiPing.class);
				intent.putExtra("name", modname);
				intent.putExtra("channalID", modChannalID);
				intent.putExtra("deviceID", modDeviceID);
				intent.putExtra("deviceName", modDeviceName);
				intent.putExtra("aCode", modAcode);
				intent.putExtra("code", modCode);
				intent.putExtra("num", channalNum);// int
				intent.putExtra("channalName", channalName);
				intent.putExtra("ip", ip);
				intent.putExtra("port", port);
				startActivity(intent);
			}
		});
		ll_tv_popMenu_ringsetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopView();
				// Ring settings open only when the channel's registration result is exactly "200";
				// a null result also shows the toast.
				if (!"200".equals(result)) {
					Toast.makeText(mContext, "设备不可用，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {

					Intent intent = new Intent(LiuwenhaoGridViewSelectActivity.this, SettingRingS.class);

					intent.putExtra("ip", ip);
					intent.putExtra("port", port);
					intent.putExtra("aCode", modAcode);
					intent.putExtra("code", modCode);
					intent.putExtra("channalID", modChannalID);
					intent.putExtra("deviceID", modDeviceID);
					intent.putExtra("channalNum", channalNum);// int
					startActivity(intent);

				}

			}
		});
		ll_tv_popMenu_ringvedio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePopView();
				Intent intent = new Intent(LiuwenhaoGridViewSelectActivity.this, RingListView.class);
				intent.putExtra("ASip", ASip);
				intent.putExtra("ASport", ASport);
				intent.putExtra("aCode", modAcode);
				intent.putExtra("code", modCode);
				intent.putExtra("deviceID", modDeviceID);
				intent.putExtra("channalNum", channalNum);
				// Request code 100; onActivityResult reacts to result code 100 from any request.
				LiuwenhaoGridViewSelectActivity.this.startActivityForResult(intent, 100);
			}
		});
		ll_tv_popMenu_wlan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidePopView();
				Intent intent = new Intent(LiuwenhaoGridViewSelectActivity.this, SettingWlan.class);
				intent.putExtra("LanIP", LanIP);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Message 1000 clears the ring count of the long-pressed cell.
		if (resultCode == 100) {
			freshHandler.sendEmptyMessage(1000);
		}

	}

	/**
	 * Nulling after dismiss means the next long press builds a new window.
	 */
	public void hidePopView() {
		if (null != mLoginPopView && mLoginPopView.isShowing()) {
			mLoginPopView.dismiss();
			mLoginPopView = null;
		}
	}

	/**
	 * Time of the last online and ring check; starting at 0 makes the first refresh always run the
	 * check.
	 */
	private long startT = 0;

	/**
	 * The handler is created with no looper argument, so it binds to the thread that builds the
	 * activity, and every branch below runs there.
	 */
	@SuppressLint("HandlerLeak")
	public Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 1 rebuilds terminalInfoList and the adapter's items from the current login
			// info (a device was added).
			if (msg.what == LOGININFOCHANGE) {
				// Both lists must be cleared before getListData, which only appends; without this
				// every cell would appear twice.
				terminalInfoList.clear();
				numOfdev.clear();
				liuwenhaoGridAdapter.clear();
				mLoginInfo = MyApplication.mLoginInfo;
				getListData();
				for (int i = 0; i < terminalInfoList.size(); i++) {
					 liuwenhaoGridAdapter.addThumbName(terminalInfoList.get( i).thumbName);
					 liuwenhaoGridAdapter.addItem(terminalInfoList.get( i));
				}
				liuwenhaoGridAdapter.notifyDataSetChanged();
			}

			// Message 10 comes from ModName after a rename: the grid is redrawn with the new name.
			if (msg.what == 10) {
				liuwenhaoGridAdapter.notifyDataSetChanged();
			}

			if (msg.what == REFRESH_OVER) {
				mPullRefreshView.finishRefresh();
				liuwenhaoGridAdapter.notifyDataSetChanged();
				Toast.makeText(mContext, "刷新成功", Toast.LENGTH_SHORT).show();
			}

			// Indexes shownImages, which onItemLongClick records through MyApplication.location,
			// while messages 200 and 201 write to images.
			if (msg.what == 1000) {
				// MyApplication.location is the shown grid position recorded by the last long press.
				liuwenhaoGridAdapter.shownImages.get(MyApplication.location).ringNum = "0";
				liuwenhaoGridAdapter.notifyDataSetChanged();
			}

			if (msg.what == 200) {
				Bundle data = msg.getData();
				int i = data.getInt("i");
				int j = data.getInt("j");
				try {
					// The chained assignment reads the value from mLoginInfo, stores it in
					// terminalInfoList, then in the adapter. An index out of range is printed and
					// skipped, and the grid is redrawn anyway.
					liuwenhaoGridAdapter.images.get(logo2term(i, j)).result = terminalInfoList.get(logo2term(i, j)).result = mLoginInfo.devices.get(i).channels.get(j).result;
				} catch (Exception e) {
					e.printStackTrace();
				}

				liuwenhaoGridAdapter.notifyDataSetChanged();

			}
			if (msg.what == 201) {
				Bundle data = msg.getData();
				int i = data.getInt("i");
				int j = data.getInt("j");
				try {
					// Same pattern as message 200, for the ring count instead of the registration
					// result.
					liuwenhaoGridAdapter.images.get(logo2term(i, j)).ringNum = terminalInfoList.get(logo2term(i, j)).ringNum = mLoginInfo.devices.get(i).channels.get(j).ringNum;
				} catch (Exception e) {
					e.printStackTrace();
				}

				liuwenhaoGridAdapter.notifyDataSetChanged();
			}
			

		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		Log.d(getClass().getSimpleName(), "onPause mCurParser:" + mCurParser);
		// Only stops the parser when one is set, and clears waitList together with it so that
		// nothing waits on the stopped parser.
		if (null != mCurParser) {
			waitList.clear();
			mCurParser.stop();
			mCurParser = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the JPush SDK.
		JPushInterface.onResume(mContext);
		isForeground = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		alive = false;
		super.onStop();
	}

	public static LiuwenhaoGridViewSelectActivity instance = null;

	@Override
	protected void onDestroy() {
		alive = false;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the popup first. Otherwise it asks for confirmation, and OK logs out and
		// ends the whole process. Either way the key is consumed, so the activity is not finished
		// by default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (null != mLoginPopView && mLoginPopView.isShowing()) {
				hidePopView();
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.exit_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A new EnochTableActivity instance is built here only to call logOut with
						// this activity as argument.
						EnochTableActivity activity = new EnochTableActivity();
						activity.logOut(LiuwenhaoGridViewSelectActivity.this);
						System.exit(0);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onRefresh(PullRefreshView view) {
		// The spinner always stops one second later, while the online and ring checks run at most
		// once every 10 seconds. For example, refreshes at t and t+4000 ms start checks only at t;
		// the next check starts from t+10000 ms.
		freshHandler.sendEmptyMessageDelayed(REFRESH_OVER, 1000);
		long currentT = System.currentTimeMillis();
		if (currentT - startT >= 10000) {
			startT = currentT;
			ChackOnline chackOnline = new ChackOnline();
			chackOnline.chack();
			ChackRingMes ringMes = new ChackRingMes();
			ringMes.chackNewRing(mContext);
		}

	}

	static final int SHOW_POPOVIEW = 1;
	static final int HIDE_POPOVIEW = 2;

	@Override
	public void onClick(View v) {
		// Tapping the list container closes the popup and the menu dialog if either is showing.
		if (null != this.mLoginPopView && this.mLoginPopView.isShowing()) {
			this.mLoginPopView.dismiss();
		}
		
		if (null != this.dialog && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		
		
	}


	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean temp = false;
		 // For EBABY the method returns true and the normal menu opens. Otherwise it shows the
		 // custom dialog in place of the menu and returns false.
		 if(JudgeVersion.judge(MyApplication.pakegNameNow) == MyApplication.EBABY){
			 temp = true;
		 }else{
			if (null != this.mLoginPopView && this.mLoginPopView.isShowing()) {
				this.mLoginPopView.dismiss();
			}
			
			 View view = View.inflate(mContext,R.layout.menu_modpwd, null);
				// 自定义的一个对话框
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// 创建对话框
				dialog = builder.create();
				// 添加样式文件并显示
				dialog.setView(view, 0, 0, 0, 0);  
				// The dialog is kept in a field so that onClick can dismiss it too.
				dialog.show();
				LinearLayout ll_menu_settingother=(LinearLayout) view.findViewById(R.id.ll_menu_settingother);
				LinearLayout ll_menu_settingother_cancel=(LinearLayout) view.findViewById(R.id.ll_menu_settingother_cancel);
				ll_menu_settingother_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				ll_menu_settingother.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LiuwenhaoGridViewSelectActivity.this, SettingOthers.class);

						LiuwenhaoGridViewSelectActivity.this.startActivity(intent);
						dialog.dismiss();
					}
				});
		 }
		// true lets the system menu appear; false keeps it hidden behind the custom dialog.
		return temp;
	}
}
