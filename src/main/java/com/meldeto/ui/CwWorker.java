package com.meldeto.ui;

import android.os.Looper;

import com.meldeto.util.CwLog;

/**
 * Runs a Looper on its own thread; handlers built on getLooper() execute their work there.
 */
public class CwWorker  implements Runnable{
	
	private static final boolean isLog = true;
	
	private static final String LOGTAG = "[CwWorker]";
	
	private final Object mLock = new Object();
	
	private Looper mLooper = null;
	/**
	 * Creates an instance of Worker with the specified thread name
	 * @param threadName The name of the thread in which all work will be done
	 */
	public CwWorker(String threadName) {
		Thread thread = new Thread(null, this, threadName);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		// Wait for the looper to be created on the new thread
		synchronized (mLock) {
			try {
				// The loop guards against spurious wakeups, so the constructor returns with
				// mLooper set unless the wait is interrupted.
				while (mLooper == null) {
					mLock.wait();
				}
			} catch (Exception ex) {
				CwLog.e(ex);
			}
		}
	}

	
	public void run() {
		synchronized (mLock) {
			if (mLooper == null) {
				Looper.prepare();
				mLooper = Looper.myLooper();
				mLock.notifyAll();
			}
		}
		Looper.loop();
	}
	
	public void quit() {
		if (mLooper != null) {
			// Stops the loop; messages still queued are discarded.
			mLooper.quit();
		}
	}
	
	public Looper getLooper() {
		return mLooper;
	}

}
