// Stand-in platform (not part of the app): the cameras' pictures and sound. It draws a plain
// pattern and encodes it with jcodec's H.264 encoder (Annex B); the sound is a tone in G.711 A-law.
//
// The pattern tells which stream and moment a frame is: the background colour belongs to the stream
// (code = deviceId * 16 + channel port); a white square moves one step a second across the picture
// (PTZ shifts and resizes it); the two bottom rows of 8x8 blocks hold, bit 0 first and white for 1,
// the stream code (20 bits, row h-16) and the second of the day of the moment shown (17 bits, row h-8).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class Media {
	static final int RATE = 8000;

	private final int w, h, fps, code;
	private final H264Encoder encoder = H264Encoder.createH264Encoder();
	private final Picture picture;
	private final ByteBuffer out;
	private double phase;

	Media(int w, int h, int fps, int code) {
		this.w = w;
		this.h = h;
		this.fps = fps;
		this.code = code;
		encoder.setKeyInterval(2 * fps);
		picture = Picture.create(w, h, ColorSpace.YUV420J);
		out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
	}

	/** Stream colour, RGB. */
	static int colour(int code) {
		return (64 + code * 53 % 160) << 16 | (64 + code * 97 % 160) << 8 | (64 + code * 31 % 160);
	}

	/** Draws the pattern for the given second of the day and PTZ state into an RGB raster. */
	static int[] draw(int w, int h, int code, int second, int[] ptz) {
		int[] rgb = new int[w * h];
		java.util.Arrays.fill(rgb, colour(code));
		int size = Math.max(8, Math.min(h / 2, 32 + 8 * ptz[2]));
		int x = Math.floorMod((second % 60) * (w - size) / 59 + 8 * ptz[0], w - size);
		int y = Math.max(0, Math.min(h - 16 - size, (h - 16 - size) / 2 + 8 * ptz[1]));
		for (int j = y; j < y + size; j++)
			java.util.Arrays.fill(rgb, j * w + x, j * w + x + size, 0xFFFFFF);
		for (int b = 0; b < w / 8; b++) {
			block(rgb, w, b * 8, h - 16, b < 20 && (code >> b & 1) == 1);
			block(rgb, w, b * 8, h - 8, b < 17 && (second >> b & 1) == 1);
		}
		return rgb;
	}

	private static void block(int[] rgb, int w, int x, int y, boolean one) {
		for (int j = y; j < y + 8; j++)
			java.util.Arrays.fill(rgb, j * w + x, j * w + x + 8, one ? 0xFFFFFF : 0);
	}

	/** One H.264 frame (Annex B; the first of each key interval an IDR with SPS and PPS). */
	byte[] video(int second, int[] ptz) {
		int[] rgb = draw(w, h, code, second, ptz);
		byte[] py = picture.getPlaneData(0), pu = picture.getPlaneData(1), pv = picture.getPlaneData(2);
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int c = rgb[j * w + i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
				py[j * w + i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128);
				if ((i & 1) == 0 && (j & 1) == 0) {
					int k = (j / 2) * (w / 2) + i / 2;
					pu[k] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000);
					pv[k] = (byte) ((500 * r - 419 * g - 81 * b) / 1000);
				}
			}
		out.clear();
		ByteBuffer frame = encoder.encodeFrame(picture, out).getData();
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		return bytes;
	}

	/** One frame's worth of a tone (its pitch from the stream), 8 kHz A-law. */
	byte[] audio() {
		byte[] a = new byte[RATE / fps];
		double step = 2 * Math.PI * (300 + 100 * (code % 8)) / RATE;
		for (int i = 0; i < a.length; i++, phase += step)
			a[i] = alaw((int) (8000 * Math.sin(phase)));
		phase %= 2 * Math.PI;
		return a;
	}

	/** G.711 A-law of one 16-bit sample. */
	static byte alaw(int pcm) {
		int mask = 0xD5;
		pcm >>= 3;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > (0x20 << seg) - 1)
			seg++;
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int v = seg << 4 | (seg < 2 ? pcm >> 1 : pcm >> seg) & 0xF;
		return (byte) (v ^ mask);
	}

	/** The alarm picture: the pattern of that stream and second, as JPEG. */
	static byte[] jpeg(int w, int h, int code, int second) throws java.io.IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, draw(w, h, code, second, new int[3]), 0, w);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}
}
