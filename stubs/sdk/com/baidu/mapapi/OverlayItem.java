// Stand-in for the Baidu map SDK: one marked point of an ItemizedOverlay.
package com.baidu.mapapi;

public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
