// Stand-in for the map SDK's ItemizedOverlay: holds OverlayItems, which its MapView draws with
// their marker (or this overlay's default one). A tap on an item's marker reaches onTap(int),
// any other tap on the map reaches onTap(GeoPoint, MapView); subclasses override them.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay extends Overlay {
	final Drawable defaultMarker;
	private final MapView mapView;
	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
		if (mapView != null) {
			mapView.refresh();
		}
	}

	public ArrayList<OverlayItem> getAllItem() {
		return items;
	}

	public OverlayItem getItem(int index) {
		return items.get(index);
	}

	public boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	Drawable markerOf(OverlayItem item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}
