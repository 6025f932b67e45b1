/*
 * Plays decoded voice audio through one static mono 8000 Hz 16-bit streaming AudioTrack. writeBuf
 * decodes each packet with G711.alaw2linear into a shared sample buffer and creates the track on
 * first use. closeAudioTrack releases the track, so the next write builds a new one.
 */
package so.eliu.hy.sqcto;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

    static AudioTrack mTrack  = null;
    /**
     * Holds 5120 samples, so a packet passed to writeBuf must be at most 5120 bytes long.
     */
    static short[] linearBuf  = new short[1024 * 5];

    public static void initAudioTrack(float volum) {
        int samp_rate    = 8000;
        // The smallest buffer the platform accepts is used as the track buffer.
        int maxjitter    = AudioTrack.getMinBufferSize(samp_rate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mTrack           = new AudioTrack(AudioManager.STREAM_MUSIC, samp_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT, maxjitter, AudioTrack.MODE_STREAM);
        mTrack.setStereoVolume(1.0F, 1.0F);
        mTrack.play();
    }

    public static void writeBuf(byte[] buf, int len) {
        G711.alaw2linear(buf, linearBuf, len);
        if (mTrack == null){
            initAudioTrack(SqCtoPlayer.s_audioValue);
        }
        // Writes one 16-bit sample for each input byte.
        mTrack.write(linearBuf, 0, len);
    }

    public static void closeAudioTrack() {
        if (mTrack != null) {
            mTrack.stop();
            mTrack.release();
            mTrack = null;
        }
    }

    public static void setVolum(float volum) {
        if (mTrack != null) {
            mTrack.setStereoVolume(volum, volum);
        }
    }
}
