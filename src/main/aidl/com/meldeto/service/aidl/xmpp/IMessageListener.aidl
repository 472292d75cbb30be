package com.meldeto.service.aidl.xmpp;

import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.xmpp.CwMessage;

interface IMessageListener {
	void processMessage(IChatAdapter chat, in CwMessage msg);
	void stateChanged(IChatAdapter chat);
}
