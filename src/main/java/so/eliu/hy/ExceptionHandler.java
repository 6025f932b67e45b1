/*
 * Installed as a thread's uncaught-exception handler, it writes the crash to logcat and appends a
 * timestamped stack trace to videoLog.txt on external storage. It then asks handleException
 * whether to handle the crash here; on that path it pauses, logs the user out through
 * EnochTableActivity and kills the process. handleException can also show a toast, worded by
 * getInfo, on a new thread that has its own Looper.
 */
package so.eliu.hy;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.veldelor.EnochTableActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "mradioException";

	private Context mContext;

	private boolean debug = false;

	public ExceptionHandler(Context context) {
		mContext = context;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Thread.dumpStack();
		ex.printStackTrace();
		Log.e(TAG, mContext.getString(R.string.uncaught_exception)
				+ ex.toString());

		File sdcard = Environment.getExternalStorageDirectory();
		// The file is opened in append mode, so each crash adds a blank-line separator, a local
		// date line and the trace after any earlier entries; an IOException only prints its own
		// trace, and the handling below still runs.
		File logfile = new File(sdcard, "videoLog.txt");
		try {
			if (!logfile.exists())
				logfile.createNewFile();
			PrintStream printStream_old = new PrintStream(
					new FileOutputStream(logfile, true));
			printStream_old.print("\r\n\r\n");
			printStream_old.print(new Date().toLocaleString()
					+ "\n");
			ex.printStackTrace(printStream_old);
			printStream_old.flush();
			printStream_old.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!handleException(ex)) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
					thread, ex);
		} else {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Log.e(TAG, "Error : ", e);
			}
			if (Looper.myLooper() == null) Looper.prepare(); // an Activity can only be made on a thread with a Looper
			EnochTableActivity  ac = new EnochTableActivity ();
			ac.logOut(MyApplication.mApp);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(-100);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Compares the exception's full toString text exactly against two fixed strings; any other
	 * text, even with a small wording difference, falls back to the generic uncaught_exception
	 * resource.
	 */
	private String getInfo(Throwable ex) {
		String error = ex.toString();
		if(error.equals("java.lang.NoSuchMethodError: com.common.view.GLLivePreview.setX")){
			return "该手机版本太低 ,不支持本软件 ,您还可以通过我们的网站进行访问, 感謝您的使用!";
		}else if(error.equals("java.lang.StringIndexOutOfBoundsException: length=0; regionStart=0; regionLength=-1")){
			return "登录失败，请检查网络！";
		}
		return mContext.getString(R.string.uncaught_exception);
	}

	/**
	 * Returns true for any input; the toast is shown only when ex is non-null and debug is set,
	 * and it is shown from a fresh thread that prepares and loops its own Looper because Toast
	 * needs one.
	 */
	private boolean handleException(final Throwable ex) {
		if (ex != null && debug) {

			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(mContext, getInfo(ex), Toast.LENGTH_LONG)
							.show();
					Looper.loop();
				}
			}.start();

		}
		return true;
	}

}
