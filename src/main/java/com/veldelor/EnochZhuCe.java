/*
 * Registers a new account. The confirm button reads four fields and checks them in order: none
 * empty, username pattern, passwords equal, phone pattern. It stops with a toast at the first
 * failure. When every check passes, SureThread sends the request and stores either the server's
 * Message text or a network-failure text in result, then signals mHandler, which shows it on the
 * main thread.
 */
package com.veldelor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import so.eliu.hy.R;

public class EnochZhuCe extends Activity {
	private static String httpurl = "http://service.example/API/Common/CommonCompanyRegister";
	private RadioButton rb_enochzhuce_back;
	private EditText et_enochzhece_name;
	private EditText et_enochzhece_pwd;
	private EditText et_enochzhece_pwdtwo;
	private EditText et_enochzhece_phone;
	private EditText et_enochzhece_yanzhengma;
	private Button btn_eonchzguce_sure;
	private Button btn_eonchzguce_get;
	private String username;
	private String pwd;
	private String pwdtwo;
	private String phone;
	/**
	 * Written by SureThread just before it sends message 0, and read by mHandler afterwards.
	 */
	private String result;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0 && result != null) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enochzhece);
		findID();
		setListener();
	}

	private void setListener() {
		rb_enochzhuce_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btn_eonchzguce_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 获取输入信息
				username = et_enochzhece_name.getText().toString().trim();
				pwd = et_enochzhece_pwd.getText().toString().trim();
				pwdtwo = et_enochzhece_pwdtwo.getText().toString().trim();
				phone = et_enochzhece_phone.getText().toString().trim();
				// 输入检查
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)
						|| TextUtils.isEmpty(pwdtwo) || TextUtils.isEmpty(phone)) {
					Toast.makeText(getApplicationContext(), "请检查输入的内容，每一项都不能为空！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 输入检查
				String strMatch = "[A-Za-z]\\w{4,20}";
				if (!Pattern.matches(strMatch, username)) {
					Toast.makeText(getApplicationContext(), "用户名请以字母开头，并且长度保持在4-20个字符内",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 输入检查
				if (!pwd.equals(pwdtwo)) {
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致，请重新输入！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 输入检查
				strMatch = "[1]\\d{10}";
				if (!Pattern.matches(strMatch, phone)) {
					Toast.makeText(getApplicationContext(), "输入的手机号码格式不正确（11位）",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// 提交注册信息
				new SureThread(getUrl()).start();
			}
		});
	}

	/**
	 * Username and phone are appended without encoding, because the patterns above limit them to
	 * word characters and digits; both passwords are URL-encoded.
	 */
	public String getUrl() {
		StringBuffer buffer = new StringBuffer(httpurl);
		buffer.append("?").append("Username=").append(username).append("&")
				.append("Password=").append(URLEncoder.encode(pwd)).append("&")
				.append("PasswordConfirm=").append(URLEncoder.encode(pwdtwo)).append("&")
				.append("Mobile=").append(phone);
		return buffer.toString();
	}

	private void findID() {
		rb_enochzhuce_back = (RadioButton) findViewById(R.id.rb_enochzhuce_back);
		et_enochzhece_name = (EditText) findViewById(R.id.et_enochzhece_name);
		et_enochzhece_pwd = (EditText) findViewById(R.id.et_enochzhece_pwd);
		et_enochzhece_pwdtwo = (EditText) findViewById(R.id.et_enochzhece_pwdtwo);
		et_enochzhece_phone = (EditText) findViewById(R.id.et_enochzhece_phone);
		et_enochzhece_yanzhengma = (EditText) findViewById(R.id.et_enochzhece_yanzhengma);
		btn_eonchzguce_sure = (Button) findViewById(R.id.btn_eonchzguce_sure);
		btn_eonchzguce_get = (Button) findViewById(R.id.btn_eonchzguce_get);
	}

	class SureThread extends Thread {
		private String urlstr;

		public SureThread(String urlstr) {
			this.urlstr = urlstr;
		}

		public void run() {
			super.run();
			String net = GetNetHttpByGet.getNet(urlstr);
			String[] result2 = GetNetHttpByGet.getResult(
					new String[] { "Message" }, net);
			// getResult gives null when the reply is missing, is not JSON or has no Message, so
			// all three cases show the network-failure text.
			if (result2 == null) {
				result = "注册失败，请检查网络";

			} else {
				result = result2[0];
			}
			mHandler.sendEmptyMessage(0);
		}
	}
}
