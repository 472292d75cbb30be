/*
 * Sets up process-wide state at startup: it keeps itself in a static field, initializes the map
 * manager with the API key from string resources, creates a global Handler and starts the
 * background service by explicit component name. onTerminate releases the map manager.
 */
package com.meldeto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.baidu.mapapi.BMapManager;
import com.meldeto.util.CwLog;

public class CwApplication extends Application {
	
	private final boolean isLog = true;
	private final String LOGTAG = "[CwApplication]";
	
	protected Intent SERVICE_INTENT = new Intent();
	static CwApplication mApp;
	private static Handler sGlobalHandler;
	public  BMapManager mBMapMan=null;
	
	
	@Override
	public void onCreate() {
		try {
			// Map setup has its own try block, so a failure there does not skip the
			// handler and the service start.
			mApp =this;
			try {
				mBMapMan = new BMapManager(this);
				mBMapMan.init(this.getResources().getString(R.string.maps_api_key), null);
			} catch (Exception e) {
				CwLog.e(e);
			}
			// Created inside onCreate, which runs on the main thread, so posts go to the main
			// looper; getGlobalHandler returns null until this line has run.
			sGlobalHandler = new Handler();
			SERVICE_INTENT.setComponent(new ComponentName("com.meldeto", "com.meldeto.CwService"));
			startService(SERVICE_INTENT);
	    } catch (Exception e) {
			CwLog.e(e);
		}
		// The superclass call comes after all setup and still runs if setup threw, because the
		// outer catch only logs.
		super.onCreate();
	}
	
	
	public static Handler getGlobalHandler(){
		return sGlobalHandler;
	}
	
	@Override
    public void onTerminate() {
		try {
			if(mBMapMan!=null){
		        mBMapMan.destroy();
		        // Nulling after destroy makes a repeated onTerminate skip the destroy call.
		        mBMapMan=null;
			}
        } catch (Exception e) {
        	CwLog.e(e);
        }
        super.onTerminate();
    }
}
