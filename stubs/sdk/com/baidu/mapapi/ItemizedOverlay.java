// Stand-in for the Baidu map SDK: an overlay that draws a marker at each of its items.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	// Centres the drawable's bounds on (0,0), so it is drawn centred on its point.
	protected static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	// Reads the items from size() and createItem().
	protected void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int position) {
		return mItems.get(position);
	}

	// Every marker is drawn alike, so the focused item changes nothing.
	public void setFocus(Item item) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) {
			return;
		}
		for (Item item : mItems) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	// A tap inside an item's marker taps that item.
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (mDefaultMarker == null) {
			return false;
		}
		Point tap = mapView.toPixels(point);
		for (int i = 0; i < mItems.size(); i++) {
			Point p = mapView.toPixels(mItems.get(i).getPoint());
			if (mDefaultMarker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
