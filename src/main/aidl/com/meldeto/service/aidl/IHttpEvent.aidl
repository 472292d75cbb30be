package com.meldeto.service.aidl;

import com.meldeto.service.aidl.http.ICwHttpConnection;

interface IHttpEvent {
	void onEvent(ICwHttpConnection httpConn);
}
