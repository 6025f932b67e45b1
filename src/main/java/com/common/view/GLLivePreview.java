package com.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.ffmpeg.H264Decode;

import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.EliuHandler;
import so.eliu.hy.sqcto.EliuStreamParser;
import so.eliu.hy.sqcto.FrameBuffer;
import so.eliu.hy.sqcto.GLES20TriangleRenderer;
import so.eliu.hy.sqcto.IEliumStreamListener;
import so.eliu.hy.sqcto.ILiveStateChangeListener;
import so.eliu.hy.sqcto.StramParser;

/**
 * 直播监控的窗口：EliuStreamParser 取流，H264Decode 解码为 YUV，OpenGL ES 2.0 渲染
 */
@TargetApi(8)
public class GLLivePreview extends GLSurfaceView implements IEliumStreamListener {

	private static final String TAG = "GLLivePreview";
	private StramParser mParser;
	private CamProperty mProterty;
	private int n;
	private int width;
	private int height;
	private GLES20TriangleRenderer render;
	private boolean doNotMakeBlackBg = false;
	private FrameBuffer queueBuf = null;

	EliuHandler handler;

	private ILiveStateChangeListener listener;

	public GLLivePreview(Context context) {
		super(context);
		init(context);
	}

	public GLLivePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setEGLContextClientVersion(2);
		render = new GLES20TriangleRenderer(context);
		setRenderer(render);
	}

	public void setNotBlackBg() {
		doNotMakeBlackBg = true;
	}

	public void setEliuHandler(EliuHandler handler) {
		this.handler = handler;
		isSaved = false;
		frameIndex = 0;
	}

	@Override
	public void onConnectServerResponse(boolean success, int ret) {
		if (!success && handler != null) {
			handler.sendMessage(Message.obtain(handler, EliuHandler.RECV_DATA_FAIL, ret, 0));
		}
	}

	@Override
	public void onRecvDataFail(ERROR error) {
		if (handler != null) {
			handler.sendEmptyMessage(EliuHandler.RECV_DATA_FAIL);
		}
	}

	public void setAudioPlay(boolean isAudioPlay) {
		if (mParser != null) {
			((EliuStreamParser) mParser).setAudioPlay(isAudioPlay);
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

	public boolean isConnecting() {
		return mParser == null ? false : mParser.isConnecting;
	}

	public void setLiveStateChangeListener(ILiveStateChangeListener listener) {
		this.listener = listener;
	}

	public void setPreviewParser(int n, CamProperty property) {
		this.n = n;
		if (mParser != null) {
			mParser.stop();
			mParser = null;
		}
		mProterty = property;
		mParser = new EliuStreamParser(property, this);
		mParser.setLiveStateChangeListener(listener);
		height = width = 0;
	}

	public CamProperty getProperty() {
		return mProterty;
	}

	public void start() {
		new Thread(mParser).start();
	}

	public void stop() {
		render.destoryFrame();
		postInvalidate();
		if (mParser != null) {
			mParser.stop();
			mParser = null;
		}
		if (queueBuf != null) {
			queueBuf.Destory(n);
			queueBuf = null;
		}
	}

	public int getN() {
		return n;
	}

	public boolean isPlaying() {
		return mParser == null ? false : mParser.isPlaying();
	}

	@Override
	public void onGetAudioFrame(byte[] recvBuf, int bufStart, int bufLen) {
		Log.e(TAG, "audio coming");
	}

	@Override
	public void onGetUnknowData(int type) {
		if (handler != null) {
			handler.sendEmptyMessage(EliuHandler.RECV_UNKNOWTYP_DATA);
		}
	}

	@Override
	public void onReady() {
		H264Decode.Initialize(n);
	}

	@Override
	public void onVideoStart(int videoWidth, int videoHeight, int fps) {
		width = videoWidth;
		height = videoHeight;
		if (queueBuf == null) {
			queueBuf = new FrameBuffer(n, width, height, true);
			render.createFrame(width * height);
		}
	}

	@Override
	public boolean onDecodeVideoFrame(byte[] buf) {
		return queueBuf.decode(n, buf, 0, buf.length);
	}

	boolean isSaved = false;
	int frameIndex = 0;

	/**
	 * Hands each decoded frame to the renderer; once ten frames were shown, the next one is saved
	 * as the channel's thumbnail instead.
	 */
	@Override
	public boolean onRenderVideoFrame() {
		if (!isSaved && 10 == frameIndex) {
			queueBuf.createPixelsData();
			if (queueBuf.render(n)) {
				Bitmap showBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				showBitmap.setPixels(queueBuf.getPixelData(), 0, width, 0, 0, width, height);
				mProterty.saveBitmapToFile(showBitmap);
				showBitmap.recycle();
				isSaved = true;
				queueBuf.releasePixelsData();
				return true;
			}
		} else if (queueBuf.getYUVBuf(n)) {
			frameIndex++;
			render.updateFrame(queueBuf.getyCompontent(), queueBuf.getuCompontent(),
					queueBuf.getvCompontent(), width, height);
			postInvalidate();
			return true;
		}
		return false;
	}

	@Override
	public void onClear() {
	}

	@Override
	public void onRecvStopNotify() {
		Log.e(TAG, "onRecvStopNotify");
		if (doNotMakeBlackBg) {
			doNotMakeBlackBg = false;
			return;
		}
		postInvalidate();
	}
}
