// Stand-in for the Baidu map SDK: the map view. It holds its overlays, centre, zoom and controller,
// draws the overlays, and lays out children with a MapView.LayoutParams point at that point
// (Web Mercator, 256-pixel world at zoom 0). No map tiles are drawn.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 18;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = null;
	private int mZoom = 12;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	// No tiles are drawn, so the satellite and traffic layers change nothing.
	public void setSatellite(boolean on) {
	}

	public void setTraffic(boolean on) {
	}

	int getZoomLevel() {
		return mZoom;
	}

	int setZoomLevel(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
		return mZoom;
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		requestLayout();
		invalidate();
	}

	// Screen position of a point; the centre (or any point, before a centre is set) is the view's middle.
	Point toPixels(GeoPoint point) {
		Point p = new Point(getWidth() / 2, getHeight() / 2);
		if (mCenter != null && point != null) {
			double scale = 256 * Math.pow(2, mZoom);
			p.x += (int) Math.round((mercatorX(point) - mercatorX(mCenter)) * scale);
			p.y += (int) Math.round((mercatorY(point) - mercatorY(mCenter)) * scale);
		}
		return p;
	}

	private static double mercatorX(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360.0 + 0.5;
	}

	private static double mercatorY(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					Point p = toPixels(lp.point);
					int w = child.getMeasuredWidth();
					int h = child.getMeasuredHeight();
					int x = p.x - w / 2;
					int y = p.y - h / 2;
					switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.LEFT: x = p.x; break;
					case Gravity.RIGHT: x = p.x - w; break;
					}
					switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.TOP: y = p.y; break;
					case Gravity.BOTTOM: y = p.y - h; break;
					}
					child.layout(x, y, x + w, y + h);
				}
			}
		}
	}

	/** Places a child on the map: alignment says which side of the child sits on point. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
