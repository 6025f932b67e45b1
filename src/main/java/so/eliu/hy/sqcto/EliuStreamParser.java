/*
 * Streams live video and optional audio from a camera over TCP. connect opens the socket and
 * sendRequest writes the play request. recvData then reads a 25-byte header, followed by frames
 * made of a 1-byte type, a 4-byte native-order length and a payload, and queues the video and
 * audio payloads. Parsing the header starts two threads: queueDecode paces video into
 * listener.onDecodeVideoFrame and plays one audio frame after each, and queueRender keeps calling
 * listener.onRenderVideoFrame. mState and stoped end all three loops, and a latch with three
 * counts lets stop wait for them.
 */
package so.eliu.hy.sqcto;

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

public class EliuStreamParser extends StramParser {

    final String TAG                             = "EliuStreamParser";

    private InputStream                          mCamInput;
    private OutputStream                         mCamOutput;
    private Socket                               mCamSock;
    private CamProperty                          mCamProperty;
    /**
     * Counted down once by the receive loop and once by each playback thread. It exists only after
     * a header has been parsed successfully.
     */
    private CountDownLatch                       mSynObj;
    /**
     * Created only in sendRequest when audio is requested; until then it is null.
     */
    private LinkedBlockingQueue<byte[]>          mAudioQueue;
    /**
     * Set from the header's audio flag. Queuing and playback follow mHasAudio instead, which
     * reflects the request.
     */
    private boolean                              mHaveAudio        = false;
    /**
     * When false, the decode thread still polls audio frames but drops them, so audio keeps pace
     * with video.
     */
    private boolean                              isAudioPlay       = true;

    /**
     * Each payload must fit in mRecvBuf, so a frame longer than 307200 bytes ends the stream with
     * ERROR.
     */
    private final int                            MAX_BUF_SIZE      = 300 * 1024;
    /**
     * Every read starts at offset 0 and overwrites the last header or payload, so payloads are
     * copied out before they are queued.
     */
    private byte[]                               mRecvBuf          = new byte[MAX_BUF_SIZE];
    private String                               mReplayString     = null;

    /**
     * Unbounded. Filled by the receive loop and drained by queueDecode.
     */
    private LinkedBlockingQueue<byte[]>          mFrameQueue;

    private boolean                              mHasAudio         = false;

    /**
     * Bounds measured in seconds of video. At defaultInterval 40 (25 fps), more than 100 queued
     * frames speeds output up and fewer than 12.5 slows it down.
     */
    private final double                         MAX_QUEUE_SIZE    = 4.0;
    private final double                         MIN_QUEUE_SIZE    = 0.5;
    /**
     * Makes adjustThreshold release the first frame at once and start timing from it.
     */
    private boolean                              mFirstFrame       = true;
    private long                                 mLastOutputTime   = 0;
    /**
     * How far the last release overshot its interval, in milliseconds.
     */
    private long                                 mLastOutputTimeFix= 0;

    public boolean isAudioPlay() {
        return isAudioPlay;
    }

    public void setAudioPlay(boolean isAudioPlay) {
        this.isAudioPlay = isAudioPlay;
    }

    public EliuStreamParser(CamProperty camPro, IEliumStreamListener listener) {
        mCamProperty = camPro;
        setListener(listener);
        changeState(PLAY_STATE.NORMAL);
        mFrameQueue  = new LinkedBlockingQueue<byte[]>();
    }

    @Override
    public boolean connect() {
        // Returns false without touching the socket once stopped. The connect timeout is 10 s and
        // reads time out after 5 s; recvData reports a read timeout as TIME_OUT. On a socket
        // failure the state stays unchanged and false is returned.
        boolean result = false;
        if (!stoped) {
            isConnecting = true;

            int timeout = 10000;
            mCamSock    = new Socket();
            try {
                mCamSock.setKeepAlive(true);
                mCamSock.setReceiveBufferSize(1024 * 50);
                mCamSock.setSendBufferSize(1024 * 50);
                mCamSock.setSoTimeout(5000);

                Log.e(TAG, "str:" + mCamProperty.getCamIp() + "-port:" + mCamProperty.getCamPort());
                mCamSock.connect(new InetSocketAddress(mCamProperty.getCamIp(), mCamProperty.getCamPort()), timeout);
                mCamOutput   = mCamSock.getOutputStream();
                // The reader and both playback threads loop only while the state is RECVINGDATA,
                // so it is set before any data is read.
                changeState(PLAY_STATE.RECVINGDATA);
                listener.onReady();
                result       = true;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void recvData() {
        try {
            // mCamSock comes from connect, which must run first.
            mCamInput     = mCamSock.getInputStream();
            int len       = recvData(25);

            // -1 means a read failed or the stream was stopped partway through the header.
            if( len == -1 ){
                changeState(PLAY_STATE.ERROR);
                stoped    = true;
                return;
            }

            // A non-positive width or height returns here: no playback threads start and no latch
            // is created.
            if (!parserStreamConfigure()) {
                Log.e(TAG, "recv head failed");
                return;
            }

            Log.e(TAG, "recv head success");
            // The three counts are this loop plus the two threads that parserStreamConfigure
            // started.
            if(mSynObj == null)
                mSynObj   = new CountDownLatch(3);
            // Balanced by the decrement in run.
            SqCtoPlayer.s_count++;
            ByteBuffer	        byteBuffer    = null;
            boolean							firstFrame    = true;
            byteBuffer  		= ByteBuffer.wrap(mRecvBuf, 0, 5);
            while (mState == PLAY_STATE.RECVINGDATA && mState == PLAY_STATE.RECVINGDATA && !stoped) {
                if( recvData(5) == -1 ){
                    changeState(PLAY_STATE.ERROR);
                    break;
                }
                // recvData(5) refills the same five bytes on every pass, so the view is rewound to
                // position 0 each time.
                byteBuffer.position(0);
                byteBuffer.order(ByteOrder.nativeOrder());

                // Example on a little-endian device: bytes 09 10 27 00 00 give type 9 and length
                // 10000.
                int type = (int) byteBuffer.get();
                int length  = byteBuffer.getInt();
                Log.e(TAG, "type:"+type+"-len:"+length);
                byteBuffer.clear();

                if (length < 0 || length > MAX_BUF_SIZE) {
                    changeState(PLAY_STATE.ERROR);
                    break;
                }

                if(recvData(length) != length){
                    changeState(PLAY_STATE.ERROR);
                    break;
                }

                // Copied because the next read reuses mRecvBuf while this payload is still waiting
                // in a queue.
                byte[] copyBuf = new byte[length];
                System.arraycopy(mRecvBuf, 0, copyBuf, 0, length);
                // The first complete frame is what marks the connection as established.
                if (firstFrame) {
                    firstFrame = false;
                    isConnecting = false;
                }

                // 0x09 is video. 0x08 is audio, kept only when audio was requested. Any other type
                // is reported, and ERROR ends the loop.
                switch (type) {
                    case 0x09:
                        mFrameQueue.add(copyBuf);
                        break;
                    case 0x08:
                        if (mHasAudio)
                            mAudioQueue.add(copyBuf);
                        break;
                    default:
                        listener.onGetUnknowData(type);
                        changeState(PLAY_STATE.ERROR);
                        break;
                }
            }
        }  catch (IOException e) {
            e.printStackTrace();
            listener.onRecvDataFail(IEliumStreamListener.ERROR.TIME_OUT);
            stoped  = true;
        }

        // Reached after every loop exit. This loop's latch count is released only when the latch
        // exists.
        stoped    = true;
        if( mSynObj != null){
            mSynObj.countDown();
            changeState(PLAY_STATE.CONNECTING_FAIL);
        }
    }

    /**
     * The header is read in native order: three ignored ints, a status int, width and height as
     * shorts, an audio flag byte and an fps byte; the last three of the 25 bytes are not read. A
     * status other than 200 sets stoped and is reported, yet parsing continues and the receive
     * loop then exits at once. Shorts above 32767 read as negative and are rejected. For fps, 0
     * becomes 25, giving 1000/25 = 40 ms; 30 gives 33 by integer division.
     */
    private boolean parserStreamConfigure() {
        boolean	result        = true;
        ByteBuffer	byteBuffer    = ByteBuffer.wrap(mRecvBuf, 0, 25);
        byteBuffer.position(0);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.getInt();
        byteBuffer.getInt();
        byteBuffer.getInt();
        int ret = byteBuffer.getInt();
        if (200  != ret) {
            stoped = true; // refused: not playing when the screen reads the result
            listener.onConnectServerResponse(false, ret);
        }

        int width   = byteBuffer.getShort();
        int height  = byteBuffer.getShort();
        if( width <= 0 || height <= 0){
            result = false;
        }else{
            mHaveAudio        = byteBuffer.get() == 1;
            int fps           = byteBuffer.get();
            if( fps == 0)
                fps =25;
            defaultInterval   = 1000/fps;
            currentInterval = defaultInterval;
            listener.onVideoStart(width, height, fps );
            // The threads start only after defaultInterval is set, because the pacing and pause
            // checks use it.
            new Thread(queueDecode).start();
            new Thread(queueRender).start();
        }
        return result;
    }

    private void close() throws IOException {
        if (mCamInput != null) {
            mCamInput.close();
            mCamInput  = null;
        }

        if (mCamOutput != null) {
            mCamOutput.close();
            mCamOutput = null;
        }

        if (mCamSock != null) {
            mCamSock.close();
            mCamSock   = null;
        }
    }

    /**
     * Fills mRecvBuf from offset 0 up to bufLen with repeated reads, since a single read may
     * return fewer bytes. Returns bufLen on success. Returns -1 when a read yields 0 or less,
     * after reporting READ_VIDEO_DATA_FAIL, or when a stop or state change happens mid-read. A
     * read timeout propagates as an exception. Each read's count is added to
     * MyApplication.liuLiang.
     */
    private int recvData(int bufLen) throws IOException{
        int bufLenHaveRead  = 0;
        int c               = 0;

        while (bufLenHaveRead < bufLen && mState == PLAY_STATE.RECVINGDATA && !stoped) {
            if (mCamInput != null) {
                c = mCamInput.read(mRecvBuf, bufLenHaveRead, bufLen - bufLenHaveRead);
            }
            MyApplication.liuLiang +=c;
            if (c <= 0) {
                listener.onRecvDataFail(IEliumStreamListener.ERROR.READ_VIDEO_DATA_FAIL);
                return -1;
            }
            bufLenHaveRead += c;
        }
        return (mState == PLAY_STATE.RECVINGDATA && !stoped)?bufLenHaveRead:-1;
    }

    public void setReplayString(String str) {
        mReplayString = str;
    }

    @Override
    public void sendRequest() throws IOException {
        String camReqStr           = null;
        String camReqFormat = "GET /PlayA/%d/%d/0/%d/%s/%s? HTTP/1.1\r\n\r\n";
        if (mReplayString == null) {
            camReqStr              = String.format(camReqFormat, mCamProperty.getDeviceID(), mCamProperty.getChannelID(),
                      mCamProperty.requestAudio()?1:0, mCamProperty.verifiCode(), mCamProperty.verifiACode());
        } else {
            camReqStr              = mReplayString;
        }
        Log.e(TAG, "camReqStr:" + camReqStr);
        if (mCamProperty.requestAudio()) {
            mHasAudio              = true;
            AudioPlayer.initAudioTrack(SqCtoPlayer.s_audioValue);
            mAudioQueue            = new LinkedBlockingQueue<byte[]>();
        }
        mCamOutput.write(camReqStr.getBytes());
    }

    @Override
    public void stop() {
        stoped                     = true;
        changeState(PLAY_STATE.STOP);
        if(mSynObj != null){
            try {
                mSynObj.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mSynObj                = null;
        }

        mPausing                       = false;
    }

    @Override
    public void run() {
        invoke();
        Log.e(TAG, "invoke");
        try {
            close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        listener.onClear();
        listener.onRecvStopNotify();
        if (mFrameQueue.size() != 0){
            mFrameQueue.clear();
        }
        if( mHasAudio ){
            mAudioQueue.clear();
            AudioPlayer.closeAudioTrack();
        }
        SqCtoPlayer.s_count--;
        isConnecting = false;
    }

    @Override
    public void startQueue() {// does nothing

    }

    /**
     * Time of the last frame release by adjustThreshold.
     */
    long timeLast = 0;
    float defaultInterval = 40f;//默认间隔
    float currentInterval;//当前间隔


    /**
     * The pause ends once more than TIME_PAUSE × 1000/defaultInterval frames are queued,
     * truncated; at 40 ms this is TIME_PAUSE × 25.
     */
    private boolean adjustReachMaxFrame(){
        int frame = (int)(TIME_PAUSE*(1000f/defaultInterval));
        return mFrameQueue.size()>frame?true:false;
    }

    Runnable queueDecode = new Runnable() {
        @Override
        public void run() {
            // This thread also writes audio, so it runs at audio priority when audio is on.
            if (mHasAudio) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            }
            while (mState == PLAY_STATE.RECVINGDATA) {
                // While pausing, waits in 2 ms steps until enough video is buffered, then clears
                // the pause and notifies the state listener.
                if (mPausing) {
                    if (!adjustReachMaxFrame()) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }else{
                        mPausing = false;
                        mStateChangeListener.nofityPlay();
                    }
                }
                // Each frame waits for adjustThreshold's pacing; a false result goes back to the
                // top of the loop.
                if (!adjustThreshold()){
                    continue;
                }

                byte[] h264frame = mFrameQueue.poll();
                if ( h264frame != null ){
                    // Retries every 2 ms until the listener accepts the frame, for example once a
                    // full FrameBuffer ring frees a slot. Leaves the frame when the state changes.
                    while( !listener.onDecodeVideoFrame( h264frame ) )
                        if( mState == PLAY_STATE.RECVINGDATA){
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else{
                            break;
                        }

                    // Takes at most one audio frame per video frame, so audio is played at the
                    // video rate.
                    if (mHasAudio) {
                        byte[] audioFrame = mAudioQueue.poll();
                        if (audioFrame != null  && isAudioPlay) {
                            AudioPlayer.writeBuf(audioFrame, audioFrame.length);
                        }
                    }
                }
            }
            // Releases this thread's count so stop can return.
            mSynObj.countDown();
        }
    };

    Runnable queueRender = new Runnable() {
        @Override
        public void run() {
            // Uses the same priority rule and the same pause wait as queueDecode; either thread
            // may end the pause.
            if (mHasAudio) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            }
            while (mState == PLAY_STATE.RECVINGDATA) {
                if (mPausing) {
                    if (!adjustReachMaxFrame()) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }else{
                        mPausing = false;
                        mStateChangeListener.nofityPlay();
                    }
                }
                // Retries every 2 ms while no decoded frame is ready to render.
                while(!listener.onRenderVideoFrame()){
                    if( mState == PLAY_STATE.RECVINGDATA){
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        break;
                    }
                }

            }
            mSynObj.countDown();
        }
    };

    @Override
    public void invoke() {
        super.invoke();
    }

    /**
     * Returns false on an empty queue and true at once when SqCtoPlayer.mHasYunTai is set.
     * Otherwise the interval follows the queue size: at 40 ms, 120 frames give 30, 10 frames give
     * 50, and anything between gives 40. A frame is released once now − timeLast − overshoot
     * reaches the interval. Example: 47 ms elapsed at 40 releases it with overshoot 7, and the
     * next release then needs 47 ms.
     */
    private boolean adjustThreshold() {
        if( mFrameQueue.size() == 0)
            return false;
        if (SqCtoPlayer.mHasYunTai)
            return true;
        if (mFirstFrame) {
            mFirstFrame        = false;
            timeLast           = System.currentTimeMillis();
            mLastOutputTimeFix = 0;
            return true;
        } else {
            int size        = mFrameQueue.size();
            long timeNow    = System.currentTimeMillis();
            long checkInterval  = timeNow - timeLast - mLastOutputTimeFix;
            if (size > MAX_QUEUE_SIZE * (1000f / defaultInterval)) {
                currentInterval  = defaultInterval*0.75f;
            }else if ( size < MIN_QUEUE_SIZE * (1000f / defaultInterval)) {
                currentInterval  = defaultInterval*1.25f;
            }else{
                currentInterval  = defaultInterval;
            }

            if (checkInterval >= currentInterval) {
                mLastOutputTimeFix = checkInterval - (long) currentInterval;
                timeLast = System.currentTimeMillis();
                return true;
            }
            return false;
        }
    }

}
