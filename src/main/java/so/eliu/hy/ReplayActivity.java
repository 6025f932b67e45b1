/*
 * Plays back recordings stored on a networked device. Startup posts SHOW_PROGRESSDIALOG, whose
 * handler case shows a loading dialog and calls getDateList. getDateList fetches and parses the
 * dates that have recordings, then opens a calendar popup. Confirming a date fetches that day's
 * clip list, picks the clip covering the chosen time and starts the LivePreview with a VideoPlayA
 * request; releasing the seek bar restarts it at a new offset. Background threads change the UI
 * only by posting codes to mHandler, and a 10-second Timer marks a pending request as timed out so
 * a late reply is ignored.
 */
package so.eliu.hy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.view.CusSeekBar;
import com.common.view.LivePreview;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.ReplayHandler;
import so.eliu.hy.widget.CusCalendar;

public class ReplayActivity extends Activity implements View.OnClickListener {

	/**
	 * Message "what" codes for mHandler; only their distinctness matters.
	 */
	private static final int SHOW_TOAST = 8;
	private static final int SHOW_CONTROLBAR = 2;
	private static final int HIDE_PROGRESSDIALOG = 7;
	private static final int SHOW_PROGRESSDIALOG = 6;
	private static final int SET_VOLUME = 17;
	private static final int SET_STOP = 18;
	private static final int CHANGE_BUTTON_ENABLE = 19;
	private static final int CHANGE_CLANDER_BTN_STATE = 21;
	private static final int SHOW_VEDIO_PROGRESSDIALOG = 20;
	private static final int SHOW_TIME = 3;
	private static final int UPDATE_PROGRESS_TEXT = 9;
	CusSeekBar mProcessSeekBar;
	ImageView mtimePop;
	TextView mProcessTimeView;
	TextView mTotalTimeView;
	Button mReturnBtn;
	private final static String TAG = "ReplayActivity";
	private final static int UPDATE_TOTAL_TEXT = 16;
	private LivePreview mPreview;
	private Context mContext;
	private View mControlView = null;

	private PopupWindow mTimePopView;
	private CusCalendar mTimeView = null;

	private boolean isRingVedio = false;
	private String mCheckedDate;
	private DisplayMetrics dm;

	private ProgressDialog mProgressDialog = null;
	private boolean mTimeViewIsShow;
	PopStread mStread = null;

	private boolean mIsVoiceOn = false;
	/**
	 * Stays -1 until the volume seek bar is released or getVolume runs.
	 */
	private int mVolume = -1;
	private int mMaxvolume = -1;
	/**
	 * Index into MyApplication.mLoginInfo.devices; mPlayPort indexes that device's channels and is
	 * also the channel segment of the list requests.
	 */
	private int mPlayIndex = 0;
	private int mPlayPort = 0;
	private boolean misFirst = true;
	private VideoDate mVideoDateList = new VideoDate();
	private VideoList mVideoList = new VideoList();
	private boolean mIsReadyPlay = false;
	private boolean mIsTimeControlInit = false;
	/**
	 * Set together by getPlayVideoID, only when a clip spans the requested time; mReplayIndex is a
	 * position in mVideoList.videolist, not a clip id.
	 */
	private int mReplayOffset = 0;
	private int mReplayID = 0;
	private int mReplayIndex = 0;
	private String mReplayStr = null;
	public enum PlayState{
		NO_STATE,
		PLAY_STATE,
		PAUSE_STATE,
		STOP_STATE
	}
	private PlayState mPlayState = PlayState.NO_STATE;
	private boolean mIsExit = false;
	/**
	 * True while the user drags the time seek bar; OnReplayProgress skips updates during that
	 * time.
	 */
	private boolean mIsTimeSeekTouch = false;
	/**
	 * Non-null only while a request is pending and has not yet timed out.
	 */
	private Timer timeOutTimer;
	private boolean mGetDateListSuccess = false;
	private ReplayHandler mReplayHandler;
	/**
	 * Position in mVideoList.videolist of the clip being played; replayWithProgress reads it.
	 */
	private int mCurrentIdPlay = 0;
	/**
	 * Shared by the return button, the calendar icon and the calendar's OK button, which receives
	 * this listener through initTimeView.
	 */
	View.OnClickListener controlBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.e(TAG, "check click");
			switch (v.getId()) {

			case R.id.replay_return: {
				hideContolPopView();
				hideTimePopView();
				finish();
				// The stream is stopped after finish() is requested, since finish only schedules
				// the activity's end.
				mPreview.stop();
				break;
			}
			case R.id.replay_timePop: {
				// Drops any existing popup so showTimePopView builds a new calendar from the
				// current date list.
				if (mTimePopView != null) {
					mTimePopView.dismiss();
					mTimeView = null;
					mTimePopView = null;
				}
				Message msg = new Message();
				msg.what = SHOW_TIME;
				mHandler.sendMessage(msg);
				break;
			}
			case R.id.ok: {
				hideTimePopView();
				Message message = new Message();
				message.obj = getResources().getString(R.string.loadingvedio);
				message.what = SHOW_VEDIO_PROGRESSDIALOG;
				mHandler.sendMessage(message);
				// mTimeView is still set here, because hideTimePopView clears only mTimePopView.
				mCheckedDate = mTimeView.getSelectDate();
				// The date must appear in the downloaded date list before any clip-list request is
				// sent.
				if (!isDateExist(mCheckedDate)) {
					showToast(R.string.no_video);
					mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
					break;
				}
				// The request blocks, so it runs off the UI thread, and results reach the UI
				// through mHandler.
				new Thread() {
					@Override
					public void run() {
						DeviceInfo deviceInfo = MyApplication.mLoginInfo.devices
								.get(mPlayIndex);
						String requestString = createVideoListString(
								 deviceInfo, mCheckedDate);
						startTimeOutException();
						byte[] resBytes = Response.getHttpBytes(deviceInfo.ip,
								deviceInfo.port, requestString);
						// False means the timer already fired and showed the timeout toast, so the
						// late reply is dropped.
						if (stopTimeOutException()) {
							if (resBytes != null) {
								Log.e(TAG, "video list:" + new String(resBytes));
								parserVideoList(resBytes);
								int idPlay = getPlayVideoID(mTimeView
										.getSelectDateWithMS());
								Log.e(TAG, "idPlay:" + idPlay);
								if (idPlay != -1) {
									mHandler.sendEmptyMessage(CHANGE_BUTTON_ENABLE);
									// Takes the list position that getPlayVideoID stored, not the
									// returned clip id.
									mCurrentIdPlay = mReplayIndex;
									mPlayState = PlayState.PLAY_STATE;
									mHandler.sendEmptyMessage(UPDATE_TOTAL_TEXT);
									mHandler.sendEmptyMessageDelayed(HIDE_PROGRESSDIALOG, 1500);
									Log.e(TAG, "start play the video:" + idPlay
											+ "-size:" + mVideoList.videolist.size());
									// Seeks to the selected moment's offset from the clip's
									// begindatetime, as compare_date reports it.
									replayWithProgress(CommonFunc
											.compare_date(mTimeView
													.getSelectDateWithMS(),
													mVideoList.videolist
															.get(mReplayIndex).begindatetime));
								} else {
									showToast(R.string.no_video);
									mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
								}
							} else {
								showToast(R.string.no_record_on_dev);
								mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
							}
						}

					}
				}.start();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Drag changes apply immediately only on channels with audio; release stores the value and
	 * posts SET_VOLUME, which applies it whether or not the channel has audio.
	 */
	SeekBar.OnSeekBarChangeListener voiceSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mVolume = seekBar.getProgress();
			mHandler.sendEmptyMessage(SET_VOLUME);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			DeviceInfo deviceInfo = MyApplication.mLoginInfo.devices
					.get(mPlayIndex);
			ChannelInfo channel = deviceInfo.channels.get(mPlayPort);
			if (channel.hasaudio)
				setVolume(progress);

		}
	};
	SeekBar.OnSeekBarChangeListener timeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Replays only when clips are loaded and playback has begun at least once, meaning the
			// state is no longer NO_STATE.
			if (mVideoList.videolist != null && mVideoList.videolist.size() != 0&&(mPlayState == PlayState.PLAY_STATE || mPlayState == PlayState.PAUSE_STATE 
					|| mPlayState == PlayState.STOP_STATE)) {
				int progress = seekBar.getProgress();
				// Releasing at the very end restarts the clip: with max 600, a progress of 600
				// becomes 0.
				if (progress == seekBar.getMax()) {
					progress = 0;
				}
				// The current stream is stopped before replayWithProgress starts a new request on
				// the same preview.
				mPreview.stop();
				mPlayState = PlayState.PLAY_STATE;
				replayWithProgress(progress);
				refreshTimeProcess();
			}
			mIsTimeSeekTouch = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mIsTimeSeekTouch = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags update the time text here; player progress arrives through
			// OnReplayProgress.
			if (mIsTimeSeekTouch) {
				Message msg = new Message();
				msg.arg1 = progress;
				msg.what = UPDATE_PROGRESS_TEXT;
				mHandler.sendMessage(msg);
			}
		}
	};

	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.replay);
		isRingVedio = getIntent().getBooleanExtra("isRingVideo", false);
		mReplayHandler = new ReplayHandler(ReplayActivity.this);
		
		CLog.LOGE(ReplayActivity.class, "replay activity");
		mContext = this;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mPreview = (LivePreview) findViewById(R.id.replay_live);
		mPreview.setOnClickListener(this);
		mPreview.layout(0, 0, 0, 20);
		// Portrait mode squeezes the preview to 30% of its height; landscape shows it at full
		// scale.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("info", "landscape");
			mPreview.setX(0);
			mPreview.setY(0);
			mPreview.setScaleY(1);

		}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("info", "portrait");
			mPreview.setX(0);
			mPreview.setY(0);
			mPreview.setScaleY((float) 0.3);
		}

		// Both default to 0, the first device and its first channel.
		mPlayIndex = getIntent().getIntExtra("index", 0);
		mPlayPort = getIntent().getIntExtra("port", 0);
		Log.e(TAG, "mPlayIndex:" + mPlayIndex + "-mPlayPort:" + mPlayPort);
		// The handler case also starts getDateList, and it runs only after onCreate returns, so
		// initView below has already run.
		Message message = new Message();
		message.obj = getResources().getString(R.string.loading);
		message.what = SHOW_PROGRESSDIALOG;
		mHandler.sendMessage(message);
		mControlView = findViewById(R.id.replay_control);
		initView(mControlView);

	}

	/**
	 * Reapplies the orientation scaling from onCreate and shows the calendar popup again, centered
	 * over the preview, if one exists.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("info", "landscape");
			mPreview.setX(0);
			mPreview.setY(0);
			mPreview.setScaleY(1);

		}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("info", "portrait");
			mPreview.setX(0);
			mPreview.setY(0);
			mPreview.setScaleY((float) 0.3);
		}
		if (mTimePopView != null
				&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("info", "landscape");
			mTimePopView.showAtLocation(
					(View) ((Activity) mContext).findViewById(R.id.replay_live),
					Gravity.CENTER, 0, 0);
		}
		if (mTimePopView != null
				&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i("info", "portrait");
			mTimePopView.showAtLocation(
					(View) ((Activity) mContext).findViewById(R.id.replay_live),
					Gravity.CENTER, 0, 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While set, SHOW_TIME and SHOW_CONTROLBAR do not open popups.
		mIsExit = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsExit = false;
	}

	// Shows a timeout toast after 10 s unless stopTimeOutException() cancels it first
	private void startTimeOutException() {
		// Cancels any earlier timer so only one timeout is armed at a time.
		stopTimeOutException();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not on the UI thread.
				hideProgressDialog();
				mHandler.sendMessage(Message.obtain(mHandler, SHOW_TOAST,
						R.string.connection_timeout, 0));
				// Clearing the field makes the later stopTimeOutException call return false, so
				// the caller skips the reply.
				timeOutTimer = null;
				Log.e(TAG, "Request Time Out!");
			}
		};
		timeOutTimer = new Timer();
		timeOutTimer.schedule(task, 10000);
	}

	// Returns false when the timer has already fired (request timed out)
	private boolean stopTimeOutException() {
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
			timeOutTimer = null;
			return true;
		}
		return false;
	}

	private void showProgressDialog(String message) {
		// Non-cancelable, so it stays until hideProgressDialog runs.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The body holds comma-separated JSON objects and is wrapped in brackets to parse as an array,
	 * so {"id":"5",...},{"id":"6",...} yields two entries. Returns null for null input or the
	 * exact reply ["FALSE"] plus newline. On a JSON error it keeps the entries parsed so far.
	 */
	private Vector<VideoList.VideoInfo> createVideoList(String videoList) {
		Vector<VideoList.VideoInfo> tempList = new Vector<VideoList.VideoInfo>();
		if (videoList != null && !videoList.equalsIgnoreCase("[\"FALSE\"]\n")) {

			String tempStr = "[" + videoList + "]";
			try {
				JSONArray jsonArray = new JSONArray(tempStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject subObject = jsonArray.getJSONObject(i);
					// VideoInfo is an inner class, so it needs an enclosing VideoList instance.
					VideoList.VideoInfo info = new VideoList().new VideoInfo();
					info.id = subObject.getString("id");
					info.begindatetime = subObject
							.getString("begindatetime");
					info.enddatetime = subObject.getString("enddatetime");
					info.begintime = subObject.getString("begintime");
					info.endtime = subObject.getString("endtime");
					info.tottime = subObject.getString("tottime");
					tempList.add(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			tempList = null;
		}
		return tempList;
	}

	/**
	 * Clamps a length to the bytes left after offset and never returns less than 0: a 40-byte
	 * array at offset 31 gives 9 for a request of 20, and a request of -5 gives 0.
	 */
	private static int boundedLength(byte[] bytes, int offset, int length) {
		return Math.max(0, Math.min(length, bytes.length - offset));
	}

	/**
	 * Reads five 4-byte ints through CommonFunc.bytesToInt, then one channel byte, a 10-byte date
	 * and commandLength minus 31 bytes of clip JSON.
	 */
	private void parserVideoList(byte[] bytes) {
		// A reply shorter than the fixed header gives an empty list, unlike createVideoList, which
		// returns null for the FALSE reply.
		if (bytes.length < 31) {
			mVideoList.videolist = new Vector<VideoList.VideoInfo>();
			return;
		}
		int index = 0;
		mVideoList.packetHeader = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoList.commandLength = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoList.command = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoList.result = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoList.deviceID = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoList.channelPort = bytes[index];
		index++;
		mVideoList.videodate = new String(bytes, index, 10);
		index += 10;
		// 31 = five int fields, the channel byte and the 10-byte date
		mVideoList.videolist = createVideoList(new String(bytes, index,
				boundedLength(bytes, index, mVideoList.commandLength - 31)));

	}

	/**
	 * Same header as parserVideoList without the date field (21 bytes). The payload holds quoted
	 * dates separated by commas: quotes are stripped and each piece is appended to dateList, so
	 * "a","b" adds a and b. Entries from earlier calls stay in the list.
	 */
	private void parserDate(byte[] bytes) {
		// A short reply leaves the date list unchanged.
		if (bytes.length < 21) {
			return;
		}
		int index = 0;
		mVideoDateList.packetHeader = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoDateList.commandLength = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoDateList.command = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoDateList.result = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoDateList.deviceID = CommonFunc.bytesToInt(bytes, index);
		index += 4;
		mVideoDateList.channelPort = bytes[index];
		index++;
		String dateString = new String(bytes, index,
				boundedLength(bytes, index, mVideoDateList.commandLength - 21));
		dateString = dateString.replaceAll("\"", "");
		StringTokenizer tokens = new StringTokenizer(dateString, ",");

		while (tokens.hasMoreElements()) {
			String temp = (String) tokens.nextElement();
			mVideoDateList.dateList.add(temp);
		}

	}

	/**
	 * Builds a JSON text with seek and total time and a VideoPlay URL that keeps the literal {0}
	 * and {1} placeholders.
	 */
	private String createReplayString(DeviceInfo deviceInfo, int seektime,
			int totaltime, int videoid) {
		String tempString = "{\"seektime\":" + seektime + ",";
		tempString += "\"tottime\":" + totaltime + ",";
		tempString += "\"url\":\"";
		tempString += "http://" + deviceInfo.ip + ":" + deviceInfo.port
				+ "/VideoPlay/" + deviceInfo.id + "/" + videoid + "/"
				+ "{0}" + "/" + "{1}" + "/" + deviceInfo.code + "/"
				+ deviceInfo.acode + ".flv?";
		tempString += "\"}";
		return tempString;
	}

	/**
	 * The path is sent through Response.getHttpBytes to the device's own ip and port.
	 */
	private String createVideoListString(DeviceInfo deviceInfo, String date) {
		return "/VideoListA/" + deviceInfo.id + "/" + mPlayPort + "/"
				+ date + "/" + deviceInfo.code + "/" + deviceInfo.acode + "?";
	}

	private String createDateListString(DeviceInfo deviceInfo) {
		return "/VideoDateListA/" + deviceInfo.id + "/" + mPlayPort
				+ "/" + deviceInfo.code + "/" + deviceInfo.acode + "?";
	}

	/**
	 * Guarded by the 10-second timeout. On success it records the dates, sets mIsTimeControlInit
	 * so PopStread will also open the calendar, and posts SHOW_TIME; only the first success sets
	 * mIsReadyPlay. The dialog is hidden before the reply is checked.
	 */
	private void getDateList() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				DeviceInfo deviceInfo = MyApplication.mLoginInfo.devices
						.get(mPlayIndex);
				
				Log.e("getDateList", "getDateList  -deviceInfo ip:"+deviceInfo.ip+"--port:"+deviceInfo.port);
				String requestString = createDateListString(deviceInfo);
				startTimeOutException();
				byte[] resBytes = Response.getHttpBytes(deviceInfo.ip,
						deviceInfo.port, requestString);
				if (stopTimeOutException()) {
					mHandler.sendEmptyMessage(HIDE_PROGRESSDIALOG);
					mHandler.sendEmptyMessage(CHANGE_CLANDER_BTN_STATE);
					if (resBytes != null) {
						mGetDateListSuccess = true;
						parserDate(resBytes);
						mIsTimeControlInit = true;
						if (misFirst) {
							mIsReadyPlay = true;
							if (mIsReadyPlay)
								mHandler.sendEmptyMessage(SHOW_TIME);
							misFirst = false;
						}
						else
							mHandler.sendEmptyMessage(SHOW_TIME);
					} else {
						mGetDateListSuccess = false;
						showToast(R.string.getdate_failed);
					}
				}
			}
		}).start();
		
		
	}

	/**
	 * The time seek bar stays disabled until CHANGE_BUTTON_ENABLE, which follows a clip being
	 * found.
	 */
	private void initView(View v) {
		Log.e(TAG, "initView");
		mReturnBtn = (Button) v.findViewById(R.id.replay_return);
		mReturnBtn.setOnClickListener(controlBarListener);
		mtimePop = (ImageView) v.findViewById(R.id.replay_timePop);
		mtimePop.setOnClickListener(controlBarListener);

		mProcessTimeView = (TextView) v.findViewById(R.id.processtime);
		mTotalTimeView = (TextView) v.findViewById(R.id.totaltime);
		mProcessSeekBar = (CusSeekBar) v.findViewById(R.id.processseek);
		mProcessSeekBar.setOnSeekBarChangeListener(timeSeekBarChangeListener);
		mProcessSeekBar.setEnabled(false);
	}
	/**
	 * Sends a raw GET line with device id, clip id, seek offset, clip total time, code and acode.
	 * mCurrentIdPlay must be a valid list position, and the device id, port and channel port must
	 * be numeric strings or parseInt throws. UI work is passed to runOnUiThread because callers
	 * include a background thread.
	 */
	private void replayWithProgress(int progress) {
		Log.e(TAG, "mPlayIndex:" + mPlayIndex+"-mCurrentIdPlay:"+mCurrentIdPlay );
		DeviceInfo deviceInfo = MyApplication.mLoginInfo.devices
				.get(mPlayIndex);
		VideoList.VideoInfo videoInfo = mVideoList.videolist
				.get(mCurrentIdPlay);
		ChannelInfo channel = deviceInfo.channels.get(mPlayPort);
		String requestInfo = String.format(
				"GET /VideoPlayA/%s/%s/%s/%s/%s/%s? HTTP/1.1\r\n\r\n",
				deviceInfo.id, videoInfo.id, progress,
				videoInfo.tottime, deviceInfo.code, deviceInfo.acode);
		Log.e(TAG,"requestInfo:"+requestInfo);
		CamProperty property = new CamProperty(
				Integer.parseInt(deviceInfo.id), 0,
				Integer.parseInt(channel.channelport), channel.hasaudio,
				deviceInfo.code, deviceInfo.acode, deviceInfo.ip,
				Integer.parseInt(deviceInfo.port),deviceInfo.channels.get(mPlayPort).thumbsName);
		mPreview.setPreivewParser_replayString(0, property, requestInfo);
		mPreview.setReplayHandler(mReplayHandler);
		mPreview.start();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideContolPopView();
				// The bar is placed from the calendar's selected time relative to the clip start,
				// not from the progress argument.
				OnReplayProgress(CommonFunc.compare_date(mTimeView
						.getSelectDateWithMS(), mVideoList.videolist
						.get(mCurrentIdPlay).begindatetime));

			}
		});
	}
	/**
	 * Scans in order, and the first clip with the time strictly inside it wins: begin_offset must
	 * be positive and end_offset negative, so a time exactly at a clip's start does not match.
	 * Returns -1 when nothing matches or the list is null, leaving the stored offset, id and index
	 * unchanged.
	 */
	private int getPlayVideoID(String time) {
		int playID = -1;
		for (int i = 0; mVideoList.videolist != null && i < mVideoList.videolist.size(); i++) {
			int begin_offset = CommonFunc.compare_date(time,
					mVideoList.videolist.get(i).begindatetime);
			int end_offset = CommonFunc.compare_date(time,
					mVideoList.videolist.get(i).enddatetime);
			Log.e(TAG,"time:"+time+"beginTime:"+mVideoList.videolist.get(i).begindatetime+"endTime:"+mVideoList.videolist.get(i).enddatetime+
					"begin_offset:"+begin_offset+";end_offset:"+end_offset);
			if (begin_offset > 0 && end_offset < 0) {
				playID = Integer.valueOf(mVideoList.videolist.get(i).id);
				mReplayOffset = begin_offset;
				mReplayID = playID;
				mReplayIndex = i;
				break;
			}
		}
		return playID;
	}

	private void refreshTimeProcess() {
		// The clip's tottime becomes the seek bar maximum and the total-time label.
		int maxTime = Integer.valueOf(mVideoList.videolist.get(mReplayIndex).tottime);
		mProcessSeekBar.setMax(maxTime);
		String buildTotalTime = buildTime(maxTime);
		Log.e(TAG, "maxTime:" + maxTime + "--buildTotal Time:" + buildTotalTime);
		mTotalTimeView.setText(buildTotalTime);
	}

	/**
	 * Formats a count of seconds as hh:mm:ss, so 3725 gives 01:02:05. Hours are not wrapped, and
	 * 360000 gives 100:00:00.
	 */
	private String buildTime(int time) {
		int hour = time / (1 * 60 * 60);
		int minute = (time % (1 * 60 * 60)) / (1 * 60);
		int second = (time % (1 * 60 * 60)) % (1 * 60);
		return new StringBuilder().append(String.format("%02d", hour))
				.append(":").append(String.format("%02d", minute))
				.append(":").append(String.format("%02d", second)).toString();
	}
	private int getVolume() {
		// Caches both the current and maximum music-stream volume.
		AudioManager audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);
		mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mMaxvolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return mVolume;
	}

	private void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);
		// Flag 0 changes the volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * Goes through mHandler so background threads can call it.
	 */
	private void showToast(int msgid) {
		Message msg = new Message();
		msg.arg1 = msgid;
		msg.what = SHOW_TOAST;
		mHandler.sendMessage(msg);
	}

	/**
	 * Created as a field on the main thread, so it is bound to the main looper and every case runs
	 * on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CHANGE_CLANDER_BTN_STATE:
				Log.e(TAG, "change entable state");
				break;	
			case SHOW_VEDIO_PROGRESSDIALOG: {
				String strMessage = (String) msg.obj;
				showProgressDialog(strMessage);
				break;
			}
			case CHANGE_BUTTON_ENABLE:
				mProcessSeekBar.setEnabled(true);
				mProcessSeekBar.setSeekabled(true);
				mIsVoiceOn = true;
				break;
			case SET_STOP:
				mPlayState = PlayState.STOP_STATE;
				mProcessSeekBar.setProgress(0);
				mProcessTimeView.setText(R.string.default_time);
				mTotalTimeView.setText(R.string.default_time);
				break;
			case SHOW_CONTROLBAR:
				if (!mIsExit)
					showContolPopView();
				break;
			case SET_VOLUME:
				setVolume(mVolume);
				break;
			case UPDATE_TOTAL_TEXT:
				refreshTimeProcess();
				break;
			case UPDATE_PROGRESS_TEXT: {
				int nowTime = msg.arg1;
				String timeText = buildTime(nowTime);
				// The progress text is frozen while the calendar is showing.
				if (!mTimeViewIsShow)
					mProcessTimeView.setText(timeText);
				break;
			}
			case SHOW_TIME: {
				if (!mIsExit)
					showTimePopView();
				break;
			}
			case SHOW_PROGRESSDIALOG: {
				String strmsg = (String) msg.obj;
				showProgressDialog(strmsg);
				// Showing the startup dialog is also what starts the date-list request.
				getDateList();
				break;
			}

			case HIDE_PROGRESSDIALOG: {
				hideProgressDialog();
				break;
			}
			case SHOW_TOAST: {
				// The string id comes in arg1, from showToast or from Message.obtain in the
				// timeout task.
				int strShow = msg.arg1;
				Toast.makeText(mContext, strShow, 2000).show();
				break;
			}
			}
		}

	};

	
	/**
	 * Exact string match, so the calendar's date format must equal the device's; with an empty
	 * list it returns false.
	 */
	private boolean isDateExist(String date) {
		boolean isExist = false;
		for (int i = 0; i < mVideoDateList.dateList.size(); i++) {
			if (date.compareTo(mVideoDateList.dateList.get(i)) == 0) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void showContolPopView() {
		mControlView.setVisibility(View.VISIBLE);
		mControlView.setFocusable(true);
		DeviceInfo deviceInfo = MyApplication.mLoginInfo.devices
				.get(mPlayIndex);
		ChannelInfo info = deviceInfo.channels.get(mPlayPort);
	}

	private void hideContolPopView() {
		mControlView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing while a popup exists and reuses an existing calendar view; the popup has a
	 * fixed size of 1200 by 1200 pixels, centered over the preview in either orientation.
	 */
	private void showTimePopView() {
		if (mTimePopView == null) {
			mTimeViewIsShow = true;
			if (mTimeView == null) {
				mTimeView = new CusCalendar(mContext, mVideoDateList.dateList);
				mTimeView.initTimeView(controlBarListener, mContext);
			}
			mTimePopView = new PopupWindow(mTimeView, 1200, 1200);
			mTimePopView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.controlbar_bg));
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.i("info", "landscape");
				mTimePopView.showAtLocation(
						(View) ((Activity) mContext).findViewById(R.id.replay_live),
						Gravity.CENTER, 0, 0);
			}
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.i("info", "portrait");
				mTimePopView.showAtLocation(
						(View) ((Activity) mContext).findViewById(R.id.replay_live),
						Gravity.CENTER, 0, 0);
			}
			mTimePopView.setFocusable(true);
		}
	}

	/**
	 * After a 100 ms pause it shows the control bar and, once the date list has loaded, the
	 * calendar.
	 */
	class PopStread extends Thread {
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessage(SHOW_CONTROLBAR);
			if (mIsTimeControlInit) {
				mHandler.sendEmptyMessage(SHOW_TIME);
			}
		}
	}

	private void hideTimePopView() {
		if (mTimePopView != null) {
			// State is cleared only when the popup is showing; a popup that is not showing stays
			// referenced.
			if (mTimePopView.isShowing()) {
				mTimePopView.dismiss();
				mTimePopView = null;
				mTimeViewIsShow = false;
			}
		}
	}

	/**
	 * Marks playback as ready and opens the control bar and calendar through PopStread.
	 */
	public void playerIsReady() {
		Log.e(TAG, "playIsReady");
		mIsReadyPlay = true;
		mStread = new PopStread();
		mStread.start();
	}

	/**
	 * Moves the bar at once but delays the text update by 1.5 s; does nothing while the user is
	 * dragging.
	 */
	public void OnReplayProgress(int nowTime) {
		if (!mIsTimeSeekTouch) {
			mProcessSeekBar.setProgress(nowTime);
			Message msg = new Message();
			msg.arg1 = nowTime;
			msg.what = UPDATE_PROGRESS_TEXT;
			mHandler.sendMessageDelayed(msg,1500);
		}
	}

	/**
	 * Index 0 adds a connection-failure toast; every index resets the bar and labels and sets
	 * STOP_STATE.
	 */
	public void onReplayStop(int index) {
		Log.e(TAG,"onReplayStop index: "+index);
		if (index == 0) {
			showToast(R.string.connect_failed);
		}
		mHandler.sendEmptyMessage(SET_STOP);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			hideContolPopView();
			hideTimePopView();
			mIsExit = true;
			setResult(RESULT_CANCELED);
			mPreview.stop();
			finish();
			break;

		}
		// Returns false for every key, the back key included, even after finishing.
		return false;
	}

	@Override
	public void onClick(View v) {
		if(mControlView.isShown())
		{
			hideContolPopView();
		}
		else
		{
		     showContolPopView();

		}

	}
	public void updateTime()
	{
		// Advances the bar by one step from its current position, so 41 becomes 42.
		int now = mProcessSeekBar.getProgress();
		OnReplayProgress(now+1);
	}
    public void nofityPlay()
    {
    	// The state change and the resume call both run on the UI thread.
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
			      mPlayState = PlayState.PLAY_STATE;
			      mPreview.comtoPause(false);
			}
    		
    	});
    }
}
