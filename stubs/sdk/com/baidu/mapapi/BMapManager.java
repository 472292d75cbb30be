// Stand-in for the Baidu map SDK: the map manager; it owns the location manager and starts/stops it.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private MKLocationManager mLocationManager = new MKLocationManager();

	public BMapManager(Context context) {
	}

	// The key is not checked: there is no map server to check it against.
	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public boolean start() {
		mLocationManager.start();
		return true;
	}

	public boolean stop() {
		mLocationManager.stop();
		return true;
	}

	public void destroy() {
		mLocationManager.destroy();
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
