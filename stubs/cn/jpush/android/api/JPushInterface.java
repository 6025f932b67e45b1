// Stand-in for the push SDK's JPushInterface (a push service with its own server, not rebuilt
// here): it keeps whether push is stopped (isPushStopped), answers the alias call through its
// callback with result 0, and sends and receives nothing. The action and extra names are those
// the app's MyReceiver reads from the SDK's broadcasts.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.extra.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.extra.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.extra.NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.extra.EXTRA";

	private static final String TAG = "JPushInterface";
	private static final String PREFS = "jpush_standin";
	private static final String STOPPED = "stopped";

	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		log("init, push " + (isPushStopped(context) ? "stopped" : "running"));
	}

	/** Answers at once through the callback with result 0 and the given alias and tags. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		// The callback runs at once on the calling thread in this stub, whereas the SDK calls it
		// later, once its server has answered.
		log("alias " + alias + ", tags " + tags);
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	public static void stopPush(Context context) {
		setStopped(context, true);
	}

	public static void resumePush(Context context) {
		setStopped(context, false);
	}

	/** Whether push is stopped, as the last stopPush / resumePush left it (kept across restarts). */
	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(STOPPED, false);
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	private static void setStopped(Context context, boolean stopped) {
		prefs(context).edit().putBoolean(STOPPED, stopped).commit();
		log(stopped ? "push stopped" : "push resumed");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg);
		}
	}
}
