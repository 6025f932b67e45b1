/*
 * Runs a full-screen live preview of one channel of one device from the shared login data, with an
 * intercom, a favourite toggle, replay, a device list and PTZ control. The device comes from the
 * "deviceid" intent extra and the channel from "channalNum". mDeviceIndex and curChannelId pick
 * the device and channel, and every preview path reads them: initLivePreview,
 * requestSinglePreview, moveToNextPreivew and adjustNextScreen. Touch events from the GL view pass
 * through onTouch into a GestureDetector. A fling or pinch sends PTZ commands when PTZ mode is on;
 * otherwise a fling moves to the next or previous channel. A worker thread started in onResume
 * calls voice() and measures traffic once a second until onPause clears flag.
 */
package so.eliu.hy.sqcto;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.view.CoverFlow;
import com.common.view.GLLivePreview;
import com.ffmpeg.H264Decode;
import com.veldelor.ChackOnline;
import com.veldelor.EnochTableActivity;
import com.veldelor.JudgeVersion;
import com.veldelor.ReadAndWrite;

import java.util.Date;

import so.eliu.hy.ChannelInfo;
import so.eliu.hy.CommonFunc;
import so.eliu.hy.Const;
import so.eliu.hy.DeviceInfo;
import so.eliu.hy.DuiJiangIO;
import so.eliu.hy.DuiJiangInfo;
import so.eliu.hy.LoginInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;
import so.eliu.hy.ReplayActivity;
import so.eliu.hy.Response;
import so.eliu.hy.domain.User;

/**
 * Receives raw touches from mFullView through onTouch, gesture callbacks through the
 * GestureDetector built in initGestureDetector, and play notifications through nofityPlay.
 */
@SuppressLint("NewApi")
@TargetApi(5)
public class SqCtoPlayer extends Activity implements OnGestureListener,
		OnTouchListener, ILiveStateChangeListener {
	final String TAG = "SqCtoPlayer";
	/**
	 * Index into mLoginInfo.devices. onCreate sets it by matching the "deviceid" extra, and if no
	 * id matches it keeps whatever value it already held. It is static, so that value carries over
	 * between instances of this activity.
	 */
	public static int mDeviceIndex;
	/**
	 * Reset to zero on every onCreate.
	 */
	public static int s_count = 0;
	/**
	 * voice() sets this to 0 when audio is off and to 1 when audio is on.
	 */
	public static float s_audioValue = 0.0f;

	private Integer[] previewIDs;

	private GestureDetector mGestureDetector;

	private Button mListBtn;

	private ImageView mHDTypeBtn;
	private ImageView mReplayBtn;
	private ImageView mSmoothTypeBtn;
    private int curChannelId;

	private View mTouchView;
	FrameLayout fl_sqctoplayer;
	private GLLivePreview mFullView;
	private PopupWindow mRightPopView;
	private PopupWindow mRightTypePopView;
	private boolean mIsShowRightView;
	private CoverFlow mListView;
	private TextView tv_sqctoplaer_faile;
	Button btn_play_control;
	Button btn_ditu;
	private RelativeLayout Linear_Control;
	private ImageButton btn_duijing;
	ImageView btn_sqctoplayer_save;
	/**
	 * adjustMode loads this from the first channel's hasaudio. While it is false, voice() mutes
	 * the view and the volume keys fall through to the default handling.
	 */
	private boolean mIsOpenAudio = true;
	/**
	 * While the intercom is active, each voice() call flips this. A successful openDuiJiang sets
	 * it back to true.
	 */
	private boolean mIsDuijiangeOpenAudio = true;
	/**
	 * Written on the intercom worker thread and in closeDuiJiang, and read on the UI thread. It is
	 * true while an intercom session is open.
	 */
	private boolean mDuiJiangState;

	ImageButton btn_replay_play;
	/**
	 * Set by adjustMode. doubleClick resets the buttons only when this is false.
	 */
	private boolean mOnleyOneChannel;
	/**
	 * Static PTZ mode flag. When it is true, onFling sends direction commands and a two-finger
	 * touch in onTouch sends zoom commands. The PTZ button toggles it, and adjustMode clears it on
	 * every device or channel load.
	 */
	public static boolean mHasYunTai;
	/**
	 * onPause sets this. The next voice() tick then posts MOD_ISSTARTAGAIN, which clears it and
	 * requests the preview again without audio.
	 */
	private boolean isStartAgain;
	boolean isPressPTZ;
	private ImageButton mBtnYunTai;
	/**
	 * requestSinglePreview asks for an audio stream only when this flag and the channel's hasaudio
	 * are both true. MOD_ISPLAYINGAUDIO sets it; pausing, switching channels and opening the
	 * intercom clear it.
	 */
	private boolean isPlayingAudio;
	/**
	 * Set when no channel of the device reported "200" at creation. While it is set, a click on
	 * the overlay runs an online check instead of requesting the preview again.
	 */
	private boolean isOffOnline;

	/**
	 * UI-thread handler for the offline overlay. DEVICE_OFFLINE reloads the login data and reads a
	 * "result" string from the message data. A message without that string, such as one sent by
	 * sendEmptyMessage, gets an empty Bundle and a null result, so it shows the overlay with the
	 * offline text.
	 */
	@SuppressLint("HandlerLeak")
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_OFFLINE:
				mLoginInfo = MyApplication.mLoginInfo;
				String strResult = msg.getData().getString("result");
				// Only the exact string "200" restarts the preview and hides the overlay.
				if ((strResult != null) && strResult.equals("200")) {
					initLivePreview();
					myHandler.sendEmptyMessage(DISMISS);
				} else {
					myHandler.sendEmptyMessage(SHOWWING);
					tv_sqctoplaer_faile.setText(R.string.device_offline);
				}
				break;
			case SHOWWING:
				fl_sqctoplayer.setVisibility(View.VISIBLE);
				break;
			case DISMISS:
				fl_sqctoplayer.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Traffic per second, worked out by speedAndVoid and shown by mHandler under what code 1000.
	 */
	private float speed;
	private LoginInfo mLoginInfo;
	public static SqCtoPlayer instance;
	private TextView tv_speed;
	/**
	 * Snapshot of MyApplication.liuLiang taken at the start of each one-second sample.
	 */
	private Float nowLiuLiang = 0.0f;
	private final int CHECK_DEVICE = 100;
	/**
	 * 解锁感应锁
	 */
	private final int UNLOCK_SENSOR = 101;

	/**
	 * CHECK_DEVICE starts the preview again. UNLOCK_SENSOR lets the next shake switch channels;
	 * adjustNextScreen posts it with a 3 s delay.
	 */
	Handler initPreview = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == CHECK_DEVICE) {
				initLivePreview();
			} else if (msg.what == UNLOCK_SENSOR) {
				sensorLock = false;
			}
		};
	};
	/**
	 * Returned unchanged by getVolume.
	 */
	private int mVolume = -1;
	private final int COUNT = 4;
	private boolean mPausing = false;
	private boolean mStoped = false;
	/**
	 * 两次单击事件的最小时间差
	 */
	private long mBtnTimeSpace = 2 * 1000;

	private float ydpi;
	private float xdpi;

	/**
	 * Time of the last overlay click that was acted on. Clicks less than 3 s later are ignored.
	 */
	private long startT = 0;

	
	/**
	 * The switch has only a default case, so a click falls through it without acting.
	 */
	View.OnClickListener rightTypeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}

		}
	};
	private boolean mIsShowRightTypeView;
	private DisplayMetrics outMetrics;
	/**
	 * Reused for every intercom reply; parserDuiJiang overwrites all its fields.
	 */
	private DuiJiangInfo mDuiJiangInfo = new DuiJiangInfo();

	/**
	 * Click debounce shared by the intercom button and the device list. A click counts only when
	 * at least mBtnTimeSpace has passed since mBtnTouchUpTime, and a counted click moves
	 * mBtnTouchUpTime forward.
	 */
	private long mBtnTouchDownTime;
	private long mBtnTouchUpTime;
	private String mDeviceID;

	private SensorManager sensorMgr;
	private Sensor sensor;
	/**
	 * Starts locked, and only UNLOCK_SENSOR unlocks it. UNLOCK_SENSOR is posted only by
	 * adjustNextScreen, so shakes do nothing until a channel switch has happened. Each shake that
	 * switches locks it again.
	 */
	private boolean sensorLock = true;
	/**
	 * Replaced with a new instance on every initLivePreview and handed to mFullView.
	 */
	private EliuHandler handler;

	boolean is = false;

	/**
	 * The order of these steps matters. Views are looked up before any listener is set. instance
	 * is assigned before initButtons reads favourites through it. mDeviceIndex is resolved before
	 * anything indexes devices. adjustDeviceType sets the video size that the portrait layout in
	 * initLivePreview needs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this activity's window is visible.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.sqctoplayer);
		findID();
		instance = this;

		initGestureDetector();
		// The accelerometer drives shake-to-switch. When none exists, onResume and onPause skip
		// registering and unregistering the listener.
		sensorMgr = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null)
			Log.w(getClass().getSimpleName(), "Accelerometer sensor not found");

		s_count = 0;

		mDeviceID = getIntent().getStringExtra("deviceid");
		// Channel index inside the device; it defaults to 0 when the extra is missing.
		curChannelId = getIntent().getIntExtra("channalNum", 0);

		mLoginInfo = MyApplication.mLoginInfo;
        if (mLoginInfo != null) {
            for (int i=0; i<mLoginInfo.devices.size(); i++) {
                if (mLoginInfo.devices.get(i).id.equals(mDeviceID)) {
                    mDeviceIndex = i;
                    break;
                }
            }
        } else {
            // Without login data nothing here can index devices, so the activity closes before any
            // view setup.
            finish();
            return;
        }
		initButtons();

		// sendEmptyMessage carries no "result" string, so myHandler shows the offline overlay.
		if (!adjustOnline()) {
			isOffOnline = true;
			myHandler.sendEmptyMessage(DEVICE_OFFLINE);
		}

		adjustDeviceType();
		adjustMode();
		initLivePreview();
		initList();
		resetBtnState();
	}

	private void findID() {

		fl_sqctoplayer = (FrameLayout) findViewById(R.id.fl_sqctoplayer);
		tv_sqctoplaer_faile = (TextView) findViewById(R.id.tv_sqctoplaer_faile);
		Linear_Control = (RelativeLayout) findViewById(R.id.Linear_Control);
		btn_replay_play = (ImageButton) findViewById(R.id.btn_replay_play);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		btn_ditu = (Button) findViewById(R.id.btn_ditu);
		btn_duijing = (ImageButton) findViewById(R.id.btn_open_duijiang);
		btn_sqctoplayer_save = (ImageView) findViewById(R.id.btn_sqctoplayer_save);
		mBtnYunTai = (ImageButton) findViewById(R.id.btn_yuntai);
	}

	/**
	 * Returns true as soon as any channel of the current device has result "200". A device with no
	 * channels, or no device at all, returns false. A NullPointerException while walking the data
	 * closes the activity and also returns false.
	 */
	private boolean adjustOnline() {
		if(MyApplication.mLoginInfo==null){
			this.finish();
		}
		try {
			for (int i = 0; i < mLoginInfo.devices.get(mDeviceIndex).channels
					.size(); i++) {
				if ("200".equals(mLoginInfo.devices.get(mDeviceIndex)
						.channels.get(i).result)) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			this.finish();
			e.printStackTrace();
		}
		return false;
	}

	private int videoW;
	private int videoH;

	/**
	 * Every device type, listed or not, gets 1280x720. These values only feed the portrait
	 * scaling.
	 */
	private void adjustDeviceType() {
		DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);
		switch (info.deciveType) {
		case 100:
		case 102:
		case 200:
		case 202:
		case 300:
		case 302:
			videoH = 720;
			videoW = 1280;
			break;
		default:
			videoH = 720;
			videoW = 1280;
			break;
        }
    }
    /**
     * Runs once a second on the speedAndVoid thread. It does nothing while the view is connecting.
     * During an intercom it only flips mIsDuijiangeOpenAudio. Otherwise, for a channel with audio,
     * it mutes or unmutes the view. On the first unmuted tick it posts MOD_ISPLAYINGAUDIO so the
     * stream is requested again with audio.
     */
    public void voice() {
        if (isShowScreen()) {
            if (mDuiJiangState) {
                mIsDuijiangeOpenAudio = mIsDuijiangeOpenAudio ? false : true;
            } else {
                if (adjustCanAudioOpen()) {
                    if (!mIsOpenAudio) {
                        SqCtoPlayer.s_audioValue = 0f;
                        mFullView.setAudioPlay(false);
                    } else {
                        getVolume();
                        SqCtoPlayer.s_audioValue = 1f;
                        mFullView.setAudioPlay(true);
                        // Once audio is playing, later ticks return here and repost nothing, so
                        // the preview is requested again only once per audio start. This return
                        // also skips the isStartAgain check below.
                        if (isPlayingAudio) {
                            return;
                        }
                        mFullView.setNotBlackBg();
                        Message message = Message.obtain();
                        message.what = MOD_ISPLAYINGAUDIO;
                        mHandler.sendMessage(message);
                    }
                }
                // After a pause, MOD_ISSTARTAGAIN requests the stream again without audio. A later
                // tick then asks for audio through MOD_ISPLAYINGAUDIO.
                if (isStartAgain) {
                    Message message = Message.obtain();
                    message.what = MOD_ISSTARTAGAIN;
                    mHandler.sendMessage(message);
                }
            }
        }
    }
    
    

	/**
	 * Numbers devices from 1 with zero padding: two digits up to 99 devices and three above, so
	 * device 5 of 150 becomes "005". It reads channel 0 of every device, so each device needs at
	 * least one channel.
	 */
	private void initList() {
		String formatString = "%02d";
		if (mLoginInfo.devices.size() > 99)
			formatString = "%03d";
		for (int i = 0; i < mLoginInfo.devices.size(); i++) {
			TerminalInfo terminalInfo = new TerminalInfo();
			terminalInfo.num = String.format(formatString, i + 1);
			terminalInfo.name = mLoginInfo.devices.get(i).name;
			terminalInfo.id = mLoginInfo.devices.get(i).id;
			// Throws IndexOutOfBoundsException for a device whose channel list is empty.
			terminalInfo.thumbName = mLoginInfo.devices.get(i).channels.get(0).thumbsName;
		}
	}

	private int getVolume() {
		return mVolume;
	}

	/**
	 * Reloads per-device state after any device or channel change. The first channel sets
	 * mIsOpenAudio and PTZ mode is switched off. The device must have at least one channel.
	 */
	private void adjustMode() {
		DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);

		int size = info.channels.size();
		Log.e(TAG, "size:" + size);
		if (size == 1) {
			mOnleyOneChannel = true;
		} else
			mOnleyOneChannel = true;
		ChannelInfo channel = info.channels.get(0);

		mIsOpenAudio = channel.hasaudio;

		// PTZ mode always restarts off, so the user must press the PTZ button again after every
		// switch.
		mHasYunTai = false;

	}

	/**
	 * Lays out the GL view for the current orientation, connects it to this activity and a new
	 * EliuHandler, and then starts channel curChannelId without audio. videoW and videoH must
	 * already be set. In landscape the view fills its parent and the favourite button is shown; in
	 * portrait the button is hidden.
	 */
	private void initLivePreview() {

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int displayH = outMetrics.heightPixels;
		int displayW = outMetrics.widthPixels;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			mFullView = (GLLivePreview) findViewById(R.id.Full_View);

			mFullView.setX(0);
			LayoutParams lp = mFullView.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = LayoutParams.MATCH_PARENT;
			mFullView.setLayoutParams(lp);

			btn_sqctoplayer_save.setVisibility(View.VISIBLE);

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			// The portrait view is scaled by short screen side / long video side and then centred
			// vertically. Example: a 1080-wide screen with 1280x720 video gives scale 0.84375 and
			// height 607; a 1440-wide screen gives scale 1.125 and height 810.
			float s = (displayH < displayW ? displayH : displayW);
			float max = (videoH > videoW ? videoH : videoW);
			float scale = s / max;
			mFullView = (GLLivePreview) findViewById(R.id.Full_View);
			mFullView.setX(0);
			// Centres the scaled view vertically. With a 1080x1920 screen the height is 607, so y
			// = 960 - 303 = 657.
			mFullView.setY(displayH / 2 - (int) (videoH * scale) / 2);
			LayoutParams lp = mFullView.getLayoutParams();
			lp.width = displayW;
			lp.height = (int) (videoH * scale);
			mFullView.setLayoutParams(lp);

			btn_sqctoplayer_save.setVisibility(View.GONE);

		}

		// A new handler for each preview start; the view keeps only the latest one.
		handler=new EliuHandler(this);
		mFullView.setOnTouchListener(this);
		mFullView.setLiveStateChangeListener(this);
		mFullView.setEliuHandler(handler);

		DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);
		String strResult = deviceOnLine();
		Log.e(TAG, "strResult:" + strResult);
		// deviceOnLine returns "200", so this goes to the start branch.
		if (strResult == null || strResult.equals("401")
				|| strResult.equals("400")) {

			mPausing = true;

			changePauseBackground();
			Toast.makeText(this, R.string.device_offline, Toast.LENGTH_SHORT).show();
		} else {
			// The decoder is initialised again before each single preview start.
			H264Decode.Initialize(0);
			mFullView.setVisibility(View.VISIBLE);

			// Always starts without audio. voice() asks for audio later through
			// MOD_ISPLAYINGAUDIO.
			setSinglePreviewStart(info, curChannelId,false);
		}
	}

	/**
	 * Repeats the layout from initLivePreview when the orientation changes, without restarting the
	 * stream.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int displayH = outMetrics.heightPixels;
		int displayW = outMetrics.widthPixels;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			mFullView = (GLLivePreview) findViewById(R.id.Full_View);

			mFullView.setX(0);
			// Landscape also resets Y, because the portrait layout leaves a vertical offset on the
			// view.
			mFullView.setY(0);
			LayoutParams lp = mFullView.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mFullView.setLayoutParams(lp);

			btn_sqctoplayer_save.setVisibility(View.VISIBLE);

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			float s = (displayH < displayW ? displayH : displayW);
			float max = (videoH > videoW ? videoH : videoW);
			float scale = s / max;
			mFullView = (GLLivePreview) findViewById(R.id.Full_View);
			mFullView.setX(0);
			mFullView.setY(displayH / 2 - (int) (videoH * scale) / 2);
			LayoutParams lp = mFullView.getLayoutParams();
			lp.width = displayW;
			lp.height = (int) (videoH * scale);
			mFullView.setLayoutParams(lp);

			btn_sqctoplayer_save.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests the current channel again and refreshes the PTZ, audio and replay buttons.
	 */
	private void rePlay() {
		DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);
		requestSinglePreview();
		resetBtnState();
	}

	/**
	 * Sets the music stream to an absolute index, with no flags and so no on-screen volume UI.
	 */
	private void setVolume(int volume) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * An overlay click on a device marked offline at start runs an online check for mDeviceIndex;
	 * any other click requests the preview again.
	 */
	private void request() {
		if (isOffOnline) {
			ChackOnline chackOnline = new ChackOnline(true, mDeviceIndex);
			chackOnline.chack();
		} else {
			requestSinglePreview();
		}
	}

	private boolean hasSave;

	/**
	 * Wires every control. It depends on findID, instance and mDeviceIndex having been set in
	 * onCreate.
	 */
	private void initButtons() {

		// Later code reads MyApplication.user, so a default User is created when none exists.
		if(MyApplication.user==null){
			MyApplication.user = new User();
		}

		// The favourite flag is stored under Const.COLLECTION, keyed by device id.
		hasSave = ReadAndWrite.read(instance, Const.COLLECTION,
				mLoginInfo.devices.get(mDeviceIndex).id);
		if (hasSave) {
			btn_sqctoplayer_save
					.setImageResource(R.drawable.realtimevideo_fav_selected);
		} else {
			btn_sqctoplayer_save
					.setImageResource(R.drawable.realtimevideo_fav);

		}
		btn_sqctoplayer_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Flips the icon and the stored flag together, so both always show the same state.
				if (hasSave) {
					hasSave = false;
					btn_sqctoplayer_save
							.setImageResource(R.drawable.realtimevideo_fav);
					ReadAndWrite.write(SqCtoPlayer.this, Const.COLLECTION,
							mLoginInfo.devices.get(mDeviceIndex).id, false);
				} else {
					hasSave = true;
					btn_sqctoplayer_save
							.setImageResource(R.drawable.realtimevideo_fav_selected);

					ReadAndWrite.write(SqCtoPlayer.this, Const.COLLECTION,
							mLoginInfo.devices.get(mDeviceIndex).id, true);
				}

			}
		});
		// Throttles overlay clicks to one every 3 s. Clicks at t, t+2000 and t+3500 ms act at t
		// and t+3500.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				long endT = System.currentTimeMillis();

				// startT starts at 0, so the first click always passes.
				if (endT - startT >= 3 * 1000) {
					startT = endT;
					request();
					fl_sqctoplayer.setFocusable(false);
					myHandler.sendEmptyMessage(DISMISS);

				}
			}
		};
		
		fl_sqctoplayer.setOnClickListener(listener);

		resetReplayState();
		// Acts only when the view is not connecting. It stops the stream and any intercom before
		// opening replay with request code 0; onActivityResult resumes from there.
		btn_replay_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isShowScreen()){
					mFullView.stop();
					if(mDuiJiangState)
						closeDuiJiang();
					Intent intent = new Intent(SqCtoPlayer.this, ReplayActivity.class);
					intent.putExtra("index", mDeviceIndex);
					intent.putExtra("port", curChannelId);
					startActivityForResult(intent, 0);
				}
			}
		});
		// Stops playback and the intercom, opens the table activity with "fromplayer" set, and
		// closes this screen.
		btn_ditu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFullView.stop();
				if (mDuiJiangState) {
					closeDuiJiang();
				}
				if (mDuiJiangState) {
					closeDuiJiang();
				}
				Log.e("SqCtoPlayer", "ditu close");
				Intent intent = new Intent(SqCtoPlayer.this,
						EnochTableActivity.class);
				intent.putExtra("fromplayer", true);
				startActivity(intent);
				finish();

			}

		});

		// A NullPointerException while reading cantalk returns from initButtons here. The
		// intercom, PTZ and list buttons then get no listeners, and the package check below is
		// skipped.
		try {
			if (mLoginInfo.devices.get(mDeviceIndex).cantalk) {
				btn_duijing.setEnabled(true);
			} else {
				btn_duijing.setBackgroundResource(R.drawable.btn_close_duijiang);
				btn_duijing.setEnabled(false);
			}
		} catch (NullPointerException e1) {
			return;
		}

		// The intercom toggle runs on a new thread because openDuiJiang waits for the device's
		// reply. Results reach the UI through mHandler and runOnUiThread.
		btn_duijing.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                if(isShowScreen()) {
                    mBtnTouchDownTime = System.currentTimeMillis();
                    // Ignores taps less than 2 s after the last accepted one.
                    if (mBtnTouchDownTime - mBtnTouchUpTime >= mBtnTimeSpace) {
                        mBtnTouchUpTime = mBtnTouchDownTime;
                        new Thread() {
                            public void run() {
                                if (!mDuiJiangState) {
                                    mHandler.sendEmptyMessage(DUIJIANG_CONNECTING);
                                    // The state is set to true before the request, so taps and
                                    // callbacks during the wait see an intercom in progress.
                                    if (mFullView.isPlaying()) {
                                        mDuiJiangState = true;

                                        // If the current view plays audio, the preview is stopped
                                        // and requested again on the UI thread with isPlayingAudio
                                        // cleared, so its audio does not compete with the intercom.
                                        if (currentViewHasAudio()) {
                                            SqCtoPlayer.this
                                                    .runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            mFullView.setNotBlackBg();
                                                            /**
                                                             * 对讲之前停掉所有通道
                                                             */
                                                            mFullView.stop();

                                                            isPlayingAudio = false;
                                                            requestSinglePreview();
                                                            resetBtnState();
                                                        }
                                                    });
                                        }

                                        // Gives the restarted preview 1.5 s before the intercom
                                        // request is sent.
                                        try {
                                            Thread.sleep(1500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The reply decides the final state. If the view was playing
                                    // and the request fails, the early true is replaced by false.
                                    if (openDuiJiang()) {
                                        mDuiJiangState = true;

                                         mIsDuijiangeOpenAudio = true;
                                    } else {
                                        mDuiJiangState = false;
                                    }
                                } else {
                                    // A second accepted tap ends the session, and the audio and
                                    // PTZ buttons are refreshed.
                                    closeDuiJiang();
                                    SqCtoPlayer.this
                                            .runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    resetBtnState();
                                                }
                                            });
                                }

                                // Runs after either branch so the button background matches
                                // mDuiJiangState.
                                SqCtoPlayer.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        resetDuijiangState();
                                    }
                                });
                            }
                        }.start();
                    }
                }
			}
		});

		// mHasYunTai was just cleared by adjustMode, so this starts disabled. resetYunTaiState
		// then enables it from the channel's hasptz.
		mBtnYunTai.setEnabled(mHasYunTai);
		mBtnYunTai.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle works only when the channel has PTZ and its result is "200".
				// isPressPTZ and mHasYunTai are flipped together with the icon.
				if (SqCtoPlayer.this.adjustCanYunTaiOpen()) {
					if (!"200"
							.equals(SqCtoPlayer.this.mLoginInfo
									.devices.get(mDeviceIndex)
									.channels.get(curChannelId).result)) {
						Toast.makeText(getApplicationContext(),
								"当前设备不在线，稍后再试", Toast.LENGTH_SHORT).show();
						return;
					}
					isPressPTZ = !isPressPTZ;
					if (isPressPTZ) {
						mBtnYunTai
								.setImageResource(R.drawable.realtimevideo_ptz_selected);

						mHasYunTai = true;
					} else {
						mBtnYunTai
								.setImageResource(R.drawable.realtimevideo_ptz);
						mHasYunTai = false;
					}
				}

			}
		});

		// Opens the device list with COVERFLOW_RESULT_CODE, stops the stream and the intercom, and
		// finishes this activity.
		mListBtn = (Button) findViewById(R.id.btn_list);
		mListBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isShowScreen()){
					Intent intent = new Intent(SqCtoPlayer.this , EnochTableActivity.class);
					intent.putExtra("deviceIndex", mDeviceIndex);
					startActivityForResult(intent, COVERFLOW_RESULT_CODE);
					stopPreview();
					closeDuiJiang();
					finish();
				}
			}
		});
		
		// When the package check matches EBABY, the PTZ, replay and intercom buttons are hidden.
		String packageName = MyApplication.pakegNameNow;
		int judge = JudgeVersion.judge(packageName);
		if(judge==MyApplication.EBABY){
			mBtnYunTai.setVisibility(View.GONE);
			btn_replay_play.setVisibility(View.GONE);
			btn_duijing.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the popup exists and is showing; the reference is dropped after
	 * dismissing it.
	 */
	private void hideRightTypePopView() {
		if (mRightTypePopView != null && mRightTypePopView.isShowing()) {
			mIsShowRightTypeView = false;
			mRightTypePopView.dismiss();
			mRightTypePopView = null;
		}
	}

	private void showRightTypePopView() {
		mIsShowRightTypeView = true;
	}

	/**
	 * Replay is enabled only for devices whose store flag is set.
	 */
	private void initRightTypeView(View v) {

		mReplayBtn.setOnClickListener(rightTypeListener);

		if (mLoginInfo.devices.get(mDeviceIndex).store) {
			mReplayBtn.setEnabled(true);
		} else {
			mReplayBtn.setEnabled(false);
		}
	}

	/**
	 * Shows the open or closed intercom background to match mDuiJiangState.
	 */
	private void resetDuijiangState() {
		if (mDuiJiangState) {
			btn_duijing.setBackgroundResource(R.drawable.btn_open_duijiang);
		} else {
			btn_duijing.setBackgroundResource(R.drawable.btn_close_duijiang);
		}
	}

	/**
	 * Outside an intercom, on a channel with audio, this turns audio back on and clears
	 * isPlayingAudio. The next voice() tick then asks for the audio stream again.
	 */
	private void resetAuioState() {
		if (!mDuiJiangState && adjustCanAudioOpen()) {
			mIsOpenAudio = true;
            isPlayingAudio = false;
		}

	}

	private void resetYunTaiState() {
		boolean yuntai = adjustCanYunTaiOpen();
		mBtnYunTai.setEnabled(yuntai);
		if (!yuntai) {
			mBtnYunTai.setBackgroundResource(R.drawable.yuntai);
		}
	}

	/**
	 * Uses the channel index reported by the view, which can differ from curChannelId.
	 */
	private boolean currentViewHasAudio() {
		return (mLoginInfo.devices.get(mDeviceIndex).channels.get(
				mFullView.getN()).hasaudio);
	}

	private boolean adjustCanAudioOpen() {
		return (mLoginInfo.devices.get(mDeviceIndex).channels
				.get(curChannelId).hasaudio);
	}

	private boolean adjustCanYunTaiOpen() {
		return (mLoginInfo.devices.get(mDeviceIndex).channels
				.get(curChannelId).hasptz);
	}

	private void adjustCanDuijiang() {
		if (mLoginInfo.devices.get(mDeviceIndex).cantalk) {
			btn_duijing.setEnabled(true);
		} else {
			btn_duijing.setBackgroundResource(R.drawable.btn_close_duijiang);
			btn_duijing.setEnabled(false);
		}
	}

	private void resetBtnState() {
		resetYunTaiState();
		resetAuioState();
		resetReplayState();
	}

	/**
	 * Replay follows the device's store flag.
	 */
	private void resetReplayState() {
		btn_replay_play.setEnabled(adjustCanHuiFang());
	}

	private boolean adjustCanHuiFang() {
		DeviceInfo device = mLoginInfo.devices.get(mDeviceIndex);
		if (device.store) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the fixed reply header: ints at offsets 0, 4, 8 and 12, a one-byte format at 16, then
	 * fps at 17 and framesize at 21. A full header is therefore 25 bytes. Byte order is whatever
	 * CommonFunc.bytesToInt uses.
	 */
	private void parserDuiJiang(byte[] bytes) {
		int index = 0;
		mDuiJiangInfo.packetHeader = CommonFunc.bytesToInt(bytes, index);
		index += 4;

		mDuiJiangInfo.commandLength = CommonFunc.bytesToInt(bytes, index);
		index += 4;

		mDuiJiangInfo.command = CommonFunc.bytesToInt(bytes, index);
		index += 4;

		mDuiJiangInfo.result = CommonFunc.bytesToInt(bytes, index);
		index += 4;

		mDuiJiangInfo.format = bytes[index++];

		mDuiJiangInfo.fps = CommonFunc.bytesToInt(bytes, index);
		index += 4;

		mDuiJiangInfo.framesize = CommonFunc.bytesToInt(bytes, index);
		index += 4;
	}

	/**
	 * Intercom path built from device id, code and acode.
	 */
	private String createDuiJiangString(DeviceInfo deviceInfo) {
		return "/ChatA/" + deviceInfo.id + "/" + deviceInfo.code + "/"
				+ deviceInfo.acode + "?";
	}

	/**
	 * Message codes for myHandler and mHandler. DEVICE_OFFLINE, DUIJIANG_CONNECTED and
	 * DUIJIANG_DISCONNECTED are public; mHandler is also given to DuiJiangIO in openDuiJiang.
	 */
	public static final int DEVICE_OFFLINE = 0;
	private static final int DISMISS = 1;
	protected static final int SHOWWING = 10;
	private static final int SET_DUIJIANGBTN_STATE = 16;
	public static final int DUIJIANG_CONNECTED = 514;
	public static final int DUIJIANG_DISCONNECTED = 515;
	private static final int DUIJIANG_CONNECTING = 513;
	private static final int SET_PLAYBTN_STATE = 9;
	private static final int MOD_ISPLAYINGAUDIO = 1111;
	private static final int MOD_ISSTARTAGAIN = 1110;
	private static final int SHOW_DEVICE_ERROR_PROMPT = 19;
	private static final int SHOW_ACCOUNT_ERROR_PROMPT = 20;
	private static final int SHOW_OTHER_ERROR_PROMPT = 21;

	/**
	 * UI-thread handler for intercom status, error toasts, the speed label and audio restarts.
	 * Worker threads post to it so they never touch views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DUIJIANG_CONNECTED:
				Toast.makeText(SqCtoPlayer.this, R.string.talking_connected,
						Toast.LENGTH_SHORT).show();
				btn_duijing.setPressed(true);
				break;
			// On disconnect the state is cleared and the buttons are refreshed, with no call to
			// DuiJiangIO.stop.
			case DUIJIANG_DISCONNECTED:
				Toast.makeText(SqCtoPlayer.this, R.string.talking_abort, Toast.LENGTH_SHORT)
						.show();
				mDuiJiangState = false;
				resetBtnState();
				resetDuijiangState();
				break;
			case DUIJIANG_CONNECTING:
				Toast.makeText(SqCtoPlayer.this, R.string.talking_connecting, Toast.LENGTH_SHORT)
						.show();
				break;
			case SET_DUIJIANGBTN_STATE:

				if (mLoginInfo.devices.get(mDeviceIndex).cantalk) {

					btn_duijing.setEnabled(true);
				} else {
					btn_duijing
							.setBackgroundResource(R.drawable.btn_close_duijiang);
					btn_duijing.setEnabled(false);
				}
				break;
			case SET_PLAYBTN_STATE:

				stopPreview();
				requestSinglePreview();

				break;
			// Posted once a second by speedAndVoid to show the latest speed.
			case 1000:
				tv_speed.setText(speed + " KB");

				break;
			case SHOW_DEVICE_ERROR_PROMPT:
				Toast.makeText(SqCtoPlayer.this, R.string.device_offline,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_ACCOUNT_ERROR_PROMPT:
				Toast.makeText(SqCtoPlayer.this, R.string.password_error,
						Toast.LENGTH_SHORT).show();
				break;
			case SHOW_OTHER_ERROR_PROMPT:
				Toast.makeText(SqCtoPlayer.this, R.string.other_error,
						Toast.LENGTH_SHORT).show();
				break;
			// Asks for the stream again, this time with audio if the channel has it.
			case MOD_ISPLAYINGAUDIO:
				isPlayingAudio = true;
				requestSinglePreview();
				break;
			case MOD_ISSTARTAGAIN:
				isStartAgain = false;
				isPlayingAudio = false;
				requestSinglePreview();
				break;

			}
		}
	};

	/**
	 * Builds the control URL. A bandwidth of "512" becomes 512000; a bandwidth that is not an
	 * integer throws NumberFormatException.
	 */
	private String createRequestString(LoginInfo loginInfo) {
		DeviceInfo deviceInfo = loginInfo.devices.get(mDeviceIndex);
		return "http://" + deviceInfo.ip + ":" + deviceInfo.port + "/Control/"
				+ deviceInfo.id + "/0/25/"
				+ Integer.parseInt(deviceInfo.bandwidth) * 1000 + "/"
				+ deviceInfo.code + "/" + deviceInfo.acode + "?";
	}

	/**
	 * Pinch state for onTouch. ZOOM is set when a second finger lands. CHANGE is set after a zoom
	 * command is sent, so the following up event only resets to NONE.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int CHANGE = 3;
	int touchMode = NONE;

	final int MINSHIT = 5;

	/**
	 * Sends the intercom request and blocks until the reply arrives, so it runs on the worker
	 * thread. Result 200 starts DuiJiangIO with the reply's frame size and returns true. 400 and
	 * 401 give specific toasts; any other code, or no reply, gives the generic error.
	 */
	private boolean openDuiJiang() {
		boolean flag = false;

		DuiJiangIO.setHandler(mHandler);
		DeviceInfo deviceInfo = mLoginInfo.devices.get(mDeviceIndex);

		byte[] resBytes = DuiJiangIO.getHttpBytes(deviceInfo.ip,
				deviceInfo.port, createDuiJiangString(deviceInfo));
		if (resBytes != null) {
			Log.e("SqCtoPlayer", "duijiang Response:" + new String(resBytes));
			parserDuiJiang(resBytes);
			if (mDuiJiangInfo.result == 200) {
				DuiJiangIO.start(mDuiJiangInfo.framesize);
				flag = true;
			} else if (mDuiJiangInfo.result == 400) {

				mHandler.sendEmptyMessage(SHOW_DEVICE_ERROR_PROMPT);
			} else if (mDuiJiangInfo.result == 401) {

				mHandler.sendEmptyMessage(SHOW_ACCOUNT_ERROR_PROMPT);
			} else {
				mHandler.sendEmptyMessage(SHOW_OTHER_ERROR_PROMPT);
			}
		} else {
			// A null reply counts as a failure, and the method returns false.
			mHandler.sendEmptyMessage(SHOW_OTHER_ERROR_PROMPT);
			Log.e("SqCtoPlayer", "duijiang request fail");
		}

		return flag;
	}

	/**
	 * Does nothing when no session is open, so calling it twice has no further effect.
	 */
	private void closeDuiJiang() {
		if (mDuiJiangState) {
			mDuiJiangState = false;

			DuiJiangIO.stop();
		}
	}

	private void changePauseBackground() {

	}

	private static final int COVERFLOW_RESULT_CODE = 8088;

	/**
	 * Request code 0 is the return from replay. The view's last CamProperty is reused when there
	 * is one; otherwise a fresh preview is built for curChannelId. For the device list, RESULT_OK
	 * takes "deviceIndex" (default 0), and any other result reloads the current device from
	 * channel 0.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {
			CamProperty property = mFullView.getProperty();
			Log.d("SqCtoPlayer", "mLastFullPreviewID:" + curChannelId
					+ "  Property:" + property);
			if (property == null) {
				DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);
				setSinglePreviewStart(info, curChannelId, false);
			} else {

				mFullView.setPreviewParser(0, property);
				mFullView.start();
			}
			// Reapplies the audio setting, since launching replay stopped the view.
			mFullView.setAudioPlay(mIsOpenAudio);

			resetDuijiangState();
		} else if (COVERFLOW_RESULT_CODE == requestCode) {
            int deviceIndex = mDeviceIndex;
            if (Activity.RESULT_OK == resultCode) {
                deviceIndex = data.getIntExtra("deviceIndex", 0);
            }
            moveToNextPreivew(deviceIndex);
			mPausing = false;

			changePauseBackground();
        }
    }

	/**
	 * Back opens an exit dialog only when the view is not connecting; while connecting, back is
	 * consumed and does nothing. The volume keys adjust the system stream and pass its level to
	 * AudioPlayer as a fraction, so level 5 of 7 gives about 0.714.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isShowScreen())
				new AlertDialog.Builder(this)
					.setMessage(R.string.exit_confirm)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									mFullView.stop();
									if (mDuiJiangState) {
										closeDuiJiang();
										resetDuijiangState();
									}

									finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				Log.e("SqCtoPlayer", "voice up");
				if (!mIsOpenAudio)
					return super.onKeyDown(keyCode, event);

				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float max = am
						.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				am.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
				float c = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
				float f = c / max;
				Log.e("SqCtoPlayer", "f up:" + f);
				AudioPlayer.setVolum(f);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (!mIsOpenAudio)
					return super.onKeyDown(keyCode, event);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float max = am
						.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				am.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
				float c = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
				float f = c / max;
				Log.e("SqCtoPlayer", "f down:" + f);
				AudioPlayer.setVolum(f);
			}
			// The volume keys also reach the default handler after the fraction is set.
			return super.onKeyDown(keyCode, event);

		}
		return true;
	}


	/**
	 * Clearing flag ends the speed and audio worker. isStartAgain tells voice() to request the
	 * stream again after resume. The stream is stopped and the shake listener removed.
	 */
	@Override
	protected void onPause() {
		flag = false;
		isStartAgain = true;
		isPlayingAudio = false;
		super.onPause();

		if (this.sensor != null)
			this.sensorMgr.unregisterListener(this.sensorListener);
		stopPreview();
	}

	/**
	 * Ends any open intercom before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		closeDuiJiang();
		super.onDestroy();
	}

    /**
     * Shows the device list as a full-screen popup. A touch below heightPixels - 117, or at a
     * negative x, dismisses it.
     */
    private void showRightPopView()
    {
        mIsShowRightView = true;
        View v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview, null);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        initTerminalView(v);
        // The popup takes the full display size.
        mRightPopView = new PopupWindow(v, dm.widthPixels, dm.heightPixels);
        mRightPopView.setFocusable(true);
        mRightPopView.setOutsideTouchable(false);
        mRightPopView.setTouchInterceptor(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (((event.getY() > dm.heightPixels - 117) || (event.getX() < 0))
                        && (mRightPopView != null))
                {
                    mRightPopView.setFocusable(false);
                    mRightPopView.update();

                    hideRightPopView();
                }
                return false;
            }
        });
        mRightPopView.setBackgroundDrawable(new BitmapDrawable());
        mRightPopView.showAtLocation((View) findViewById(R.id.Linear_Fourview), Gravity.CENTER, 0, 0);
    }

    private void hideRightPopView()
    {
        mIsShowRightView = false;
        if (mRightPopView != null)
        {
            mRightPopView.dismiss();
            mRightPopView = null;
        }
    }

    /**
     * Opens the cover-flow list at the current device.
     */
    private void initTerminalView(View v) {

        mListView = (CoverFlow) v.findViewById(R.id.terminallist);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = width / COUNT;
        mListView.setOnItemClickListener(rightDeviceItemListener);
        mListView.setSelection(mDeviceIndex);
        Log.e("SqCtoPlayer","mDeviceIndex:"+mDeviceIndex);
    }

    /**
     * Applies the same 2 s debounce as the intercom button. Picking the current device, having
     * only one device, or tapping while connecting just closes the list; any other pick switches
     * device.
     */
    OnItemClickListener rightDeviceItemListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            mBtnTouchDownTime = System.currentTimeMillis();
            if (mBtnTouchDownTime - mBtnTouchUpTime >= mBtnTimeSpace) {
                mBtnTouchUpTime = mBtnTouchDownTime;
                if (mLoginInfo.devices.size() == 1 || mDeviceIndex == arg2 || !isShowScreen()) {
                    hideRightPopView();
                } else {
                    moveToNextPreivew(arg2);
                }
            }
        }
    };

    /**
     * Switches to another device at channel 0. The old stream stops before adjustMode and
     * initLivePreview start the new one.
     */
    private void moveToNextPreivew(int deviceIndex) {
        hideRightPopView();
        mDeviceIndex = deviceIndex;
        curChannelId = 0;
        stopPreview();
        adjustMode();
        initLivePreview();
    }

    /**
     * Steps one channel forward or back and wraps across devices. Forward from the last channel of
     * the last device goes to channel 0 of device 0. Back from channel 0 of device 0 goes to the
     * last channel of the last device. The device must have channels, and the stream restarts at
     * the new position.
     */
    private void adjustNextScreen(boolean flag) {
        DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);

        if (flag) {
            if ((curChannelId + 1) > (info.channels.size() - 1)) {
                curChannelId = 0;
                if ( (mDeviceIndex + 1) > (mLoginInfo.devices.size() - 1)){
                    mDeviceIndex = 0;
                } else {
                    mDeviceIndex += 1;
                }
            } else {
                curChannelId += 1;
            }
        } else {
            if ((curChannelId - 1) < 0) {
                if ( (mDeviceIndex - 1) < 0 ){
                    mDeviceIndex = mLoginInfo.devices.size() - 1;

                } else {
                    mDeviceIndex -= 1;
                }
                curChannelId = mLoginInfo.devices.get(mDeviceIndex).channels.size() - 1;
            } else {
                curChannelId -= 1;
            }
        }
        stopPreview();

        hideRightPopView();
        adjustMode();
        initLivePreview();
        // Shake switching unlocks again 3 s after each switch.
        initPreview.sendEmptyMessageDelayed(UNLOCK_SENSOR, 3000);
	}

    /**
     * Read by the worker thread, so writes from onPause and onResume reach it.
     */
    private volatile boolean flag = false;

	/**
	 * Reloads the shared login data on each start, since it may have changed while the activity
	 * was stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mLoginInfo = MyApplication.mLoginInfo;
	}

	/**
	 * The most recently started worker. Older threads see a different value and leave their loop.
	 */
	private volatile speedAndVoid andVoid;

	/**
	 * Background sampler. It calls voice() and measures how much MyApplication.liuLiang grows over
	 * one second.
	 */
	class speedAndVoid extends Thread {
		@Override
		public void run() {
			super.run();
			// The loop runs once per second while flag is true and it is the latest worker. onPause
			// clears flag, and onResume starts a new thread.
			while (flag == true && andVoid == this) {
				SqCtoPlayer.this.voice();
				nowLiuLiang = MyApplication.liuLiang;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The one-second change, divided by 1000 and rounded to two places. A change of
				// 123456 gives 123.456, which becomes 123.46.
				speed = (MyApplication.liuLiang - nowLiuLiang) / 1000f;
				int d = Math.round(speed * 100);
				speed = (float) (d / 100.0);

				nowLiuLiang = MyApplication.liuLiang;
				Message message = Message.obtain();
				message.what = 1000;
				mHandler.sendMessage(message);
			}
		}
	}

    SensorEventListener sensorListener;
    /**
     * Each resume starts a new worker and a new shake listener. The old worker ends because
     * andVoid now points to the new thread.
     */
    @Override
    protected void onResume() {
            super.onResume();
            flag = true;
            andVoid = new speedAndVoid();
            andVoid.start();
            // The -101 starting values sum to below -300, so the first reading only seeds lastx,
            // lasty and lastz.
            this.sensorListener = new SensorEventListener() {
                    float lastx = -101.0F;
                    float lasty = -101.0F;
                    float lastz = -101.0F;

                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }

                    public void onSensorChanged(SensorEvent event) {
                            if (lastx + lasty + lastz < -300.0F) {
                                    lastx = event.values[0];
                                    lasty = event.values[1];
                                    lastz = event.values[2];
                            } else {
                                    // Euclidean distance between two readings in a row. A move
                                    // from (0,0,9.8) to (12,0,9.8) gives 12 and counts as a shake;
                                    // one to (8,0,9.8) gives 8 and does not.
                                    double increment = Math.sqrt((
                                                    (event.values[0] - lastx) * (event.values[0] - lastx)
                                                                    + (event.values[1] - lasty) * (event.values[1] - lasty)
                                            + (event.values[2] - lastz)
                                            * (event.values[2] - lastz)));

                                    lastx = event.values[0];
                                    lasty = event.values[1];
                                    lastz = event.values[2];
                                    // A shake switches forward only when unlocked, and the lock is
                                    // set again before switching.
                                    if (increment > 10.0D)
                                            if (sensorLock) {
                                                    Log.d("SensorEventListener", getString(R.string.device_changing));
                                            } else {
                                                    sensorLock = true;
                                                    adjustNextScreen(true);
                                            }
                            }
                    }
            };

            if (this.sensor != null)
                    this.sensorMgr.registerListener
                                    (sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Acts only when the view is not playing. A null message, or one equal to the first fixed
     * string, clears isOffOnline and shows the overlay as a retry target. A message equal to the
     * second string posts DEVICE_OFFLINE. Any other message is shown as a toast.
     */
    public void ToastRecvFail(int errorCode) {
        Log.e("SqCtoPlayer", "ToastRecvFail");
        if (!mStoped && !mFullView.isPlaying()) {
            if (parserErrorResult(errorCode) != null
                    && !"\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8bf7\u91cd\ufffd?".equals(parserErrorResult(errorCode))) {
                if ("\u5f53\u524d\u8bbe\u5907\u4e0d\u5728\ufffd?\u8bf7\u7a0d\u540e\u518d\ufffd?"
                        .equals(parserErrorResult(errorCode))) {
                    myHandler.sendEmptyMessage(DEVICE_OFFLINE);
                } else {
                    Toast.makeText(this, parserErrorResult(errorCode), Toast.LENGTH_SHORT).show();
                }
            } else{
                isOffOnline = false;
                myHandler.sendEmptyMessage(SHOWWING);
                fl_sqctoplayer.setFocusable(true);
            }
        }
    }

    public void ToastRecvUnknowData() {
        Toast.makeText(this, R.string.video_data_type_unknow, Toast.LENGTH_SHORT).show();
    }

	enum PLAY_MODE {
		LIVE_4_PREVIEW, SINGLE_PREVIEW,
	}

	/**
	 * Stops the view's stream.
	 */
	private void stopPreview() {
		mFullView.stop();
	}

	/**
	 * Restarts the view only after a pause has set isStartAgain.
	 */
	private void startPreview() {
		if (isStartAgain) {
			mFullView.start();
		}
	}


	/**
	 * Refreshes the buttons only when mOnleyOneChannel is false.
	 */
	private void doubleClick(View view) {
		if (!mOnleyOneChannel) {
			resetBtnState();
		}
	}

	/**
	 * Clamps the channel to the device's range, so channel 5 on a three-channel device becomes 2.
	 * Audio is requested only when the channel has audio and isPlayingAudio is set.
	 */
	private void requestSinglePreview() {
		mFullView.setVisibility(View.VISIBLE);

		DeviceInfo info = mLoginInfo.devices.get(mDeviceIndex);
		if (curChannelId >= info.channels.size()) {
			curChannelId = info.channels.size() - 1;
		}

		ChannelInfo channelInfo = info.channels.get(curChannelId);

		boolean hasaudio = channelInfo.hasaudio;
		if (channelInfo.hasaudio && isPlayingAudio) {
			hasaudio = true;
			Log.e("SqCtoPlayer", "request aduio success");
		} else {
			hasaudio = false;
		}
		setSinglePreviewStart(info, curChannelId,hasaudio);

		resetYunTaiState();
	}
	/**
	 * Expired devices get a toast with duration 1, which is Toast.LENGTH_LONG, and no stream.
	 * Otherwise preview slot 0 is given a new CamProperty and started. id, channelport and port
	 * must parse as ints, or NumberFormatException is thrown.
	 */
	private void setSinglePreviewStart(DeviceInfo info, int channel,boolean hasAudio) {
		
		if (!checkDeviceDue(info)) {
			Toast.makeText(this, R.string.device_timeout, 1).show();
		} else {
			mFullView.setLiveStateChangeListener(this);
			
			CamProperty property = new CamProperty(
					Integer.parseInt(info.id),
					0,
					Integer.parseInt(info.channels.get(channel).channelport),
					hasAudio, info.code,
					info.acode, info.ip, Integer
							.parseInt(info.port),
							
							info.channels
							.get(channel).thumbsName
					);

			mFullView.setPreviewParser(0, property);
			mFullView.start();		
		}
	}
	/**
	 * 初始化系统手势操作。 
	 * 
	 */
	private void initGestureDetector() {
		// The single-argument constructor sends gesture callbacks to this activity.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.e("SqCtoPlayer", "onSingleTapConfirmed");

				// A confirmed single tap shows or hides the control bar.
				Linear_Control.setVisibility((Linear_Control.getVisibility() == View.GONE) ? View.VISIBLE: View.GONE);

				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			// A double tap refreshes the buttons when the device is online; otherwise it shows the
			// offline toast.
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				Log.e("SqCtoPlayer", "onDoubleTap");
				String strResult = deviceOnLine();
				Log.e(TAG, "strResult:" + strResult);
				if (strResult == null || strResult.equals("401")
						|| strResult.equals("400")) {
					Toast.makeText(SqCtoPlayer.this, R.string.device_offline, Toast.LENGTH_SHORT)
							.show();
				} else {
					doubleClick(mTouchView);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Ignored while the view is connecting, and not handled during a pinch. In PTZ mode the fling
	 * direction becomes a PTZ command. Otherwise a horizontal swipe longer than 100 px switches
	 * channel: a right swipe goes back and a left swipe goes forward, both without audio.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2,
			float arg3) {
		Log.e("SqCtoPlayer", "onFiling");
		if(!isShowScreen())
			return true;
		if (touchMode != ZOOM) {
			Log.e("SqCtoPlayer", "onFiling");
			if (mHasYunTai) {
				Log.e("SqCtoPlayer", "yuntai move");
				int operateCode = 0;

				float x = e2.getX() - e1.getX();
				float y = e2.getY() - e1.getY();

				// 求临边斜边
				double line_one = x * x;
				double line_two = y * y;

				// For a zero-length fling this is 0, the ratio below is NaN, every angle test
				// fails and nothing is sent.
				double level = Math.sqrt(line_one + line_two);

				/*
				 * 判断右
				 */

				double normalisedX = x / level;
				// The angle is measured from the positive x axis, in 0..π. Up to π/4 means right
				// (106). Between π/4 and 3π/4 it is down (102) when y > 0, since screen y grows
				// downward, and up (100) otherwise. From 3π/4 on means left (104). For dx = 30, dy
				// = -100 the angle is about 1.28, so the result is up.
				double angle = Math.acos(normalisedX);

				if (Math.abs(angle) <= Math.PI / 4) {
					// right
					operateCode = 106;
				}

				/*
				 * 判断下
				 */

				if ((Math.abs(angle) > Math.PI / 4) && (3 * Math.PI / 4 > Math.abs(angle))) {
					if (y > 0) {
						// down
						operateCode = 102;
					} else {
						// up
						operateCode = 100;
					}
				}
				/*
				 * 判断左
				 */
				if (Math.abs(angle) >= 3 * Math.PI / 4 && Math.abs(angle) <= Math.PI) {
					// left
					operateCode = 104;
				}
				if (operateCode != 0) {
					String urlString = createYuntaiRequestString(mLoginInfo, operateCode);
					Response.getHttpString(urlString);
				}
			} else {
				Log.e("SqCtoPlayer", "channel change");
                if (((e2.getX() - e1.getX()) > 0) && (Math.abs(e2.getX() - e1.getX()) > 100)) {
                    isPlayingAudio = false;
                    adjustNextScreen(false);
                    return true;
                } else if (((e2.getX() - e1.getX()) < 0) && (Math.abs(e2.getX() - e1.getX()) > 100)) {
                    isPlayingAudio = false;
                    adjustNextScreen(true);
					return true;
				}
			}

		} else {
			return false;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	float oldDist = 1.0f;
	PointF start = new PointF();
	PointF mid = new PointF();

	/**
	 * Distance between the first two pointers; the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Stores the midpoint of the first two pointers.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	Matrix savedMatrix = new Matrix();
	Matrix matrix = new Matrix();
	
	/**
	 * In PTZ mode a two-finger pinch becomes zoom commands. The second finger must land more than
	 * 10 px from the first. When a finger lifts, a spacing ratio above 1 sends 111 and anything
	 * else sends 110, so 200 to 300 px sends 111. Events handled here return early and never reach
	 * the gesture detector. All other events go to it, and the touched view is recorded.
	 */
	public boolean onTouch(View arg0, MotionEvent event) {
		if(mHasYunTai){
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				break;
			// 设置多点触摸模式
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					touchMode = ZOOM;
				}
				return true;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// ACTION_POINTER_UP comes first and switches to CHANGE, so the last finger's
				// ACTION_UP takes the CHANGE branch.
				if (touchMode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10) {
						float scale = newDist / oldDist;
						int operate = 0;
						if (scale > 1) { // 有所放大
							Log.e("SqCtoPlayer", "zoomOut");
							operate = 111;
						} else {
							Log.e("SqCtoPlayer", "zoomIn");

							operate = 110;
						}
						if (operate != 0) {
							String urlString = createYuntaiRequestString(mLoginInfo, operate);
							Response.getHttpString(urlString);
							touchMode = CHANGE;
							return true;
						}
					}
				} else if (touchMode == CHANGE) {
					touchMode = NONE;
					return true;
				} else
					Log.e("SqCtoPlayer", "mode is not touch");
				touchMode = NONE;
				break;
			}
		}
		mGestureDetector.onTouchEvent(event);
		mTouchView = arg0;

		return true;
	}

	/**
	 * Same form as the control URL, with the channel and the PTZ operation code in the path.
	 */
	private String createYuntaiRequestString(LoginInfo loginInfo, int operateCode) {
		DeviceInfo deviceInfo = loginInfo.devices.get(mDeviceIndex);
		return "http://" + deviceInfo.ip + ":" + deviceInfo.port
				+ "/PTZ/" + deviceInfo.id + "/" + curChannelId + "/" + operateCode + "/" 
				+ Integer.parseInt(deviceInfo.bandwidth) * 1000 + "/" + deviceInfo.code + "/" + deviceInfo.acode + "?";
	}

	/**
	 * Takes the view out of its paused state.
	 */
	private void canclePuase() {
		mFullView.comtoPause(false);
	}

	/**
	 * If a pause is pending, the view is unpaused at once and mPausing is cleared on the UI
	 * thread.
	 */
	@Override
	public void nofityPlay() {
		Log.e("SqCtoPlayer", "nofity play");
		if (mPausing) {
			canclePuase();
			SqCtoPlayer.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mPausing = false;
				}
			});
		}
	}

	
	/**
	 * Returns false while the view is connecting. Playback, replay, intercom and list actions
	 * check this first.
	 */
	private boolean isShowScreen() {
		if(mFullView.isConnecting()){
			Log.e("SqCtoPlayer", "Full show false");
			return false;
		}else{
			Log.e("SqCtoPlayer", "isShowScreen true");
			return true;
		}

	}

	/**
	 * True only while the current time is strictly before the device's expiration time.
	 */
	private boolean checkDeviceDue(DeviceInfo dev) {
		Date curDate = new Date();
		return curDate.before(dev.expirationTime);
	}

	/*
	 * 400 设备离线401 账号错误402 连接超时403 拒绝登陆404 连接数超额405
	 * 其它错误
	 */

	private String parserErrorResult(int errorCode) {
		// Maps codes 400 to 405 to message strings; any other code returns null.
		String result = null;
		switch (errorCode) {
		case 400:
			result = getResources().getString(R.string.device_offline);
			break;
		case 401:
			result = getResources().getString(R.string.password_error);
			break;
		case 402:
			result = getResources().getString(R.string.login_timeout);
			break;
		case 403:
			result = getResources().getString(R.string.login_not_open);
			break;
		case 404:
			result = getResources().getString(R.string.login_conn_out);
			break;
		case 405:
			result = getResources().getString(R.string.other_error);
			break;

		default:
			break;
		}
		return result;
	}
	/**
	 * Returns the fixed string "200", so callers take their online branch.
	 */
	private String deviceOnLine() {
		return "200";
	}

	/*
	 * 多路预览的播放
	 */

	private void doPlayMulti() {
		// An online result restarts the preview and refreshes the intercom button through
		// mHandler. A result of 400 or null shows the device error, and 401 shows the account
		// error.
		String result = deviceOnLine();

		if ((result == null) || result.equals("400")) {
			mHandler.sendEmptyMessage(SHOW_DEVICE_ERROR_PROMPT);
		} else if (result.equals("200")) {
			mHandler.sendEmptyMessage(SET_PLAYBTN_STATE);

			mHandler.sendEmptyMessage(SET_DUIJIANGBTN_STATE);
		} else if (result.equals("401")) {
			mHandler.sendEmptyMessage(SHOW_ACCOUNT_ERROR_PROMPT);
		}
	}
}
