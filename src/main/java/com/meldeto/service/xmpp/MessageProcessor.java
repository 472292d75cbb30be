/*
 * Keeps the in-memory chat state alongside the database. This state is a map of tracked messages
 * by id, a history list loaded from the database, ids of failed sends and a short list of received
 * ids. The sending, failed, delivered and read methods update memory and database together as a
 * message moves through those states. It owns a ChatAdapter. Raw Smack messages from
 * CwXmppConnection are handed to that adapter, and the adapter calls back into an IMessageListener
 * registered here. That listener posts chat notifications for text and voice bodies and a system
 * notification for bind messages. resendFailedMessages pushes queued failed ids back through the
 * adapter.
 */
package com.meldeto.service.xmpp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.RemoteException;

import com.meldeto.CwService;
import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.CwDataBaseProcessor;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.ui.activity.Empty;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

public class MessageProcessor {
	private final boolean isLog=true;
	private final String LOGTAG="[MessageProcessor]";
	public static final int MAX_HISTORY_SIZE=100;
	/**
	 * Tracked messages keyed by id; entries are removed once marked read.
	 */
	private Map<String, CwMessage> mMessageMap;
	private CwDataBaseProcessor mCwDataBaseProcessor;
	private List<CwMessage> mHistoryMsgList;
	/**
	 * Ids of stored incoming messages, used to skip duplicates; the oldest is dropped when the
	 * size passes 50, so it holds at most 51.
	 */
	private List<String> mReceivedMsgIds;
	/**
	 * Ids waiting for resendFailedMessages; filled from UNSEND rows at load and by
	 * moveSendingToFailed.
	 */
	private List<String> mFailedMsgIds;
	private CwService mCwService;
	private ChatAdapter mChatAdapter;
	private CwXmppConnection mCwXmppConnection;
	/**
	 * Called by the ChatAdapter for each message. Location messages are ignored. The body's type
	 * code picks the action: 2 notifies with the decoded text, 3 with the voice string resource,
	 * 15 goes to processSystemMessage. Notifications for 2 and 3 appear only when the service asks
	 * for them and the message is not a response or location type.
	 */
	private IMessageListener mMessageListener=new IMessageListener.Stub(){

		public void processMessage(IChatAdapter chat, CwMessage msg) throws RemoteException {
			try{
				if(isLog)
					CwLog.d(isLog, LOGTAG, "[processMessage][msg.body="+msg.getBody()+"]");
				if(msg!=null){
					if(msg.getType()==CwMessage.LOCATION){
						return;
					}
					int msgType=UtilFuncs.getMsgTypeFromBody(msg.getBody());
					switch(msgType){
					case 2:
					case 3:
						if(mCwService.getIsNeedSendMsgNotify())
						{
							if(msg.getType()!=CwMessage.MSG_TYPE.RESPONSE && 
									msg.getType()!=CwMessage.LOCATION && 
									msg.getType()!=CwMessage.LOCATION_UNRECEIVED){
								if(msgType==2){
									String content=UtilFuncs.decodeTextMsg(msg.getBody());
									notifyNewChat(content);
								}else if(msgType==3){
									String content=mCwService.getResources().getString(R.string.chat_new_voice);
									notifyNewChat(content);
								}
							}
						}
						
						break;
					case 15:
						processSystemMessage(msg);
						break;
					}
				}
			}catch(Exception e){
				CwLog.e(e);
			}
		}

		public void stateChanged(IChatAdapter chat) throws RemoteException {
			
		}
		
		// SINGLE_TOP reuses an open chat screen. With request code 0 and FLAG_UPDATE_CURRENT,
		// every chat notification shares one PendingIntent, whose extras are replaced.
		private PendingIntent makeChatIntent()
		{
			Intent intent=new Intent(mCwService,CwChat.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent localPendingIntent = PendingIntent.getActivity(mCwService, 0, intent,
	                PendingIntent.FLAG_UPDATE_CURRENT);
			return localPendingIntent;
		}
		// Broadcasts "message_action" before posting. The notification id hashes "[Chat]" plus the
		// partner nickname, so a new message from the same partner replaces the earlier
		// notification rather than adding another.
		private void notifyNewChat(String content){
			if(isLog){
				CwLog.d(isLog, LOGTAG, "[notifyNewChat]");
			}
			try{
				sendMessageNotify();
				CharSequence tickerText;
				tickerText=SystemInfos.getInstance().getTaNickName()+"给你发了新消息";
				Notification notifi=new Notification(R.drawable.notify_icon,tickerText,System.currentTimeMillis());
				notifi.flags = Notification.FLAG_AUTO_CANCEL;
				notifi.setLatestEventInfo(mCwService, tickerText,content, makeChatIntent());
				int NotifyId=("[Chat]"+SystemInfos.getInstance().getTaNickName()).hashCode();
				mCwService.sendNotification(NotifyId, notifi, 12);
			}catch(Exception e){
				CwLog.e(e);
			}
		}
		
		
		// Returns true only when the parsed system type is 15, which shows the bind-success
		// notification; other types and parse errors return false.
		private boolean processSystemMessage(CwMessage msg){
			boolean result=false;
			if(msg!=null)
			{
				try {
					int type=UtilFuncs.parseSystemMessage(msg.getBody());
					switch(type)
					{
					case 15:					
						showSystemNotify("绑定成功！");
						result=true;
						break;
					}
				}catch (Exception e) {
					CwLog.e(e);
				}	
				

			}
			return result;
		}
	
	};

	
	/**
	 * Order matters: mMessageMap and mFailedMsgIds must exist before initMessageHistory fills
	 * them. Exceptions are logged; a failed DB load does not stop the remaining fields being set.
	 */
	public MessageProcessor(CwDataBaseProcessor dataBaseProcessor,CwService service, CwXmppConnection xmppConnection){
		try{
			mMessageMap=new HashMap<String, CwMessage>();
			mFailedMsgIds=new ArrayList<String>();
			mCwDataBaseProcessor=dataBaseProcessor;
			if(mHistoryMsgList==null)
				mHistoryMsgList=new ArrayList<CwMessage>();
			try{
				this.initMessageHistory();
			}catch(Exception e){
				CwLog.e(e);
			}

			mReceivedMsgIds=new ArrayList<String>();
			mCwService=service;
			mCwXmppConnection=xmppConnection;
			// Created last because the adapter needs the service and connection set just above;
			// registering mMessageListener routes its callbacks into this class.
			mChatAdapter=new ChatAdapter(mCwService,mCwXmppConnection,MessageProcessor.this);
			mChatAdapter.addMessageListener(this.mMessageListener);
		}catch(Exception e){
			CwLog.e(e);
		}
 	}
	
	/**
	 * Reloads from the database and clears memory first only if the history list is non-empty.
	 * Every loaded message goes into the map, and each UNSEND one is queued once in mFailedMsgIds.
	 */
	private void initMessageHistory(){
		if(mHistoryMsgList.size()>0){
			mHistoryMsgList.clear();
			this.mMessageMap.clear();
			mFailedMsgIds.clear();
		}
		List<CwMessage> msgList=mCwDataBaseProcessor.initChatHistory();
		if(msgList!=null && msgList.size()>0){			
			mHistoryMsgList.addAll(msgList);
			for(CwMessage msg:mHistoryMsgList){
				String id=msg.getId();
				mMessageMap.put(id, msg);
				if(msg.getSendState()==CwMessage.MessageState.UNSEND &&
						!mFailedMsgIds.contains(id))
					mFailedMsgIds.add(id);
			}
				
			
		}
	}
	
	public void destroy()
	{
		try{
			if(mFailedMsgIds!=null)
				mFailedMsgIds.clear();
			if(mMessageMap!=null)
				mMessageMap.clear();
			if(mHistoryMsgList!=null)
				mHistoryMsgList.clear();

			// The adapter is destroyed, and the listener reference is dropped so no further
			// callbacks reach this object.
			mChatAdapter.destroy();
			mMessageListener=null;
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	

	
	/**
	 * Hits the database on every call and returns the internal list itself, not a copy.
	 */
	public List<CwMessage> getMessageHistory(){
		this.initMessageHistory();
		return mHistoryMsgList;
		
	}

	/**
	 * A new id is tracked, appended to history and stored as SENDING. Once history passes 50
	 * entries, the oldest is dropped before appending, so it stays at most 51. A known id whose
	 * body changed only gets its body updated in the database; the map keeps the earlier object.
	 */
	public void addSendingMessage(CwMessage message){
		try{
			if(mMessageMap!=null)
			{
				if(!mMessageMap.containsKey(message.getId())){
					mMessageMap.put(message.getId(), message);
					if(!mHistoryMsgList.contains(message)){
						if(mHistoryMsgList.size()>50)
						{
							mHistoryMsgList.remove(0);
						}
						mHistoryMsgList.add(message);
					}
					if(mCwDataBaseProcessor!=null){		
						message.setSendState(CwMessage.MessageState.SENDING);
						mCwDataBaseProcessor.insertChatMsg(message);		
					}else{
						CwLog.e(true, LOGTAG, "[mCwDataBaseProcessor is null!]");
					}
				}else{
					if(!message.getBody().equals(mMessageMap.get(message.getId()).getBody()))
					{
						if(isLog)
							CwLog.d(isLog, LOGTAG, "addSendingMessage::message already exist!oldBody="+mMessageMap.get(message.getId()).getBody()
									+",newBody="+message.getBody());
						if(mCwDataBaseProcessor!=null){		
							message.setSendState(CwMessage.MessageState.SENDING);
							mCwDataBaseProcessor.updateChatMsgBody(message.getId(),message.getBody());		
						}else{
							CwLog.e(true, LOGTAG, "[mCwDataBaseProcessor is null!]");
						}
					}
				}
			}
						
		}catch(Exception e){
			CwLog.e(e);
		}
		
		
		
	}

	
	/**
	 * The id is remembered only if the insert succeeds, so a message whose insert failed is tried
	 * again if it arrives again.
	 */
	public void addReceivedMessage(CwMessage message){
		try{
			if(mCwDataBaseProcessor!=null && !mReceivedMsgIds.contains(message.getId())){		
				message.setSendState(CwMessage.MessageState.DELIVERED);
				if(mCwDataBaseProcessor.insertChatMsg(message)){
					if(mReceivedMsgIds.size()>50){
						mReceivedMsgIds.remove(0);
					}
					mReceivedMsgIds.add(message.getId());
				}
			}
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Acts only on messages tracked in the map. The database state 102 is written once per id,
	 * guarded by the failed list.
	 */
	public void moveSendingToFailed(CwMessage message){
		try{
			String msgId=message.getId();
			if(this.mMessageMap.containsKey(msgId)){
				message.setSendState(CwMessage.MessageState.UNSEND);
				if(!mFailedMsgIds.contains(message.getId())){
					mFailedMsgIds.add(message.getId());
					if(mCwDataBaseProcessor!=null)
						mCwDataBaseProcessor.updateChatMsgState(msgId, 102);
				}
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		
			
	}

	/**
	 * A tracked message whose state is already 104 or higher is left alone. Otherwise state 104 is
	 * written to the database, also for ids not in the map.
	 */
	public void updateMessageDelivered(String msgId){
		try{
			if(msgId!=null && !"".equals(msgId)){
				if(mMessageMap.containsKey(msgId)){
					CwMessage msg=mMessageMap.get(msgId);
					if(msg.getSendState()>=104){
						
						return;
					}
					else
						msg.setSendState(CwMessage.MessageState.DELIVERED);
				}
				if(mCwDataBaseProcessor!=null)
					mCwDataBaseProcessor.updateChatMsgState(msgId, 104);
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		
		
	}

	/**
	 * Marks the given id read (state 105) and also every DELIVERED message whose id sorts lower as
	 * a string. For example, reading "m5" also marks a delivered "m3". These are collected and
	 * removed after the loop because removing from the map while iterating its values would fail.
	 */
	public void updateMessageRead(String msgId){
		try{
			if(msgId!=null && !"".equals(msgId)){
				if(mCwDataBaseProcessor!=null)
					mCwDataBaseProcessor.updateChatMsgState(msgId, 105);
				if(this.mMessageMap.containsKey(msgId)){
					mMessageMap.get(msgId).setSendState(CwMessage.MessageState.READ);
					mMessageMap.remove(msgId);
				}
				List<String> msgToRemove=new ArrayList<String>();
				for(CwMessage msg:mMessageMap.values()){
					if(msg.getSendState()==CwMessage.MessageState.DELIVERED){
						String id=msg.getId();
						if(id.compareTo(msgId)<0){
							if(mCwDataBaseProcessor!=null)
								mCwDataBaseProcessor.updateChatMsgState(id, 105);
							if(mMessageMap.containsKey(id)){
								mMessageMap.get(id).setSendState(CwMessage.MessageState.READ);
								msgToRemove.add(id);
							}
						}
					}
				}
				for(String id:msgToRemove)
					mMessageMap.remove(id);
				
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		
	}

	/**
	 * Unlike its neighbours, this passes database exceptions straight to the caller.
	 */
	public boolean updateMessageState(String msgId, int state){	
		return mCwDataBaseProcessor.updateChatMsgState(msgId, state);
	}
	public boolean updateMessageKeyValue(String key,String value ,String msgId){
		boolean result=false;
		try{
			result=mCwDataBaseProcessor.updateMsgKeyValue(key, value,msgId);
		}catch(Exception e){
			CwLog.e(e);
		}
		return result;
	}
	
	
	public void processMessage(Message msg){
		if(mChatAdapter!=null)
			mChatAdapter.processMessage(msg);
	}
	
	
	private void sendMessageNotify(){
		Intent intent=new Intent();
		intent.setAction("message_action");		
	    mCwService.sendBroadcast(intent);		
	}
	
	private PendingIntent makeEmptyIntent()
	{
		Intent intent=new Intent(mCwService,Empty.class);
		PendingIntent localPendingIntent = PendingIntent.getActivity(mCwService, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		return localPendingIntent;
	}
	
	/**
	 * The id hashes the bare nickname, so system notifications replace each other but stay apart
	 * from chat ones, which carry the "[Chat]" prefix.
	 */
	private void showSystemNotify(String body)
	{
		CharSequence tickerText;
		tickerText=body;
		Notification notifi=new Notification(R.drawable.notify_icon,tickerText,System.currentTimeMillis());
		notifi.flags = Notification.FLAG_AUTO_CANCEL;
		notifi.setLatestEventInfo(mCwService, tickerText,tickerText, makeEmptyIntent());
		
		int NotifyId=SystemInfos.getInstance().getTaNickName().hashCode();
		mCwService.sendNotification(NotifyId, notifi, 15);	
	}
	public ChatAdapter getChatAdapter()
	{
		return mChatAdapter;
	}
	/**
	 * All offline messages go to the adapter at once, followed by one notification for the whole
	 * batch.
	 */
	public void processOfflineMessage(Iterator<Message> msgList)
	{
		
		if(mChatAdapter!=null && msgList!=null){
			CwLog.d(isLog, LOGTAG, "processOfflineMessage()");
			mChatAdapter.processOfflineMsg(msgList);
			this.showSystemNotify("您有新的离线消息");
		}
			
	}
	
	/**
	 * Iterates over a copy because ids are taken out of mFailedMsgIds during the loop. Each id is
	 * removed before its message is resent; ids missing from the map stay queued.
	 */
	public void resendFailedMessages(){
		if(mFailedMsgIds.size()>0){
			CwLog.d(isLog, LOGTAG, "resendFailedMessages::size="+mFailedMsgIds.size());
			List<String> failedList=new ArrayList<String>();
			failedList.addAll(mFailedMsgIds);
			for(String msgId:failedList){
				if(mMessageMap.containsKey(msgId)){
					mFailedMsgIds.remove(msgId);
					CwMessage cwMsg=mMessageMap.get(msgId);
					if(cwMsg!=null && mChatAdapter!=null)
						mChatAdapter.sendChatMessage(cwMsg);
				}
			}
			failedList.clear();
		}
	}
}
