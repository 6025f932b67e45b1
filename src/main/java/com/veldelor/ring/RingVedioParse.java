/*
 * Streams live video, and audio when requested, from a camera over one TCP socket and hands it to
 * a listener. After connect() and sendRequest(), recvData() reads a 38-byte stream header. That
 * header read starts the decode and render threads. recvData() then splits the socket stream into
 * typed, length-prefixed frames and queues them. The decode loop passes each video frame to the
 * listener and plays at most one queued audio buffer after it, while the render loop keeps asking
 * the listener to render. The stopped flag ends all three loops, and stop() waits on a latch that
 * each loop counts down once.
 */
package com.veldelor.ring;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import so.eliu.hy.MyApplication;
import so.eliu.hy.sqcto.AudioPlayer;
import so.eliu.hy.sqcto.CamProperty;
import so.eliu.hy.sqcto.IEliumStreamListener;
import so.eliu.hy.sqcto.SqCtoPlayer;
import so.eliu.hy.sqcto.StramParser;

public class RingVedioParse extends StramParser {
    final String TAG = "EliuStreamParser";
    private boolean mHaveAudio = false;
    private boolean isAudioPlay=true;

    private CamProperty mCamProperty;
    private Socket mCamSock;
    private OutputStream mCamOutput;
    private InputStream mCamInput;

    private LinkedBlockingQueue<byte[]> mFrameQueue;// 裸码流的帧队列
    private LinkedBlockingQueue<byte[]> mAudioQueue;// 音频帧队列
    private boolean stopRequested=false;

    /**
     * Upper bound for one frame body; a length field above 307200 bytes ends the stream with
     * ERROR.
     */
    private final int MAX_BUF_SIZE = 300 * 1024;
    /**
     * Single receive buffer reused by every read; each frame is copied out before the next read
     * overwrites it.
     */
    private byte[] mRecvBuf = new byte[MAX_BUF_SIZE];
    /**
     * When set, sent as the whole request instead of the formatted live-view request.
     */
    private String mReplayString = null;
    private byte frameRate;
    /**
     * Set by sendRequest() when audio is requested, unlike mHaveAudio, which holds the header's
     * audio byte; it gates both queueing of type 8 frames and playback, and mAudioQueue exists
     * only when it is true.
     */
    private boolean mHasAudio = false;
    private final double MAX_QUEUE_SIZE = 4;
    private final double MIN_QUEUE_SIZE = 0.5;
    private CountDownLatch mSynObj;// 是否线程正常结束的标志
	/**
	 * Lets adjustThreshold() stamp the start time once, on the first frame it sees.
	 */
	private boolean mFirstFrame=true;
	
    public RingVedioParse(CamProperty camPro, IEliumStreamListener listener) {

        mCamProperty = camPro;
        setListener(listener);
        changeState(PLAY_STATE.NORMAL);
        mFrameQueue = new LinkedBlockingQueue<byte[]>();

    }
    public boolean isAudioPlay() {
    	return isAudioPlay;
    }

    public void setAudioPlay(boolean isPlay) {
    	isAudioPlay = isPlay;
    }
    /**
     * Opens the socket with a 10 s connect timeout and a 5 s read timeout, so a silent camera
     * makes a read in recvData() throw and end the stream with TIME_OUT. Any failure sets the
     * stopped flag, and while it stays set a later call returns false at once. Only the output
     * stream is taken here, for sendRequest(); recvData() takes the input stream.
     */
    public boolean connect() {
        if (stoped)
            return false;
        isConnecting = true;
        final int timeout = 10 * 1000;

        mCamSock = new Socket();

        try {
            mCamSock.setKeepAlive(true);
            mCamSock.setReceiveBufferSize(50 * 1024);
            mCamSock.setSendBufferSize(50 * 1024);
            mCamSock.setSoTimeout(5 * 1000);
            Log.e(TAG, "str:" + mCamProperty.getCamIp() + "-port:"
                    + mCamProperty.getCamPort());
            mCamSock.connect(new InetSocketAddress(mCamProperty.getCamIp(),
                    mCamProperty.getCamPort()), timeout);

            mCamOutput = mCamSock.getOutputStream();
            listener.onReady();
            return true;
        } catch (SocketException e) {
            stoped = true;
            e.printStackTrace();
        } catch (IOException e) {
            stoped = true;
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Needs connect() and sendRequest() first. A failed header read sets ERROR, while a header
     * with zero or negative width or height returns without starting the decode and render threads
     * or creating the latch.
     */
    public void recvData() {

        boolean isFirstFrame = true;
        try {
            mCamInput = mCamSock.getInputStream();
            if (recvData(38) == -1) {
                changeState(PLAY_STATE.ERROR);
                stoped = true;
                return;
            }

            if (!parserStreamConfigure()) {
                Log.e(TAG, "recv head failed");
                return;
            }

            Log.e(TAG, "recv head success");
            int countAdd = 3;
            // Created only when absent because stop() clears it after waiting, so a restarted
            // stream gets a fresh latch.
            if (mSynObj == null) {
                mSynObj = new CountDownLatch(countAdd);// 接收、解码、渲染三个线程都结束后计数归零
            }
            SqCtoPlayer.s_count++;
            ByteBuffer orderBuf = null;
            // The 5-byte view over the start of mRecvBuf is built once and rewound for each frame
            // header.
            orderBuf = ByteBuffer.wrap(mRecvBuf, 0, 5);
            while(!stoped) {

                if (recvData(5) == -1) {
                    changeState(PLAY_STATE.ERROR);
                    break;
                }
                // 按本机字节序解析5个byte：1字节类型 + 4字节长度
                orderBuf.position(0);
                orderBuf.order(ByteOrder.nativeOrder());
                int type = orderBuf.get();
                int len = orderBuf.getInt();
                orderBuf.clear();

                // Checked before the body is read because the body lands in mRecvBuf, which holds
                // at most MAX_BUF_SIZE bytes; a garbled header such as type 9 with a negative
                // length stops here.
                if (len < 0 || len > MAX_BUF_SIZE) {
                    changeState(PLAY_STATE.ERROR);
                    break;
                }

                if (recvData(len) != len) {
                    changeState(PLAY_STATE.ERROR);
                    break;
                }
                // A private copy is queued because the next header read reuses mRecvBuf.
                byte[] copyBuf = new byte[len];
                System.arraycopy(mRecvBuf, 0, copyBuf, 0, len);
                // Connecting ends once the first complete frame arrives, whatever its type.
                if (isFirstFrame) {
                    isFirstFrame = false;
                    isConnecting = false;
                }

                // Type 8 audio is dropped unless audio was requested; 9 and 10 are video; any
                // other type is reported and sets ERROR, but the loop keeps reading.
                if (type == 8) {// 音频

                    if (mHasAudio)
                        mAudioQueue.add(copyBuf);
                    continue;
                } else if (type == 9
                        || type == 10) {// 视频
                    mFrameQueue.add(copyBuf);
                } else {
                    listener.onGetUnknowData(type);
                    changeState(PLAY_STATE.ERROR);
                }

            }
        } catch (IOException e) {
            // A read that exceeds the 5 s socket timeout arrives here as an IOException and is
            // reported as TIME_OUT.
            e.printStackTrace();
            listener.onRecvDataFail(IEliumStreamListener.ERROR.TIME_OUT);
            stoped = true;
        }
        // The stopped flag stays set on exit, so the decode and render loops end with the stream.
        stoped = true;
        // Null when the stream failed before the latch was created, for example a timeout on the
        // header read.
        if (mSynObj != null)
            mSynObj.countDown();
    }

    /**
     * Reads only the first 18 bytes of the 38-byte header in native byte order: three ints, width
     * and height as shorts, an audio byte and a frame-rate byte. The interval is 1000 divided by
     * the frame rate in integer arithmetic, so 25 fps gives 40 ms and 30 fps gives 33 ms. Each
     * call starts another decode and render thread pair.
     */
    private boolean parserStreamConfigure() {
        ByteBuffer orderBuf = null;

        boolean ret = true;
        orderBuf = ByteBuffer.wrap(mRecvBuf, 0, 38);

        orderBuf.position(0);

        orderBuf.order(ByteOrder.nativeOrder());

        orderBuf.getInt(); // 包头
        orderBuf.getInt(); // 命令
        orderBuf.getInt(); // 命令长度

        int width = orderBuf.getShort();// 宽
        int height = orderBuf.getShort();// 高
        if (width <= 0 || height <= 0)
            return false;
        mHaveAudio = orderBuf.get() == 1;// 是否有音频
        frameRate = orderBuf.get();
        defaultInterval = 1000 / frameRate;
        currentInterval = defaultInterval;
        listener.onVideoStart(width, height, frameRate);
        new Thread(queueDecode).start();
        new Thread(queueRender).start();
        return ret;
    }

    /**
     * Closes input, output and socket in that order and nulls each, so a second call does nothing.
     */
    private void close() throws IOException {

        if (mCamInput != null) {
            mCamInput.close();
            mCamInput = null;
        }

        if (mCamOutput != null) {
            mCamOutput.close();
            mCamOutput = null;
        }

        if (mCamSock != null) {
            mCamSock.close();
            mCamSock = null;
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; with 5 bytes asked and reads of 3
     * then 2, it returns 5. It returns -1 when a read yields no bytes, when the first read finds
     * no input stream, or when the stopped flag is set, even after a full read.
     */
    private int recvData(int bufLen) throws IOException {
        int bufLenHaveRead = 0;
        int c = 0;
        while (bufLenHaveRead < bufLen && stoped==false) {
            if (mCamInput != null) {
                c = mCamInput.read(mRecvBuf, bufLenHaveRead, bufLen
                        - bufLenHaveRead);
            }
            if (c <= 0) {
                listener.onRecvDataFail(IEliumStreamListener.ERROR.READ_VIDEO_DATA_FAIL);
                bufLenHaveRead = -1;
                return bufLenHaveRead;
            } else
                bufLenHaveRead += c;
        }

        if (stoped)
            bufLenHaveRead = -1;
        return bufLenHaveRead;
    }

    public void setReplayString(String replayString) {
        mReplayString = replayString;
    }

    /**
     * Must follow connect(), since it writes to the stream connect() opens. Device and channel IDs
     * fill the two %d slots; the alarm ID and the two verification codes fill the three %s slots.
     * Audio is set up before the request is written, so the audio queue exists before type 8
     * frames can arrive.
     */
    public void sendRequest() throws IOException {
        String camReqString = "GET /VideoE/%d/%d/%s/%s/%s? HTTP/1.1\r\n\r\n";
        String camReqStr;

        if (mReplayString == null) {
        	
        	camReqStr = String.format(camReqString, mCamProperty.getDeviceID(),
                    mCamProperty.getChannelID(), MyApplication.alarmId, mCamProperty.verifiCode(),
                    mCamProperty.verifiACode());
        	
        } else {
            camReqStr = mReplayString;
        }
        Log.e(TAG, "camReqStr:" + camReqStr);

        if (mCamProperty.requestAudio()) {
            mHasAudio = true;
            AudioPlayer.initAudioTrack(SqCtoPlayer.s_audioValue);
            mAudioQueue = new LinkedBlockingQueue<byte[]>();
        }

        mCamOutput.write(camReqStr.getBytes());

    }

    @Override
    public void stop() {
        stoped = true;
        stopRequested=true;
        System.out.println("........8");
        changeState(PLAY_STATE.STOP);
        if (mSynObj != null) {
            System.out.println("........11");
            try {
                mSynObj.await();
                
                
                System.out.println("........12");
            } catch (InterruptedException e) {
            	 System.out.println("........13");
                e.printStackTrace();
            }
            mSynObj = null;
        }

        mPausing = false;
    }

    @Override
    public void run() {
        // Closes the socket once the inherited stream sequence returns, whether it ended by stop
        // or by error.
        invoke();
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startQueue() {
    }

    /*
     * 判断缓存的帧数是否超过暂停时长所对应的帧数
     */
    private boolean adjustReachMaxFrame() {
        // Compares queued video frames with TIME_PAUSE times the frame rate; at a 40 ms interval
        // that is 25 frames per unit of TIME_PAUSE, and only a count above that is true.
        int nReachFrame = (int) (TIME_PAUSE * (1000f / defaultInterval));
        return mFrameQueue.size() > nReachFrame;
    }

    @Override
    public void invoke() {
    	 super.invoke();
    }
    private long mLastOutputTimeFix = 0;
    /**
     * Returns false only when no video frame is queued, so the decode loop retries at once. The
     * first time a frame is present it records timeLast; after that it returns true whenever a
     * frame is waiting.
     */
    private boolean adjustThreshold() {
        if (mFrameQueue.size() == 0)
            return false;

        if (mFirstFrame) {
            mFirstFrame = false;
            timeLast = System.currentTimeMillis();
            mLastOutputTimeFix = 0;
            return true;
        }
        int fSize = mFrameQueue.size();
        long timeNow = System.currentTimeMillis();
        long timeEffect = timeNow - timeLast-mLastOutputTimeFix;

       return true;
    }
    
	long timeLast = 0;

    float currentInterval;
    /**
     * Used until parserStreamConfigure() sets it from the stream's frame rate.
     */
    float defaultInterval = 40;

    /**
     * Hands each video frame to the listener, retrying every 2 ms until it is accepted, then moves
     * at most one audio buffer to the player. A buffer taken while audio is muted is discarded, so
     * muting does not let audio pile up.
     */
    Runnable queueDecode = new Runnable() {
        @Override
        public void run() {
            if (mHasAudio) {

                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            }
            while (!stoped&& stopRequested==false) {
                if (adjustThreshold() == false)
                    continue;
                byte[] h264frame = mFrameQueue.poll();
                if (h264frame != null) {
                    while (listener.onDecodeVideoFrame(h264frame) == false) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mHasAudio) {
                        h264frame = mAudioQueue.poll();
                        if (h264frame != null && isAudioPlay) {
                            AudioPlayer.writeBuf(h264frame, h264frame.length);
                        }
                    }
                }
            }
            // Counted down once when the loop ends; stop() waits for it.
            mSynObj.countDown();
            System.out.println("解码...mSynObj.countDown();");
        }
    };
    /**
     * Retries every 2 ms while the listener declines; the stop checks in the inner loop let stop()
     * end it without waiting for a render to succeed.
     */
    Runnable queueRender = new Runnable() {// 渲染线程

        @Override
        public void run() {

            if (mHasAudio) {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            }

            while (!stoped && stopRequested==false) {
                while (listener.onRenderVideoFrame() == false && !stoped && stopRequested==false) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            mSynObj.countDown();
            System.out.println("渲染...mSynObj.countDown();");
        }
    };

}
