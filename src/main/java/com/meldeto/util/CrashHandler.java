package com.meldeto.util;

import android.content.Context;
import android.util.Log;

/**
 * Reports errors: CwLog.e hands it formatted exceptions, and after init it also reports uncaught
 * exceptions before passing them on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String LOGTAG = "[CrashHandler]";

	private static CrashHandler sInstance;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	public void init(Context context) {
		// CwService.onCreate may run again; keep the original handler rather than this one.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		reportError("Uncaught in " + thread.getName() + "\n" + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	public void reportError(String report) {
		Log.e(LOGTAG, report);
	}
}
