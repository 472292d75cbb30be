/*
 * Background service that watches for the screen turning off and, while SystemInfos.OPENPRIVACY is
 * set, pushes a new CipherActivity instance onto ScreenManager's stack. The receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.meldeto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.meldeto.application.ScreenManager;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.activity.setting.CipherActivity;
import com.meldeto.util.CwLog;

/**
 * 屏幕监视服务
 * */

public class ScreenWatchService extends Service{
	private final boolean isLog = true;
	private final String LOGTAG = "ScreenWatchService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate(){
		try {
			// ACTION_SCREEN_OFF is delivered only to receivers registered in code, not in the
			// manifest, so registration happens here.
			registerReceiver(Screen_off_receiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
			CwLog.d(true, "ScreenOffReceiver", "registerReceiver-Screen_off_receiver");
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "");
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(Screen_off_receiver);
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "");
		}
	}
	
	private BroadcastReceiver Screen_off_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				CwLog.d(true, "ScreenOffReceiver", "mScreenOffReceiver, push cipher: "+SystemInfos.OPENPRIVACY);
				// Nothing happens while OPENPRIVACY is false.
				if(SystemInfos.OPENPRIVACY&&intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
					CipherActivity cipher=new CipherActivity();
					
					ScreenManager.getScreenManger().pushActivity(cipher);
				}
			} catch (Exception e) {
				CwLog.e(e, "ScreenOffReceiver", "");
			}
		}
	};
}
