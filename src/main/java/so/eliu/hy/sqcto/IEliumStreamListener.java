/*
 * Callbacks from EliuStreamParser, made on its receive, decode and render threads. Returning false
 * from onDecodeVideoFrame or onRenderVideoFrame makes the caller retry after 2 ms.
 */
package so.eliu.hy.sqcto;

public interface IEliumStreamListener {
    public enum ERROR{READ_HEAD_FAIL,READ_AVC_HEAD_FAIL,READ_AUDIO_DATA_FAIL, READ_VIDEO_DATA_FAIL,TIME_OUT};
    void onVideoStart(int width,int height,int fps);
    boolean onDecodeVideoFrame(byte[] video);
    boolean onRenderVideoFrame();
    void onGetAudioFrame(byte[] audio,int offset,int length);
    void onGetUnknowData(int type);
    void onConnectServerResponse(boolean result, int ret);
    void onRecvDataFail(ERROR error);
    void onClear() ;
    void onRecvStopNotify();
    void onReady();
 }
