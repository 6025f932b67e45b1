/*
 * Manages a three-slot ring of decoded frames whose pixels live in the native H264Decode library,
 * keyed by nvrDeviceID. decode writes the next free slot and marks it prepared. render or
 * getYUVBuf read the next prepared slot, as RGB into mPixels or as Y, U and V planes, and then
 * free it. Each index wraps modulo three. A call whose slot is not ready returns false so the
 * caller can retry.
 */
package so.eliu.hy.sqcto;

import android.util.Log;

import com.ffmpeg.H264Decode;

public class FrameBuffer{

    private static final int FRAME_SIZE = 3;

    class BufferData{
        private boolean prepare = false;

        BufferData(int len){
        }
    }
    private BufferData []frames = new BufferData[FRAME_SIZE];

    private int mWidth;
    private int mHeight;

    private int decodeIndex = 0;
    private int renderIndex = 0;

    private int mPixels[];

    private byte[] yCompontent ;
    private byte[] uCompontent ;
    private byte[] vCompontent ;

    static {
        H264Decode.Initialize(0);
    }

    public FrameBuffer(int nvrDeviceID, int width, int height){
        mWidth     = width;
        mHeight    = height;

        int len    = mWidth * mHeight;
        for(int i = 0; i < FRAME_SIZE; ++i)
            frames[i] = new BufferData(len);

        mPixels    = new int[width * height];
        Log.w(this.getClass().getSimpleName(),"CreateYUVBuffer:" + nvrDeviceID);
        H264Decode.CreateYUVBuffer(nvrDeviceID, len);
    }

    public FrameBuffer(int nvrDeviceID, int width, int height, boolean justYUV){
        mWidth     = width;
        mHeight    = height;

        int len    = mWidth * mHeight;
        for(int i = 0; i < FRAME_SIZE; ++i)
            frames[i] = new BufferData(len);

        // Quarter-size U and V planes: 640×480 gives 307200 Y bytes and 76800 bytes each for U and
        // V.
        yCompontent= new byte[len];
        uCompontent= new byte[len/4];
        vCompontent= new byte[len/4];

        H264Decode.CreateYUVBuffer(nvrDeviceID, len);
    }

    public void createPixelsData(){
        if( mPixels == null ){
            mPixels= new int[mWidth * mHeight];
        }
    }

    public void releasePixelsData(){
        mPixels    = null;
    }

    /**
     * Frees the native buffer that was created for the same nvrDeviceID.
     */
    public void Destory(int nvrDeviceID){
        Log.w(this.getClass().getSimpleName(),"FreeYUVBuffer:" + nvrDeviceID);
        H264Decode.FreeYUVBuffer(nvrDeviceID);
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public boolean decode(int nvrDeviceID, byte[] frameData, int from, int length){
        // Example: after three decodes with no render, decodeIndex is back at 0 and slot 0 is
        // still prepared, so the fourth decode returns false without decoding.
        if(decodeIndex < 0 || decodeIndex >= FRAME_SIZE || frames[decodeIndex].prepare)
            return false;
        H264Decode.DecodeOneFrameToYUV(nvrDeviceID, frameData, from, length, decodeIndex);
        frames[decodeIndex].prepare = true;
        decodeIndex      = (decodeIndex + 1) % FRAME_SIZE;
        return true;
    }

    public boolean render(int nvrDeviceID){
        if(renderIndex < 0 || renderIndex >= FRAME_SIZE || !frames[renderIndex].prepare)
            return false;
        // Writes into mPixels. The YUV constructor and releasePixelsData leave it null, so
        // createPixelsData must run first in those cases.
        H264Decode.ConvertYUVToRGB(nvrDeviceID, mPixels, mWidth, mHeight, renderIndex);
        frames[renderIndex].prepare = false;
        renderIndex          = (renderIndex + 1) % FRAME_SIZE;
        return true;

    }

    /**
     * Shares renderIndex and the prepare flags with render, so each slot is consumed by whichever
     * runs first. The plane arrays exist only with the YUV constructor.
     */
    public boolean getYUVBuf(int nvrDeviceID){
        if(renderIndex < 0 || renderIndex >= FRAME_SIZE || !frames[renderIndex].prepare)
            return false;
        H264Decode.GetYUVPixels(nvrDeviceID, renderIndex, yCompontent,uCompontent,vCompontent);
        frames[renderIndex].prepare = false;
        renderIndex          = (renderIndex + 1) % FRAME_SIZE;
        return true;

    }



    public int[] getPixelData(){
        return mPixels;
    }

    public byte[] getyCompontent() {
        return yCompontent;
    }

    public byte[] getuCompontent() {
        return uCompontent;
    }

    public byte[] getvCompontent() {
        return vCompontent;
    }
}
