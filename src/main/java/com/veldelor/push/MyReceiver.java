/*
 * Handles JPush broadcasts by branching on the intent action. Registration, custom message,
 * notification received and rich push callbacks are only logged; a tapped notification opens a
 * screen. On a tap it reads the stored login flag, and when that is "true" and
 * MyApplication.mLoginInfo is set it opens EnochTableActivity after setting
 * MyApplication.isPush_EnochTableActivity; otherwise it opens LoginActivity with the isPush extra
 * set.
 */
package com.veldelor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.veldelor.EnochTableActivity;
import com.veldelor.ReadAndWrite;

import so.eliu.hy.LoginActivity;
import so.eliu.hy.MyApplication;

public class MyReceiver extends BroadcastReceiver {

	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			// Takes the first value read for the single key isLogIn from the login store.
			String isLogIn=ReadAndWrite.read(context, "login", new String[]{"isLogIn"}).get(0);
			if (isLogIn != null && isLogIn.equals("true")&&MyApplication.mLoginInfo!=null) {
				Intent i = new Intent(context, EnochTableActivity.class);
				// Set before the start call so the flag is already in place when the table screen
				// runs.
				MyApplication.isPush_EnochTableActivity=true;
				// A receiver context is not an activity, so starting an activity from it needs a
				// new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			} else {
				Intent i = new Intent(context, LoginActivity.class);
				i.putExtra("isPush", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
}
