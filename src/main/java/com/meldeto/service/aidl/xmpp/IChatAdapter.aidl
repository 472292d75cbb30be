// Declaration for aidl imports only; the interface itself is hand-written in IChatAdapter.java.
package com.meldeto.service.aidl.xmpp;

import com.meldeto.events.ICwMessageCallBack;
import com.meldeto.events.IDownloadCallBack;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.service.xmpp.CwMessage;

interface IChatAdapter {
	void addMessageListener(IMessageListener listener);
	void removeMessageListener(IMessageListener listener);
	boolean sendChatMessage(in CwMessage chatMessage);
	boolean sendDatingMessage(in CwMessage datingMessage);
	void sendReadResponse(in CwMessage cwMessage);
	void sendLocationRepley(in CwMessage cwMsg, boolean isPermit, int liveDuration);
	void sendLocationData(double my_latitute, double my_longitude);
	void sendLocationCommand(boolean begin, boolean isResponse);
	boolean reDownloadVoiceFile(in CwMessage oriCwMessage, IDownloadCallBack callBack);
	boolean isInLocationProgress();
	double getHerLastLatitude();
	double getHerLastLongitude();
	void sendTypingMsg();
	void sendCwMessage(in CwMessage cwMessage, ICwMessageCallBack callBack);
	void sendSystemMessage(in CwMessage cwMessage, ICwMessageCallBack callBack);
	List<CwMessage> getMessageHistory();
	void callForReconnect();
	void sendRequestForState();
	void sendCallRequest(int requestType);
}
