// Stand-in for the map SDK's PopupOverlay, a bubble the SDK itself draws over the map. The app
// only makes one and hides it (its own bubble is a child view of the MapView), so this stand-in
// shows nothing and hidePop has nothing to take away.
package com.baidu.mapapi.map;

public class PopupOverlay extends Overlay {

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
	}

	public void hidePop() {
	}
}
