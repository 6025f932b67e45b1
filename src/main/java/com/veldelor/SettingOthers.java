/*
 * Alarm-push and account settings screen. It restores the push choice from the stored "login"
 * data, shows the password-change row only for some user types, and keeps three things matched to
 * the checkbox: the JPush service state, the status label and the stored flag. onCreate binds the
 * views before wiring them, because setClick uses all three view fields.
 */
package com.veldelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.domain.User;

/**
 * 设置页。
 */
public class SettingOthers extends Activity {
	private RelativeLayout rl_settingothers_modpwd;
	private CheckBox cb_settingothers_push;
	private TextView tv_settingothers_push_statu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingothers);
		// findID must run before setClick, because setClick dereferences every view field it
		// fills.
		findID();
		setClick();
	}

	/**
	 * 设置点击事件和推送开关.
	 */
	private void setClick() {
		// 设备状态推送.
		boolean isOpenPush = true;
		// Reads the "isOpenPush" entry from the "login" store and takes the first element. A null
		// value keeps the default of true, so push starts on; a stored "false" parses to false and
		// leaves the box unchecked.
		String strOfPush = ReadAndWrite.read(this, "login",
				new String[] { "isOpenPush" }).get(0);
		if (strOfPush != null) {
			isOpenPush = Boolean.parseBoolean(strOfPush);
		}
		// The change listener is attached further down, so this setChecked writes nothing back;
		// the block below applies the state to JPush instead.
		cb_settingothers_push.setChecked(isOpenPush);
		// 按钮.
		if (MyApplication.user == null) {
			// Falls back to User.getInstance() so that getUserType below never runs on a null
			// user.
			MyApplication.user = User.getInstance();
		}

		// User type 1 hides the password-change row; every other type shows it.
		if (MyApplication.user.getUserType() == 1) {
			rl_settingothers_modpwd.setVisibility(View.GONE);
		} else {
			rl_settingothers_modpwd.setVisibility(View.VISIBLE);
		}
		rl_settingothers_modpwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingOthers.this, ModPwd.class);
				startActivity(intent);
				// This screen closes once ModPwd starts, so going back from ModPwd skips it.
				finish();
			}
		});
		// 推送，开关.
		if (cb_settingothers_push.isChecked()) {
			tv_settingothers_push_statu.setText("报警消息推送，已开启");
			JPushInterface.resumePush(getApplicationContext());
		} else {
			tv_settingothers_push_statu.setText("报警消息推送，已关闭");
			JPushInterface.stopPush(getApplicationContext());
		}
		cb_settingothers_push
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// arg1 is the new checked state. Each branch stores it as "true" or
						// "false", sets the same label text as at startup, and resumes or stops
						// JPush.
						if (arg1) {
							// 设备状态推送开启.
							ReadAndWrite.write(SettingOthers.this, "login",
									new String[] { "isOpenPush" },
									new String[] { "true" });
							tv_settingothers_push_statu.setText("报警消息推送，已开启");
							// 开启极光推送设备功能.
							JPushInterface.resumePush(getApplicationContext());
						} else {
							ReadAndWrite.write(SettingOthers.this, "login",
									new String[] { "isOpenPush" },
									new String[] { "false" });
							tv_settingothers_push_statu.setText("报警消息推送，已关闭");
							// 关闭极光推送功能.
							JPushInterface.stopPush(getApplicationContext());
						}
					}
				});
	}

	/**
	 * 发现当前ID.
	 */
	private void findID() {
		rl_settingothers_modpwd = (RelativeLayout) findViewById(R.id.rl_settingothers_modpwd);
		cb_settingothers_push = (CheckBox) findViewById(R.id.cb_settingothers_push);
		tv_settingothers_push_statu = (TextView) findViewById(R.id.tv_settingothers_push_statu);
	}

	/**
	 * Closes the screen. It is public and takes a single View, the form an onClick handler takes.
	 */
	public void back(View view) {
		finish();
	}
}
