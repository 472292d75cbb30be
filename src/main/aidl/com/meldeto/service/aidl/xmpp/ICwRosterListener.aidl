package com.meldeto.service.aidl.xmpp;

interface ICwRosterListener {
	void onPresenceChanged();
}
