package com.meldeto.service.aidl.xmpp;

import com.meldeto.service.aidl.xmpp.IChatAdapter;

interface ICwXmppConnection {
	boolean login();
	IChatAdapter getChatAdapter();
}
