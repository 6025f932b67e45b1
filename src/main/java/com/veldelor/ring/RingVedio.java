/*
 * Full-screen activity that plays one video clip in a RingLive view. It reads the device ID,
 * channel, alarm ID, access codes and server address from the launching Intent. onCreate posts
 * SHOW_PROGRESSDIALOG, and the handler shows a loading dialog and calls getData. getData builds a
 * CamProperty on a worker thread, gives it to the preview, starts the parser and posts a message
 * that hides the dialog. Tapping the preview or pressing Back stops the preview and finishes the
 * activity. panduan lays out the view to fill the screen in landscape, or as a centred 16:9 band
 * in portrait.
 */
package com.veldelor.ring;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.view.CusSeekBar;

import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.VideoDate;
import so.eliu.hy.VideoList;
import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.ReplayHandler;

public class RingVedio extends Activity implements View.OnClickListener {

	private static final String TAG = "ReplayActivity";
	private Context mContext;
	private DisplayMetrics dm;
	Button mReturnBtn;

	private View mControlView = null;
	// CusSeekbar
	CusSeekBar mProcessSeekBar;
	TextView mProcessTimeView;
	TextView mTotalTimeView;

	ImageView mtimePop;
	private RingLive mPreview;
	/**
	 * UI
	 */
	private static final int SHOW_PROGRESSDIALOG = 6;
	private static final int HIDE_PROGRESSDIALOG = 7;
	private static final int SHOW_TOAST = 8;
	private static final int UPDATE_PROGRESS_TEXT = 9;
	private static final int SHOW_CONTROLBAR = 2;
	private static final int SHOW_TIME = 3;
	private static final int SET_STOP = 18;
	private ProgressDialog mProgressDialog = null;

	PopStread mStread = null;
	private int mPlayIndex = 0;
	private int mPlayPort = 0;
	private VideoDate mVideoDateList = new VideoDate();
	private VideoList mVideoList = new VideoList();
	private String deviceID;
	private int channalNum;
	public String code;
	public String aCode;
	public String alarmId;
	public String ASip;
	public String ASport;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ringvedio);
		Intent intent = getIntent();
		ASip = intent.getStringExtra("ASip");
		ASport = intent.getStringExtra("ASport");
		// The alarm ID is also stored on the application class as a static value.
		MyApplication.alarmId = alarmId = intent.getStringExtra("alarmId");
		deviceID = intent.getStringExtra("deviceID");
		code = intent.getStringExtra("code");
		aCode = intent.getStringExtra("aCode");
		channalNum = intent.getIntExtra("channalNum", 0);
		mContext = RingVedio.this;
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		/*
		 * ini view
		 */
		// findViewById
		mPreview = (RingLive) findViewById(R.id.ringvedio_live);
		mPreview.setOnClickListener(RingVedio.this);
		mPreview.layout(0, 0, 0, 20);
		/* init data */
		initLivePreview();
		mPlayIndex = this.getIntent().getIntExtra("index", 0);
		mPlayPort = this.getIntent().getIntExtra("port", 0);
		Log.e(TAG, "mPlayIndex:" + mPlayIndex + "-mPlayPort:" + mPlayPort);
		Message message = new Message();
		message.obj = getResources().getString(R.string.loading);
		message.what = SHOW_PROGRESSDIALOG;
		// The loading dialog and getData both start from this message, so data loading begins on
		// the main loop only after onCreate returns.
		mHandler.sendMessage(message);

	}

	@SuppressLint("NewApi")
	private void initLivePreview() {
		panduan();

	}

	@SuppressLint("NewApi")
	private void panduan() {
		/*
		 * 窗口宽高
		 */
		int videoH = 720;
		int videoW = 1280;
		DisplayMetrics outMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		int displayH = outMetrics.heightPixels;
		int displayW = outMetrics.widthPixels;

		// Landscape fills the whole window.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mPreview.setX(0);
			mPreview.setY(0);
			ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mPreview.setLayoutParams(lp);

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Example on a 1080x1920 portrait screen: minSide is 1080 and prop is 1080/1280 =
			// 0.84375. The height is (int)(720 x 0.84375) = 607, and Y is 960 - 303 = 657, which
			// centres the band vertically.
			int minSide = displayH < displayW ? displayH : displayW;

			float longSide = videoH <= videoW ? videoW : videoH;

			// A short side of 1280 or more scales the frame up the same way.
			float prop = ((float) minSide) / longSide;
			mPreview.setX(0);
			mPreview.setY(displayH / 2
					- ((int) ((float) videoH * prop)) / 2);
			ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
			lp.width = displayW;
			lp.height = (int) ((float) videoH * prop);
			mPreview.setLayoutParams(lp);

		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the layout for the new orientation whenever a configuration change reaches
		// the activity.
		panduan();

	}

	public static enum PlayState {
		NO_STATE, PLAY_STATE, PAUSE_STATE, STOP_STATE,
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the three message codes listed here get any handling; every other code falls to
			// default and is ignored.
			switch (msg.what) {
			case SHOW_PROGRESSDIALOG:
				String strmsg = (String) msg.obj;
				showProgressDialog(strmsg);
				getData();
				break;
			case HIDE_PROGRESSDIALOG:
				hideProgressDialog();

				break;
			case SHOW_TOAST:
				Toast.makeText(mContext, msg.arg1, 2000).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * progress start
	 */
	private void showProgressDialog(String str) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(str);
		// The dialog cannot be cancelled, so it stays up until HIDE_PROGRESSDIALOG dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showToast(int msgid) {
		Message msg = new Message();
		msg.arg1 = msgid;
		msg.what = SHOW_TOAST;
		mHandler.sendMessage(msg);
	}

	public String getDataStr() {
		// Puts the same path segments as getData's request in the same order, ending in "?t".
		return "/VideoE/" + deviceID + "/" + channalNum + "/" + alarmId
				+ "/" + code + "/" + aCode + "?t";
	}

	RingVideoDate videoDate = new RingVideoDate();

	private void getData() {
		new Thread() {
			@Override
			public void run() {

				// The request line is only written to the log; the connection itself is made
				// through the CamProperty.
				String requestInfo = String.format(
						"GET /VideoE/%s/%s/%s/%s/%s? HTTP/1.1\r\n\r\n",
						deviceID, channalNum, alarmId, code, aCode);
				Log.e(TAG, "requestInfo:" + requestInfo);
				// parseInt throws on this worker thread if deviceID or ASport is missing or not
				// numeric.
				CamProperty property = new CamProperty(
						Integer.parseInt(deviceID), 0, channalNum,
						true, code, aCode,ASip,Integer.parseInt(ASport),MyApplication.channalName);
				
			    // setPreviewParser must come first, because setReplayHandler configures the parser
			    // it creates, and start runs that parser.
			    mPreview.setPreviewParser(0, property);
				mPreview.setReplayHandler(mReplayHandler);
				mPreview.start();
				// The dialog is dismissed through the handler, so the call runs on the main
				// thread.
				mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
			}
		}.start();
	}

	private void hideContolPopView() {

		mControlView.setVisibility(View.GONE);
	}

	private boolean mIsTimeControlInit = false;
	private boolean mIsTimeSeekTouch = false;

	public void playerIsReady() {
		Log.e(TAG, "playIsReady");
		mStread = new PopStread();
		mStread.start();
	}

	public void OnReplayProgress(int nowTime) {
		// While the user is dragging the seek bar, position updates are dropped so the thumb does
		// not jump.
		// The clip screen's layout has no seek bar, so mProcessSeekBar may be null.
		if (!mIsTimeSeekTouch && mProcessSeekBar != null) {
			mProcessSeekBar.setProgress(nowTime);
			Message msg = new Message();
			msg.arg1 = nowTime;
			msg.what = UPDATE_PROGRESS_TEXT;
			mHandler.sendMessageDelayed(msg, 1500);
		}
	}

	public void onReplayStop(int index) {
		Log.e(TAG, "onReplayStop index: " + index);
		// Index 0 shows the connect-failed toast. Every index also posts SET_STOP.
		if (index == 0) {
			showToast(R.string.connect_failed);
		}

		mHandler.sendEmptyMessage(SET_STOP);
	}

	public void nofityPlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread; passing false makes the parser resume with backtoNormal.
				mPreview.comtoPause(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Stopping releases the render frame, the parser and the frame buffer before the activity
		// finishes.
		mPreview.stop();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mPreview.stop();
			finish();
			// Returning true consumes Back here; any other key returns false, so it is not
			// handled.
			return true;
		}
		return false;
	}

	private ReplayHandler mReplayHandler;

	class PopStread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The 100 ms delay comes before the control-bar message. The time message is sent only
			// after the time control has been set up.
			mHandler.sendEmptyMessage(SHOW_CONTROLBAR);
			if (mIsTimeControlInit) {
				mHandler.sendEmptyMessage(SHOW_TIME);
			}
		}
	}

}
