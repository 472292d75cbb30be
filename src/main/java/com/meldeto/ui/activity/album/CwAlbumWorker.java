/*
 * Album worker whose runEvent simply runs each received event through its process method.
 */
package com.meldeto.ui.activity.album;

import com.meldeto.events.IEvent;
import com.meldeto.service.Processor;

public class CwAlbumWorker extends Processor<IEvent> {

	public CwAlbumWorker(String wokerName) {
		super(wokerName);
	}

	@Override
	protected void runEvent(IEvent t) {
		t.process();
	}

}
