// Stand-in for the Baidu map SDK: moves and zooms its MapView.
package com.baidu.mapapi;

/**
 * Here animateTo recentres at once, without the SDK's animation.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public boolean zoomIn() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoomLevel(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mMapView.getZoomLevel();
		return mMapView.setZoomLevel(zoom - 1) != zoom;
	}
}
