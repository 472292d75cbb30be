package com.meldeto.service.aidl;

import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;

interface ICwFacade {
	IDataBaseProcessor getDataBaseProcessor();
	void addHttpEvent(IHttpEvent event);
	void addXmppEvent(IXmppEvent event);
	void addDBEvent(IDBEvent dbEvent);
}
