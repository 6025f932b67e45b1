package so.eliu.hy.sqcto;

/**
 * ITU-T G.711 A-law: 8-bit A-law codes to and from 16-bit linear PCM.
 */
public class G711 {

    private static final short[] ALAW_TO_LINEAR = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            // A-law codes travel with the even bits inverted; this XOR restores them.
            int a = i ^ 0x55;
            int seg = (a & 0x70) >> 4;
            int t = (a & 0x0F) << 4;
            if (seg == 0) {
                t += 8;
            } else {
                t = (t + 0x108) << (seg - 1);
            }
            // Bit 7 set means positive: code 0xD5 gives a = 0x80, seg 0, t = 8, so +8.
            ALAW_TO_LINEAR[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }

    /**
     * Decodes len A-law bytes of src into dst.
     */
    public static void alaw2linear(byte[] src, short[] dst, int len) {
        for (int i = 0; i < len; i++) {
            dst[i] = ALAW_TO_LINEAR[src[i] & 0xFF];
        }
    }

    /**
     * Encodes len samples of src, starting at offset, into dst.
     */
    public static void linear2alaw(short[] src, int offset, byte[] dst, int len) {
        for (int i = 0; i < len; i++) {
            dst[i] = linear2alaw(src[offset + i]);
        }
    }

    private static byte linear2alaw(short sample) {
        int pcm = sample >> 3;
        int mask;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // One less than the negation keeps the range: -32768 >> 3 = -4096 becomes 4095.
            pcm = -pcm - 1;
        }
        // segment: the smallest seg with pcm < 32 << seg
        int seg = 0;
        while (seg < 8 && pcm >= (0x20 << seg)) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        // Segments 0 and 1 share one step size, so both take pcm >> 1.
        aval |= (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }
}
