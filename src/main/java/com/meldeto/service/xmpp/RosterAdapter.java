/*
 * Exposes a Smack roster through the IRoster binder interface so that remote clients can register
 * ICwRosterListener callbacks. The constructor attaches an inner Smack listener to the roster.
 * Each presence change the roster reports is then relayed as onPresenceChanged to every remote
 * listener registered at that moment.
 */
package com.meldeto.service.xmpp;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.meldeto.CwService;
import com.meldeto.service.aidl.xmpp.ICwRosterListener;
import com.meldeto.service.aidl.xmpp.IRoster;
import com.meldeto.util.CwLog;
import com.meldeto.util.LogConstants;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class RosterAdapter extends IRoster.Stub{

	private Roster mRosterAdaptee;
	private final boolean isLog = LogConstants.LOG_ROSTERADAPTER;
	
	private static final String LOGTAG = "[RosterAdapter]";
	/**
	 * RemoteCallbackList tracks remote callbacks across processes and drops any whose hosting
	 * process dies, so no manual cleanup is needed.
	 */
	private RemoteCallbackList<ICwRosterListener> mRosterListeners = new RemoteCallbackList<ICwRosterListener>();
	
	public RosterAdapter(Roster adaptee,CwService yowAccountAdapter) {
		this.mRosterAdaptee = adaptee;
		this.mRosterAdaptee.addRosterListener(new CwRosterListener());
	
	}
	
	
	@Override
	public void addRosterListener(ICwRosterListener listen)
	throws RemoteException {

		mRosterListeners.register(listen);
		
	}

	@Override
	public void removeRosterListener(ICwRosterListener listen)
			throws RemoteException {
		
		mRosterListeners.unregister(listen);

	}
	
/**
 * Runs on whatever thread Smack delivers roster events on, and reads the outer adapter's listener
 * list.
 */
class CwRosterListener implements RosterListener {

	@Override
	public void entriesAdded(Collection<String> arg0) {
	}

	@Override
	public void entriesDeleted(Collection<String> arg0) {
	}

	@Override
	public void entriesUpdated(Collection<String> arg0) {
	}

	@Override
	public void presenceChanged(Presence presence) {
		
		// Notify every registered remote listener of the presence change
		if(mRosterListeners!=null){
			// beginBroadcast snapshots the registered callbacks and returns their count;
			// getBroadcastItem must only be used between it and finishBroadcast.
			int end = mRosterListeners.beginBroadcast();
			for (int i = 0; i < end; i++) {
				ICwRosterListener roster = mRosterListeners.getBroadcastItem(i);
				try {
					roster.onPresenceChanged();
				} catch (Exception e) {
				// A failing remote listener is only logged, so the remaining listeners are still
				// notified.
				CwLog.e(e);
				}
				
			}
			// Must be called once for each beginBroadcast, or the next broadcast on this list
			// fails.
			mRosterListeners.finishBroadcast();;
		}
	}

	}
	}
