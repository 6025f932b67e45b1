/*
 * Runs two-way talk-back audio over one TCP connection. getHttpBytes opens the socket, sends a GET
 * command and reads a length-prefixed reply; start then runs an encoder thread that records 8 kHz
 * mono microphone audio, converts it to A-law and writes frames to the socket, and a decoder
 * thread that reads A-law from the same socket, converts it to 16-bit PCM and plays it. Socket,
 * streams and the running flag are static and shared, so getHttpBytes must succeed before start.
 * stop clears the flag both loops test, and each thread closes its own stream on exit; connect and
 * disconnect events go to the handler given to setHandler.
 */
package so.eliu.hy;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import so.eliu.hy.sqcto.G711;
import so.eliu.hy.sqcto.SqCtoPlayer;

public class DuiJiangIO {
	static final String TAG = "DuiJiangeIO";
	static Handler eventHandler;

	public static void setHandler(Handler handler) {
		eventHandler = handler;
	}

	private static void sendEmptyMessage(int what) {
		if (eventHandler != null) {
			eventHandler.sendEmptyMessage(what);
		}
	}

	static Socket mSocket;
	static DataInputStream mDin;
	static DataOutputStream mDout;

	/**
	 * Reads an 8-byte header whose bytes 4 to 7 hold the length, then reads in steps of up to 1024
	 * bytes until the total read, header included, reaches that length, the 10240-byte buffer
	 * fills or the stream ends. The whole buffer is returned untrimmed; any exception returns
	 * null.
	 */
	public static byte[] getHttpBytes(String ip,String port,String cmd) {
		byte[] sb = new byte[10240];
		try {
			mSocket = new Socket(ip, Integer.valueOf(port));
			mDout = new DataOutputStream(mSocket.getOutputStream());
			mDin = new DataInputStream(mSocket.getInputStream());
			mDout.writeBytes("GET " + cmd + " HTTP/1.1\r\n\r\n");
			int offset = 0;
			// After a reply the socket stays open, because the audio threads go on using mDin
			// and mDout.
			int readed = mDin.read(sb, offset, 8);
			
			if(readed==-1) {
				mSocket.close();
				return null;
			}
			
			int bodyLen = CommonFunc.bytesToInt(sb, 4);
			offset += readed;
			
			while (bodyLen - offset > 0 && offset < sb.length) {
				readed = mDin.read(sb, offset, Math.min(1024, sb.length - offset));
				if (readed == -1) {
					break;
				}
				offset += readed;
			}
		} catch (NumberFormatException e) {
			sb = null;
			e.printStackTrace();
		} catch (UnknownHostException e) {
			sb = null;
			e.printStackTrace();
		} catch (IOException e) {
			sb = null;
			e.printStackTrace();
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		return sb;
	}

	/**
	 * Returns a recorder already recording at 8 kHz, 16-bit mono with the minimum buffer size.
	 */
	private static AudioRecord getAudioRecord() {
		int rate = 8000;
		int bits = AudioFormat.ENCODING_PCM_16BIT;

		int buffer_size = AudioRecord.getMinBufferSize(rate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, bits);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
				rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, bits, buffer_size);
		record.startRecording();

		return record;
	}

	/**
	 * Tries 16-bit before 8-bit and, for each, three channel settings in order, returning the
	 * first recorder that initialises and releasing the others; returns null when none does.
	 */
	public static AudioRecord findAudioRecord() {
		int mSampleRates[] = new int[] { 8000 };
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] {
					AudioFormat.ENCODING_PCM_16BIT,
					AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] {
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						Log.d("DuiJiang", "Attempting rate " + rate + "Hz"
								+ ", bits: " + audioFormat + ", channel: "
								+ channelConfig);
						int bufferSize = AudioRecord.getMinBufferSize(rate,
								channelConfig, audioFormat);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// check if we can instantiate and have a success
							AudioRecord recorder = new AudioRecord(
									MediaRecorder.AudioSource.DEFAULT, rate, channelConfig,
									audioFormat, bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
								return recorder;
							recorder.release();
						}
					} catch (Exception e) {
						Log.e("DuiJiang", rate + "Exception, keep trying.", e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Volatile so both audio threads see a stop made from another thread.
	 */
	static volatile boolean mAlawRunning = false;
	static Runnable alaw_decode = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			int frame_rate = 8000;
			int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

			int maxjitter = AudioTrack.getMinBufferSize(frame_rate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT);

			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
					frame_rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
					maxjitter * 2, AudioTrack.MODE_STREAM);
			track.play();

			// mFrameSize is set by start before this thread is launched.
			byte buf[] = new byte[mFrameSize];
			short sbuf[] = new short[mFrameSize];
			try {
				sendEmptyMessage(SqCtoPlayer.DUIJIANG_CONNECTED);
				// Each read fills up to one frame, and only the bytes read are played. The end of
				// the stream (the device closed) ends the loop.
				while (mAlawRunning) {
					int readed = mDin.read(buf, 0, buf.length);
					if (readed < 0) break;
					G711.alaw2linear(buf, sbuf, readed);
					// Each A-law byte decodes to one 16-bit sample, so readed bytes become readed
					// samples.
					track.write(sbuf, 0, readed);
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				track.release();
				try {
					mDin.close();
					mDin = null;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				// The disconnect event is sent only when the loop ended while still running,
				// meaning the stream closed or failed, not after stop.
				if (mAlawRunning) {
					sendEmptyMessage(SqCtoPlayer.DUIJIANG_DISCONNECTED);
					mAlawRunning = false;
				}
			}
		}
	};

	static Runnable alaw_encode = new Runnable() {
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			AudioRecord record = getAudioRecord();
			final int frame_size = mFrameSize;

			short[] buffer = new short[frame_size];
			byte[] alawbuffer = new byte[frame_size];

			int bytesread = 0;

			try {
				while (mAlawRunning) {
					bytesread = record.read(buffer, 0, buffer.length);
					if (bytesread > 0) {
						// Each pass that reads any samples converts and sends exactly frame_size
						// A-law bytes.
						G711.linear2alaw(buffer, 0, alawbuffer, frame_size);
						mDout.write(alawbuffer, 0, frame_size);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				record.stop();
				record.release();
				try {
					mDout.close();
					mDout = null;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	};

	static int mFrameSize = 0;

	/**
	 * Ignored while already running; frames sets the samples per frame for both threads.
	 */
	public static void start(int frames) {
		if (!mAlawRunning) {
			mAlawRunning = true;
			mFrameSize = frames;
			new Thread(alaw_encode).start();
			new Thread(alaw_decode).start();
		}
	}

	public static void stop() {
		mAlawRunning = false;
	}
}
