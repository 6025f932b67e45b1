/*
 * Logs at error level, tagged with the given class's simple name.
 */
package so.eliu.hy;

import android.util.Log;

public class CLog {
	static void LOGE (Class c, String content){
		Log.e(c.getSimpleName(), content);
	}
}
