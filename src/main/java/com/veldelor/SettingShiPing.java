/*
 * Two-tab container for a video channel's settings. It copies the intent extras, including the
 * names, into MyApplication static fields and sets isOpenTime to true. It then hosts ModName and
 * SettingOpenTime as tabs whose ImageView indicators panduanScrenn fills and onCreate sizes to
 * half the shorter screen side.
 */
package com.veldelor;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

public class SettingShiPing extends TabActivity {

	private int displayH, displayW;

	public static SettingShiPing instance = null;
	public TabHost.TabSpec specOfName;
	private ImageView ivOfList;
	public TabHost.TabSpec specOfOpen;
	private ImageView ivOfMap;
	public TabHost.TabSpec specOfAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingshiping);

		Intent intent = this.getIntent();
		// Unlike SettingRingS, this screen also stores name, deviceName and channalName for the
		// hosted screens.
		MyApplication.name = intent.getStringExtra("name");
		// Set to true here, while SettingRingS sets it to false for the same SettingOpenTime tab.
		MyApplication.isOpenTime = true;
		MyApplication.channalID = intent.getStringExtra("channalID");
		MyApplication.deviceID = intent.getStringExtra("deviceID");
		MyApplication.deviceName = intent.getStringExtra("deviceName");
		MyApplication.acode = intent.getStringExtra("aCode");
		MyApplication.code = intent.getStringExtra("code");
		MyApplication.channalName = intent.getStringExtra("channalName");
		// The channel number is read from the "num" extra, not "channalNum" as in SettingRingS; if
		// it is missing, it becomes 0.
		MyApplication.channalNum = intent.getIntExtra("num", 0);
		MyApplication.ip = intent.getStringExtra("ip");
		MyApplication.port = intent.getStringExtra("port");

		TabHost tabHost = getTabHost(); // 获取TabHost
		// 数据
		specOfName = tabHost.newTabSpec("name"); // 创建一个新的SPEC
		Context cOfList = getApplicationContext();
		ivOfList = new ImageView(cOfList);
		specOfName.setIndicator(ivOfList); // 创建这个SPEC的标题或图标
		// The first tab hosts ModName in place of SettingRing.
		Intent intentToName = new Intent(this, ModName.class);
		specOfName.setContent(intentToName); // 为specOfName设置在TabHost的图层里要显示的界面（通过Intent）
		tabHost.addTab(specOfName); // 添加SPEC到tabhost
		// 结束

		// 数据
		specOfOpen = tabHost.newTabSpec("time"); // 创建一个新的SPEC
		Context cOfMap = getApplicationContext();
		ivOfMap = new ImageView(cOfMap);
		specOfOpen.setIndicator(ivOfMap); // 创建这个SPEC的标题或图标
		Intent intent2 = new Intent(this, SettingOpenTime.class);
		specOfOpen.setContent(intent2); // 为specOfOpen设置在TabHost的图层里要显示的界面（通过Intent）
		tabHost.addTab(specOfOpen); // 添加SPEC到tabhost
		// 结束

		panduanScrenn();

		// panduanScrenn has just filled displayH and displayW from the display metrics.
		int wid;
		// 判断横竖屏问题
		if (displayH > displayW) {
			wid = displayW;
		} else {
			wid = displayH;
		}
		this.displayW = wid;
		// Example: a 720x1280 portrait screen gives w = (720 - 40) / 2 = 340, with a height of 100
		// px.
		int w = (wid - 40) / 2;// 预留边缘后，两个按钮平分宽度
		ivOfMap.setLayoutParams(new LinearLayout.LayoutParams(w, 100));
		// 判断横竖屏问题
		if (displayH > displayW) {
			wid = displayW;
		} else {
			wid = displayH;
		}
		// displayW already holds the shorter side, so ivOfList gets the same width as ivOfMap.
		this.displayW = wid;
		w = (wid - 40) / 2;// 预留边缘后，两个按钮平分宽度
		ivOfList.setLayoutParams(new LinearLayout.LayoutParams(w, 100));
	}

	/**
	 * Must run after both ImageViews are created, because it sets their drawables as well as the
	 * screen size.
	 */
	public void panduanScrenn() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		displayW = outMetrics.widthPixels;
		displayH = outMetrics.heightPixels;
		ivOfList.setImageResource(R.drawable.setting_vedioname);
		ivOfMap.setImageResource(R.drawable.setting_opentime);
	}

	public void back(View view) {
		finish();
	}
}
