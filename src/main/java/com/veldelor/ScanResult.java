/*
 * Takes the scanned code passed in the intent extra "resultString" and asks the server to decode
 * it into a device ID, which is shown on screen. Pressing add registers the device for the
 * logged-in user. On success, the returned device is parsed into a DeviceInfo and appended to the
 * shared login device list. Network calls run on background threads that hand results to mHandler.
 * The handler shows or hides the progress dialog, and for message 0 it toasts the text in result
 * and closes the screen. The threads write result and devicdIDFromMS before posting the message
 * that reads them.
 */
package com.veldelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.ChannelInfo;
import so.eliu.hy.CommonFunc;
import so.eliu.hy.DeviceInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

/* *
  *功能描述：实现手机扫描设备二维码获取对应信息然后加入自己的设备列表  
  */  
public class ScanResult extends Activity {

	private TextView tv_result_scanresult;
	private String string;
	private ImageView back_main_tab_;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the QRCodeResult text from the decode call. Only the part before the first comma is
	 * displayed, e.g. "A123,xyz" shows "A123".
	 */
	String devicdIDFromMS; // 扫码获得设备号
	private String result;
	
	public final int SHOW_PROGRESS = 1;  
	public final int HIDE_PROGRESS = 2;  
	/**
	 * The dialog is nulled after dismissing, so the next showProgressDialog builds a fresh one.
	 */
	private void hideProgressDialog() {  
		if(mProgressDialog != null && mProgressDialog.isShowing()) {  
			mProgressDialog.dismiss();  
			mProgressDialog = null;  
		}  
	}  


	/**
	 * No dialog is opened once the activity is finishing. A null msg falls back to the default
	 * processing text.
	 */
	private void showProgressDialog(String msg) {  
		if (!isFinishing()) {  
			mProgressDialog = new ProgressDialog(this);  
			mProgressDialog.setCanceledOnTouchOutside(false);  
			if (msg == null) {  
				mProgressDialog.setMessage("正在处理...");  
			} else {  
				mProgressDialog.setMessage(msg);  
			}  
			mProgressDialog.show();  
		}  
	}  

	/**
	 * Runs on the main thread that created it, so the worker threads route every UI change through
	 * it. Message 0 also queues HIDE_PROGRESS, which closes the spinner that add or onCreate
	 * opened.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(HIDE_PROGRESS); 
				finish();
				break;
			case SHOW_PROGRESS:  
				showProgressDialog((String)msg.obj);  
				break;  
			case HIDE_PROGRESS:  
				hideProgressDialog();  
				if (devicdIDFromMS != null) { 
					tv_result_scanresult.setText(devicdIDFromMS.split(",")[0]);
				}
				break;  
			}
			
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanresult);

		back_main_tab_=(ImageView) findViewById(R.id.back_main_tab_);
		back_main_tab_.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_result_scanresult = (TextView) findViewById(R.id.tv_result_scanresult);
		Intent intent = getIntent();
		// getExtras() is used directly, so the launching intent must carry extras. A missing
		// resultString closes the screen at once.
		string = intent.getExtras().getString("resultString");
		if (string == null) {
			finish();
		} else {
			// 发送请求：获取该设备信息
			new Thread(){

				@Override
				public void run() {
					mHandler.sendEmptyMessage(SHOW_PROGRESS); 
					// The scanned text is URL-encoded so characters such as spaces or '&' in the
					// code do not break the query string.
					String u = "http://service.example/API/Common/DeviceCodeDecode?Code="+URLEncoder.encode(string);      
					String net = GetNetHttpByGet.getNet(u);
					if (net == null) {
						mHandler.sendEmptyMessage(0);
					} else {
						Log.i("net", net);
						try {
							JSONObject jsonObject = new JSONObject(net);
							// ResultCode 200 stores the decoded ID. Any other code stores the
							// server Message for the toast and closes the screen through message
							// 0.
							if (jsonObject.getInt("ResultCode") == 200) {
								devicdIDFromMS = jsonObject.getString("QRCodeResult");
							} else {
								devicdIDFromMS = null;
								result = jsonObject.getString("Message");
								mHandler.sendEmptyMessage(0);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Runs whether parsing succeeded or threw, so the spinner is always
							// dismissed and any decoded ID is shown.
							mHandler.sendEmptyMessage(HIDE_PROGRESS); 
						}
					}
				}
				
			}.start();
			
		}

	}
	
	// 加入设备点击事件
	public void add(View v) {
		// Click handler from the layout. It registers the scanned text itself, not the decoded ID,
		// with the credentials held in MyApplication.user. The spinner requested here is closed
		// through message 0 when getNetThread finishes.
		String urlStr = "http://service.example/API/Common/CommonCompanyDeviceRegister";
		StringBuffer sb = new StringBuffer(urlStr);  
		mHandler.sendEmptyMessage(SHOW_PROGRESS); 
		sb.append("?").append("DeviceID=").append(URLEncoder.encode(string)).append("&")
		.append("Username=").append(URLEncoder.encode(MyApplication.user.getUsername())).append("&")
		.append("Password=").append(URLEncoder.encode(MyApplication.user.getPassword()));
		new getNetThread(sb.toString()).start();
	}
	
	// 取消显示设备信息
	public void cancel(View v) {
		finish();
	}

	// 发送线程
	class getNetThread extends Thread {
		private String urlStr;

		public getNetThread(String urlStr) {
			this.urlStr = urlStr;
		}

		/**
		 * Maps outcomes onto the toast text. A null reply means a network failure, and jsondate
		 * returning 0 means the device was added. Any other value (-1, which also covers parse
		 * errors and non-200 codes) is reported as an existing device.
		 */
		public void run() {
			super.run();
			String net = GetNetHttpByGet.getNet(urlStr);
			if (net == null) {
				result = "添加设备失败，请检查网络！";
				mHandler.sendEmptyMessage(0);
			} else {
				Log.i("net", net);
				if(jsondate(net) == 0){
					result = "添加成功！";
				}else{
					result = "添加失败！,该设备已存在！";
				}
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	// 解析获得实体类对象
	public int jsondate(String date) {
		// Returns 0 only when ResultCode is 200, a Device field is present and every field parses;
		// otherwise it returns -1. The cast at the code check expects an integer ResultCode in the
		// JSON.
		DeviceInfo d = new DeviceInfo();
		JSONObject jsonObject;
		// This local shadows the result field, so the toast text is not touched here.
		int result = -1;// 返回值
		String deviceJSON;
		try {
			jsonObject = new JSONObject(date);
			Object station = jsonObject.get("ResultCode");
			jsonObject.get("Message");
			deviceJSON = jsonObject.getString("Device");
			if (deviceJSON != null) {
				if ((Integer) station == 200) {
					JSONObject json = new JSONObject(deviceJSON);
					d.groupID = json.getString("DeviceGroupID");
					d.id = json.getString("ID");
					d.name = json.getString("Name");
					d.bandwidth = json.getString("BandWidth");
					boolean b = Boolean.parseBoolean(json.getString("Store"));
					d.store = b;
					d.ip = json.getString("ServerIP");
					d.port = json.getString("ServerPort");
					d.code = json.getString("Code");
					d.acode = json.getString("ACode");
					d.cx = json.getString("Px");
					d.cy = json.getString("Py");
					// 获得百度坐标
					d.px = CommonFunc.convertLongitudeFromGGtoBaidu(Float.parseFloat(json.getString("BPx")));
					d.py = CommonFunc.convertLatitudeFromGGtoBaidu(Float.parseFloat(json.getString("BPy")));
					// 获取对讲接口
					b = Boolean.parseBoolean(json.getString("CanTalk"));
					d.cantalk = b;
					// 获取设备类型
					d.deciveType = json.getInt("DeviceType");
					// 获取AS服务
					d.ASip = json.getString("ASIP");
					d.ASport = json.getString("ASPort");
					d.LanIP = json.getString("LanIP");
					// 获取是否有报警功能
					d.hasAlarm = json.getBoolean("HasAlarm");
					// 获取是否是WiFi设备
					d.hasWiFi = json.getBoolean("HasWiFi");
					// 获取到期时间
					try {
						// A malformed ExpirationTime only leaves expirationTime unset; channel
						// parsing still continues.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						d.expirationTime = sdf.parse(json.getString("ExpirationTime"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 通道对象
					JSONArray array = json.getJSONArray("Channels"); // 把Channels
					// 进行json
					// 解析
					for (int i = 0; i < array.length(); i++) {
						JSONObject channelJson = array.getJSONObject(i);
						ChannelInfo channel = new ChannelInfo();
						channel.id = channelJson.getString("ID");
						channel.channelport = channelJson.getString("ChannelPort");
						channel.name = channelJson.getString("Name");
						// 获得有没有声音
						channel.hasaudio = Boolean.parseBoolean(channelJson
								.getString("HasAudio"));
						// 获得是否有云台
						channel.hasptz = Boolean.parseBoolean(channelJson
								.getString("HasPTZ"));
						// Joins the device and channel IDs, e.g. device 7 with channel 2 gives
						// "7-2.jpg".
						channel.thumbsName = d.id + "-" + channel.id + ".jpg";
						d.channels.add(channel);
					}
					// 把共享库中的设备添加上去
					MyApplication.mLoginInfo.devices.add(d);
					result = 0;
					if (LiuwenhaoGridViewSelectActivity.instance != null) {
						LiuwenhaoGridViewSelectActivity.instance.freshHandler.sendEmptyMessage(LiuwenhaoGridViewSelectActivity.LOGININFOCHANGE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
