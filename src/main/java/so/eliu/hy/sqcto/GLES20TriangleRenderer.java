/*
 * Shows decoded I420 video by keeping a copy of the newest frame under this object's own lock and
 * drawing it on the GL thread. createFrame sizes the plane buffers, updateFrame copies each frame
 * in and marks it fresh, and destoryFrame drops the buffers so later frames are ignored. On the GL
 * thread, onSurfaceCreated builds the program and three textures, and onDrawFrame uploads the
 * planes again only when a new frame is held, then draws one textured quad.
 */
package so.eliu.hy.sqcto;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 frame handed over by the decode thread: the Y, U and V planes go up as
 * three luminance textures and a shader turns them into RGB on one full-view quad.
 */
public class GLES20TriangleRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "GLES20TriangleRenderer";

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	// BT.601 video range, as H.264 streams carry it.
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D yTex;\n"
			+ "uniform sampler2D uTex;\n"
			+ "uniform sampler2D vTex;\n"
			+ "void main() {\n"
			+ "  float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n"
			+ "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
			+ "}\n";

	// x, y, s, t for a triangle strip over the whole view; t = 0 is the top row of the image.
	private static final float[] QUAD = {
			-1f, -1f, 0f, 1f,
			1f, -1f, 1f, 1f,
			-1f, 1f, 0f, 0f,
			1f, 1f, 1f, 0f };

	private final FloatBuffer mQuad;
	private int mProgram;
	private int mPositionHandle;
	private int mTexCoordHandle;
	/**
	 * Texture names made in onSurfaceCreated: index 0 holds Y, 1 holds U and 2 holds V.
	 */
	private final int[] mTextures = new int[3];

	// The latest frame, written by the decode thread and read by the GL thread.
	private byte[] mY;
	private byte[] mU;
	private byte[] mV;
	private int mWidth;
	private int mHeight;
	// set when the textures lack the latest frame
	private boolean mFresh;

	public GLES20TriangleRenderer(Context context) {
		// glVertexAttribPointer reads vertex data from a direct buffer in native byte order; 16
		// floats at 4 bytes each take 64 bytes.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end, so it goes back to 0 before the first attribute
		// pointer is set.
		mQuad.put(QUAD).position(0);
	}

	/**
	 * Makes room for frames of the given number of pixels.
	 */
	public synchronized void createFrame(int size) {
		// I420 halves both width and height for chroma, so each chroma plane is a quarter of the
		// luma size: 921600 pixels (1280x720) gives 230400 bytes each. Width and height go to 0 so
		// onDrawFrame draws nothing until updateFrame supplies a frame.
		mY = new byte[size];
		mU = new byte[size / 4];
		mV = new byte[size / 4];
		mWidth = 0;
		mHeight = 0;
	}

	/**
	 * Keeps a copy of one I420 frame; it is ignored once the frame was destroyed.
	 */
	public synchronized void updateFrame(byte[] y, byte[] u, byte[] v, int width, int height) {
		if (mY == null) {
			return;
		}
		// width * height must not exceed the size given to createFrame, or arraycopy throws
		// IndexOutOfBoundsException; the source arrays must hold at least len and len / 4 bytes.
		int len = width * height;
		System.arraycopy(y, 0, mY, 0, len);
		System.arraycopy(u, 0, mU, 0, len / 4);
		System.arraycopy(v, 0, mV, 0, len / 4);
		mWidth = width;
		mHeight = height;
		mFresh = true;
	}

	public synchronized void destoryFrame() {
		// After this, updateFrame returns at once and onDrawFrame only clears to black, until
		// createFrame runs again.
		mY = mU = mV = null;
		mWidth = mHeight = 0;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface comes with a new GL context, so the program and textures are rebuilt on
		// each call.
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");

		// Linear filtering stretches the half-size chroma planes smoothly over the quad, and
		// clamping keeps edge samples from wrapping to the far side.
		GLES20.glGenTextures(3, mTextures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Plane rows are tightly packed; with the default 4-byte alignment a row whose width is
		// not a multiple of 4, such as a 90-pixel chroma row, would be read with padding it does
		// not have.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		synchronized (this) {
			// The new textures are empty, so the frame already held must be uploaded again even if
			// the old context had it.
			mFresh = true;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (mY == null || mWidth == 0) {
				return;
			}
			// Uploading inside the lock keeps updateFrame from rewriting a plane half-way through
			// glTexImage2D.
			if (mFresh) {
				upload(0, mY, mWidth, mHeight);
				// An odd width rounds down for chroma, e.g. 1281 gives 640.
				upload(1, mU, mWidth / 2, mHeight / 2);
				upload(2, mV, mWidth / 2, mHeight / 2);
				mFresh = false;
			}
		}
		GLES20.glUseProgram(mProgram);
		String[] samplers = { "yTex", "uTex", "vTex" };
		for (int i = 0; i < 3; i++) {
			// Unit i holds plane i and sampler i is pointed at that unit: yTex reads unit 0, uTex
			// unit 1, vTex unit 2.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
		}
		mQuad.position(0);
		// The 16-byte stride skips each vertex's four floats; position 2 below starts the texture
		// coordinates at the third float.
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void upload(int index, byte[] plane, int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
		// The wrap limits the read to width * height bytes, since the plane arrays may be sized
		// for a larger frame than the current one.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane, 0, width * height));
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is only logged; the handle is still returned and attached to the
		// program.
		if (compiled[0] == 0) {
			Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
