/*
 * Gives remote clients one binder through which HTTP, XMPP and database events are handed to the
 * service's processors. The processors are supplied at construction and never replaced. XMPP and
 * database events are dropped when the event or its processor is null, while an HTTP event with no
 * processor is logged and dropped.
 */
package com.meldeto.service;

import android.os.RemoteException;

import com.meldeto.data.LocalData;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.util.CwLog;

public class CwFacade extends ICwFacade.Stub {
	public static final int LETTER_PAGE_SIZE = 20;

	private CwXmppProcessor mXmppProcessor = null;
	private CwDataBaseProcessor mDbProcessor = null;
	private LocalData mLocalData;
	private CwHttpProcessor mHttpProcessor;

	private final boolean isLog = true;
	private final String LOGTAG = "[CwFacade]";

	public CwFacade(CwXmppProcessor xmppProcessor,
			CwDataBaseProcessor dbProcessor, LocalData localData,
			CwHttpProcessor httpProcessor) {
		mXmppProcessor = xmppProcessor;
		mDbProcessor = dbProcessor;
		mLocalData = localData;
		mHttpProcessor = httpProcessor;
	}

	@Override
	public IDataBaseProcessor getDataBaseProcessor() {
		return null;
	}

	// 发送http事件
	@Override
	public void addHttpEvent(final IHttpEvent event) {
		if (mHttpProcessor != null) {
			mHttpProcessor.addEvent(event);
		} else {
			CwLog.d(isLog, LOGTAG, "[addHttpEvent][mHttpProcessor is null]");
		}

	}

	@Override
	public void addXmppEvent(final IXmppEvent event) throws RemoteException {
		if (event != null && mXmppProcessor != null)
			mXmppProcessor.addEvent(event);
	}

	// 插入event到databaseprocessor
	@Override
	public void addDBEvent(IDBEvent dbEvent) throws RemoteException {
		// The processor wraps the event so that it runs on the database worker thread, in order
		// with queued chat writes.
		if (dbEvent != null && mDbProcessor != null)
			mDbProcessor.addDBEvent(dbEvent);
	}

}
