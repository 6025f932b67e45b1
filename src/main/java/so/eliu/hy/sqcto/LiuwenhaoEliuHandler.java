/*
 * Holds the same two message codes as EliuHandler but adds no message handling.
 */
package so.eliu.hy.sqcto;

import android.os.Handler;

public class LiuwenhaoEliuHandler extends Handler {
    public static final int RECV_DATA_FAIL         = 0;
    public static final int RECV_UNKNOWTYP_DATA    = 1;
    public LiuwenhaoEliuHandler() {
    }
}
