/*
 * Holds one process-wide Baidu map manager, created and initialized with the API key on the first
 * getInstance. Location listeners are counted: each request adds one, and each removal subtracts
 * one and stops the manager when the count reaches zero. start and stop check mIsStart, so a
 * repeated call does nothing. destroy frees the manager and clears the singleton only while no
 * listeners remain. Errors are logged, not thrown.
 */
package com.meldeto.ui.activity.map;

import android.content.Context;
import android.location.Location;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.meldeto.R;
import com.meldeto.util.CwLog;

public class MapService {
	private static String LOGTAG="MapService";
	/**
	 * Set lazily by getInstance and cleared by destroy.
	 */
	private static MapService mMapService = null;
	private boolean isLog = true;
	public BMapManager mBMapMan = null;
	/**
	 * Number of listeners handed to requestLocationUpdates minus those removed; it drives the
	 * automatic stop and the destroy check.
	 */
	private int mListenerCount=0;
	private boolean mIsStart=false;
	/**
	 * Only stored and returned; callers set it and read it back.
	 */
	private boolean mHasRegistBackgroundListner=false;

	public MapService(Context context){
		try {
			mBMapMan = new BMapManager(context);
			// Errors from building or initializing the manager are only logged.
			mBMapMan.init(context.getResources().getString(R.string.maps_api_key), null);	
		
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"MapService()");
		}
	}
	
	public static MapService getInstance(Context context){
		// Only the first call's context is used; later calls return the same instance whatever
		// context they pass.
		if(mMapService==null){
			mMapService=new MapService(context);
		}
		return mMapService;
	}
	
	/**
	 * 判断是否已经注册了地图事件。
	 * @return
	 */
	public boolean hasRegisterBackgroundListener(){
		return mHasRegistBackgroundListner;
	}
	
	/**
	 * 设置是否已经注册了地图事件。
	 */
	public void setHasRegisterBackgroundListener(boolean hasRegist){
		mHasRegistBackgroundListner = hasRegist;
	}
	
	public void enableProvider(){
		try {
			mBMapMan.getLocationManager().enableProvider(1);
			mBMapMan.getLocationManager().enableProvider(0);
			
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"enableProvider():");
		}
	}
	
	/**
	 * 用于建立一个与手机定位提供者（provider） 相同的速率每次更新LocationListener 
	 * @param listener
	 */
	public synchronized void requestLocationUpdates(LocationListener listener){
		try {
			// The count changes only when a location manager exists.
			if (mBMapMan.getLocationManager() != null) {
				mBMapMan.getLocationManager().requestLocationUpdates(listener);
				mListenerCount += 1;
				CwLog.d(isLog, LOGTAG, "mListenerCount: "+ mListenerCount);
			}
			
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"requestLocationUpdates()");
		}
	}

	/**
	 * 删除指定的LocationListener，以便它不再接收更新位置。
	 * @param listener
	 */
	public synchronized void removeUpdates(LocationListener listener){
		try {
			if (mBMapMan.getLocationManager() != null) {
				mBMapMan.getLocationManager().removeUpdates(listener);
				// For example, two requests and then two removals bring the count from 2 to 0, and
				// the second removal stops the manager.
				mListenerCount -= 1;
				CwLog.d(isLog, LOGTAG, "mListenerCount: "+ mListenerCount);
				if(mListenerCount==0){
					stop();
				}
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"requestLocationUpdates()");
		}
	}

	/**
	 * 开始服务
	 */
	public synchronized void start() {
		try {
			// Starting is skipped when there is no manager or it is already started.
			if (mBMapMan != null && !mIsStart) {
					CwLog.d(isLog,LOGTAG,"mapService has been started");
					mBMapMan.start();
					mIsStart=true;
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"MapService.start()");
		}
	}

	/**
	 * 关闭服务
	 */
	public synchronized void stop() {
		try {
			if (mBMapMan != null && mIsStart) {
				mBMapMan.stop();
				CwLog.d(isLog,LOGTAG,"mapService has been stopped");
				mIsStart=false;
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"MapService.stop()");
		}
	}

	
	public void destroy() {
		try {
			// The manager is destroyed only when no listeners remain. Afterwards mBMapMan is null
			// and the singleton is released, so the next getInstance builds a new one.
			if(mListenerCount==0){
				CwLog.d(isLog,LOGTAG,"MapService is destroyed");
				mBMapMan.destroy();
				mBMapMan=null;
				mMapService=null;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public BMapManager getMapManager(){
		return mBMapMan;
	}
	
	/**
	 * #public Location getLocationInfo()
	 * @return
	 */
	public Location getLocationInfo(){
		// Returns null when there is no location manager or the call fails.
		Location loc = null;
		try {
			if (mBMapMan.getLocationManager() != null) {
				loc = mBMapMan.getLocationManager().getLocationInfo();
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"getLocationInfo()");
		}
		return loc;
	}
}
