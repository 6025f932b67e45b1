/*
 * Plays video in a WebView by calling JavaScript functions of the loaded player page. Each control
 * method builds a "javascript:" URL naming a page function, either the live ones or the replay
 * ones, which also seek, and hands it to loadUrl. The calls need a page defining those functions,
 * loaded for example with loadPath. init enables JavaScript and plugins, sets a black background
 * and installs a gesture detector; onTouchEvent passes every touch to it and consumes it.
 */
package so.eliu.hy;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class EliuPlayer extends WebView {

	public enum PlayState {
		NO_STATE, PLAY_STATE, PAUSE_STATE, STOP_STATE
	}

	private static final String REPLAYPLAY_FUNCTION = "javascript:replayPlayVideo('";
	private static final String REPLAYPAUSE_FUNCTION = "javascript:replayPauseVideo()";
	private static final String REPLAYRESUME_FUNCTION = "javascript:replayResumeVideo()";
	private static final String REPLAYSTOP_FUNCTION = "javascript:replayStopVideo()";
	private static final String REPLAYSEEK_FUNCTION = "javascript:replaySeekVideo(";

	private static final String PLAY_FUNCTION = "javascript:playVideo('";
	private static final String PAUSE_FUNCTION = "javascript:pauseVideo()";
	private static final String RESUME_FUNCTION = "javascript:resumeVideo()";
	private static final String STOP_FUNCTION = "javascript:stopVideo()";
	String mUrl = null;
	protected GestureDetector mGestureDetector;
	protected GestureListener mGestureListener;
	Context mContext;
	public static final String PLAY_URL = "http://www.player-host.example/MobilePlayer/index.html";

	public EliuPlayer(Context context) {
		this(context, null);
	}

	public EliuPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Unlike the other two constructors, this one does not call init or set mContext.
	 */
	public EliuPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init() {
		mGestureListener = new GestureListener();
		mGestureDetector = new GestureDetector(
				getContext(), mGestureListener, null, true);
		mSettings = getSettings();
		mSettings.setJavaScriptEnabled(true);
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setPluginState(WebSettings.PluginState.ON);
		setBackgroundColor(getResources().getColor(R.color.black));
		// Starts at 100 percent zoom.
		setInitialScale(100);
	}

	/**
	 * Stretches the view to the full display size; its layout params must be LinearLayout params,
	 * as they are cast.
	 */
	public void resize(Activity activity)
	{
		int width=activity.getWindowManager().getDefaultDisplay().getWidth();
		int height=activity.getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout.LayoutParams LP_WRAP_P=(LinearLayout.LayoutParams)getLayoutParams();
		LP_WRAP_P.width=width;
		LP_WRAP_P.height=height;
		setLayoutParams(LP_WRAP_P);
	}
	WebSettings mSettings;

	public void loadPath(String urls) {
		loadUrl(urls);
	}
	public void play(String urls) {
		mUrl = urls;
		play();
	}

	public void play() {
		// Without a stored URL this does nothing; play(String) stores one first.
		if (mUrl != null) {
			// The URL is placed inside single quotes: play("abc") loads
			// "javascript:playVideo('abc')".
			loadUrl(PLAY_FUNCTION + mUrl + "')");
		}
	}

	public void pause() {
		loadUrl(PAUSE_FUNCTION);
	}

	public void resume() {
		loadUrl(RESUME_FUNCTION);
	}

	public void stop() {
		loadUrl(STOP_FUNCTION);
	}

	public void replayPlay(String urls) {
		loadUrl(REPLAYPLAY_FUNCTION + urls + "')");
	}

	public void replayPause() {
		loadUrl(REPLAYPAUSE_FUNCTION);
	}

	public void replayResume() {
		loadUrl(REPLAYRESUME_FUNCTION);
	}

	public void replayStop() {
		loadUrl(REPLAYSTOP_FUNCTION);
	}

	public void replaySeek(int time) {
		// The time is inserted as a bare number: replaySeek(30) loads
		// "javascript:replaySeekVideo(30)".
		loadUrl(REPLAYSEEK_FUNCTION + time + ")");
	}

	/**
	 * Every override defers to the base class, so gestures are recognised but trigger no action.
	 */
	class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Returning true without calling the WebView's own handler means touches never scroll or
		// zoom the page.
		return true;
	}
}
