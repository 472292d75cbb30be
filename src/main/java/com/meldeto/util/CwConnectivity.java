package com.meldeto.util;

import android.content.Context;

/**
 * Network check used by the service and the XMPP code; UtilFuncs.checkNetWorkStatus does the work.
 */
public class CwConnectivity {

	public static boolean isConnected(Context context) {
		return UtilFuncs.checkNetWorkStatus(context);
	}
}
