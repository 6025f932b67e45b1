// Replacement for the native H.264 decoder (com.ffmpeg.H264Decode), decoding for real with the
// pure-Java jcodec decoder (org.jcodec:jcodec, Annex B input). Every method is keyed by a channel:
// Initialize/Destory make and drop its decoder, DecodeOneFrame/GetPixel decode and hand back the
// latest picture as ARGB colour ints (for Bitmap.setPixels), CreateYUVBuffer/FreeYUVBuffer hold a
// channel's I420 pictures, one per frame slot, filled by DecodeOneFrameToYUV and read by
// ConvertYUVToRGB and GetYUVPixels. Each channel is meant for one decoding thread.
package com.ffmpeg;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class H264Decode {

	/** One decoded picture in I420 planes, 0..255 per sample. */
	static class Yuv {
		int width, height;
		byte[] y, u, v;
		boolean fresh;

		void put(Picture pic) {
			int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
			int cw = (w + 1) / 2, ch = (h + 1) / 2;
			if (y == null || y.length < w * h || u.length < cw * ch) {
				y = new byte[w * h];
				u = new byte[cw * ch];
				v = new byte[cw * ch];
			}
			width = w;
			height = h;
			copyPlane(pic, 0, pic.getStartX(), pic.getStartY(), w, h, y);
			copyPlane(pic, 1, pic.getStartX() / 2, pic.getStartY() / 2, cw, ch, u);
			copyPlane(pic, 2, pic.getStartX() / 2, pic.getStartY() / 2, cw, ch, v);
			fresh = true;
		}

		/** jcodec keeps samples as value - 128; the planes here hold the plain value. */
		private static void copyPlane(Picture pic, int plane, int x0, int y0, int w, int h, byte[] dst) {
			byte[] src = pic.getPlaneData(plane);
			int stride = pic.getPlaneWidth(plane);
			for (int row = 0; row < h; row++) {
				int s = (y0 + row) * stride + x0, d = row * w;
				for (int col = 0; col < w; col++) {
					dst[d + col] = (byte) (src[s + col] + 128);
				}
			}
		}

		/** Writes the picture as opaque ARGB ints into a w x h array, clipped to both sizes. */
		void toArgb(int[] out, int w, int h) {
			int cw = (width + 1) / 2;
			int rows = Math.min(h, height), cols = Math.min(w, width);
			for (int row = 0; row < rows && row * w + cols <= out.length; row++) {
				for (int col = 0; col < cols; col++) {
					int c = ((y[row * width + col] & 0xff) - 16) * 298;
					int d = (u[(row / 2) * cw + col / 2] & 0xff) - 128;
					int e = (v[(row / 2) * cw + col / 2] & 0xff) - 128;
					int r = clip((c + 409 * e + 128) >> 8);
					int g = clip((c - 100 * d - 208 * e + 128) >> 8);
					int b = clip((c + 516 * d + 128) >> 8);
					out[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
				}
			}
		}

		private static int clip(int x) {
			return x < 0 ? 0 : (x > 255 ? 255 : x);
		}
	}

	/** A channel's decoder, the buffer it decodes into, and its latest picture. */
	static class Channel {
		final H264Decoder decoder = new H264Decoder();
		byte[][] buffer;
		final Yuv last = new Yuv();

		/** Decodes one Annex B frame; null when it held no picture or could not be decoded. */
		Picture decode(byte[] data, int from, int length) {
			ByteBuffer in = ByteBuffer.wrap(data, from, length);
			try {
				List<ByteBuffer> sps = H264Utils.getRawSPS(in.duplicate());
				if (!sps.isEmpty()) {
					// the decoder writes whole macroblocks, so the buffer takes the uncropped size
					SeqParameterSet p = H264Utils.readSPS(sps.get(0));
					int w = (p.picWidthInMbsMinus1 + 1) * 16;
					int h = (p.picHeightInMapUnitsMinus1 + 1) * 16 * (p.frameMbsOnlyFlag ? 1 : 2);
					if (buffer == null || buffer[0].length < w * h) {
						buffer = Picture.create(w, h, ColorSpace.YUV420).getData();
					}
				}
			} catch (RuntimeException e) {
				// unreadable sequence parameters: the current buffer is kept
			}
			if (buffer == null) {
				return null;
			}
			try {
				return decoder.decodeFrame(in, buffer);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	private static final Map<Integer, Map<Integer, Yuv>> yuvBuffers = new ConcurrentHashMap<Integer, Map<Integer, Yuv>>();

	/** Makes a fresh decoder for the channel, replacing any it had. Returns 0. */
	public static int Initialize(int channel) {
		channels.put(channel, new Channel());
		return 0;
	}

	/** Drops the channel's decoder and its latest picture. Returns 0. */
	public static int Destory(int channel) {
		channels.remove(channel);
		return 0;
	}

	/**
	 * Decodes one Annex B frame (data[from, from + length)) on the channel and keeps the picture
	 * for GetPixel. Returns 1 when a picture came out, 0 when none did, -1 when the channel has no
	 * decoder.
	 */
	public static int DecodeOneFrame(int channel, byte[] data, int from, int length) {
		Channel ch = channels.get(channel);
		if (ch == null) {
			return -1;
		}
		Picture pic = ch.decode(data, from, length);
		if (pic == null) {
			return 0;
		}
		synchronized (ch.last) {
			ch.last.put(pic);
		}
		return 1;
	}

	/**
	 * Writes the channel's picture decoded since the last call as ARGB ints, row after row with
	 * the picture's width as stride. Returns 0 when it wrote one, -1 when there was none.
	 */
	public static int GetPixel(int channel, int[] pixels) {
		Channel ch = channels.get(channel);
		if (ch == null) {
			return -1;
		}
		synchronized (ch.last) {
			if (!ch.last.fresh) {
				return -1;
			}
			ch.last.toArgb(pixels, ch.last.width, pixels.length / Math.max(1, ch.last.width));
			ch.last.fresh = false;
		}
		return 0;
	}

	/**
	 * Makes the channel's (empty) frame slots. len is the luma size the caller expects; each slot
	 * takes the size of the picture decoded into it. Returns 0.
	 */
	public static int CreateYUVBuffer(int channel, int len) {
		yuvBuffers.put(channel, new ConcurrentHashMap<Integer, Yuv>());
		return 0;
	}

	/** Drops the channel's frame slots. Returns 0. */
	public static int FreeYUVBuffer(int channel) {
		yuvBuffers.remove(channel);
		return 0;
	}

	/**
	 * Decodes one Annex B frame on the channel into frame slot {@code slot}. Returns 1 when a
	 * picture came out, 0 when none did (the slot keeps what it had), -1 when the channel has no
	 * decoder or no frame slots.
	 */
	public static int DecodeOneFrameToYUV(int channel, byte[] data, int from, int length, int slot) {
		Channel ch = channels.get(channel);
		Map<Integer, Yuv> slots = yuvBuffers.get(channel);
		if (ch == null || slots == null) {
			return -1;
		}
		Picture pic = ch.decode(data, from, length);
		if (pic == null) {
			return 0;
		}
		Yuv yuv = slots.get(slot);
		if (yuv == null) {
			yuv = new Yuv();
			slots.put(slot, yuv);
		}
		synchronized (yuv) {
			yuv.put(pic);
		}
		return 1;
	}

	/**
	 * Converts frame slot {@code slot} into w x h ARGB ints (for Bitmap.setPixels with stride w).
	 * Returns 0, or -1 when the slot holds no picture.
	 */
	public static int ConvertYUVToRGB(int channel, int[] pixels, int w, int h, int slot) {
		Yuv yuv = slotOf(channel, slot);
		if (yuv == null) {
			return -1;
		}
		synchronized (yuv) {
			yuv.toArgb(pixels, w, h);
		}
		return 0;
	}

	/**
	 * Copies frame slot {@code slot} as I420 planes: y (width x height), u and v (a quarter each).
	 * Returns 0, or -1 when the slot holds no picture.
	 */
	public static int GetYUVPixels(int channel, int slot, byte[] y, byte[] u, byte[] v) {
		Yuv yuv = slotOf(channel, slot);
		if (yuv == null) {
			return -1;
		}
		synchronized (yuv) {
			int ylen = yuv.width * yuv.height, clen = ((yuv.width + 1) / 2) * ((yuv.height + 1) / 2);
			System.arraycopy(yuv.y, 0, y, 0, Math.min(ylen, y.length));
			System.arraycopy(yuv.u, 0, u, 0, Math.min(clen, u.length));
			System.arraycopy(yuv.v, 0, v, 0, Math.min(clen, v.length));
		}
		return 0;
	}

	private static Yuv slotOf(int channel, int slot) {
		Map<Integer, Yuv> slots = yuvBuffers.get(channel);
		return slots == null ? null : slots.get(slot);
	}
}
