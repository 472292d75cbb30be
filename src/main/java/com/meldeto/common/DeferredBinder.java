package com.meldeto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds image loads asked for while a list flings; bind() starts them all and empties the queue.
 */
public class DeferredBinder {
	private final List<Runnable> mPending = new ArrayList<Runnable>();

	synchronized void add(Runnable load) {
		mPending.add(load);
	}

	public void bind() {
		List<Runnable> loads;
		synchronized (this) {
			loads = new ArrayList<Runnable>(mPending);
			mPending.clear();
		}
		for (Runnable load : loads) {
			SmartImageView.execute(load);
		}
	}
}
