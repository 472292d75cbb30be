// Declaration for aidl imports only; the interface itself is hand-written in ICwMessageCallBack.java.
package com.meldeto.events;

import com.meldeto.service.xmpp.CwMessage;

interface ICwMessageCallBack {
	void onPostExecute(in CwMessage cwMsg);
}
