/*
 * Supplies an ICwRosterListener binder stub whose presence-change callback does nothing.
 */
package com.meldeto.service.xmpp;

import android.os.RemoteException;

import com.meldeto.service.aidl.xmpp.ICwRosterListener;

public class CwRosterListener extends ICwRosterListener.Stub {

	@Override
	public void onPresenceChanged() throws RemoteException {
	}

}
