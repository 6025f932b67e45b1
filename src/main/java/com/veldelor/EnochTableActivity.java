/*
 * Runs the main tabbed screen after login and decides which toolbar buttons show. If no user type
 * is set, onCreate sends the user to the login screen and returns. Otherwise it sets the
 * add-device and user-management buttons by user type and build variant, and wires the
 * group-choice toggle and the exit button. It adds a list tab and, outside the EBABY variant, a
 * map tab. onStart and onResume pass the list tag to setDefaultTab. onResume also checks for new
 * ring messages when the MyApplication push flag is set, and onPause clears that flag.
 */
package com.veldelor;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.veldelor.ring.ChackRingMes;
import com.veldelor.scan.CaptureActivity;
import com.veldelor.view.MypopuWindow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import so.eliu.hy.LiuwenhaoMapViewActivity;
import so.eliu.hy.LoginActivity;
import so.eliu.hy.LoginInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.domain.DeviceGroups;
import so.eliu.hy.domain.User;

public class EnochTableActivity extends TabActivity {
	public TabHost.TabSpec specOfAdd;
	public TabHost.TabSpec specOfChoice;
	public TabHost.TabSpec specOfList;
	public TabHost.TabSpec specOfMap;	
	private ImageView iv_adddevice;
	private ImageView iv_usermange;
	private ImageView iv_choice;
	private ImageView back_main;
	private Map<String, ArrayList<DeviceGroups>> map;
	private PopupWindow popupWindow;
	private LoginInfo loginInfo;
	private MypopuWindow mypopu_choice;
	/**
	 * Whether the choice panel is visible; the iv_choice click handler flips it together with the
	 * panel visibility and the button image.
	 */
	private boolean isShowwing = false;
	/**
	 * Popup width used by initPop; it is only valid after onCreate has computed it.
	 */
	private int widthPixels;
	/**
	 * Tag of the list tab, passed to setDefaultTab in onStart and onResume.
	 */
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enochtableactiivity);
		// 获取登陆是保存的用户信息
		loginInfo = MyApplication.mLoginInfo;
		// 添加设备按钮
		iv_adddevice = (ImageView) findViewById(R.id.iv_adddevice);
		// 用户管理按钮
		iv_usermange = (ImageView) findViewById(R.id.iv_usermange);
		// 选择按钮
		iv_choice = (ImageView) findViewById(R.id.iv_choice);
		// popuwindow
		mypopu_choice = (MypopuWindow) findViewById(R.id.mypopu_choice);
		mypopu_choice.setVisibility(View.GONE);
		// 如果没有群组信息，则不显示选择按钮
		if (loginInfo.deviceGroups.size() == 0) {
			iv_choice.setVisibility(View.GONE);
		}
		// user不为空，则获取user信息，如果为空，则跳转至登陆页（判断加入全局变量之后的程序流程，即从桌面打开，不登陆打开apk，则直接关闭当前页）
		if (MyApplication.user == null) {
			MyApplication.user = User.getInstance();
		}
		// A null user type means nobody is logged in; the screen hands over to login before any
		// listener or tab is set up.
		if (MyApplication.user.getUserType() == null) {
			Intent intent = new Intent(EnochTableActivity.this,
					LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		// 2 超级用户
		if (MyApplication.user.getUserType() == 2) {
			iv_adddevice.setVisibility(View.VISIBLE);
			iv_usermange.setVisibility(View.VISIBLE);
		} else if (MyApplication.user.getUserType() == 1) {
			// 1 普通用户
			iv_adddevice.setVisibility(View.GONE);
			iv_usermange.setVisibility(View.GONE);
		} else if (MyApplication.user.getUserType() == 0) {
			// 0 需要验证身份证等信息的用户
			iv_usermange.setVisibility(View.VISIBLE);
			iv_adddevice.setVisibility(View.GONE);
		}
		// 判断版本是否是易宝贝
		if (JudgeVersion.judge(MyApplication.pakegNameNow) == MyApplication.EBABY) {
			// 隐藏用户管理按钮
			iv_usermange.setVisibility(View.GONE);
		}
		// 获取屏幕宽度，popuwindow的宽度占1/2，最大不超过500像素。
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		widthPixels = outMetrics.widthPixels;
		// Half the screen width, capped at 500: a 1080-pixel screen gives 540, which is capped to
		// 500; a 720-pixel screen gives 360.
		widthPixels = widthPixels / 2 < 500 ? widthPixels / 2 : 500;

		// 选择按钮监听事件,如果已经或隐藏，所以需要变换popuwindow的显示于隐藏，和模拟buttonimageview显示效果
		iv_choice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isShowwing) {
					// 如果已显示，则改未隐藏，表示popuwindow现在隐藏，设置popuwiindow隐藏，更换imageview显示图片。
					isShowwing = false;
					mypopu_choice.setVisibility(View.GONE);
					iv_choice.setImageResource(R.drawable.tree);
				} else { // 如果已隐藏，则改为以显示，设置popuwindow显示，更换imageview显示图片，
					isShowwing = true;
					iv_choice.setImageResource(R.drawable.tree_selected);
					// 设置popuwindow显示要显示的内容
					mypopu_choice.setVisibility(View.VISIBLE);
				}
			}
		});
		// 完成按钮
		back_main = (ImageView) findViewById(R.id.back_main);
		back_main.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转至登陆页，finish自己，改变保存的登陆信息中是否自动登陆为否，提交用户退出，最后结束进程，模拟退出应用
				Intent intent = new Intent(EnochTableActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
				// 改变保存的登陆信息中是否自动登陆为否
				SharedPreferences preferences = getSharedPreferences(
						"savelogin", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isautologin", false);
				ReadAndWrite.write(getApplicationContext(), "login",
						new String[] { "isLogIn" },
						new String[] { Boolean.toString(false) });
				editor.commit();
				// 置空登陆信息
				MyApplication.mLoginInfo = null;
				// 确保user不为空
				if (MyApplication.user == null) {
					MyApplication.user = User.getInstance();
				}
				logOut(EnochTableActivity.this);
				// 提交用户退出
				if (MyApplication.user == null) {
					MyApplication.user = User.getInstance();
				}
				// Username and password are URL-encoded so that characters such as & or spaces
				// keep the query intact; the response is not read, and errors are only logged
				// before the process ends.
				String urlStr = "http://service.example/ClientSignOut?"
						+ "MemberName=" + URLEncoder.encode(MyApplication.user.getUsername())
						+ "&MemberPassword="
						+ URLEncoder.encode(MyApplication.user.getPassword()) + "&Client="
						+ MyApplication.user.userClient;
				try {
					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5000);
					conn.connect();
					conn.getResponseCode(); // sends the request: connect() alone only opens the connection
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 结束进程模拟退出应用
				System.exit(0);
			}
		});

		// 创建tabhost
		TabHost tabHost = this.getTabHost();
		// 添加列表tab
		tag = "list";
		// The list tab is always added first; in the EBABY variant it is the only tab and its
		// indicator image is hidden.
		specOfList = tabHost.newTabSpec(tag);
		ImageView ivOfList = new ImageView(getApplicationContext());
		ivOfList.setImageResource(R.drawable.selectlist);
		specOfList.setIndicator(ivOfList);
		Intent listIntent = new Intent(this,
				LiuwenhaoGridViewSelectActivity.class);
		specOfList.setContent(listIntent);
		tabHost.addTab(specOfList);
		// 判断版本是否是易宝贝
		if (JudgeVersion.judge(MyApplication.pakegNameNow) == MyApplication.EBABY) {
			// 隐藏添加设备按钮
			iv_adddevice.setVisibility(View.GONE);
			// 隐藏添加列表页面
			ivOfList.setVisibility(View.GONE);
		} else {
			// 添加地图添加到tab
			specOfMap = tabHost.newTabSpec("map");
			ImageView ivOfMap = new ImageView(getApplicationContext());
			ivOfMap.setImageResource(R.drawable.selectmap);
			specOfMap.setIndicator(ivOfMap);
			Intent mapIntent = new Intent(this, LiuwenhaoMapViewActivity.class);
			specOfMap.setContent(mapIntent);
			tabHost.addTab(specOfMap);
		}
	}

	public void usermange(View view) {
		Intent intent = new Intent(this, ModPwd.class);
		startActivity(intent);
	}

	/**
	 * Shows the pop_choice layout as a drop-down under back_main, widthPixels wide and full
	 * height, so it relies on the width from onCreate.
	 */
	public void initPop() {
		View v = View.inflate(this, R.layout.pop_choice, null);
		popupWindow = new PopupWindow(v, widthPixels, ViewGroup.LayoutParams.MATCH_PARENT,
				false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAsDropDown(back_main, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);

	}

	/**
	 * Calls the application's exit only when the app object exists, then marks the login store as
	 * logged out whether or not it did.
	 */
	public void logOut(Context context) {
		if (MyApplication.mApp != null) {
			MyApplication.mApp.exit();
		}
		ReadAndWrite.write(context, "login", new String[] { "isLogIn" },
				new String[] { Boolean.toString(false) });
	}

	/**
	 * The View argument is unused; it opens the scanning screen to add a device.
	 */
	public void toAdd(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setDefaultTab(tag);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开页面时清除push标记
		MyApplication.isPush_EnochTableActivity = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setDefaultTab(tag);
		// 判断是不是push的消息提示过来的，如果是，则应该执行相应的语音播报。
		if (MyApplication.isPush_EnochTableActivity) {
			ChackRingMes mes = new ChackRingMes();
			mes.chackNewRing(this);
		}
	}

}
