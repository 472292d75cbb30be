/*
 * Reacts to system broadcasts by action: a connectivity change with a live connection only logs, a
 * boot completion only logs, and each media mount, removal, unmount, bad-removal or shared event
 * calls Welcome.createLocalFolder. The CW_CONNECTION_CLOSED action is matched but does nothing.
 */
package com.meldeto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.meldeto.ui.activity.Login.Welcome;

public class CwBroadcastReceiver extends BroadcastReceiver{
	public static final String CW_CONNECTION_CLOSED="CwConnectionClosed";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		// noConnectivity is true when the platform reports no network; the connectivity branch
		// also requires CwConnectivity.isConnected before logging.
		boolean stateExtra=intent.getBooleanExtra("noConnectivity", false);
		if(action.equals(CW_CONNECTION_CLOSED)){
			
		}
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			if(!stateExtra&&CwConnectivity.isConnected(context)){
				CwLog.d(true, "CwBroadcastReceiver", "二人世界后台服务启动");
			}
		}
		if(action.equals("android.intent.action.BOOT_COMPLETED")){
			Log.d("[BootReceiver]", "start CwService on boot!");
		}
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			Welcome.createLocalFolder();
		}else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
			Welcome.createLocalFolder();
		}
	}

}
