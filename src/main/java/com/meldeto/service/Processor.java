package com.meldeto.service;

import android.os.Handler;
import android.os.RemoteException;

import com.meldeto.ui.CwWorker;
import com.meldeto.util.CwLog;

/**
 * Queues events and runs them one at a time, in order of arrival, on one named worker thread.
 * An event that throws is logged and the next one still runs.
 */
public abstract class Processor<T> {

	private CwWorker mWorker;
	private Handler mHandler;

	public Processor(String workerName) {
		try {
			mWorker = new CwWorker(workerName);
			mHandler = new Handler(mWorker.getLooper());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 加入事件队列,稍后在worker线程执行
	public void addEvent(final T event) {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						runEvent(event);
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 停止worker,未执行的事件被丢弃
	public void destroy() {
		try {
			mWorker.quit();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	protected abstract void runEvent(T event) throws RemoteException;
}
