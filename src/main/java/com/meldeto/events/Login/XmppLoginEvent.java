/*
 * When handed an XMPP connection, tells it to log in; a missing connection is logged as an
 * exception instead.
 */
package com.meldeto.events.Login;

import android.os.RemoteException;

import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.util.CwLog;

public class XmppLoginEvent extends IXmppEvent.Stub 
{

	@Override
	public void onEvent(ICwXmppConnection xmppConn) throws RemoteException
	{
		if(xmppConn != null)
		{
			xmppConn.login();
		}
		else
		{
			CwLog.e(new Exception("xmppConn is null"));
		}
	}

}
