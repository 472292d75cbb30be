/*
 * Wraps a Smack XMPPConnection behind the ICwXmppConnection AIDL stub and manages its login and
 * teardown. login builds a fresh connection from the stored configuration. It reads the password
 * from the "MeldeTo_Settings" preferences and the id from LocalData, then connects and
 * authenticates. Only after that does it attach the listeners and announce available presence.
 * Presence packets are rebroadcast as ordered "com.meldeto.PRESENCE_CHANGED" intents, while
 * message packets go to a MessageProcessor that this object creates and passes itself to. When the
 * server closes the connection, the socket is dropped, and a reconnect broadcast is sent if the
 * device has network.
 */
package com.meldeto.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.widget.Toast;

import com.meldeto.CwService;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.CwDataBaseProcessor;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.ui.activity.Login.LoginActivity;
import com.meldeto.util.CwConnectivity;
import com.meldeto.util.CwLog;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class CwXmppConnection extends ICwXmppConnection.Stub{
	
	
	private final String LOGTAG="[CwXmppConnection]";
	private final boolean isLog=true;
	private ConnectionConfiguration mConnectionConfiguration;
	private XMPPConnection mConnectionAdaptee;
	private CwService mService;
	private CWConnectionListener mConnectionListener;
	private MessageProcessor mMessageProcessor;
	/**
	 * Builds an unconnected XMPPConnection; nothing talks to the server until login. The
	 * MessageProcessor receives this instance, so its ChatAdapter can send through this
	 * connection.
	 */
	public CwXmppConnection(ConnectionConfiguration config, CwService service, 
			CwDataBaseProcessor dbProcessor){
		super();	
		mConnectionConfiguration=config;
		mConnectionAdaptee=new XMPPConnection(config);
		mService=service;
		mConnectionListener=new CWConnectionListener();
		mMessageProcessor=new MessageProcessor(dbProcessor, service, this);
	}
	
	
	/**
	 * The PacketTypeFilter(Presence.class) attached in login means only presence packets reach
	 * this listener, which the cast below relies on.
	 */
	private PacketListener mPresenceListener=new PacketListener(){
		public void processPacket(Packet packet) {
			if(isLog)
			CwLog.d(isLog, LOGTAG, "processPacket::packet"+packet.toXML());
			Presence presence = (Presence) packet;
			if(isLog)
				CwLog.d(isLog, LOGTAG, "presence received");
			String stype=presence.getType().name();
			Presence.Mode smode=presence.getMode();
			int type=getType(stype);
			int mode=getMode(smode);
			Intent intent=new Intent("com.meldeto.PRESENCE_CHANGED");
			// The sender address is split into bare JID and resource, so receivers can tell apart
			// several resources of one user.
			intent.putExtra("jid",StringUtils.parseBareAddress(presence.getFrom()));
            intent.putExtra("resourceName", StringUtils.parseResource(presence.getFrom()));
            intent.putExtra("resourcePriority", presence.getPriority());
            intent.putExtra("presenceType", type);
            intent.putExtra("presenceMode", mode);
            intent.putExtra("presenceMessage", presence.getStatus());
			// Sent ordered, so receivers run one at a time by priority and can stop it from going
			// further.
			mService.sendOrderedBroadcast(intent, null);
		}		
	};
	
	private PacketListener mMessageListener=new PacketListener() {
		
		public void processPacket(Packet packet) {
			if(isLog)
				CwLog.d(isLog, LOGTAG, "MessageListener::receive a Message");
			Message msg=(Message)packet;
			// mMessageProcessor is nulled by destroy, hence the check before forwarding.
			if(msg!=null && mMessageProcessor!=null)
				mMessageProcessor.processMessage(msg);
		}
	};
	
	/**
	 * Disconnects first, then detaches the three listeners and nulls every field; after this,
	 * isConnected and isAuthenticated report false.
	 */
	public void destroy()
	{
		try{
			if(mConnectionAdaptee!=null && mConnectionAdaptee.isConnected())
				mConnectionAdaptee.disconnect();
			mConnectionAdaptee.removeConnectionListener(mConnectionListener);
			mConnectionAdaptee.removePacketListener(mPresenceListener);
			mConnectionAdaptee.removePacketListener(mMessageListener);
			mMessageProcessor=null;
			mConnectionConfiguration=null;
			mConnectionAdaptee=null;
			mService=null;
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Stricter than isConnected: the socket must be open, authenticated and carrying a user JID.
	 */
	public boolean isConnectedToServer()
	{
		return (mConnectionAdaptee!=null && mConnectionAdaptee.isConnected() &&
				mConnectionAdaptee.isAuthenticated() && mConnectionAdaptee.getUser()!=null);
	}
	/**
	 * Returns true whenever no exception occurs, including when there was nothing to disconnect.
	 */
	public boolean disconnect() throws RemoteException{
		boolean bret=false;
		try{
			if(mConnectionAdaptee!=null && mConnectionAdaptee.isConnected())
				mConnectionAdaptee.disconnect();
			bret=true;
		}catch(Exception e){
			CwLog.e(e);
		}
		return bret;
	}


	/**
	 * A non-null user JID means an earlier login succeeded, so it returns true at once. Otherwise
	 * the old listeners are removed before the connection is replaced, so none end up registered
	 * twice.
	 */
	public boolean login() throws RemoteException{
		boolean bret=false;
		SharedPreferences sp=mService.getApplicationContext().getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE);
		String password=CwSpWrapper.getPassWord(sp);
		
		String id=LocalData.getInstance().getMyId();
		if(isLog)
		{
			CwLog.d(isLog, LOGTAG, "[login]id="+id);
		}
		try{
			if(mConnectionAdaptee.getUser()!=null)
			{
				if(isLog)
				{
					CwLog.d(isLog, LOGTAG, "xmpp已经连接到服务器，无需重连！");
				}
				bret=true;
				return bret;
			}
			if(mConnectionAdaptee!=null){				
				mConnectionAdaptee.removeConnectionListener(mConnectionListener);				
				mConnectionAdaptee.removePacketListener(mMessageListener);
				mConnectionAdaptee.removePacketListener(mPresenceListener);
				if(mConnectionAdaptee.isConnected())
					mConnectionAdaptee.disconnect();
			}
			// A new XMPPConnection is built for each attempt from the same configuration.
			mConnectionAdaptee=new XMPPConnection(this.mConnectionConfiguration);
			if(!mConnectionAdaptee.isConnected()){
				try {
					mConnectionAdaptee.connect();
				} catch (XMPPException e) {
					// An XMPPException from connect ends the attempt with false. Any other
					// exception is only logged, and the isConnected check below then skips
					// authentication.
					CwLog.e(e);
					return false;
				}catch(Exception ex){
					CwLog.e(ex);
				}
				
			}
			try{
				if(mConnectionAdaptee.isConnected()){
					// PLAIN is put at preference index 0 before logging in with id, password and
					// the fixed resource name.
					SASLAuthentication.supportSASLMechanism("PLAIN", 0);   
					String res="android_2_0";
					mConnectionAdaptee.login(id, password, res);
				}
			} catch (XMPPException e) {
				CwLog.e(e);
				// A "not-authorized" reply while a user profile exists opens LoginActivity in a
				// new task, which a service context requires, and shows a toast asking the user to
				// log in again.
				if(e.getMessage().contains("not-authorized") && SystemInfos.getInstance().getUserMe()!=null){
					Intent intent=new Intent(mService,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mService.startActivity(intent);
					Toast.makeText(mService, "聊天连接已断开，您需要重新登录", Toast.LENGTH_LONG).show();
				}
				return false;
			} catch(Exception ex){
				CwLog.e(ex);
				return false;
				}
			// Listeners are attached only after authentication succeeds; the available presence
			// then tells the server this client is online.
			mConnectionAdaptee.addConnectionListener(mConnectionListener);					
			mConnectionAdaptee.addPacketListener(mPresenceListener, new PacketTypeFilter(Presence.class));
			mConnectionAdaptee.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));			
			Presence presence=new Presence(Presence.Type.available);
			mConnectionAdaptee.sendPacket(presence);

			bret=true;
			try{
				
				if(mMessageProcessor != null)
				{
					mConnectionAdaptee.isConnected();
				}			
			}catch(Exception e){
				CwLog.e(e);
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		return bret;
	}
	
	/**
	 * Only broadcasts "CwNeedXmppReconnect"; the reconnect itself is left to whoever receives it.
	 */
	private void callForReconnect(){
		try{
			if(mService!=null){
				Intent intent=new Intent("CwNeedXmppReconnect");
				mService.sendBroadcast(intent);
				CwLog.d(true, LOGTAG, "没连接到服务器，请求重新连接");
			}
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	/**
	 * Only closes the socket and keeps listeners and fields in place; the next login removes the
	 * listeners before building a new connection.
	 */
	private void destroyOnClosed(){
		
		CwLog.d(true, LOGTAG, "[destroyOnClosed]");
		if(this.mConnectionAdaptee!=null){
			try {
				this.disconnect();				
			} catch (RemoteException e) {
				e.printStackTrace();
			}				
		}

	}
	/**
	 * Both closure callbacks do the same work and request a reconnect only when CwConnectivity
	 * reports network. Smack's own reconnection callbacks are left empty.
	 */
	private class CWConnectionListener implements ConnectionListener{

		public void connectionClosed() {
			CwLog.d(true, LOGTAG, "[CWConnectionListener][connectionClosed]");
			destroyOnClosed();
			if(CwConnectivity.isConnected(mService))
				callForReconnect();
			
		}

		public void connectionClosedOnError(Exception arg0) {
			CwLog.e(arg0);
			CwLog.d(true, LOGTAG, "[CWConnectionListener][connectionClosed]");
			destroyOnClosed();
			if(CwConnectivity.isConnected(mService))
				callForReconnect();
		}

		public void reconnectingIn(int arg0) {
			
		}

		public void reconnectionFailed(Exception arg0) {
			
		}

		public void reconnectionSuccessful() {
			
		}
		
	}
	public boolean isAuthenticated() {
		return (mConnectionAdaptee!=null && mConnectionAdaptee.isAuthenticated() &&
				mConnectionAdaptee.getUser()!=null);
	}
	public boolean isConnected() {
		if(mConnectionAdaptee==null)
			return false;
		return mConnectionAdaptee.isConnected();
	}


	
	public int getType(String type){
		int typetemp=99;
		if(type=="available"){
			typetemp=0;
		}else if(type=="unavailable"){
			typetemp=1;
		}
		return typetemp;
	}
	public int getMode(Presence.Mode mode){
		int modetemp=0;
		if(mode!=null)
		{
			if(mode.name()=="away"){
				modetemp=2;
			}else if(mode.name()=="xa"){
				modetemp=3;
			}else if(mode.name()=="chat"){
				modetemp=1;
			}else if(mode.name()=="dnd"){
				modetemp=4;
			}
		}
		return modetemp;
	}

	/**
	 * If the connection is not fully logged in, it tries login first. The result is not checked,
	 * so the packet is sent whenever a connection object exists.
	 */
	public void sendMessagePacket(Message msg) {
		if(!isConnectedToServer())
			try {
				this.login();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		if(mConnectionAdaptee!=null)
			mConnectionAdaptee.sendPacket(msg);
	}

	/**
	 * Returns null, with an error logged, once destroy has cleared the processor.
	 */
	public IChatAdapter getChatAdapter() throws RemoteException {
		ChatAdapter ret=null;
		if(mMessageProcessor==null){
			CwLog.e(new Exception("MessageProcessor is null"));
		}else{
			if(mMessageProcessor!=null)
				ret=mMessageProcessor.getChatAdapter();
		}
		return ret;
	}
	
	
}
