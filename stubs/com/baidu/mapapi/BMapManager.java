// Stand-in for the map SDK's BMapManager (the SDK's engine, not rebuilt here). It checks no key
// and reaches no server, so it has nothing to report to the listener; each call succeeds.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
