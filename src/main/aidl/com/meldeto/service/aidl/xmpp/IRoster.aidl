package com.meldeto.service.aidl.xmpp;

import com.meldeto.service.aidl.xmpp.ICwRosterListener;

interface IRoster {
	void addRosterListener(ICwRosterListener listen);
	void removeRosterListener(ICwRosterListener listen);
}
