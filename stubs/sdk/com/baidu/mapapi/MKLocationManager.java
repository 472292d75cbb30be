// Stand-in for the Baidu map SDK: location manager. The fix is the one the run sets: the last one
// given to setLocation, else the JVM property meldeto.location = "lat,lon" (degrees). No fix, no callback.
// While its BMapManager is started, registered listeners get the fix on the main thread.
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MKLocationManager {

	private static final List<MKLocationManager> sManagers = new CopyOnWriteArrayList<MKLocationManager>();
	private static volatile Location sLastFix = null;

	private final List<LocationListener> mListeners = new CopyOnWriteArrayList<LocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mStarted = false;

	MKLocationManager() {
		sManagers.add(this);
	}

	/** Sets the current fix (degrees) and hands it to the listeners of every started manager. */
	public static void setLocation(double latitude, double longitude) {
		Location fix = newFix(latitude, longitude);
		sLastFix = fix;
		for (MKLocationManager manager : sManagers) {
			if (manager.mStarted) {
				for (LocationListener listener : manager.mListeners) {
					manager.deliver(listener, fix);
				}
			}
		}
	}

	private static Location currentFix() {
		if (sLastFix != null) {
			return sLastFix;
		}
		String value = System.getProperty("meldeto.location");
		if (value == null || value.indexOf(',') < 0) {
			return null;
		}
		String[] parts = value.split(",");
		return newFix(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}

	private static Location newFix(double latitude, double longitude) {
		Location fix = new Location("baidu");
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
			if (mStarted) {
				deliver(listener, currentFix());
			}
		}
	}

	public void removeUpdates(LocationListener listener) {
		mListeners.remove(listener);
	}

	// Both providers (0 GPS, 1 network) give the fix the run sets.
	public boolean enableProvider(int provider) {
		return true;
	}

	public Location getLocationInfo() {
		return currentFix();
	}

	void start() {
		if (!mStarted) {
			mStarted = true;
			Location fix = currentFix();
			for (LocationListener listener : mListeners) {
				deliver(listener, fix);
			}
		}
	}

	void stop() {
		mStarted = false;
	}

	void destroy() {
		mStarted = false;
		mListeners.clear();
		sManagers.remove(this);
	}

	private void deliver(final LocationListener listener, final Location fix) {
		if (fix == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStarted && mListeners.contains(listener)) {
					listener.onLocationChanged(fix);
				}
			}
		});
	}
}
