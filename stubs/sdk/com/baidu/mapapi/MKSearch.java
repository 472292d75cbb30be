// Stand-in for the Baidu map SDK: reverse geocoding and nearby place search over a small place list
// read from a text file (JVM property meldeto.places, default stubs/places.txt; lines name|address|lat|lon
// in degrees, '#' starts a comment). Results reach the MKSearchListener on the main thread.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Answers every search at once from the place file, which is re-read on each call, and posts the
 * result to the listener; this differs from the Baidu SDK, which sends the query to Baidu's online
 * service and answers when that service replies.
 */
public class MKSearch {

	private static final int TYPE_POI_LIST = 11;
	private static final int TYPE_AREA_MULTI_POI_LIST = 45;
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	// Places within this distance (metres) are listed with a reverse geocoding result.
	private static final int ADDR_POI_RADIUS = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return manager != null && listener != null;
	}

	public int reverseGeocode(final GeoPoint point) {
		if (mListener == null || point == null) {
			return -1;
		}
		ArrayList<MKPoiInfo> near = search(null, point, ADDR_POI_RADIUS);
		ArrayList<MKPoiInfo> all = search(null, point, Integer.MAX_VALUE);
		MKAddrInfo info = null;
		if (!all.isEmpty()) {
			info = new MKAddrInfo();
			// The address is that of the nearest listed place, however far away it is, unlike the
			// Baidu SDK, which returns the street address of the point itself.
			info.strAddr = all.get(0).address;
			info.poiList = near;
		}
		final MKAddrInfo result = info;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetAddrResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int poiSearchNearBy(String key, GeoPoint center, int radius) {
		return poiMultiSearchNearBy(new String[] { key }, center, radius, TYPE_POI_LIST);
	}

	public int poiMultiSearchNearBy(String[] keys, GeoPoint center, int radius) {
		return poiMultiSearchNearBy(keys, center, radius, TYPE_AREA_MULTI_POI_LIST);
	}

	private int poiMultiSearchNearBy(String[] keys, GeoPoint center, int radius, final int type) {
		if (mListener == null || keys == null || center == null) {
			return -1;
		}
		ArrayList<MKPoiInfo> pois = search(keys, center, radius);
		final MKPoiResult result = pois.isEmpty() ? null : new MKPoiResult(pois);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetPoiResult(result, type, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	/**
	 * Places within radius metres of center whose name or address contains one of the keys
	 * (any place when keys is null), nearest first.
	 */
	private static ArrayList<MKPoiInfo> search(String[] keys, final GeoPoint center, int radius) {
		ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
		for (MKPoiInfo poi : readPlaces()) {
			if ((keys == null || matches(poi, keys)) && distance(center, poi.pt) <= radius) {
				found.add(poi);
			}
		}
		Collections.sort(found, new Comparator<MKPoiInfo>() {
			@Override
			public int compare(MKPoiInfo a, MKPoiInfo b) {
				return Double.compare(distance(center, a.pt), distance(center, b.pt));
			}
		});
		return found;
	}

	private static boolean matches(MKPoiInfo poi, String[] keys) {
		for (String key : keys) {
			if (key == null || key.trim().length() == 0) {
				continue;
			}
			String k = key.trim().toLowerCase();
			if (poi.name.toLowerCase().contains(k) || poi.address.toLowerCase().contains(k)) {
				return true;
			}
		}
		return false;
	}

	// Great-circle distance in metres.
	private static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static ArrayList<MKPoiInfo> readPlaces() {
		ArrayList<MKPoiInfo> places = new ArrayList<MKPoiInfo>();
		String path = System.getProperty("meldeto.places", "stubs/places.txt");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\\|");
					MKPoiInfo poi = new MKPoiInfo();
					poi.ePoiType = 0;
					poi.name = f[0].trim();
					poi.address = f[1].trim();
					poi.pt = new GeoPoint((int) Math.round(Double.parseDouble(f[2].trim()) * 1E6),
							(int) Math.round(Double.parseDouble(f[3].trim()) * 1E6));
					places.add(poi);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return places;
	}
}
