// Stand-in for the map SDK's Projection: turns GeoPoints into a MapView's pixels and back (the
// stand-in MapView projects linearly from its centre and zoom).
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public interface Projection {
	/** The pixel of the point, written into out (a new Point when out is null) and returned. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
