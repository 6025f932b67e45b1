/*
 * Plays one live or replayed camera stream inside a View. setPreviewParser builds an
 * EliuStreamParser that reports back to this view, and start runs it on its own thread. The parser
 * then calls onVideoStart to size a FrameBuffer and an RGB_565 bitmap, and onDecodeVideoFrame and
 * onRenderVideoFrame for each frame. Rendered pixels are copied into the bitmap and drawn scaled
 * to the view in onDraw. Connection and receive failures are forwarded as RECV_DATA_FAIL messages
 * to the EliuHandler. stop tears down the parser and the buffer.
 */
package com.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ffmpeg.H264Decode;

import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.EliuHandler;
import so.eliu.hy.sqcto.EliuStreamParser;
import so.eliu.hy.sqcto.FrameBuffer;
import so.eliu.hy.sqcto.IEliumStreamListener;
import so.eliu.hy.sqcto.ILiveStateChangeListener;
import so.eliu.hy.sqcto.ReplayHandler;
import so.eliu.hy.sqcto.StramParser;

/**
 * 直播监控的窗口获取数据并渲染
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class LivePreview extends View  implements IEliumStreamListener {

    private static final String TAG = "LivePreview";
	private Bitmap showBitmap;
	private int width,height;
	private int n;
	private boolean doNotMakeBlackBg = false;
	
	private FrameBuffer queueBuf = null;
	private StramParser mParser;
	private CamProperty mProterty;
	private int mCountFrame = 0;
	private int mFps = 0;
	
	private ReplayHandler mReplayHandler;
	
	EliuHandler handler;
	
	private ILiveStateChangeListener listener;
	
	public LivePreview(Context context) {
		super(context);
	}

	public LivePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LivePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setNotBlackBg(){
		doNotMakeBlackBg = true;
	}
	
	public void setEliuHandler(EliuHandler handler)
	{
		this.handler = handler;
		// Resetting these lets the one-time snapshot in onRenderVideoFrame be taken again after a
		// new handler is set.
		isSaved=false;
		frameIndex=0;
	}
	
	/**
	 * Only failure is forwarded, with the code ret in arg1 of RECV_DATA_FAIL. Success, or a
	 * missing handler, does nothing.
	 */
	public void onConnectServerResponse(boolean success,int ret){
		if(success)
		{
			return;
		}
		if(handler==null)
		{
			return;
		}
		
		handler.sendMessage(Message.obtain(handler, EliuHandler.RECV_DATA_FAIL, ret,0));
	}
	public void onRecvDataFail(ERROR info){
		if(handler==null)
		{
			return;
		}
		// Unlike the connect failure, this message carries no code, so arg1 is 0.
		handler.sendEmptyMessage(EliuHandler.RECV_DATA_FAIL);
	}

	public boolean isAudioPlay()
	{
		if(mParser!=null)
		{
			// The cast holds because setPreviewParser always creates an EliuStreamParser.
			return ((EliuStreamParser)mParser).isAudioPlay();
		}
		return false;
	}
	
	public void setAudioPlay(boolean isAudioPlay)
	{
		if(mParser!=null)
		{
			((EliuStreamParser)mParser).setAudioPlay(isAudioPlay);
		}
	}
	
	public void comtoPause(boolean pause)
	{
		if(mParser!=null)
		{
			if(pause)
				mParser.setPauseCommand();
			else
				mParser.backtoNormal();
		}
	}
	
	public boolean isPauseing()
	{
		return mParser.isPausing();
	}
	
	public boolean isConnecting()
	{
		if(mParser == null)
			return false;
		return mParser.isConnecting;
	}
	
	public void setLiveStateChangeListener(ILiveStateChangeListener listener)
	{
		this.listener = listener;
	}
	
	public void setReplayHandler(ReplayHandler handler)
	{
		mReplayHandler = handler;
		// This dereferences mParser, so it must run after setPreviewParser.
		mParser.setPauseValue(8);
	}
	
	public void replayPause()
	{
	}
	
	public void replayResume()
	{
	}
	
	public void replayPlay()
	{
	}
	
	/**
	 * Any running parser is stopped before it is replaced. The listener is handed over only here,
	 * so setLiveStateChangeListener must come first. Width and height stay 0 until onVideoStart
	 * reports the stream size.
	 */
	public void setPreviewParser(int n, CamProperty property)
	{
		this.n = n;
		if(mParser!=null)
		{
			mParser.stop();
			mParser  = null;
		}
		mProterty = property;
		mParser = new EliuStreamParser(property, this);
		mParser.setLiveStateChangeListener(listener);
		height = width = 0;
	}
	
	public void setPreivewParser_replayString(int n, CamProperty property, String replayString)
	{
		setPreviewParser(n, property);
		EliuStreamParser sqParser = (EliuStreamParser)mParser;
		sqParser.setReplayString(replayString);
		mParser = sqParser;
	}
	
	public CamProperty getProperty()
	{
		return mProterty;
	}
	
	/**
	 * Each call starts a new thread. Parser callbacks arrive on it, which is why the render path
	 * uses postInvalidate rather than invalidate.
	 */
	public void start()
	{
		(new Thread(mParser)).start();
	}
	
	public void stop()
	{
		if(mParser!=null)
		{
			mParser.stop();
			mParser = null;
		}
		if(queueBuf!=null)
		{
			queueBuf.Destory(n);
			queueBuf = null;
			// The bitmap is released together with the frame buffer because onVideoStart creates
			// both at the same time.
			showBitmap.recycle();
			showBitmap = null;
		}
	}
	
	public int getN()
	{
		return n;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(showBitmap==null)
		{
			// The view is filled black before the first frame arrives and after stop.
			canvas.drawRGB(0, 0, 0);
		}
		else
		{
			// The source is the whole bitmap and the destination is the whole view, so the frame
			// is stretched to fit and its aspect ratio is not kept.
			Rect src = new Rect(0,0,showBitmap.getWidth(),showBitmap.getHeight());
			RectF det = new RectF(0,0,getWidth(),getHeight());
			canvas.drawBitmap(showBitmap, src, det, null);
		}
	}

	@Override
	public void onGetAudioFrame(byte[] recvBuf, int bufStart, int bufLen) {
	   Log.e(TAG,"audio coming");
	}
	
	@Override
	public void onGetUnknowData(int cmd){}

	@Override
	public void onReady()
	{
	}
	
	@Override
	public void onVideoStart(int width, int height,int fps)
	{
		mFps = fps;
		this.width = width;
		this.height = height;
		// Buffer and bitmap are rebuilt only when the size changes. A restart at 640x480 keeps
		// them, while a switch to 1280x720 destroys the old buffer first.
		if(queueBuf==null || queueBuf.getWidth()!=this.width || queueBuf.getHeight()!=this.height){
			if(queueBuf!=null)
				queueBuf.Destory(n);
			queueBuf = new FrameBuffer(n,this.width,this.height);
			showBitmap = Bitmap.createBitmap(this.width, this.height, android.graphics.Bitmap.Config.RGB_565);
		}
	}
	
	@Override
	public boolean onDecodeVideoFrame(byte[] buf)
	{
		if(queueBuf.decode(n, buf, 0, buf.length)){
		
			// Once mCountFrame reaches mFps it wraps to 0 and pings the replay handler. At fps 25
			// that is one message per 25 decoded frames.
			mCountFrame ++;
			if(mCountFrame == mFps)
			{
				mCountFrame = 0;
				if(mReplayHandler!=null)
					mReplayHandler.sendEmptyMessage(0);
			}
			return true;
		}
		return false;
	}
	@Override
	public boolean onRenderVideoFrame()
	{
		if(queueBuf.render(n)){
			// The stride equals the width, so pixel rows are read back to back.
			showBitmap.setPixels(queueBuf.getPixelData(), 0, width, 0, 0, width, height);
			if(!isSaved)
			{
				// frameIndex counts up to 10, so the eleventh rendered frame is saved once through
				// the property. isSaved then blocks further saves.
				if(10==frameIndex)
				{
					mProterty.saveBitmapToFile(showBitmap);
					isSaved = true;
				}else{
					frameIndex++;
				}
			}
			
			postInvalidate();
			return true;
		}	
		return false;
	}
	
	public void setClearDecode(boolean needClearDecode)
	{
		mNeedClearDecode = needClearDecode;
	}
	
	private boolean mNeedClearDecode = false;
	
	@Override
	public void onClear()
	{
		// Native decoder state is released only after setClearDecode(true).
		if(mNeedClearDecode)
			H264Decode.Destory(n);
	}


	public boolean isPlaying() {
		return mParser==null?false:mParser.isPlaying();
	}

	int frameIndex = 0;
	boolean isSaved=false;
	@Override
	public void onRecvStopNotify() {
		Log.e(TAG, "onRecvStopNotify");
		// The flag suppresses a single redraw and then clears itself.
		if(doNotMakeBlackBg)
		{
			doNotMakeBlackBg = false;
			return;
		}
		
		postInvalidate();
	}
}
