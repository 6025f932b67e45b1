/*
 * Application subclass that, at process start, stores itself in a static field, starts the map
 * manager with a key and a listener, starts the push library in debug mode, and installs a
 * process-wide uncaught exception handler. Its many public static fields hold state that other
 * screens read and write, so values last for the life of the process rather than one screen. The
 * map listener shows errors as toasts through the static instance, so it relies on onCreate having
 * set mApp first. exit releases the map manager.
 */
package so.eliu.hy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.veldelor.ring.RingInfo;

import java.util.ArrayList;
import java.util.Map;

import so.eliu.hy.domain.DeviceGroups;
import so.eliu.hy.domain.User;
import so.eliu.hy.sqcto.EliuHandler;
import so.eliu.hy.sqcto.TerminalInfo;

public class MyApplication extends Application {
	public static int EBABY = 10001;
	public static int ELIU = 10002;
	public static int MONGKE = 10003;
	public static int LIANSHI = 10004;
	/**
	 * Set in onCreate, so it is null for any static code that reads it before the application is
	 * created.
	 */
	public static MyApplication mApp = null;
	public static EliuHandler handler;

	public static int correntAvticity;
	public static int Over = 0;
	public static int num = 0;
	public static int level;
	public static String afterMod = null;
	public static LoginActivity logInInstance;
	public static int location = -1;
	public static LoginInfo mLoginInfo = null;
	public static boolean isCollection;
	public static String witch = null;
	public static int hengshu = -1;
	public static int ringMaxID = -1;
	public static int ringMinID = -1;
	public static int getRingListC = -1;
	public static boolean isUp = false;
	public static String alarmId = null;
	// 当前选择了设备Tab中那一个设备
	public static int selectOfListItem = 0;
	// 操作的是包厢的第几个设备 0到n 返回n+1个设备 第0个就是所有设备
	public static int currentDeviceI = -1;
	// 操作的是报警布或者电话中的第几个通道
	public static int currentDeviceJ = -1;

	public static boolean isPort = true;
	public static Float liuLiang = 0.0f;
	// 升级使用
	public static String name = null;
	public static String channalID = null;
	public static String deviceID = null;
	public static String deviceName = null;
	public static String acode = null;
	public static String code = null;
	public static int channalNum = -1;
	public static String ip = null;
	public static String port = null;
	public static String channalName = null;

	public static ArrayList<int[]> time;
	public static Map<String, ArrayList<DeviceGroups>> mapOfChoice;
	public static String strOfChoice;
	public static ArrayList<String> listOfID;
	public static ArrayList<TerminalInfo> listOfShownImages;

	public static boolean isOpenTime = false;
	public static String pakegNameNow = null;
	// 判断Push哪一个界面
	public static boolean isPush_EnochTableActivity = false;
	public static boolean isOutOfRingListView = false;

	public static Intent data = null;

	public static ArrayList<RingInfo> list = new ArrayList<RingInfo>();
	public static String RingNum = null;

	public static String lastTime = null;
	public static String ringCount = "0";
	public static boolean isChack = false;
	public static User user = User.getInstance();
	public static String scanResult = null;
	public static int i = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before initMap, because the map listener callbacks reach a context only
		// through mApp.
		mApp = this;
		initMap(mApp);
		
		JPushInterface.setDebugMode(true);
		JPushInterface.init(mApp);
		
		
		// Installed last, so an exception thrown during the map or push setup above still goes to
		// the previous default handler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
	}

	BMapManager mBMapMan = null;

	public void initMap(Context context) {
		mBMapMan = new BMapManager(context);
		// Results of this call arrive later through MyGeneralListener, which may clear
		// m_bKeyRight.
		mBMapMan.init(mStrKey, new MyGeneralListener());
	}

	/**
	 * The null check and reset make repeated calls harmless: only the first call destroys the
	 * manager.
	 */
	public void exit() {
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
	}

	/**
	 * Static, so it holds no reference to the application and uses mApp instead.
	 */
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is " + iError);
			// Shown for every network state callback, whatever the error code.
			Toast.makeText(mApp.getApplicationContext(), "网络连接错误",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "
					+ iError);
			// 300: map key verification failed
			if (iError == 300) {
				Toast.makeText(mApp.getApplicationContext(),
						"地图验证码错误，地图不能使用：错误码(" + iError + ")",
						Toast.LENGTH_LONG).show();
				mApp.m_bKeyRight = false;
			}
		}
	}

	String mStrKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Starts true and is set false only by the permission callback.
	 */
	boolean m_bKeyRight = true;

}
