/*
 * Shows a login screen whose layout depends on screen orientation and app package, fills it from
 * saved preferences, and can log in automatically. The login button, Enter in the password field
 * and the visitor button all call startLogin, which runs requestLogin on a new thread.
 * requestLogin sends the credentials, parses the reply into mLoginInfo and publishes it and a
 * grouped device map through MyApplication. On a 200 result the thread saves credentials and opens
 * EnochTableActivity. Toasts and the progress dialog are shown and hidden only inside mHandler, so
 * background threads reach the UI by sending it message codes.
 */
package so.eliu.hy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.veldelor.ChackOnline;
import com.veldelor.EnochTableActivity;
import com.veldelor.EnochZhuCe;
import com.veldelor.GetNetHttpByGet;
import com.veldelor.JudgeVersion;
import com.veldelor.ReadAndWrite;
import com.veldelor.push.ExampleUtil;
import com.veldelor.ring.ChackRingMes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import so.eliu.hy.domain.DeviceGroups;
import so.eliu.hy.domain.User;

/**
 * Instance state here is shared by UI callbacks and login threads: the widgets fetched by
 * initLoginView, the handler and the latest LoginInfo.
 */
public class LoginActivity extends Activity{

	/**
	 * Message codes for mHandler; MSG_SET_ALIAS uses 1001 so it stays apart from the small login
	 * codes.
	 */
	protected static final int USER_POSSWORD_ERROR = 1;

	protected static final int LOGO_TIMEOUT = 0;
	private static final int SHOW_LOGIN_FAILED_PROMPT = 2;
	public static final int SHOW_PROGRESSDIALOG = 7;
	private static final int HIDE_PROGRESSDIALOG = 8;
	private static final int SHOW_OTHER_PROMPT = 4;
	private static final int HIDE_LOGIN_DIALOG = 16;
	public static final String SAVE_LOGIN_ISAUTO = "isautologin";
	/**
	 * The "login" file records the last successful login, while "savelogin" holds what is restored
	 * into the form and the two checkbox states.
	 */
	public static final String LOGIN_INFO_PREFERENCE = "login"; //SharedPreferences
	public static final String SAVE_LOGIN_INFO_PREFERENCE = "savelogin"; //SharedPreferences
	public static final String LOGIN_USER_NAME = "username";
	public static final String LOGIN_USER_PWD = "password";
	public static final String SAVE_LOGIN_USER_NAME = "saveusername";
	public static final String SAVE_LOGIN_USER_PWD = "savepassword";
	public static final String SAVE_LOGIN_ISREMENBER_PWD = "isremenberpwd";
	private static final int SHOW_FALIED_PROMPT = 6;
	private EditText mUserNameEdit;
	private EditText mPasswordEdit;
	private CheckBox mRemenberPwd;
	private CheckBox mAutoLogin;
	private Button mLoginBtn;
	private Button mZhuCeBtn;
	private ProgressDialog mProgressDialog;
	private SharedPreferences mPreferences;
	/**
	 * Written by requestLogin on the login thread and read afterwards by that thread and by
	 * startThread; every reader checks it for null first.
	 */
	private LoginInfo mLoginInfo;
	private SharedPreferences mSavePreferences;
	private Context mContext;
	private float mDisplayW;
	private float mDisplayH;
	private DisplayMetrics dm;
	/**
	 * Comes from the "logout" intent extra; when true, initLoginView restores the form but never
	 * starts an automatic login.
	 */
	private boolean mLogOut;
	private ImageView mVisitbtn;
	
	private static final int MSG_SET_ALIAS = 1001;  
	/**
	 * When true, the auto-login box is forced on and startLogin prefers the credentials kept in
	 * the "push" file over the text fields.
	 */
	public boolean isPush =false;
	 ImageView loadyunlog;
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOGO_TIMEOUT:
				// Each failure case queues HIDE_PROGRESSDIALOG rather than hiding directly, so the
				// dismiss runs after the current message is handled.
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.login_timeout, Toast.LENGTH_SHORT).show();
				break;
			case SHOW_LOGIN_FAILED_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, "设备ID或密码错误", Toast.LENGTH_LONG).show();;
				break;
			case SHOW_PROGRESSDIALOG:
				showProgressDialog();
				break;
			case SHOW_OTHER_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				// Only result "404" gets a toast; any other unexpected result just dismisses the
				// dialog.
				if (msg.obj.equals("404")) {
					Toast.makeText(mContext, "设备已到期", Toast.LENGTH_SHORT).show();
				}
				break;
			case HIDE_PROGRESSDIALOG:
				hideProgressDialog();
				break;
			case SHOW_FALIED_PROMPT:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
				Toast.makeText(mContext, R.string.login_failed, Toast.LENGTH_LONG).show();
				break;
			case USER_POSSWORD_ERROR:
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
		 		Toast.makeText(mContext, "用户名或者密码错误", Toast.LENGTH_SHORT).show();
		 		break;
			case MSG_SET_ALIAS:

                // Registers the alias from msg.obj with no tags; the outcome arrives in
                // mAliasCallback.
                JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                break;
			default:
				break;
			}
		};
	};
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        private String logs = "ssss";

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
            case 6002:
                // 设置超时，网络可用时一分钟后重试
                if (ExampleUtil.isConnected(getApplicationContext())) {
                    // Re-posting MSG_SET_ALIAS feeds the same alias back into handleMessage, so
                    // each timeout schedules exactly one more attempt; while offline nothing is
                    // retried.
                    mHandler.sendMessageDelayed(
                    		mHandler.obtainMessage(MSG_SET_ALIAS,
                    				alias),1000 * 60);
                } 
                break;
            default:
                break;
            }
        }

    };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These statics are set first because judge(), the layout methods and the login code all
		// call JudgeVersion.judge on pakegNameNow.
		MyApplication.pakegNameNow = getPackageName();
		mContext = this;
		MyApplication.logInInstance = this;
		
		// setAlias calls getImei(mContext), so it must follow the mContext assignment above.
		setAlias();
		isPush = getIntent().getBooleanExtra("isPush", false);
		mPreferences = getSharedPreferences(LOGIN_INFO_PREFERENCE, Activity.MODE_PRIVATE);
		mSavePreferences = getSharedPreferences(SAVE_LOGIN_INFO_PREFERENCE, Activity.MODE_PRIVATE);
		mLogOut = getIntent().getBooleanExtra("logout", false);
		DeviceInfo.imagePath = getApplicationContext().getFilesDir(); //getFilesDir get the file dir of data/data/your application name/file/
		// ceLiang must run before judge(), which compares the measured width and height; judge
		// also wires the widgets and may start an automatic login.
		ceLiang();
		judge();
		if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.EBABY){
			JPushInterface.stopPush(mContext); //EBABY 版本暂停推送
		}
		// If no dialog exists yet, hideProgressDialog finds a null field and does nothing.
		mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
	}
	private void hideProgressDialog() {
		// Clearing the field makes a second hide message a no-op instead of dismissing a dialog
		// twice.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	private void showProgressDialog() {
		// A fresh dialog is built on every show and replaces the field; this is reached only from
		// the handler, on the main thread.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getResources().getText(R.string.loginning));
		mProgressDialog.show();
	}
	/**
	 * 根据屏幕的大小 调用portrait()方法或者  landscape()方法
	 */
	private void judge(){
		// Equal width and height count as portrait; for example 1280 by 720 pixels picks
		// landscape.
		if(this.mDisplayW > this.mDisplayH){
			landscape();
		}else{
			portrait();
		}
	}
	/**
	 * 测量屏幕的大小
	 */
	private void ceLiang(){
		 dm = new DisplayMetrics();  
		// Fills dm with the current pixel size of the default display, which reflects the
		// orientation at this moment.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.mDisplayW = dm.widthPixels;  //width
		this.mDisplayH = dm.heightPixels;//height;
	}
	private void landscape() {
		// EBABY packages get their own layouts, but both variants are wired by initLoginView with
		// the same landscape ids.
		if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.EBABY){
			setContentView(R.layout.login2_ebaby);
		}else{
			setContentView(R.layout.login2);
		}
		initLoginView(true);
	}
	private void portrait() {
		if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.EBABY){
			setContentView(R.layout.login_ebaby);
		}else{
			setContentView(R.layout.login);
		}
		initLoginView(false);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the flag from the current intent; when set, the auto-login box is made
		// clickable before JPush is told the activity resumed.
		isPush = getIntent().getBooleanExtra("isPush", false);
		if(isPush){
			mAutoLogin.setClickable(true);
		}
		JPushInterface.onResume(mContext);
	}
	private void initLoginView(boolean isLandscape) {
		// Landscape layouts use ids ending in 2, so the flag picks which set is looked up; views
		// are fetched again after every setContentView, including after rotation.
		if (isLandscape) {
			this.mUserNameEdit = (EditText) findViewById(R.id.usernameedit2);
			this.mPasswordEdit = (EditText) findViewById(R.id.pwdedit2);
			this.mRemenberPwd = (CheckBox) findViewById(R.id.isremenber2);
			this.mAutoLogin = (CheckBox) findViewById(R.id.isautologin2);
			this.mLoginBtn = (Button) findViewById(R.id.loginbtn2);
			this.mZhuCeBtn = (Button) findViewById(R.id.zhucebtn2);
			this.mVisitbtn = (ImageView) findViewById(R.id.visitbtn2);
			
		} else {
			this.mUserNameEdit = (EditText) findViewById(R.id.usernameedit);
			this.mPasswordEdit = (EditText) findViewById(R.id.pwdedit);
			this.mRemenberPwd = (CheckBox) findViewById(R.id.isremenberpwd);
			this.mAutoLogin = (CheckBox) findViewById(R.id.isautologin);
			this.mLoginBtn = (Button) findViewById(R.id.loginbtn);
			this.mZhuCeBtn = (Button) findViewById(R.id.zhucebtn);
			this.mVisitbtn = (ImageView) findViewById(R.id.visitbtn);
		}
	   // The logo view shares one id across layouts; only MONGKE and LIANSHI packages replace its
	   // image, others keep the layout's default.
	   loadyunlog = (ImageView) findViewById(R.id.loadyunlog);
		if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.MONGKE){
			loadyunlog.setImageResource(R.drawable.logmongke);
		}else if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.LIANSHI){
			loadyunlog.setImageResource(R.drawable.logo_lianshi);
		}
		
		
		this.mVisitbtn.setVisibility(View.GONE);
		// Back in the name field asks to quit instead of closing the activity; returning true
		// consumes the key.
		this.mUserNameEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					quitDialog();
					return true;
				}
				return false;
			}
		});
		
		this.mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back asks to quit; Enter with a non-empty name hides the keyboard and logs in
				// even if the password is empty; both are consumed, any other key is passed on.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					quitDialog();
				}else if (KeyEvent.KEYCODE_ENTER==keyCode && event.getAction()==KeyEvent.ACTION_DOWN &&
						mUserNameEdit.getText().toString() != null &&
						!mUserNameEdit.getText().toString().equals("")) {
					mPasswordEdit.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
					startLogin(false);
				}else{
					return false;
				}
				return true;
			}
		});
			// Remember-password defaults to checked when nothing is saved; unchecking it clears
			// and disables auto-login, so auto-login requires a remembered password.
			this.mRemenberPwd.setChecked(this.mSavePreferences.getBoolean(SAVE_LOGIN_ISREMENBER_PWD, true));
			this.mRemenberPwd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!mRemenberPwd.isChecked()) {
						mAutoLogin.setChecked(false);
						mAutoLogin.setEnabled(false);
					} else {
						mAutoLogin.setEnabled(true);
					}
				}
			});
			// A push launch forces auto-login on regardless of the saved choice.
			if(isPush){
				this.mAutoLogin.setChecked(true);
			}else{
				this.mAutoLogin.setChecked(this.mSavePreferences.getBoolean(SAVE_LOGIN_ISAUTO, true));
			}
		
		this.mZhuCeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,EnochZhuCe.class);
				startActivity(intent);
			}
		});
		// Restores the saved name with the cursor placed after its last character.
		String username = mSavePreferences.getString(SAVE_LOGIN_USER_NAME, null);
		if (username != null && !username.equals("")) {
			this.mUserNameEdit.setText(username);
			this.mUserNameEdit.setSelection(username.length());
		}
		// Automatic login needs all of: remember checked, a non-empty saved name, no logout extra
		// and auto-login checked. For example saved name "a", both boxes true and no extra starts
		// startLogin(false) during onCreate. A saved password is restored only when it is
		// non-null.
		if (this.mRemenberPwd.isChecked()) {
			String password = mSavePreferences.getString(SAVE_LOGIN_USER_PWD, null);
			if (username != null && !username.equals("")) {
				if (password != null && !username.equals("")) {
					this.mPasswordEdit.setText(password);
					this.mPasswordEdit.setSelection(password.length());
				}
				if (mLogOut == false) {
					if (this.mAutoLogin.isChecked()) {
						startLogin(false);
					}
				}
			}
		}
		// An empty name is ignored here; the password is not checked.
		this.mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserNameEdit.getText().toString() != null &&
					!mUserNameEdit.getText().toString().equals("")) {
					startLogin(false);
				}
			}
		});
			// Logs in with a built-in visitor account instead of the fields.
			this.mVisitbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLogin(true);
				}
			});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	 // Rebuilds the layout for the new orientation; because new views are inflated, typed text is
	 // replaced by the saved values, and initLoginView may start another automatic login.
	 super.onConfigurationChanged(newConfig);

	 // 检测屏幕的方向：纵向或横向

	 if (this.getResources().getConfiguration().orientation 

	   == Configuration.ORIENTATION_LANDSCAPE) {

	   //当前为横屏
	   landscape();

	 }

	 if (this.getResources().getConfiguration().orientation 

	   == Configuration.ORIENTATION_PORTRAIT) {

	   //当前为竖屏
	   portrait();

	 }

	} 

	/**
	 * Blocks on the network, so it runs only on login threads. Packages starting with "com.unicom"
	 * use one sign-in endpoint, all others another. The credentials go into the shared User first,
	 * so later steps read them from MyApplication.user rather than the fields.
	 */
	private void requestLogin(String username, String password) {
		Response res ;
		String url;
		if(getPackageName().startsWith("com.unicom")){
			url = "http://signin.example/ClientSignin";
			res = new Response(url, true);
		}else{
			url ="http://203.0.113.10/ClientSignin";
			res = new Response(url, true);
		}
		if (MyApplication.user == null) {
			MyApplication.user = User.getInstance();
		}
		MyApplication.user.setUsername(username);
		MyApplication.user.setPassword(password);
		// Uri.encode escapes both values; for example name "a b" becomes MemberName=a%20b. Package
		// name, version name and IMEI travel with the form.
		res.httpRespose(String.format("MemberName=%1$s&MemberPassword=%2$s", Uri.encode(username), Uri.encode(password)) ,getPackageName(),getVersionName(),getImei(mContext));
		// MyApplication.mLoginInfo gets the same result, including null when parsing yields
		// nothing.
		mLoginInfo = CommonFunc.getLoginInfo(res);
		MyApplication.mLoginInfo = mLoginInfo;
		spritData();
		 // The online and ring checks run whatever the login outcome was.
		 ChackOnline chackOnline = new ChackOnline();
		 chackOnline.chack();

			ChackRingMes chackRingMes = new ChackRingMes();
			chackRingMes.chackNewRing(mContext);
	}

	/**
	 * Builds MyApplication.mapOfChoice from the device groups. A group whose parentID is the text
	 * "null" is a root and goes under key "main"; any other group is appended under its parent's
	 * id and, when its level equals MyApplication.level, also under its own id. Example: root R
	 * and child C of R at that level give {"R":[C], "C":[C], "main":[R]}. With no LoginInfo or no
	 * groups the previous map stays.
	 */
	private void spritData() {
		
		if(null!=mLoginInfo ){
			if(mLoginInfo.deviceGroups ==null){return;}
			Vector<DeviceGroups> array = mLoginInfo.deviceGroups;
			Map<String, ArrayList<DeviceGroups>> map = new HashMap<String,ArrayList<DeviceGroups>>();
			ArrayList<DeviceGroups> listParents = new ArrayList<DeviceGroups>();
			for (int i = 0; i < array.size(); i++) {
				DeviceGroups mGroups = array.get(i);
				if (!mGroups.parentID.equals("null")) {
					if (MyApplication.level == mGroups.level) {
						if (map.containsKey(mGroups.id)) {
							map.get(mGroups.id).add(mGroups);
						}else {
							ArrayList<DeviceGroups> list = new ArrayList<DeviceGroups>();
							list.add(mGroups);
							map.put(mGroups.id, list);
						}
					}
					if (map.containsKey(mGroups.parentID)) {
						map.get(mGroups.parentID).add(mGroups);
					}else {
						ArrayList<DeviceGroups> list = new ArrayList<DeviceGroups>();
						list.add(mGroups);
						map.put(mGroups.parentID, list);
					}
				}else {
					listParents.add(mGroups);
				}
			}
			// The list is never null; the test only keeps "main" out of the map when there are no
			// roots.
			if (listParents  != null && listParents.size() != 0) {
				map.put("main", listParents);
			}
			MyApplication.mapOfChoice = map;
		}
	}
	/**
	 * 取得手机IMEI码
	 * @param context
	 * @return
	 */
	public String getImei(Context context){
		// "0" is returned when the telephony call throws, such as without phone permission; a null
		// from getDeviceId is passed on unchanged.
		String imei = "0";
		try {
			TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei=tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imei;
	}
	
	/**
	 * 取得版本号
	 * @return
	 */
	public String getVersionName(){
		PackageManager pg = getPackageManager();
		// Stays empty when the package lookup fails.
		String versionName = "";
		try {
			PackageInfo info = pg.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private void startLogin(final boolean visit) {
		// Each call starts its own thread; the visitor flag selects a built-in account, which
		// differs for packages starting with "cn.mongke".
		new Thread() {
			public void run() {
				mHandler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
				if (visit) {
					if(getPackageName().startsWith("cn.mongke")){
					requestLogin("<mongke-visitor-name>", "<mongke-visitor-password>");
					}else{
					requestLogin("<visitor-name>", "<visitor-password>");
					}
				} else {
					
					// Reads the first stored value of each key from the "push" file; these are the
					// credentials written after the last successful login.
					String name = ReadAndWrite.read(mContext,"push",new String[]{"name"}).get(0);
					String pwd = ReadAndWrite.read(mContext,"push",new String[]{"pwd"}).get(0);
					// A push launch uses the stored pair only when both values are non-null;
					// otherwise the field text is sent.
					if(isPush &&  name!=null && pwd !=null){
						requestLogin(name, pwd);
					}else{
							requestLogin(mUserNameEdit.getText().toString(),mPasswordEdit.getText().toString());
					}
				}
				if (mLoginInfo != null && !"".equals(mLoginInfo)) {
					// EBABY builds report the logon on a separate thread for every parsed reply,
					// before the result code is checked.
					if(JudgeVersion.judge(MyApplication.pakegNameNow)==MyApplication.EBABY){
						 new Thread(){
							 public void run() {
								 String path = "http://records.example/api/common/logonrecord.ashx?accountname="
										 	+ Uri.encode(MyApplication.user.getUsername())+"&phonetype="+Uri.encode(MyApplication.user.userClient);
								 GetNetHttpByGet.getNet(path);				        				 
							 };
						 }.start();
						}
					// On result "200" the name, password and an "isLogIn" flag go into the "login"
					// preferences, and trimmed copies go to the "push" file for later push
					// launches.
					if (mLoginInfo != null && "200".equals(mLoginInfo.result)) {
						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putString(LOGIN_USER_NAME, MyApplication.user.getUsername());
						editor.putString(LOGIN_USER_PWD, MyApplication.user.getPassword());
						editor.putString("isLogIn", "true");
						/**
						 * 保存到文件中
						 */
						ReadAndWrite.write(mContext,"push",new String[]{"name","pwd"},new String[]{MyApplication.user.getUsername().trim(),MyApplication.user.getPassword().trim()});
						editor.commit();
						SharedPreferences.Editor saveEditor = mSavePreferences.edit();
						// A visitor login never overwrites the name and password that the form
						// restores.
						if (!visit) {
							saveEditor.putString(SAVE_LOGIN_USER_NAME, MyApplication.user.getUsername());
							saveEditor.putString(SAVE_LOGIN_USER_PWD, MyApplication.user.getPassword());
						}
						saveEditor.putBoolean(SAVE_LOGIN_ISREMENBER_PWD, mRemenberPwd.isChecked());
						// Auto-login is saved as false whenever remember-password is off, matching
						// the checkbox rule in initLoginView.
						if (mRemenberPwd.isChecked()) {
							saveEditor.putBoolean(SAVE_LOGIN_ISAUTO, mAutoLogin.isChecked());
						} else {
							saveEditor.putBoolean(SAVE_LOGIN_ISAUTO, false);
						}
						saveEditor.commit();
						startThread();
					} else if (mLoginInfo != null && mLoginInfo.result.equals("402")) {
						mHandler.sendEmptyMessage(SHOW_LOGIN_FAILED_PROMPT);
					}else if (mLoginInfo != null && mLoginInfo.result.equals("401")) {
						mHandler.sendEmptyMessage(USER_POSSWORD_ERROR);
					}else {
						Message msg = new Message();
						msg.what = SHOW_OTHER_PROMPT;
						msg.obj = mLoginInfo.result;
						mHandler.sendMessage(msg);
					}
				}else {
					mHandler.sendEmptyMessage(SHOW_FALIED_PROMPT);
				}
			}
		}.start();
	}
	
	private void startThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(HIDE_LOGIN_DIALOG);
				// Opens the main table screen and finishes this activity, so Back from there does
				// not return to login.
				if(mLoginInfo != null){
					Intent intent = new Intent(mContext, EnochTableActivity.class);
					startActivity(intent);
				mHandler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
				LoginActivity.this.finish();
				}
			}
		}).start();
	}
	private void quitDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.exit_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole process, not just this activity; cancel only closes
				// the dialog.
				System.exit(0);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void   setAlias(){
		// The IMEI becomes the push alias; sending it through the handler runs setAliasAndTags on
		// the main thread.
		String imei =getImei(mContext);
		Log.i("ssaass", "" + imei);
	 mHandler.sendMessage( mHandler.obtainMessage(MSG_SET_ALIAS,  imei ));
	}
	
}
