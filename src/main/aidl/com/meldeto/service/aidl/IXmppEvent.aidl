package com.meldeto.service.aidl;

import com.meldeto.service.aidl.xmpp.ICwXmppConnection;

interface IXmppEvent {
	void onEvent(ICwXmppConnection xmppConn);
}
