// Stand-in for the Umeng update SDK: every check answers "no update" (status 1), as the update server
// does when the app is current, on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sUpdateListener = null;
	private static long sLastCheck = 0;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	// Nothing is ever downloaded, so the listener is never called.
	public static void setOnDownloadListener(UmengDownloadListener listener) {
	}

	// Only reached for status 0 (an update), which never comes.
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}

	public static void update(Context context) {
		sLastCheck = System.currentTimeMillis();
		final UmengUpdateListener listener = sUpdateListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			});
		}
	}

	// Checks at most once per interval (ms).
	public static void update(Context context, long interval) {
		if (System.currentTimeMillis() - sLastCheck >= interval) {
			update(context);
		}
	}
}
