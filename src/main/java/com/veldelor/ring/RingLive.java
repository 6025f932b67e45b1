/*
 * Shows one camera channel's video stream with OpenGL ES 2.0 and receives the stream callbacks for
 * it. setPreviewParser creates the parser, and start runs it on a new thread. onVideoStart must
 * come before any decode or render callback, because it creates the FrameBuffer they use. Each
 * decoded H.264 frame goes into that buffer, and onRenderVideoFrame passes its Y, U and V planes
 * to the renderer. After ten frames have been drawn, one RGB565 snapshot is saved through the
 * CamProperty. Status changes are posted to the EliuHandler, and a once-per-second tick goes to
 * the ReplayHandler.
 */
package com.veldelor.ring;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ffmpeg.H264Decode;

import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.EliuHandler;
import so.eliu.hy.sqcto.FrameBuffer;
import so.eliu.hy.sqcto.GLES20TriangleRenderer;
import so.eliu.hy.sqcto.IEliumStreamListener;
import so.eliu.hy.sqcto.ILiveStateChangeListener;
import so.eliu.hy.sqcto.ReplayHandler;
import so.eliu.hy.sqcto.StramParser;

@TargetApi(8)
public class RingLive extends GLSurfaceView implements IEliumStreamListener {
	private static final String TAG = "GLLivePreview";
	private StramParser mParser; 
	private int channel;
	private int width;
	private int height;
	private GLES20TriangleRenderer render;
	private boolean doNotMakeBlackBg = false;
	private FrameBuffer queueBuf = null;
	private int mFps = 0;
	public RingLive(Context context) {
		super(context);
		init(false, 0, 0, context);
	}

	public RingLive(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false, 0, 0, context);
	}

	public void setNotBlackBg() {
		doNotMakeBlackBg = true;
	}

	/**
	 * Receives failure messages; while null, failures are dropped silently.
	 */
	EliuHandler handler;

	public void setEliuHandler(EliuHandler handler) {
		this.handler = handler;
		// Clearing the flag and counter lets onRenderVideoFrame save one more snapshot, ten frames
		// after this call.
		isSaved  = false;
		frameIndex =  0;
	}

	@Override
	public void onConnectServerResponse(boolean success, int ret) {
		if (!success) {
			if (handler != null) {
				// The server's return code travels in arg1. onRecvDataFail sends the same code
				// with arg1 left at 0.
				handler.sendMessage(Message.obtain(handler, EliuHandler.RECV_DATA_FAIL, ret, 0));
			}
		}
	}

	@Override
	public void onRecvDataFail(ERROR error) {
		if (handler != null) {
			handler.sendEmptyMessage(EliuHandler.RECV_DATA_FAIL);
		}
	}

	public boolean isAudioPlay() {
		// The cast holds because setPreviewParser only ever creates a RingVedioParse.
		return mParser != null ? ((RingVedioParse) mParser).isAudioPlay()
				: false;
	}

	public void setAudioPlay(boolean isAudioPlay) {
		if (mParser != null) {
			((RingVedioParse) mParser).setAudioPlay(isAudioPlay);
		}
	}

	public void comtoPause(boolean stop) {
		if (mParser != null) {
			if (stop) {
				mParser.setPauseCommand();
			} else {
				mParser.backtoNormal();
			}
		}
	}

	public boolean isPauseing() {
		return mParser.isPausing();
	}

	public boolean isConnecting() {
		return mParser == null ? false : mParser.isConnecting;
	}

	private CamProperty mProterty;

	private ILiveStateChangeListener listener;

	public void setLiveStateChangeListener(ILiveStateChangeListener listener) {
		this.listener = listener;
	}

	private ReplayHandler mReplayHandler;

	public void setReplayHandler(ReplayHandler replayHandler) {
		mReplayHandler = replayHandler;
		// Uses mParser, so setPreviewParser must run before this.
		mParser.setPauseValue(8);
	}

	public void replayPause() {
	}

	public void replayResume() {
	}

	public void replayPlay() {
	}

	public void setPreviewParser(int channel, CamProperty property) {
		this.channel = channel;
		if (mParser != null) {
			mParser.stop();
			mParser = null;
		}
		mProterty = property;
		mParser = new RingVedioParse(property, this);
		mParser.setLiveStateChangeListener(listener);
	  // Zeroing the size makes the next onVideoStart supply it. The frame buffer itself is rebuilt
	  // only if stop has cleared it.
	  height = 0;
	  width = 0;
	}

	public void setPreivewParser_replayString(int channel,
			CamProperty property, String replayString) {
		setPreviewParser(channel, property);
		// The cast is valid because setPreviewParser has just assigned a RingVedioParse.
		RingVedioParse parser = (RingVedioParse) mParser;
		parser.setReplayString(replayString);
		mParser = parser;
	}
	public CamProperty getProperty() {
		return mProterty;
	}
	public void start() {
		new Thread(mParser).start();
	}

	public void stop() {
		System.out.println("............1");
		// The render frame is released and a redraw is posted before the parser and buffer are
		// torn down. Both end up null, so playing again needs setPreviewParser, then start.
		render.destoryFrame();
		postInvalidate();
		if (mParser != null) {
			System.out.println("............2");
			mParser.stop();
			System.out.println("............3");
			mParser = null;
			System.out.println("............4");
		}
		System.out.println ("queueBuf:" + queueBuf );
		if(queueBuf != null){
			System.out.println("............5");
			queueBuf.Destory(channel);
			queueBuf = null ;
		}
	}

	public int getN() {
		return channel;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.e("GLLivePreview", "surfaceDestroyed channel:" + channel);
	}

	private int mCountFrame = 0 ;
	
	// recv Audio Frame
	@Override
	public void onGetAudioFrame(byte[] recvBuf, int bufStart, int bufLen) {
		Log.e(TAG, "audio coming");
	}

	@Override
	public void onGetUnknowData(int type) {

	}

	@Override
	public void onVideoStart(int videoWidth, int videoHeight, int fps) {
		System.out.println(".........6");
		// mFps is the count of decoded frames that onDecodeVideoFrame groups into one tick for the
		// replay handler.
		mFps = fps;
		width = videoWidth;
		height = videoHeight;
		// The buffer and render frame are only created once. A second onVideoStart updates width
		// and height but keeps the old buffer.
		if (queueBuf == null) {
			 queueBuf = new FrameBuffer(channel, width,height,true);
			 System.out.println(".........7");
			render.createFrame(width * height);
		}
	}
    // decode from H264Decode , RGB565/YUV
	@Override
	public boolean onDecodeVideoFrame(byte[] recvBuf) {
		boolean ret = false;
		// queueBuf is null until onVideoStart has run.
		if (queueBuf.decode(channel, recvBuf, 0, recvBuf.length)) {
			mCountFrame++ ;
			try {
				// Each decoded frame is held for 40 ms, which paces playback.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// At 25 fps, a tick is sent every 25 frames, and those frames' sleeps add up to 1000
			// ms. At fps 0 the counter never equals mFps, so no tick is sent.
			if(mCountFrame == mFps){
				mCountFrame = 0 ;
				if(mReplayHandler != null){
					mReplayHandler.sendEmptyMessage(0);
				}
			}
			ret = true;
		}
		return ret;
	}
    boolean isSaved = false ; int frameIndex = 0 ;
	@Override
	public boolean onRenderVideoFrame() {
		boolean ret = false;
		// frameIndex only grows when a YUV frame is drawn. Once it reaches 10, the next call takes
		// the snapshot instead of drawing. If queueBuf.render fails, isSaved stays false, so every
		// later call tries the snapshot again and draws nothing.
		if (!isSaved && 10 == frameIndex) {
			
		   queueBuf.createPixelsData();
		   if(queueBuf.render(channel)){
				Bitmap showBitmap =Bitmap.createBitmap(width,height,
            			Bitmap.Config.RGB_565) ;
				// The stride equals width because the pixel array is packed with no row padding.
				showBitmap .setPixels(queueBuf.getPixelData(),0,width,0,
						0,width,height);
				mProterty.saveBitmapToFile(showBitmap);
				showBitmap.recycle();
				isSaved = true;
				queueBuf.releasePixelsData();
				ret = true;
		   }
		} else {
			if (queueBuf.getYUVBuf(channel)) {
				frameIndex++;
				render.updateFrame(queueBuf.getyCompontent(),
						queueBuf.getuCompontent(), queueBuf.getvCompontent(),
						width, height);
				this.postInvalidate();
				ret = true;
			}
		}
		return ret;
	}
	private boolean mNeedClearDecode = false ;
	public void setClearDecode(boolean needClearDecode){
		mNeedClearDecode = needClearDecode ;
	}

	@Override
	public void onClear() {
		// The decoder is only torn down when setClearDecode(true) was called earlier.
		if(mNeedClearDecode){
			H264Decode.Destory(channel);
		}
	}

	@Override
	public void onReady() {
		// Prepares the native H.264 decoder for this channel before frames arrive.
		H264Decode.Initialize(channel);
	}

	public boolean isPlaying() {
		return mParser == null ? false : mParser.isPlaying();
	}
	
	@Override
	public void onRecvStopNotify() {
		Log.e(TAG, "onRecvStopNotify");
		// setNotBlackBg skips only one redraw: this branch resets the flag after using it.
		if (doNotMakeBlackBg == false) {
			this.postInvalidate();
		} else {
			doNotMakeBlackBg = false;
		}
	}

	private void init(boolean translucent, int depth, int stencil, Context context) {
		// OpenGL ES 2.0 rendering
		this.setEGLContextClientVersion(2);
		render = new GLES20TriangleRenderer(context);
		// GLSurfaceView requires the client version to be set before setRenderer, so these calls
		// must stay in this order.
		this.setRenderer(render);
	}
}
