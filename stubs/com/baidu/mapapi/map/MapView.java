// Stand-in for the map SDK's MapView (a map renderer, not rebuilt here): a plain ViewGroup with
// no tiles. It keeps the centre, zoom level and overlays it is given and hands them back, projects
// GeoPoints linearly from its centre (256 * 2^zoom pixels per 360 degrees), draws each
// ItemizedOverlay item's marker with its bottom centre on the item's point, places child views
// at their LayoutParams point by their alignment (a Gravity), and passes a tap on a marker to the
// overlay's onTap(int), any other tap to onTap(GeoPoint, MapView).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Layout of a child view: its alignment (a Gravity) against its map point. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private static final String STATE_LAT = "mapview.lat";
	private static final String STATE_LON = "mapview.lon";
	private static final String STATE_ZOOM = "mapview.zoom";

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 12;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = scale();
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double scale = scale();
			return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale),
					center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale));
		}

		/** Pixels per microdegree. */
		private double scale() {
			return 256.0 * Math.pow(2, zoomLevel) / 360e6;
		}
	};

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	void moveTo(GeoPoint point, int zoom) {
		center = point;
		zoomLevel = zoom;
		refresh();
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * Does nothing in this stub, unlike the SDK's MapView, which resumes its map rendering here.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
		overlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_LAT, center.getLatitudeE6());
		outState.putInt(STATE_LON, center.getLongitudeE6());
		outState.putInt(STATE_ZOOM, zoomLevel);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
			moveTo(new GeoPoint(savedInstanceState.getInt(STATE_LAT), savedInstanceState.getInt(STATE_LON)),
					savedInstanceState.getInt(STATE_ZOOM));
		}
	}

	/** Adds the child at its point; as with any ViewGroup, a child that has a parent throws. */
	public void addView(View child, LayoutParams params) {
		super.addView(child, (ViewGroup.LayoutParams) params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect out = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			Point at = new Point(getWidth() / 2, getHeight() / 2);
			int alignment = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					projection.toPixels(lp.point, at);
				}
				alignment = lp.alignment;
			}
			Gravity.apply(alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(at.x, at.y, at.x, at.y), out);
			child.layout(out.left, out.top, out.right, out.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay items = (ItemizedOverlay) overlay;
				for (OverlayItem item : items.getAllItem()) {
					Drawable marker = items.markerOf(item);
					if (marker != null) {
						marker.setBounds(markerBounds(item, marker));
						marker.draw(canvas);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lifted finger counts, as a tap. This stub has no drag or pinch, so the map never
		// pans or zooms by touch, unlike the SDK's MapView.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			tap((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	/** The topmost marker under the pixel gets onTap(index); with none, each overlay gets the point. */
	private void tap(int x, int y) {
		List<Overlay> top = new ArrayList<Overlay>(overlays);
		for (int o = top.size() - 1; o >= 0; o--) {
			if (top.get(o) instanceof ItemizedOverlay) {
				ItemizedOverlay items = (ItemizedOverlay) top.get(o);
				for (int i = items.getAllItem().size() - 1; i >= 0; i--) {
					Drawable marker = items.markerOf(items.getItem(i));
					if (marker != null && markerBounds(items.getItem(i), marker).contains(x, y)) {
						items.onTap(i);
						return;
					}
				}
			}
		}
		GeoPoint point = projection.fromPixels(x, y);
		for (int o = top.size() - 1; o >= 0; o--) {
			if (top.get(o) instanceof ItemizedOverlay && ((ItemizedOverlay) top.get(o)).onTap(point, this)) {
				return;
			}
		}
	}

	private Rect markerBounds(OverlayItem item, Drawable marker) {
		Point p = projection.toPixels(item.getPoint(), null);
		int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : marker.getBounds().width();
		int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : marker.getBounds().height();
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}
}
