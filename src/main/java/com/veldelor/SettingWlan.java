/*
 * Loads a device's network settings over HTTP from the address in the "LanIP" extra, shows them
 * for editing and posts the edited settings back. onCreate shows a loading overlay and starts a
 * thread that runs readStute; readStute fetches GetNetworkInfo on port 8080, flattens the JSON
 * into the 13-slot data array and posts a message to mHandler. On success the handler, on the main
 * thread, binds the views, fills them and attaches the checkbox listeners. sure checks the manual
 * IP and DNS fields, then setData posts a JSON body to SetNetworkInfo on another thread and
 * reports resultForSet through the handler.
 */
package com.veldelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.R;

public class SettingWlan extends Activity {

	
	/**
	 * rl_settingwlan is the loading overlay, shown in onCreate and hidden on every handler
	 * message; the other layouts are rows shown or hidden by the checkboxes.
	 */
	private RelativeLayout  rl_settingwlan,rl_currentwifi_settingwlan,rl_wifipwd_settingwlan,
	rl_readydns_settingwlan,rl_ip_settingwlan,rl_subnet_settingwlan,rl_wlanip_settingwlan,rl_maindns_settingwlan;	
			
	private TextView tv_conn_settingwlan,tv_wifi_settingwlan;
	private CheckBox cb_wifi_settingwlan,cb_isautoip_settingwlan,cb_isautodns_settingwlan;
	private EditText et_wifipwd_settingwlan,et_ip_settingwlan,et_subnet_settingwlan,et_wlanip_settingwlan;
	private EditText et_maindns_settingwlan,et_readydns_settingwlan;
	private Button bt_choice_settingwlan;
    private String lanIP;
    /**
     * Toast text for the save attempt; setData sets it to the failure text first and replaces it
     * only on a 200 result.
     */
    private String resultForSet=null;	
	/**
	 * Slots: 0 Result, 1 SupportWiFi, 2 WiFiEnable, 3 Status, 4 SSID, 5 Password, 6 AutoDHCP, 7
	 * IP, 8 Gateway, 9 SubnetMask, 10 AutoDNS, 11 PriDNS, 12 AltDNS, all held as strings.
	 */
	private String[] data;
	private String wifi;
	/**
	 * Values picked by sure for setData to send, either from the edit fields or from the loaded
	 * data.
	 */
	private String ip,wlanIp,subnet,dns1,dns2;
	/**
	 * Lets the anonymous handler and dialog classes use this activity as a dialog context and
	 * finish it.
	 */
	SettingWlan instance;
	private static final int LANJIEDEV_FALSE=0;
	private static final int SUCCEED_GET=1;
	private static final int SET_TRUE=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingwlan);
		instance=this;
		lanIP = getIntent().getStringExtra("LanIP");
		rl_settingwlan = (RelativeLayout) findViewById(R.id.rl_settingwlan);
		rl_settingwlan.setVisibility(View.VISIBLE);
		// Android does not allow network calls on the main thread, so the fetch runs here and
		// reports back through mHandler.
		new Thread(){
			public void run() {
				readStute();
			};
		}.start();
	}
	/**
	 * Needs findID to have run and data to be filled. Because JsonData builds every boolean slot
	 * with +"", each one is exactly "true" or "false".
	 */
	private void setValue() {
		//wifi 
		cb_wifi_settingwlan.setEnabled(Boolean.parseBoolean(data[1]));
		cb_wifi_settingwlan.setChecked(Boolean.parseBoolean(data[2]));
		wifi = data[4];
		tv_wifi_settingwlan.setText(wifi);
		et_wifipwd_settingwlan.setText(data[5]);
		if(data[2]!=null && data[2].equals("false")){
			bt_choice_settingwlan.setVisibility(View.GONE);
			rl_currentwifi_settingwlan.setVisibility(View.GONE);
			rl_wifipwd_settingwlan.setVisibility(View.GONE);
		}else{
			bt_choice_settingwlan.setVisibility(View.VISIBLE);
			rl_currentwifi_settingwlan.setVisibility(View.VISIBLE);
			rl_wifipwd_settingwlan.setVisibility(View.VISIBLE);
		}
		
        //ip
		cb_isautoip_settingwlan.setChecked(Boolean.parseBoolean(data[6]));
		// The manual IP rows are shown only when AutoDHCP is off, the inverse of the checkbox.
		if(data[6]!=null&&data[6].equals("false")){
			rl_ip_settingwlan.setVisibility(View.VISIBLE); 
			rl_subnet_settingwlan.setVisibility(View.VISIBLE);
			rl_wlanip_settingwlan.setVisibility(View.VISIBLE);
		}else{
			rl_ip_settingwlan.setVisibility(View.GONE); 
			rl_subnet_settingwlan.setVisibility(View.GONE);
			rl_wlanip_settingwlan.setVisibility(View.GONE);
		} 
		//dns
		cb_isautodns_settingwlan.setChecked(Boolean.parseBoolean(data[10]));
		if(data[10]!=null&&data[10].equals("false")){
			rl_maindns_settingwlan.setVisibility(View.VISIBLE);
			rl_readydns_settingwlan.setVisibility(View.VISIBLE);
		}else{
			rl_maindns_settingwlan.setVisibility(View.GONE);
			rl_readydns_settingwlan.setVisibility(View.GONE);
		}
		// Slot order differs from field order: the subnet field takes slot 9 and the gateway field
		// takes slot 8.
		et_ip_settingwlan.setText(data[7]);
		et_subnet_settingwlan.setText(data[9]);
		et_wlanip_settingwlan.setText(data[8]);
		et_maindns_settingwlan.setText(data[11]);
		et_readydns_settingwlan.setText(data[12]);
		if(data[3]!=null && data[3].equals("false")){
			tv_conn_settingwlan.setText("未连接");
		}else{
			tv_conn_settingwlan.setText("已连接");
		}
	}
	/**
	 * A failed fetch and unparseable JSON both end in the same LANJIEDEV_FALSE message.
	 */
	private void readStute() {
		String urlStr = "http://" + lanIP + ":8080/GetNetworkInfo";
		String net = GetNetHttpByGet.getNet(urlStr);
		if(net == null){
			mHandler.sendEmptyMessage(LANJIEDEV_FALSE);
			return;
		}
		data=JsonData(net);
		if(data == null){
			mHandler.sendEmptyMessage(LANJIEDEV_FALSE);
			return;
		}
		mHandler.sendEmptyMessage(SUCCEED_GET);
	}
	/**
	 * Any missing key or wrong type throws JSONException, and then the whole result is null rather
	 * than partly filled.
	 */
	private String[] JsonData(String net) {
		String []reStrings=new String[13];
		try {
			JSONObject j=new JSONObject(net);
			// Values become strings by appending "", so true from getBoolean is stored as "true".
			reStrings[0]=j.getInt("Result")+"";
			reStrings[1]=j.getBoolean("SupportWiFi")+"";
			reStrings[2]=j.getBoolean("WiFiEnable")+"";
			reStrings[3]=j.getBoolean("Status")+"";
			reStrings[4]=j.getString("SSID")+"";
			reStrings[5]=j.getString("Password")+"";
			
			// The Settings value is read as text and parsed again as its own object.
			JSONObject j1=new JSONObject(j.getString("Settings"));
			reStrings[6]=j1.getBoolean("AutoDHCP")+"";
			reStrings[7]=j1.getString("IP")+"";
			reStrings[8]=j1.getString("Gateway")+"";
			reStrings[9]=j1.getString("SubnetMask")+"";
			reStrings[10]=j1.getBoolean("AutoDNS")+"";
			reStrings[11]=j1.getString("PriDNS")+"";
			reStrings[12]=j1.getString("AltDNS")+"";
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return reStrings;
	}
	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages are handled there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			rl_settingwlan.setVisibility(View.GONE);
			switch (msg.what) {
			case SUCCEED_GET:
				findID() ;
				setValue();	
				click();
				break;
			case LANJIEDEV_FALSE:
				// Skips the dialog when the activity is already finishing.
				if(!isFinishing()){
					new AlertDialog.Builder(instance)
							.setTitle("提示：")
							.setMessage(
									"请确保设备已经正常连接到网络中，并且客户端和设备处于同一网段（客户端和设备同时连在同一路由器），如果你已经做出了修改，请重启设备并重新进入“网络设置”")
									.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {

											dialog.dismiss(); 
											// Dismissing the dialog also closes this screen, since
											// there is nothing to show.
											instance.finish();
										}
									}).show();
				}
				break;
			case SET_TRUE:
				if(resultForSet != null){
					Toast.makeText(getApplicationContext(), resultForSet, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Listeners are attached after setValue, so its setChecked calls do not fire them. They keep
	 * slots 2, 6 and 10 of data in step with the checkboxes.
	 */
	private void click() {
		cb_wifi_settingwlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					bt_choice_settingwlan.setVisibility(View.VISIBLE);
					rl_currentwifi_settingwlan.setVisibility(View.VISIBLE);
					rl_wifipwd_settingwlan.setVisibility(View.VISIBLE);
				} else {
					bt_choice_settingwlan.setVisibility(View.GONE);
					rl_currentwifi_settingwlan.setVisibility(View.GONE);
					rl_wifipwd_settingwlan.setVisibility(View.GONE);
				}
				// setData sends this slot as WiFiEnable, so the checkbox state reaches the device
				// through it.
				data[2]=isChecked+"";
			}
		});
		cb_isautoip_settingwlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (!isChecked) {
					rl_ip_settingwlan.setVisibility(View.VISIBLE); 
					rl_subnet_settingwlan.setVisibility(View.VISIBLE);
					rl_wlanip_settingwlan.setVisibility(View.VISIBLE);
				} else {
					rl_ip_settingwlan.setVisibility(View.GONE); 
					rl_subnet_settingwlan.setVisibility(View.GONE);
					rl_wlanip_settingwlan.setVisibility(View.GONE);
				}
				data[6]=isChecked+"";
			}
		});
		cb_isautodns_settingwlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (!isChecked) {
					rl_maindns_settingwlan.setVisibility(View.VISIBLE);
					rl_readydns_settingwlan.setVisibility(View.VISIBLE);
				} else {
					rl_maindns_settingwlan.setVisibility(View.GONE);
					rl_readydns_settingwlan.setVisibility(View.GONE);
				}
				data[10]=isChecked+"";
			}
		});
	}
	/**
	 * Runs only on a successful fetch, so until then these view fields are still null.
	 */
	private void findID() {
		tv_conn_settingwlan=(TextView) findViewById(R.id.tv_conn_settingwlan);
		tv_wifi_settingwlan=(TextView) findViewById(R.id.tv_wifi_settingwlan);
		cb_wifi_settingwlan=(CheckBox) findViewById(R.id.cb_wifi_settingwlan);	
		cb_isautoip_settingwlan=(CheckBox) findViewById(R.id.cb_isautoip_settingwlan);	
		cb_isautodns_settingwlan=(CheckBox) findViewById(R.id.cb_isautodns_settingwlan);
		et_wifipwd_settingwlan=(EditText) findViewById(R.id.et_wifipwd_settingwlan);
		et_ip_settingwlan=(EditText) findViewById(R.id.et_ip_settingwlan);
		et_subnet_settingwlan=(EditText) findViewById(R.id.et_subnet_settingwlan);
		et_wlanip_settingwlan=(EditText) findViewById(R.id.et_wlanip_settingwlan);
		et_maindns_settingwlan=(EditText) findViewById(R.id.et_maindns_settingwlan);
		et_readydns_settingwlan=(EditText) findViewById(R.id.et_readydns_settingwlan);
		bt_choice_settingwlan=(Button) findViewById(R.id.bt_choice_settingwlan);
		rl_currentwifi_settingwlan=(RelativeLayout) findViewById(R.id.rl_currentwifi_settingwlan);
		rl_wifipwd_settingwlan=(RelativeLayout) findViewById(R.id.rl_wifipwd_settingwlan);
		rl_readydns_settingwlan=(RelativeLayout) findViewById(R.id.rl_readydns_settingwlan);
		rl_ip_settingwlan=(RelativeLayout) findViewById(R.id.rl_ip_settingwlan);
		rl_subnet_settingwlan=(RelativeLayout) findViewById(R.id.rl_subnet_settingwlan);
		rl_wlanip_settingwlan=(RelativeLayout) findViewById(R.id.rl_wlanip_settingwlan);	
		rl_maindns_settingwlan=(RelativeLayout) findViewById(R.id.rl_maindns_settingwlan);
	}

	/**
	 * In manual IP mode all three trimmed fields must be non-empty; in auto mode the loaded values
	 * are resent. For example, with auto IP checked, ip becomes data[7] whatever the field holds.
	 */
	public void sure(View view) {
		if(!cb_isautoip_settingwlan.isChecked()){
			if(TextUtils.isEmpty(et_ip_settingwlan.getText().toString().trim())||TextUtils.isEmpty(et_subnet_settingwlan.getText().toString().trim())||TextUtils.isEmpty(et_wlanip_settingwlan.getText().toString().trim())){
				Toast.makeText(getApplicationContext(), "当前为手动设置IP,请确保IP，网关，子网掩码，都不能为空", Toast.LENGTH_SHORT).show();
				return;
			}else{
				ip = et_ip_settingwlan.getText().toString().trim();
				wlanIp = et_wlanip_settingwlan.getText().toString().trim();
				subnet = et_subnet_settingwlan.getText().toString().trim();
			}
		}else{
			ip = data[7];
			wlanIp = data[8];
			subnet = data[9];
		}
		
		// The same rule for DNS: manual mode needs both fields, and auto mode reuses slots 11 and
		// 12.
		if(!cb_isautodns_settingwlan.isChecked()){
			
			if(TextUtils.isEmpty(et_maindns_settingwlan.getText().toString().trim())||TextUtils.isEmpty(et_readydns_settingwlan.getText().toString().trim())){
				Toast.makeText(getApplicationContext(), "当前为手动设置DNS,请确保首选DNS，备用DNS，都不能为空", Toast.LENGTH_SHORT).show();
				return;
			}else{
				dns1 = et_maindns_settingwlan.getText().toString().trim();
				dns2 = et_readydns_settingwlan.getText().toString().trim();
			}
		}else{
			dns1 = data[11];
			dns2 = data[12];
		}
		new Thread(){
			public void run() {
				setData();
			};
		}.start();
	}
	/**
	 * Builds the JSON by hand. WiFiEnable and AutoDHCP are written as bare booleans, and AutoDNS
	 * as a quoted string such as "true". The whole JSON is sent form-encoded as one data field.
	 */
	protected void setData() {
		String urlStr = "http://" + lanIP + ":8080/SetNetworkInfo";
		resultForSet="设置失败,请稍候重试.";
		try {
			URL url=new URL(urlStr);
			HttpURLConnection conn= (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			// Only the connect timeout is set, 5000 ms; no read timeout is set.
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			StringBuffer buffer=new StringBuffer();
			buffer.append("{\"WiFiEnable\":").append(data[2]+",").append("\"SSID\"").append(":").append(jsonString(wifi)+",")
			.append("\"Password\":").append(jsonString(et_wifipwd_settingwlan.getText().toString().trim())+",")
			.append("\"Settings\":{").append("\"AutoDHCP\":").append(cb_isautoip_settingwlan.isChecked()+",")
			.append("\"IP\":").append(jsonString(ip)+",")
			.append("\"Gateway\":").append(jsonString(wlanIp)+",")
			.append("\"SubnetMask\":").append(jsonString(subnet)+",")
			.append("\"AutoDNS\":").append("\""+cb_isautodns_settingwlan.isChecked()+"\",")
			.append("\"PriDNS\":").append(jsonString(dns1)+",")
			.append("\"AltDNS\":").append(jsonString(dns2)+"}}");
			
			// Content-Length is taken from the encoded byte array, so it counts bytes, not
			// characters.
			byte[] body = ("data=" + URLEncoder.encode(buffer.toString(), "UTF-8")).getBytes("UTF-8");
			conn.setRequestProperty("Content-Length",body.length+"");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			//响应码
			int code = conn.getResponseCode();
			// The body is read only for HTTP 200, in 1024-byte chunks decoded with the platform's
			// default charset.
			if(code==200){
				InputStream is = conn.getInputStream();
				byte[]bs=new byte[1024];
				int len=-1;
				StringBuffer buffer2=new StringBuffer();
				while((len=is.read(bs))!=-1){
					buffer2.append(new String(bs,0,len));
				}
				if(buffer2.toString()!=null){
					
					// Success needs the first returned value, Result, to equal the string "200";
					// any other outcome keeps the failure text.
					String result[] = GetNetHttpByGet.getResult(new String[]{"Result","Message"},buffer2.toString());
					if(result != null && result[0].equals("200")){
						resultForSet="操作成功，重启设备,并重新登录后生效";
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sent after the request finishes or an I/O exception is caught, so a toast with
		// resultForSet follows each attempt.
		mHandler.sendEmptyMessage(SET_TRUE);
	}
	/**
	 * String.valueOf turns null into "null", so a null value is sent as the quoted text "null".
	 * quote adds the surrounding quotes and escapes quotes, backslashes and control characters.
	 */
	private static String jsonString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}
	/**
	 *选择wifi的按钮 
	 */
	public void choice(View view){
		// Request code 200 is the one onActivityResult checks for.
		Intent intent = new Intent(this, ChoiceWiFI.class);
		intent.putExtra("LanIP",lanIP);
		startActivityForResult(intent,200);		
	}
	/**
	 * 不更改设置，点击返回
	 */
	public void back(View view){
		// Leaves without sending anything.
		finish();
	}
	
	/**
	 * 更改当前wifi
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; any returned intent for request 200 is used.
		if(requestCode == 200 && data != null){
			wifi = data.getStringExtra("WiFi");
			// Keeps the text before the last "(", so "Home(3)" becomes "Home". The extra must
			// contain "(", or substring throws StringIndexOutOfBoundsException.
			wifi = wifi.substring(0, wifi.lastIndexOf("("));
			tv_wifi_settingwlan.setText(wifi);
		}		
	}
}
