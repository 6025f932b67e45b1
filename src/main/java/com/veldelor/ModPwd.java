/*
 * Changes the signed-in user's password. sure trims both entries and checks that they are
 * non-empty, equal and 4 to 20 characters long; each failed check shows its own toast and sends
 * nothing. A background thread then calls the first password service and, only when its ResultCode
 * is "200", calls a second service with the same parameters. When both succeed, the new password
 * is saved in the "savelogin" preferences, the "push" preferences and MyApplication.user.
 * resultStr carries the text that mHandler toasts.
 */
package com.veldelor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.domain.User;

public class ModPwd extends Activity {
	EditText et_modpwd_firstpwd;
	EditText et_modpwd_secondpwd;
	TextView tv_modname_name;
    
	protected static final int NET_CONN_SUCESS = 0;
	
	
	/**
	 * Both constants equal 0, and handleMessage ignores msg.what. Whether a toast appears depends
	 * only on resultStr being non-null.
	 */
	protected static final int NET_CONN_FAILD = 0;
	private String firstPwd;
    private String resultStr=null;
    
    
   Handler mHandler = new Handler(){
	   @Override
	public void handleMessage(Message msg) {
		if(resultStr!=null){
			Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_SHORT).show();
		}
	
	}
   };

    // 修改密码的请求地址
	private String url=null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modpwd);
		et_modpwd_firstpwd = (EditText) findViewById(R.id.et_modpwd_firstpwd);
		et_modpwd_secondpwd = (EditText) findViewById(R.id.et_modpwd_secondpwd);
		tv_modname_name = (TextView) findViewById(R.id.tv_modname_name);
		/**用户的显示*/
		tv_modname_name.setText(MyApplication.user.getUsername());
	}

	public void back(View v) {
		finish();
	}

	/*更改密码的点击事件*/
	public void sure(View v) {
		/*
		 * 1.对两次输入的密码进行校验 2.向服务器发送请求
		 */
		 firstPwd = et_modpwd_firstpwd.getText().toString().trim();

		String secondPwd = et_modpwd_secondpwd.getText().toString().trim();
		url="http://service-one.example/API/Common/CommonModifyPassword";

		if (!TextUtils.isEmpty(firstPwd) && !TextUtils.isEmpty(secondPwd)) {
			// 判断两次密码是否一致
			if (firstPwd.equals(secondPwd)) {
				// 判断密码长度
				if (firstPwd.length() <= 20 && firstPwd.length() >= 4) {
					// The current password sent for verification is the one held in
					// MyApplication.user, not one the user types on this screen.
					url=url+"?"+"VerifyUsername="+URLEncoder.encode(tv_modname_name.getText().toString())+"&"+"VerifyPassword="+URLEncoder.encode(MyApplication.user.getPassword())+"&"+
							"Password="+URLEncoder.encode(firstPwd)+"&"+"PasswordConfirm="+URLEncoder.encode(secondPwd);
					new Thread(){
					public void run(){
						
						
						String net = GetNetHttpByGet.getNet(url);
						
					// Because of the key order, result[0] is ResultCode and result[1] is Message.
					// Null means the request or the parse failed.
					String[] result =GetNetHttpByGet.getResult(new String[]{"ResultCode","Message"}, net);
					if(result==null){
						mHandler.sendEmptyMessage(NET_CONN_FAILD);
				
					}else{
						if(result[0].equals("200")){
							
							// This local url shadows the field, and the parameters match the first
							// request so both services get the same change.
							String url="http://service-two.example/API/Common/ModifyPassword.ashx?VerifyUsername="+URLEncoder.encode(tv_modname_name.getText().toString())+"&VerifyPassword="+URLEncoder.encode(MyApplication.user.getPassword())+"&"+
									"Password="+URLEncoder.encode(firstPwd)+"&"+"PasswordConfirm="+URLEncoder.encode(secondPwd);
							String net2 = GetNetHttpByGet.getNet(url);
							String[] result2 =GetNetHttpByGet.getResult(new String[]{"ResultCode","Message"}, net2);
							if(result2==null){
								mHandler.sendEmptyMessage(NET_CONN_FAILD);
								return;
							}else{
								if(result2[0].equals("200")){
									resultStr=result[1];
									// commit writes synchronously, so the saved login holds the
									// new password before the success toast is posted.
									SharedPreferences sp = getSharedPreferences("savelogin", MODE_PRIVATE);
									SharedPreferences.Editor edit =sp.edit();
									edit.putString("saveusername", MyApplication.user.getUsername());
									edit.putString("savepassword", firstPwd.toString().trim());
									edit.commit();
									// a notification's sign-in reads the password from here
									ReadAndWrite.write(ModPwd.this, "push", new String[]{"name","pwd"}, new String[]{MyApplication.user.getUsername(), firstPwd.toString().trim()});
									if(MyApplication.user==null){
										MyApplication.user=User.getInstance();
									}
									MyApplication.user.setPassword(firstPwd.toString().trim());
									
								}else{
									// The second service's message replaces resultStr, and the
									// early return skips the assignment below, so the user sees
									// why the second step failed.
									resultStr=result2[1];
									mHandler.sendEmptyMessage(NET_CONN_FAILD);
									return;
								}
							}
						 						
						}
					// Reached when the first service returned a non-200 code or both services
					// succeeded. Either way, the first service's Message is shown.
					resultStr=result[1];
					mHandler.sendEmptyMessage(NET_CONN_SUCESS);
					}
					
					}
					}.start();
				} else {

					Toast.makeText(getApplicationContext(), "密码需要保持在4-20个字符之间",
							Toast.LENGTH_SHORT).show();

				}

			} else {

				Toast.makeText(getApplicationContext(), "两次输入的密码不一致",
						Toast.LENGTH_SHORT).show();

			}

		} else {

			Toast.makeText(getApplicationContext(), "输入的密码不能为空！",
					Toast.LENGTH_SHORT).show();

		}

	}

}
