/*
 * Bridges one XMPP connection to the app's bound clients. Incoming Smack packets enter through
 * processMessage, which tries each handler in turn: delivery and read receipts, location-receipt
 * acks, location track packets, server notifications, "state" and "call" subjects, system relogin
 * messages, and finally partner chat, which goes to ProcessMsgTask. Outgoing packets are built as
 * Smack Messages carrying DefaultPacketExtension elements under NAMESPACE and handed to the
 * connection by the private sendMessage(Message), which gives up when the device has no network.
 * MessageProcessor holds history and per-message send state, and every processed CwMessage is
 * broadcast to the IMessageListener clients kept in a RemoteCallbackList. Location sharing keeps
 * its progress flags and the partner's last coordinates in fields shared by the receive handlers,
 * the reply callbacks and a watchdog thread.
 */
package com.meldeto.service.xmpp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.meldeto.CwApplication;
import com.meldeto.CwService;
import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadVoiceTask;
import com.meldeto.events.ICallBack;
import com.meldeto.events.ICwMessageCallBack;
import com.meldeto.events.IDownloadCallBack;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.service.cwhttp.result.PageModel;
import com.meldeto.ui.activity.Empty;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.map.ILocationCallBack;
import com.meldeto.util.CwConnectivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IChatAdapter AIDL stub, so its public methods can be called by bound clients
 * across processes; after destroy the service and connection references are gone and sends fall
 * into the reconnect path.
 */
public class ChatAdapter extends IChatAdapter.Stub {

	private final boolean isLog = true;
	private final String LOGTAG = "[ChatAdapter]";

	/**
	 * Computed once at class load from the configured web address plus a trailing slash; every
	 * custom element (received, request, track, location_received) is created and looked up under
	 * it, so both ends must agree on that address.
	 */
	public static final String NAMESPACE = new StringBuilder(
			String.valueOf(SystemInfos.getInstance().getWebAddr())).append("/").toString();

	/** notification 的namespace */
	private final String NAMESPACE_NOTIFICATION = "jabber:client";

	/** 包元素 */
	public static final String STATUS = "status";

	/** 收到消息的ack包元素 */
	public static final String RECEIVED = "received";
	/** 已发送的状态值 */
	public static final String DELIVERED = "delivered";
	/** 阅读的状态值 */
	public static final String READ = "read";

	public static final String NOTIFY_PACKET = "notify";

	public static final String POSITION_PACKET = "position";

	public static final String IMAGE_PACKET = "image";

	/** 收到消息的请求ack元素 */
	public static final String REQUEST = "request";
	/**
	 * Field keys inside extension elements: ID carries the packet id being acknowledged, TYPE the
	 * numeric sub-type of a track or notification element, parsed with Integer.parseInt on
	 * receipt.
	 */
	public static final String ID = "id";
	public static final String TYPE = "type";

	// 位置相关状态
	public static final String ACK = "ack";
	public static final String FEEDBACK = "feedback";
	public static final String COMMAND = "command";
	public static final String CONTENT = "content";
	public static final String TYPING = "typing";
	public static final String NOTIFICATION = "notification";

	/**
	 * Static, so shared by every instance; in this class it is only ever cleared, when a stop
	 * command is sent.
	 */
	public static boolean LOCATION_HAS_START = false;
	/**
	 * Set true after a location reply is sent and false when a stop command is sent or received;
	 * read by clients through isInLocationProgress.
	 */
	public boolean mIsInLocationProgress = false;
	/**
	 * This class only sets it, to true, when a permit reply is sent; nothing here resets it.
	 */
	public boolean mHasPermitLocation = false;
	/**
	 * Written by processLocationResponseMsg on the receive path and polled by the watchdog thread
	 * from sendLocationCommand; reset to false each time a start command that wants a response is
	 * sent.
	 */
	private boolean mIsLocationStartDelivered = false;
	/**
	 * Packet id of the latest start command sent with isRequestResponce; a location_received ack
	 * counts only when its id field equals this value.
	 */
	private String mLocationStartMsgId = "";

	/**
	 * Partner's most recent coordinates, parsed from LOCATION_DATA packets; both stay 0 until the
	 * first such packet arrives.
	 */
	private double mHerLastLatitude = 0d;
	private double mHerLastLongitude = 0d;
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";

	/**
	 * Broadcast action sent when the system account delivers message type 15.
	 */
	public static final String SYSTEM_RELOGIN = "com.coupleworld.action.relogin";

	/**
	 * Values of the TYPE field in a track element; processTrackMsg switches on them and the
	 * senders write them as decimal strings.
	 */
	public static final int LOCATION_COMMAND = 4;
	public static final int LOCATION_DATA = 5;
	public static final int LOCATION_REPLY = 6;

	/**
	 * Element name for all location packets; the LOCATION_COMMAND_* strings are the values carried
	 * in its COMMAND or FEEDBACK field.
	 */
	public static final String TRACK = "track";
	public static final String LOCATION_COMMAND_START = "start";
	public static final String LOCATION_COMMAND_STOP = "stop";
	public static final String LOCATION_COMMAND_PERMIT = "permit";
	public static final String LOCATION_COMMAND_DENY = "deny";
	public static final String LOCATION_COMMAND_UNRECEIVED = "unreceived";

	/** 收到定位消息的ack包元素 */
	public static final String LOCATION_RECEIVED = "location_received";

	/**
	 * Holds listeners registered over IPC and drops those whose process has died; it must be
	 * walked between beginBroadcast and finishBroadcast, and destroy calls kill on it.
	 */
	private RemoteCallbackList<IMessageListener> mRemoteMessageListeners = new RemoteCallbackList<IMessageListener>();
	/**
	 * Supplied by the constructor; owns message history and the sending, failed, delivered and
	 * read state updates made here.
	 */
	private MessageProcessor mMessageProcessor;

	private List<Integer> mListeners;

	/**
	 * Cleared by destroy; afterwards callForReconnect skips its broadcast because of its null
	 * check.
	 */
	private CwService mService = null;

	/**
	 * Cleared by destroy, after which isConnectToServer reports false and the send paths go to
	 * callForReconnect.
	 */
	private CwXmppConnection mXmppConn = null;

	// ============ 定位 ===================
	private MKLocationManager mLocationManager;

	/**
	 * Passed with every sendWindowSignal call; when the service invokes it, a "call" message with
	 * body "1" is sent through sendCallRequest(1).
	 */
	private ICallBack mCallCallBack = new ICallBack() {

		@Override
		public void onPostExecute(Object obj) {
			sendCallRequest(1);
		}

	};

	/**
	 * Installed on the service when a start command is shown to the user or a permit reply
	 * arrives; it turns own location fixes into LOCATION_DATA packets and the user's decision into
	 * a LOCATION_REPLY.
	 */
	private ILocationCallBack mLocationCallBack = new ILocationCallBack() {

		@Override
		public void onLocationData(Object obj) {
			try {
				if (obj != null) {
					Location location = (Location) obj;
					if (location != null) {
						// Sends the fix to the partner as a track element of type 5 with both
						// coordinates.
						sendLocationData(location.getLatitude(),
								location.getLongitude());
					}

					CwLog.d(true, LOGTAG, "send Location："
							+ location.getLatitude() + " "
							+ location.getLongitude());
				}
			} catch (Exception e) {
				// A failed cast or send is logged and not rethrown, so the caller of the callback
				// never sees it.
				CwLog.e(e, LOGTAG, "");
			}
		}

		@Override
		public void onLocationPermit(CwMessage cwMsg, int time) {
			// The chosen duration travels in the "time" field; the receiver stores an expiry only
			// for 30 or 120.
			sendLocationRepley(cwMsg, true, time);
		}

		@Override
		public void onLocationDeny(CwMessage cwMsg) {
			// A deny always carries time 0, so the receiver stores no expiry.
			sendLocationRepley(cwMsg, false, 0);
		}

	};

	/**
	 * Delegates to MessageProcessor, which owns the list.
	 */
	public List<CwMessage> getMessageHistory() {
		return mMessageProcessor.getMessageHistory();

	}

	/**
	 * Exceptions are caught and logged, so a failure, for example in the LocalData lookup, still
	 * yields an object whose later fields may be unset. The partner id read here may be empty;
	 * processMessage reloads it while it stays empty.
	 */
	public ChatAdapter(CwService service, CwXmppConnection xmppConn,
			MessageProcessor msgProcessor) {
		try {
			mXmppConn = xmppConn;
			mService = service;
			mMessageProcessor = msgProcessor;

			addListenerToChatAdaptee();

			mTaIdString = LocalData.getLocalData(mService).getTaId();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void addListenerToChatAdaptee() {
	}

	/**
	 * Destroys services and closes relevant connections before destroying
	 * chat-service.
	 */
	public void destroy() {
		// kill unregisters every listener and makes later register calls fail, so no further
		// broadcasts reach clients.
		try {
			mXmppConn = null;

			mRemoteMessageListeners.kill();

			mService = null;

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Synchronized because a RemoteCallbackList allows only one broadcast at a time and a nested
	 * beginBroadcast throws; calls from the receive path, download callbacks and the watchdog
	 * thread are serialized on this instance.
	 */
	private synchronized void beginBroadcastMessage(CwMessage cwMsg) {
			// broad cast message
			final int n = mRemoteMessageListeners.beginBroadcast();
			boolean hasFinish = false;
			CwLog.d(true, LOGTAG,
					"PreDownloadAsyncTask::beginBroadcast[n=" + n + "]");
			// Each processMessage is a binder call; a RemoteException from one listener ends the
			// loop, so the remaining listeners in that round do not get this message.
			try {
				for (int i = 0; i < n; i++) {
					final IMessageListener listener = mRemoteMessageListeners
							.getBroadcastItem(i);
					if (listener != null) {
						listener.processMessage(ChatAdapter.this, cwMsg);
					}
				}
				mRemoteMessageListeners.finishBroadcast();
				hasFinish = true;
			} catch (RemoteException e) {
				CwLog.e(true, LOGTAG,"[ChatMsgListener][processMessage][RemoteException:"+ e.getMessage() + "]");
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "beginBroadcastMessage");
			} finally {
				// finishBroadcast must pair with beginBroadcast even when the loop stopped early;
				// hasFinish keeps it from running twice.
				if (!hasFinish) {
					mRemoteMessageListeners.finishBroadcast();
				}
			}
		
	}

	/**
	 * 请求重新登录
	 */
	private void sendReLoginBroad() {
		// Sends SYSTEM_RELOGIN with no extras; receivers of that action perform the relogin.
		try {
			Intent intent = new Intent(SYSTEM_RELOGIN);
			mService.sendBroadcast(intent);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	
	/**
	 * process response msg<received><br>
	 * <br>
	 * <b>type</b><br>
	 * Receive
	 * 
	 * @param msg
	 * @return
	 */
	private boolean processResponseMsg(Message msg) {
		// Returns true only when a received element under NAMESPACE is present and handling
		// completes. A missing status makes status.equals throw, which is logged and returns
		// false, so processMessage falls through to its later checks.
		boolean result = false;
		try {
			final String msgXl = msg.toXML();
			CwLog.d(true, LOGTAG, "processResponseMsg:msg:" + msgXl);

			final DefaultPacketExtension pe = (DefaultPacketExtension) msg
					.getExtension(RECEIVED, NAMESPACE);
			if (pe != null) {
				// The id used for the store update is whatever CwMessage derives from the ack
				// packet.
				CwMessage cwMsg = new CwMessage(msg);
				String status = pe.getValue(STATUS);
				String msgId = cwMsg.getId();
				
				// A status that is neither delivered nor read, such as typing from sendTypingMsg,
				// changes no stored state but is still broadcast.
				if (status.equals(DELIVERED)) {
					mMessageProcessor.updateMessageDelivered(msgId);
				} else if (status.equals(READ)) {
					mMessageProcessor.updateMessageRead(msgId);
				}

				
				beginBroadcastMessage(cwMsg);
				result = true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	/***
	 * process system msg<br>
	 * <br>
	 * <b>type</b><br>
	 * 重新登录<br>
	 * 15:
	 * 
	 * @param msg
	 * @return
	 */
	private boolean processSystemMsg(Message msg) {
		boolean bresult = false;
		// Example: with service host "h", senders "10000@h" and "10000@h/res" both match, because
		// only the prefix at index 0 is checked.
		String systemAccount = "10000@"
				+ SystemInfos.getInstance().getXmppService();
		
		if (msg.getFrom().indexOf(systemAccount) == 0) {
			try {
				String msgBody = msg.getBody();
				// The body is parsed into a numeric type; only 15 is handled here.
				int msgType = UtilFuncs.parseSystemMessage(msgBody);
				CwMessage message = new CwMessage(msg);
				switch (msgType) {
				case 15:// 重新登录
					// Listeners get the message before the relogin broadcast goes out.
					beginBroadcastMessage(message);
					sendReLoginBroad();
					bresult = true;
					break;
				default:
					// Unknown types are logged and false is returned, so processMessage goes on to
					// the partner-chat check.
					CwLog.e(new Exception("未知的系统消息：" + msgBody));
					break;
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return bresult;
	}

	
	/**
	 * Any location_received element returns true and ends processMessage's chain; only a delivered
	 * status whose id matches mLocationStartMsgId releases the watchdog. A missing id or status
	 * throws and returns false.
	 */
	private boolean processLocationResponseMsg(Message msg) {
		boolean result = false;
		try {
			final String msgXl = msg.toXML();
			CwLog.d(true, LOGTAG, "processLocationResponseMsg:msg:" + msgXl);

			final DefaultPacketExtension pe = (DefaultPacketExtension) msg
					.getExtension(LOCATION_RECEIVED, NAMESPACE);
			if (pe != null) {
				String id = pe.getValue(ID);
				String status = pe.getValue(STATUS);

				if (status.equals(DELIVERED)
						&& id.equals(mLocationStartMsgId)) {
					mIsLocationStartDelivered = true;
				}

				result = true;
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
		return result;
	}
	

	/**
	 * process Notification msg
	 * 
	 * @param msg
	 * @return
	 */
	private boolean processNotificationMsg(Message msg) {
		// Types 100, 101, 102, 110 and 111 each show a notification through notifyNewNotification;
		// any other number returns true without one, and a missing or non-numeric type throws and
		// returns false.
		boolean result = false;
		try {
			String msgXl = msg.toXML();
			CwLog.d(true, LOGTAG, "processNotificationMsg:msg:" + msgXl);
			DefaultPacketExtension pe = (DefaultPacketExtension) msg
					.getExtension(NOTIFICATION, "jabber:client");
			if (pe != null) {
				int type = Integer.parseInt(pe.getValue(TYPE));
				String temp = "";
				// The partner nickname is put in front of the text for types 101 and 102.
				String ta = SystemInfos.getInstance().getTaNickName();
				switch (type) {
				case 100:
					temp = "您有了一个新的约会提醒"; // 约会提醒
					notifyNewNotification(temp);
					break;
				case 101:
					temp = ta + "有1条新评论哦";
					notifyNewNotification(temp);
					break;
				case 102:
					temp = ta + "在小黑板上添加1条新备忘"; // 备忘提醒
					notifyNewNotification(temp);
					break;
				case 110:
					temp = "您还有未完成的小黑板备忘哦";
					notifyNewNotification(temp);
					break;
				case 111:
					temp = "您还没有配对成功，您可以联系您的另一半配对";
					notifyNewNotification(temp);
				}
				result = true;
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
		return result;
	}

	/**
	 * Cached partner id; an empty string means it is not known yet, and no partner chat is
	 * processed while it stays empty.
	 */
	private String mTaIdString;
	
	/**
	 * Every track packet is turned into a LOCATION CwMessage and broadcast after the switch. The
	 * one exception is a start command that arrives while automatic location is still valid: it
	 * returns early with no broadcast, no ack and no popup.
	 */
	private boolean processTrackMsg(Message msg) {
		boolean result = false;
		try {
			String msgXl = msg.toXML();
			CwLog.d(true, LOGTAG, "processTrackMsg:msg:" + msgXl);
			DefaultPacketExtension pe = (DefaultPacketExtension) msg
					.getExtension(TRACK, NAMESPACE);
			if (pe != null) {
				CwMessage cwMsg = new CwMessage(msg);
				int type = Integer.parseInt(pe.getValue(TYPE));
				cwMsg.setType(CwMessage.LOCATION);
				switch (type) {
				case LOCATION_COMMAND:
					String command = pe.getValue(COMMAND);
					cwMsg.setLocationCommand(command);
					if (LOCATION_COMMAND_START.equals(command)) {
						// 如果定位仍然有效会自动定位
						long expiredTime = LocalData.getLocalData(mService)
								.getLong(
										"location_expired_time",
										0L);
						long timeNow = System.currentTimeMillis();

						// Example: a stored expiry of now plus 10 minutes starts location updates
						// at once and returns true; an expiry of 0 or one already past falls
						// through to the ack and the user prompt.
						if (expiredTime != 0 && expiredTime > timeNow) {
							CwLog.d(true, "[automatic_location]", timeNow + "<"
									+ expiredTime);
							startLocation();
							return true;
						}
						// The delivered ack carries this packet's id, which is what the
						// requester's watchdog in sendLocationCommand waits for. The callback
						// installed next routes the user's choice back through sendLocationRepley.
						sendLocationDeliveredMsg(msg);
						
						mService.setLocationCallBack(mLocationCallBack);
						mService.sendPopupMsgWindow(cwMsg);
						notifyLocationRequest();
					} else if (LOCATION_COMMAND_STOP.equals(command)) {
						// stopLocation dereferences the application's map manager; if it was never
						// created, the NullPointerException is caught below and the packet is not
						// broadcast.
						mIsInLocationProgress = false;
						stopLocation();
					}
					break;

				case LOCATION_DATA:
					String latitude = pe.getValue(LATITUDE);
					String longitude = pe.getValue(LONGITUDE);

					// A missing or non-numeric coordinate throws, so nothing is broadcast and
					// false is returned; latitude may already be updated when the longitude parse
					// fails.
					mHerLastLatitude = Double.parseDouble(latitude);
					mHerLastLongitude = Double.parseDouble(longitude);
					cwMsg.setLatitude(mHerLastLatitude);
					cwMsg.setLongitude(mHerLastLongitude);
					
					
					break;
				case LOCATION_REPLY:
					String feedback = pe.getValue(FEEDBACK);
					String time = pe.getValue("time");

					if (time != null) {
						// Only "30" and "120" store an expiry for the partner. "30" stores now +
						// 1,800,000 ms (30 min) and signals window 7. "120" stores now + 7,200,000 ms
						// (2 h) and signals window 8. Any other value stores nothing.
						if (time.equals("30")) {
							LocalData.getLocalData(mService).putLong(
									"location_expired_time_ta",
									System.currentTimeMillis() + 1800000L);
							mService.sendWindowSignal(
									7, mCallCallBack);
						} else if (time.equals("120")) {
							LocalData.getLocalData(mService).putLong(
									"location_expired_time_ta",
									System.currentTimeMillis() + 7200000L);
							mService.sendWindowSignal(
									8,  mCallCallBack);
						}
					}
					
					// feedback is required: if it is absent, the equals call below throws after
					// any expiry was stored, and nothing is broadcast.
					cwMsg.setLocationCommand(feedback);
					// permit
					if (feedback.equals(LOCATION_COMMAND_PERMIT)) {
						// On permit the location callback is installed on the service; any other
						// feedback value sends window signal 9 instead.
						mService.setLocationCallBack(mLocationCallBack);
					} else {
						mService.sendWindowSignal(
								9,  mCallCallBack);
					}
					break;

				default:
					break;
				}
				// Listeners receive the LOCATION message with whatever command or coordinates the
				// case set.
				beginBroadcastMessage(cwMsg);
				result = true;
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
		return result;
	}

	/**
	 * process message<br>
	 * <br>
	 * message contains response msg or plain text msg
	 * 
	 * @param msg
	 * 
	 */
	public void processMessage(Message msg) {
		// Order matters: each branch runs only when its element exists and its handler returns
		// true, so a handler that fails lets the packet fall through to the next test and finally
		// to the subject, system and partner-chat checks.
		try {
			CwLog.d(true, LOGTAG, "processMessage::msg = " + msg.toXML());
			PacketExtension pe = msg.getExtension("received", NAMESPACE);

			if (pe != null && processResponseMsg(msg)) {
				// received
			} else if (msg.getExtension(LOCATION_RECEIVED, NAMESPACE) != null
					&& processLocationResponseMsg(msg)) {
				// location received
			} else if (msg.getExtension(TRACK, NAMESPACE) != null
					&& processTrackMsg(msg)) {
				// 位置
			} else if (msg.getExtension(NOTIFICATION, NAMESPACE_NOTIFICATION) != null
					&& processNotificationMsg(msg)) {
				// 备忘
			} else {

				// state message check
				String subject = msg.getSubject();
				
				if (subject != null) {
					// A "state" subject raises window signal 5 and a message_action broadcast,
					// then returns without system or chat handling.
					if (subject.equals("state")) {
						mService.sendWindowSignal(
								5, mCallCallBack);
						sendMessageNotify();
						return;
					} else if (subject.equals("call")) {
						String body = msg.getBody();
						if (body != null) {
							if (body.equals("0")) {
								mService.sendWindowSignal(
										6,  mCallCallBack);
								sendMessageNotify();
							} else if (body.equals("1")) {
								CwService.isCalling = false;
							}
						}
						return;
					}
				}

				// 系统消息，可能重新登录等
				if (!processSystemMsg(msg)) {

					// 普通类型消息, not from the server message
					if ("".equals(mTaIdString)) {
						// Reloaded on each message while empty, so a partner id saved after
						// construction is picked up.
						mTaIdString = LocalData.getLocalData(mService).getTaId();
					}
					// Bodies exactly equal to "<QBYSEP/>" are dropped. Only senders whose address
					// starts with the partner id followed by "@" reach processMsg.
					if (!"".equals(mTaIdString) && msg != null
							&& (msg.getBody() == null || !msg.getBody().equals("<QBYSEP/>"))) {
						// Example: with partner id "123", "123@host/res" passes but "1234@host"
						// does not, thanks to the "@"; messages from others are only logged.
						if (msg.getFrom().startsWith(mTaIdString + "@")) {
							processMsg(msg, true);
						}

						CwLog.d(true, LOGTAG, new StringBuilder(
								"[processMessage]").append("[from:")
								.append(msg.getFrom()).append("]").append(
										"[to:").append(msg.getTo()).append("]")
								.append("[body:").append(msg.getBody())
								.append("]").toString());

					}
				}
			}
		} catch (Exception x) {
			CwLog.e(x);
		}
	}

	/**
	 * Offline packets skip the subject, system and partner-sender checks and go straight to
	 * processMsg with broadcasting off, so listeners are not told but MessageProcessor still
	 * stores them; the iterator is consumed.
	 */
	public void processOfflineMsg(Iterator<Message> msgList) {
		while (msgList.hasNext()) {
			Message msg = msgList.next();
			processMsg(msg, false);
		}
	}
	
	/**
	 * Handles only chat-type packets whose body is not exactly the separator marker. The delivered
	 * ack is sent before processing, so the sender sees it even for types ProcessMsgTask ignores.
	 */
	private boolean processMsg(Message msg, boolean doBroadcast){
		boolean result = false;
		if (msg.getType() == Message.Type.chat
				&& !msg.getBody().equals("<QBYSEP/>")) {
			boolean hasTypeExt = msg.getFrom().contains("/web") ? true : false;
			CwMessage message = new CwMessage(msg);
			ProcessMsgTask processTask = new ProcessMsgTask(doBroadcast);
			sendDeliveredMsg(msg);
			// Runs synchronously on the calling thread; it yields false for type 2, true once a
			// voice download starts and null for other types, and a null result becomes false
			// here.
			Boolean handled = processTask.doInBackground(message);
			result = handled != null && handled;
		}
		return result;
	}
	
	public void stopSendDelived(){
	}

	/****************** 实现aidl方法 ***************************************/

	/***
	 * add message listener, like UI listener <br>
	 * 
	 * @param listener
	 */
	public void addMessageListener(IMessageListener listener) {
		// hashCode on a null listener throws and is logged; registering the same binder again
		// keeps a single entry, and registration fails after destroy has killed the list.
		try {
			CwLog.d(true, LOGTAG, "[addMessageListener][listener="
					+ listener.hashCode() + "]");
			if (mRemoteMessageListeners != null) {
				mRemoteMessageListeners.register(listener);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * remove message listener, like UI listener <br>
	 * 
	 * @param listener
	 */
	public void removeMessageListener(IMessageListener listener) {
		try {
			CwLog.d(true, LOGTAG, "removeMessageListener::" + listener.hashCode());
			mRemoteMessageListeners.unregister(listener);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	/**
	 * Reports false when the connection reference is gone after destroy, or when the check throws.
	 */
	private boolean isConnectToServer() {
		boolean ret = false;
		try {
			if (mXmppConn != null) {
				ret = mXmppConn.isConnectedToServer();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return ret;
	}

	/**
	 * send message to the server,but never write to the database
	 * 
	 * @param msg
	 * @return
	 */
	private boolean sendMessage(Message msg) {
		// Two gates: device connectivity, then a live connection reference. It returns true only
		// if sendMessagePacket did not throw; an exception whose message mentions "Not connected
		// to server" also requests a reconnect, while any other exception only makes it return
		// false.
		boolean sent = false;
		if (!CwConnectivity.isConnected(mService)) {
			return sent;
		}
		if (mXmppConn != null) {
			try {
				mXmppConn.sendMessagePacket(msg);
				CwLog.d(true, "sendMessage", msg.toXML());
				sent = true;
			} catch (Exception e) {
				if (e.getMessage().contains("Not connected to server")) {
					callForReconnect();
				}
			}
		}
		return sent;
	}

	/**
	 * send message to the server, <br>
	 * determine the message type
	 * 
	 * @param cwMsg
	 * @param callBack
	 */
	public void sendCwMessage(CwMessage cwMsg, ICwMessageCallBack callBack) {
		// Only TEXT and VOICE are dispatched; other types are dropped and the callback is never
		// called.
		if (cwMsg != null) {
			switch (cwMsg.getType()) {
			case CwMessage.MSG_TYPE.TEXT:
				// 发送普通消息
				sendMessage(cwMsg, callBack);
				break;
			case CwMessage.MSG_TYPE.VOICE:
				sendVoiceMessage(cwMsg, callBack);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * send message to the server, and then response of the result<br/>
	 * 
	 * @param cwMsg
	 * @param callBack
	 */
	private void sendMessage(final CwMessage cwMsg, ICwMessageCallBack callBack) {
		// The state set here mirrors sendChatMessage's result, and the callback receives the same
		// CwMessage object.
		if (sendChatMessage(cwMsg)) {
			cwMsg.setSendState(CwMessage.MessageState.SENDED);
		} else {
			cwMsg.setSendState(CwMessage.MessageState.UNSEND);
		}
		if (callBack != null) {
			try {
				callBack.onPostExecute(cwMsg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * send voice message, and return result if callBack <br>
	 * has been set <br>
	 * <br>
	 * <b>Feature</b><br>
	 * send voice message to the server if upload file successed
	 * 
	 * @param msg
	 * @param msgCallBack
	 */
	private void sendVoiceMessage(final CwMessage msg,
			final ICwMessageCallBack msgCallBack) {
		// The message is recorded as sending first. When offline it is moved to failed, a
		// reconnect is requested and the callback gets null rather than the message. When
		// connected, an empty file path (the extension) stops here with no callback.
		if (mMessageProcessor != null) {
			mMessageProcessor.addSendingMessage(msg);
		}

		if (!isConnectToServer()) {
			if (mMessageProcessor != null) {
				mMessageProcessor.moveSendingToFailed(msg);
			}
			callForReconnect();
			if (msgCallBack != null) {
				try {
					msgCallBack.onPostExecute(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			final String recordedFilePath = msg.getExtension();
			if (!"".equals(recordedFilePath)) {
				// A body already containing the voice marker counts as uploaded and is sent
				// directly, with no new upload.
				if (msg.getBody().contains("<QBYVOICE>")) {
					// 处理已经上传过的语音消息
					sendMessage(msg, msgCallBack);
				} else {
					// On a non-empty upload result the body becomes the encoded voice reference
					// followed by the previous body, then goes through sendMessage, which records
					// it as sending again.
					final ICallBack callBack = new ICallBack() {

						@Override
						public void onPostExecute(Object obj) {
							try {
								if (obj != null) {
									final String result = (String) obj;
									if (!"".equals(result)) {
										final String timeStr = msg
												.getBody();
										String u = UtilFuncs
												.encodeVoiceMessage(result);
										msg.setBody(new StringBuilder(String.valueOf(u)).append(
												timeStr).toString());
										sendMessage(msg, msgCallBack);
										return;
									}
								}
								// 上传失败
								mMessageProcessor.moveSendingToFailed(msg);
								msg.setSendState(CwMessage.MessageState.UNSEND);
								msgCallBack.onPostExecute(msg);
							} catch (Exception e) {
								CwLog.e(e);
							}
						}

					};

					// Queued on the service, which later calls onEvent with an HTTP connection;
					// the upload runs there, and every outcome, including a null connection or an
					// exception, reaches callBack.
					final IHttpEvent httpEvent = new IHttpEvent.Stub() {

						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							try {
								if (httpConn != null) {
									final String resultUrl = httpConn
											.uploadFile(recordedFilePath,
													"audio");
									// Success is recognised by the reply containing "成功". The
									// "data" field is then passed on; if it is absent, null is
									// passed and the failure path runs, as it does on a
									// JSONException or any other exception.
									if (resultUrl != null
											&& resultUrl.contains("成功")) {
										try {
											JSONObject jObj = new JSONObject(
													resultUrl);
											String data = jObj.optString("data",
													null);
											callBack.onPostExecute(data);
										} catch (JSONException e) {
											e.printStackTrace();
											callBack.onPostExecute(null);
										}
									} else {
										callBack.onPostExecute(null);
									}
								} else {
									callBack.onPostExecute(null);
								}
							} catch (Exception e) {
								CwLog.e(e);
								callBack.onPostExecute(null);
							}
						}

					};

					try {
						// If queuing throws, the message stays in the sending state and no
						// callback is made.
						mService.addHttpEvent(httpEvent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * send system message to the server
	 */
	public void sendSystemMessage(final CwMessage cwMsg,
			ICwMessageCallBack callBack) {
		// When offline only a reconnect is requested and the callback is not called. When
		// connected, a non-CHAT message is sent as a chat packet, its send result is not checked,
		// and the callback always gets the original message.
		if (cwMsg != null) {
			if (!isConnectToServer()) {
				callForReconnect();
			} else {
				Message sMsg;
				if (cwMsg != null && cwMsg.getType() != CwMessage.MSG_TYPE.CHAT) {

					sMsg = genMessage(cwMsg);
					sMsg.setType(Message.Type.chat);
					sendMessage(sMsg);
					CwLog.d(true, "breakup", sMsg.toString());
				}
				
				if (callBack != null) {
					try {
						callBack.onPostExecute(cwMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/***
	 * send chat message to the server, not determine the message type
	 * 
	 * @param chatMsg
	 */
	public boolean sendChatMessage(CwMessage chatMsg) {
		// The message is added to sending before any check. Offline moves it to failed and returns
		// false. A non-CHAT type is built, sent, and marked 101 on success or moved to failed on a
		// send failure. A CHAT-type message is never sent and falls through to state 102 below.
		boolean sent = false;
		try {
			if (mMessageProcessor != null) {
				mMessageProcessor.addSendingMessage(chatMsg);
			}
			
			if (!isConnectToServer()) {
				if (mMessageProcessor != null) {
					mMessageProcessor.moveSendingToFailed(chatMsg);
				}
				callForReconnect();
				return sent;
			}

			if (chatMsg != null && chatMsg.getType() != CwMessage.MSG_TYPE.CHAT) {
				Message sMsg = genMessage(chatMsg);
				sMsg.setType(Message.Type.chat);
				// send message to the server
				
				if(chatMsg.getHasSep() == 1){
					// When getHasSep() is 1, the separator marker is placed in front of the body
					// that genMessage copied.
					sMsg.setBody("<QBYSEP/>"+sMsg.getBody());
				}
				// A failed send moves the message to failed. Otherwise state 101 is recorded and
				// true is returned.
				if (!sendMessage(sMsg)) {
					mMessageProcessor.moveSendingToFailed(chatMsg);
					return false;
				}
				// 101 表示已经发送到服务器
				mMessageProcessor.updateMessageState(chatMsg.getId(), 101);
				return true;
			}
		} catch (Exception x) {
			// Any exception, including a null from genMessage, moves the message to failed and
			// reports false.
			CwLog.e(x);
			mMessageProcessor.moveSendingToFailed(chatMsg);
			return false;
		}
		// Reached when the type is CHAT: state 102 is recorded and false returned, so
		// sendMessage(CwMessage, …) marks the message UNSEND.
		mMessageProcessor.updateMessageState(chatMsg.getId(), 102);
		return sent;
	}

	/**
	 * Copies body, subject and addresses, and adds an empty request element that asks the receiver
	 * for a delivered ack (sendDeliveredMsg answers only packets carrying it). The packet type is
	 * left as Smack's default; callers that need chat set it. Returns null if anything throws.
	 */
	private Message genMessage(CwMessage cwMsg) {
		Message sMsg = null;
		if (cwMsg != null) {
			try {
				sMsg = new Message();
				sMsg.setBody(cwMsg.getBody());
				sMsg.setSubject(cwMsg.getSubject());
				sMsg.setFrom(cwMsg.getFrom());
				sMsg.setTo(cwMsg.getTo());
				
				String packetId = String.valueOf(cwMsg.getTime());
				 // A 13-digit millisecond time is cut to 10 digits of seconds, e.g. 1234567890123
				 // becomes "1234567890", the same form sendReadResponse puts in its id field;
				 // times of any other length are used as they are.
				 if(packetId.length() == 13 ){
					 packetId = packetId.substring(0, 10);
				}
				 
				
				sMsg.setPacketID(packetId);
				// 申请状态消息
				final DefaultPacketExtension pe = new DefaultPacketExtension(
						REQUEST, NAMESPACE);
				sMsg.addExtension(pe);
				return sMsg;
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return null;
	}

	/**
	 * Each call sends one "CwNeedXmppReconnect" broadcast with nothing to merge repeats; after
	 * destroy it does nothing.
	 */
	public void callForReconnect() {
		try {
			Intent intent;
			if (mService != null) {
				intent = new Intent("CwNeedXmppReconnect");
				mService.sendBroadcast(intent);
				CwLog.d(true, LOGTAG, "没连接到服务器，请求重新连接");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Accepts any type except UNKNOWN, keeps genMessage's default packet type and does no sending
	 * or failed bookkeeping; it returns the raw send result.
	 */
	public boolean sendDatingMessage(CwMessage datingMsg) {
		boolean sent = false;
		if (datingMsg != null && datingMsg.getType() != CwMessage.MSG_TYPE.UNKNOWN) {
			try {
				if (!isConnectToServer()) {
					callForReconnect();
					return sent;
				}

				final Message sMsg = genMessage(datingMsg);
				sent = sendMessage(sMsg);
			} catch (Exception x) {
				CwLog.e(x);
			}
		}
		return sent;
	}

	/**
	 * send delivered response message to the server for a received
	 * location command
	 * 
	 * @param receivedMsg
	 */
	private void sendLocationDeliveredMsg(Message receivedMsg) {
		// Answers only packets that carry a track element: a headline addressed back to the
		// sender, with from and to swapped, holding the original packet id and the delivered
		// status. A reconnect request does not stop the send attempt; sendMessage then returns
		// false on its own.
		if (receivedMsg.getExtension(TRACK, NAMESPACE) == null) {
			return;
		}

		String packetID;
		Message responseMsg;
		responseMsg = new Message();
		responseMsg.setFrom(receivedMsg.getTo());
		responseMsg.setTo(receivedMsg.getFrom());
		responseMsg.setSubject("");

		responseMsg.setBody("");

		packetID = String.valueOf(new Date().getTime());
		responseMsg.setPacketID(packetID);
		responseMsg.setType(Message.Type.headline);

		final DefaultPacketExtension pe = new DefaultPacketExtension(
				LOCATION_RECEIVED, NAMESPACE);
		pe.setValue(ID, receivedMsg.getPacketID());
		pe.setValue(STATUS, DELIVERED);
		responseMsg.addExtension(pe);
		String xml = responseMsg.toXML();
		CwLog.d(true, LOGTAG, xml);
		try {
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(responseMsg);
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendLocationDeliveredMsg()][XMPPException "
					+ x.getMessage() + "]");
		}
	}

	/**
	 * Reuses the received element with status typing and no id; the receiving processResponseMsg
	 * broadcasts it without changing stored state.
	 */
	public void sendTypingMsg() {

		String packetID;
		Message responseMsg;
		responseMsg = new Message();

		String from = SystemInfos.getInstance().getMyXmppJid();
		responseMsg.setFrom(from);

		String ta = SystemInfos.getInstance().getTaXmppJid();
		responseMsg.setTo(ta);
		responseMsg.setSubject("");
		responseMsg.setBody("");
		packetID = String.valueOf(new Date().getTime());
		responseMsg.setPacketID(packetID);
		responseMsg.setType(Message.Type.headline);

		final DefaultPacketExtension pe = new DefaultPacketExtension(
				RECEIVED, NAMESPACE);
		pe.setValue(STATUS, TYPING);
		responseMsg.addExtension(pe);

		String xml = responseMsg.toXML();

		CwLog.d(true, LOGTAG, xml);
		try {
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(responseMsg);
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException " + x.getMessage() + "]");
		}
	}

	/**
	 * <b>Type</b><br>
	 * Request|Send
	 * 
	 * @param receivedMsg
	 */
	private void sendDeliveredMsg(Message receivedMsg) {
		// Only packets carrying the request element (added by genMessage) get an ack; the reply is
		// a headline whose id field echoes the received packet id with the delivered status.
		if (receivedMsg.getExtension(REQUEST, NAMESPACE) == null) {
			return;
		}

		String packetID;
		Message responseMsg;
		responseMsg = new Message();
		responseMsg.setFrom(receivedMsg.getTo());
		responseMsg.setTo(receivedMsg.getFrom());
		responseMsg.setSubject("");
		responseMsg.setBody("");
		packetID = String.valueOf(new Date().getTime());
		responseMsg.setPacketID(packetID);
		responseMsg.setType(Message.Type.headline);

		final DefaultPacketExtension pe = new DefaultPacketExtension(
				RECEIVED, NAMESPACE);
		pe.setValue(ID, receivedMsg.getPacketID());
		pe.setValue(STATUS, DELIVERED);
		responseMsg.addExtension(pe);
		String xml = responseMsg.toXML();
		CwLog.d(true, LOGTAG, xml);
		try {
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(responseMsg);
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException " + x.getMessage() + "]");
		}
	}

	/**
	 * Sent as a chat packet, not a headline. The id field is the message time divided by 1000,
	 * e.g. 1234567890123 gives "1234567890", matching genMessage's seconds packet id. The local
	 * read state is updated after the attempt whether or not the send succeeded.
	 */
	public void sendReadResponse(CwMessage cwMsg) throws RemoteException {
		String packetID;
		Message responseMsg = new Message();
		responseMsg.setFrom(cwMsg.getTo());
		responseMsg.setTo(cwMsg.getFrom());
		responseMsg.setSubject("");
		responseMsg.setBody("");
		packetID = String.valueOf(new Date().getTime());
		responseMsg.setPacketID(packetID);
		responseMsg.setType(Message.Type.chat);

		final DefaultPacketExtension pe = new DefaultPacketExtension(
				RECEIVED, NAMESPACE);
		long time = cwMsg.getTime() / 1000;
		pe.setValue(ID, String.valueOf(time));
		pe.setValue(STATUS, READ);
		responseMsg.addExtension(pe);
		try {
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(responseMsg);
			mMessageProcessor.updateMessageRead(cwMsg.getId());
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException " + x.getMessage() + "]");
		}
	}

	/**
	 * Only type 3 starts a download; the file goes to the local voice directory as name plus
	 * ".amr". A non-empty result updates the extension in memory and under "msg_extension" in the
	 * store, then calls downloadCallBack, while an empty result calls nothing. Returns true once
	 * the download task has started.
	 */
	public boolean reDownloadVoiceFile(final CwMessage cwMsg,
			final IDownloadCallBack downloadCallBack) {
		boolean result = false;
		try {
			String msgBody = cwMsg.getBody();
			String url;
			int type = cwMsg.getType();

			switch (type) {
			case 3:
				url = UtilFuncs.decodeVoiceMessage(msgBody);
				final String fileName = UtilFuncs.getFileNameFromUrl(url);
				final String filePath = new StringBuilder(String.valueOf(SystemInfos
						.getInstance().getLocalVoiceFilePath())).append("/")
						.append(fileName).append(".amr").toString();
				CwLog.d(true, LOGTAG, new StringBuilder(
						"[后台下载音频][addMessage][url=").append(url).append("]")
						.append("filePath=").append(filePath).toString());

				ICallBack callBack = new ICallBack() {

					@Override
					public void onPostExecute(Object obj) {
						try {
							final String result = (String) obj;
							if (!result.equals("")) {
								cwMsg.setExtension(filePath);
								mMessageProcessor.updateMessageKeyValue(
										"msg_extension", filePath,
										cwMsg.getId());

								downloadCallBack.onPostExecute(filePath);
							}
						} catch (Exception e) {
							CwLog.e(e);
						}
					}

				};

				DownloadVoiceTask downloadTask = new DownloadVoiceTask(filePath,
						callBack);
				downloadTask.execute(new String[] { url });

				result = true;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	/**
	 * The sender is built as myId@service/android-<device>, and the recipient comes from a freshly
	 * made CwMessage. A stop command also clears LOCATION_HAS_START and mIsInLocationProgress
	 * before sending.
	 */
	public void sendLocationCommand(boolean isStart,
			boolean isRequestResponce) {
		try {
			CwMessage cwMsg = new CwMessage();
			Message readMsg = new Message();
			readMsg.setFrom(new StringBuilder(String.valueOf(LocalData
					.getInstance().getMyId()))
					.append("@")
					.append(
							SystemInfos.getInstance().getXmppService())
					.append("/android-").append(android.os.Build.DEVICE)
					.toString());
			readMsg.setTo(cwMsg.getTo());
			readMsg.setSubject("");
			readMsg.setBody("");
			String packetID = String.valueOf(new Date().getTime());
			readMsg.setPacketID(packetID);
			readMsg.setType(Message.Type.chat);

			final DefaultPacketExtension pe = new DefaultPacketExtension(
					TRACK, NAMESPACE);
			pe.setValue(TYPE, String.valueOf(LOCATION_COMMAND));

			if (isStart) {
				pe.setValue(COMMAND, LOCATION_COMMAND_START);
			} else {
				pe.setValue(COMMAND, LOCATION_COMMAND_STOP);
				LOCATION_HAS_START = false;
				mIsInLocationProgress = false;
			}
			readMsg.addExtension(pe);
			CwLog.d(true, LOGTAG, "sendLocationCommand:[ "
					+ readMsg.toXML() + " ]");

			try {
				if (!isConnectToServer()) {
					callForReconnect();
				}
				sendMessage(readMsg);

				// Only a start command that wants a response records its packet id and clears the
				// delivered flag before the watchdog starts, so an ack for an older start no
				// longer counts.
				if (isStart && isRequestResponce) {
					mLocationStartMsgId = readMsg.getPacketID();
					mIsLocationStartDelivered = false;

					// The watchdog checks the delivered flag at about 0, 5, 10 and 15 seconds and
					// exits quietly once it is set; after more than 15000 ms without it, listeners
					// get a LOCATION_UNRECEIVED message.
					new Thread(new Runnable() {

						@Override
						public void run() {
							long startTime = System.currentTimeMillis();
							long currentTime = 0;
							while (true) {
								currentTime = System.currentTimeMillis();

								if (mIsLocationStartDelivered) {
									return;
								}

								// 超过了规定时间仍没收到回复
								if (currentTime - startTime > 15000L) {
									break;
								}
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							CwMessage cwMsg = new CwMessage();
							cwMsg
									.setType(CwMessage.LOCATION_UNRECEIVED);
							beginBroadcastMessage(cwMsg);
						}
					}).start();
				}

			} catch (Exception x) {
				CwLog.e(true, LOGTAG,
						"[sendMessage()][XMPPException " + x.getMessage()
								+ "]");
			}
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}

	

	/**
	 * Addressed back to the requester, with ack set to the request's time and the chosen duration
	 * in the "time" field. A permit also sets mHasPermitLocation, and both answers mark location
	 * as in progress.
	 */
	public void sendLocationRepley(CwMessage cwMsg, boolean isPermit,
			int time) {
		try {
			Message readMsg = new Message();
			readMsg.setFrom(cwMsg.getTo());
			readMsg.setTo(cwMsg.getFrom());
			readMsg.setSubject("");
			readMsg.setBody("");
			String packetID = String.valueOf(new Date().getTime());
			readMsg.setPacketID(packetID);
			readMsg.setType(Message.Type.chat);

			final DefaultPacketExtension pe = new DefaultPacketExtension(
					TRACK, NAMESPACE);
			pe.setValue(TYPE, String.valueOf(LOCATION_REPLY));
			pe.setValue(ACK, String.valueOf(cwMsg.getTime()));
			pe.setValue("time", String.valueOf(time));

			if (isPermit) {
				pe.setValue(FEEDBACK, LOCATION_COMMAND_PERMIT);
				mHasPermitLocation = true;
			} else {
				pe.setValue(FEEDBACK, LOCATION_COMMAND_DENY);
			}
			 
			readMsg.addExtension(pe);
			CwLog.d(true, LOGTAG, "[sendLocationFeedback()][ "
					+ readMsg.toXML() + "]");
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(readMsg);
			mIsInLocationProgress = true;
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}

	/**
	 * A chat packet with subject "state" and an empty body; the receiving processMessage answers
	 * it with window signal 5.
	 */
	public void sendRequestForState() {
		try {
			CwMessage cwMsg = new CwMessage();
			Message readMsg = new Message();
			readMsg.setFrom(new StringBuilder(String.valueOf(LocalData
					.getInstance().getMyId()))
					.append("@")
					.append(
							SystemInfos.getInstance().getXmppService())
					.append("/android-").append(android.os.Build.DEVICE)
					.toString());
			readMsg.setTo(cwMsg.getTo());
			readMsg.setBody("");
			String packetID = String.valueOf(new Date().getTime());
			readMsg.setPacketID(packetID);
			readMsg.setType(Message.Type.chat);
			readMsg.setSubject("state"); // 请求的类型
			CwLog.d(true, "send Location msg：", readMsg.toXML());
			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(readMsg);
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}
	
	/**
	 * Type 0 starts the repeating variant; any other value sends a single "call" packet with body
	 * "1", which the receiver treats as clearing CwService.isCalling.
	 */
	public void sendCallRequest(int type){
		try {
			if(type == 0){
				sendCallRequest();
			}else{
				CwMessage cwMsg = new CwMessage();
				Message readMsg = new Message();
				String from = new StringBuilder(String.valueOf(LocalData
						.getInstance().getMyId()))
						.append("@")
						.append(
								SystemInfos.getInstance().getXmppService())
						.append("/android-").append(android.os.Build.DEVICE)
						.toString();
				readMsg.setFrom(from);
				readMsg.setTo(cwMsg.getTo());
				String body = "1";
				readMsg.setBody(body);
				String packetID = String.valueOf(new Date().getTime());
				readMsg.setPacketID(packetID);
				readMsg.setType(Message.Type.chat);
				readMsg.setSubject("call");
				CwLog.d(true, "send Location msg：", readMsg.toXML());
				if (!isConnectToServer()) {
					callForReconnect();
				}
				sendMessage(readMsg);
				
			}
			
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}
	
	/**
	 * Does nothing unless CwService.isCalling is set. It sends body "0", which raises window
	 * signal 6 on the receiver, then reposts itself on the service handler every 600000 ms (10
	 * minutes) until the flag is found cleared. Each external call posts its own runnable, so
	 * calling it during a running loop adds a second one.
	 */
	public void sendCallRequest(){
		try {
			if(CwService.isCalling){
				CwMessage cwMsg = new CwMessage();
				Message readMsg = new Message();
				String from = new StringBuilder(String.valueOf(LocalData
						.getInstance().getMyId()))
						.append("@")
						.append(
								SystemInfos.getInstance().getXmppService())
						.append("/android-").append(android.os.Build.DEVICE)
						.toString();
				readMsg.setFrom(from);
				readMsg.setTo(cwMsg.getTo());
				String body = "0";
				readMsg.setBody(body);
				String packetID = String.valueOf(new Date().getTime());
				readMsg.setPacketID(packetID);
				readMsg.setType(Message.Type.chat);
				readMsg.setSubject("call");
				CwLog.d(true, "send Location msg：", readMsg.toXML());
				if (!isConnectToServer()) {
					callForReconnect();
				}
				sendMessage(readMsg);
				if(CwService.isCalling){
					// 通话请求未结束时定时重发
					mService.mCwHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							
							sendCallRequest();
							
						}
				    	
				    }, 600000L);
				}
				
			}
			
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}
	
	
	

	/**
	 * Coordinates are written with String.valueOf(double) and parsed back with Double.parseDouble
	 * by the receiver; nothing here checks whether location sharing is active.
	 */
	public void sendLocationData(double mlatitude, double mlongitude) {
		try {
			CwMessage cwMsg = new CwMessage();
			Message readMsg = new Message();
			readMsg.setFrom(new StringBuilder(String.valueOf(LocalData
					.getInstance().getMyId()))
					.append("@")
					.append(
							SystemInfos.getInstance().getXmppService())
					.append("/android-").append(android.os.Build.DEVICE)
					.toString());
			readMsg.setTo(cwMsg.getTo());
			readMsg.setSubject("");
			readMsg.setBody("");
			String packetID = String.valueOf(new Date().getTime());
			readMsg.setPacketID(packetID);
			readMsg.setType(Message.Type.chat);

			final DefaultPacketExtension pe = new DefaultPacketExtension(
					TRACK, NAMESPACE);
			pe.setValue(TYPE, String.valueOf(LOCATION_DATA));
			pe.setValue(LONGITUDE, String.valueOf(mlongitude));
			pe.setValue(LATITUDE, String.valueOf(mlatitude));
			
			readMsg.addExtension(pe);
			CwLog.d(true, "send Location msg：", readMsg.toXML());

			if (!isConnectToServer()) {
				callForReconnect();
			}
			sendMessage(readMsg);
		} catch (Exception x) {
			CwLog.e(true, LOGTAG, "[sendMessage()][XMPPException "
					+ x.getMessage() + "]");
		}
	}

	
	

	/**
	 * The notification id is the hash of a fixed string, so a new location request replaces the
	 * previous notification; tapping it opens the Empty activity, and 7 is passed to
	 * sendNotification.
	 */
	private void notifyLocationRequest() {
		try {
			CharSequence tickerText = new StringBuilder(String.valueOf(SystemInfos
					.getInstance().getTaNickName())).append("给你发了定位请求")
					.toString();
			final CharSequence contentTitle = tickerText;
			final CharSequence contentText = tickerText;
			int id = "定位请求".hashCode();
			Notification notifi = new Notification(R.drawable.notify_icon,
					tickerText, System.currentTimeMillis());
			notifi.flags |= Notification.FLAG_AUTO_CANCEL;

			notifi.setLatestEventInfo(mService, contentTitle, contentText,
					makeEmptyIntent());
			
			mService.sendNotification(id, notifi, 7);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "notifyNewLetter");
		}
	}
	
	/**
	 * Request and cancellation share one id, so a cancellation replaces a pending request
	 * notification; tapping it opens MainScreen.
	 */
	private void notifyBreakupRequest(boolean isBreakup) {
		try {
			CharSequence tickerText;
			if (isBreakup) {
				tickerText = new StringBuilder(String.valueOf(SystemInfos
						.getInstance().getTaNickName())).append("给你提出分手请求")
						.toString();
			} else {
				tickerText = new StringBuilder(String.valueOf(SystemInfos
						.getInstance().getTaNickName())).append("取消了分手")
						.toString();
			}
			final CharSequence contentTitle = tickerText;
			final CharSequence contentText = tickerText;
			int id = "分手请求".hashCode();
			Notification notifi = new Notification(R.drawable.notify_icon,
					tickerText, System.currentTimeMillis());
			notifi.flags |= Notification.FLAG_AUTO_CANCEL;
			notifi.setLatestEventInfo(mService, contentTitle, contentText,
					makeMainIntent());
			mService.sendNotification(id, notifi, 7);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "notifyNewLetter");
		}
	}
	
	/**
	 * Uses its own fixed-hash id, opens MainScreen and also passes 7 to sendNotification.
	 */
	private void notifyMatchRequest(){
		try {
			String tickerText = "您已配对成功，请点击查看";
			final CharSequence contentTitle = tickerText;
			final CharSequence contentText = tickerText;
			int id = "配对请求".hashCode();
			Notification notifi = new Notification(R.drawable.notify_icon,
					tickerText, System.currentTimeMillis());
			notifi.flags |= Notification.FLAG_AUTO_CANCEL;
			notifi.setLatestEventInfo(mService, contentTitle, contentText,
					makeMainIntent());
			mService.sendNotification(id, notifi, 7);

		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "notifyNewLetter");
		}
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means every call for the same activity reuses one
	 * PendingIntent and updates its extras.
	 */
	private PendingIntent makeMainIntent() {
		Intent intent = new Intent(mService, MainScreen.class);

		PendingIntent contentIntent =
		        PendingIntent.getActivity(mService, 0, intent,
		                        PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	private PendingIntent makeEmptyIntent() {
		Intent intent = new Intent(mService, Empty.class);

		PendingIntent contentIntent =
		        PendingIntent.getActivity(mService, 0, intent,
		                        PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	/**
	 * Public flag mirrored for clients; see the writers in sendLocationRepley, sendLocationCommand
	 * and processTrackMsg.
	 */
	public boolean isInLocationProgress() {
		return mIsInLocationProgress;
	}

	/**
	 * Returns 0 until the partner has sent a LOCATION_DATA packet.
	 */
	public double getHerLastLatitude() throws RemoteException {
		return mHerLastLatitude;
	}

	public double getHerLastLongitude() throws RemoteException {
		return mHerLastLongitude;
	}

	/**
	 * A plain helper, not an AsyncTask: doInBackground is called directly by processMsg, and
	 * mDoBroadcast is true for live messages and false for offline ones.
	 */
	private class ProcessMsgTask {

		private boolean mDoBroadcast = false;

		public ProcessMsgTask(boolean doBroadcast) {
			CwLog.d(true, LOGTAG, "PreDownloadAsyncTask");
			mDoBroadcast = doBroadcast;
		}

		/**
		 * Does nothing when broadcasting is off or the message is null, so offline messages are
		 * stored without reaching listeners.
		 */
		private void broadcast(CwMessage cwMsg) {
			if (!mDoBroadcast || cwMsg == null) {
				return;
			}

			beginBroadcastMessage(cwMsg);
		}

		protected Boolean doInBackground(final CwMessage... params) {
			Boolean result = null;
			if (params != null) {
				try {
					final CwMessage cwMsg = params[0];
					String msgBody = cwMsg.getBody();
					String url;
					int type = cwMsg.getType();
					switch (type) {
					// Type 2 is broadcast before it is stored, and the method reports false.
					case 2:
						broadcast(cwMsg);
						
						if (mMessageProcessor != null) {
							mMessageProcessor.addReceivedMessage(cwMsg);
						}
						result = false;
						break;
					// Voice messages are stored and broadcast only from the download callback,
					// even when the download fails and the extension stays unset; a non-String
					// result means neither happens.
					case 3:
						url = UtilFuncs.decodeVoiceMessage(msgBody);
						CwLog.d(true, LOGTAG, new StringBuilder(
								"[后台下载音频][addMessage][url=").append(url).append(
								"]").toString());

						final String fileName = UtilFuncs
								.getFileNameFromUrl(url);
						final String filePath = new StringBuilder(String.valueOf(SystemInfos
								.getInstance().getLocalVoiceFilePath()))
								.append("/").append(fileName).append(".amr")
								.toString();
						// 异步下载语音文件
						ICallBack callBack = new ICallBack() {

							@Override
							public void onPostExecute(Object obj) {
								try {
									if (obj instanceof String) {
										final String bresult = (String) obj;
										if (!bresult.equals("")) {
											cwMsg.setExtension(filePath);
										} else {
											// 下载失败
											CwLog.d(true, LOGTAG, "download voice file failed!");
										}
										if (mMessageProcessor != null) {
											mMessageProcessor
													.addReceivedMessage(cwMsg);
										}
										broadcast(cwMsg);
									}
								} catch (Exception e) {
									CwLog.e(e);
								}
							}

						};

						DownloadVoiceTask downloadTask = new DownloadVoiceTask(
								filePath, callBack);
						downloadTask.execute(new String[] { url });

						result = true;
						break;
					// The body, with the break-up marker removed, must be a millisecond timestamp;
					// status 2, the expiry and the partner as break-up user are set, then the time
					// and the page info JSON are saved. A non-numeric body throws before anything
					// is saved.
					case 17:
						// 分手处理
					{
						PageModel pm = SystemInfos.getInstance()
								.getPageInfo();
						pm.setStatus(2);
						long breakupTime = Long.parseLong(cwMsg.getBody()
								.replace("<QBYBREAKUP/>", ""));
						pm.setExpireTime(new Date(breakupTime));
						pm.setBreakupUser(Long.parseLong(SystemInfos
								.getInstance().getTaId()));
						LocalData.getInstance().putLong(Constants.KEY_BREAKUP_TIME,
								breakupTime);
						LocalData.getInstance().putString(
								Constants.KEY_PAGE_INFO, pm.toJson());
						notifyBreakupRequest(true);
					}
						break;
					// Status goes back to 1 and the saved break-up time is reset to 0 before the
					// page info is saved again.
					case 18:
						// 取消分手
					{
						PageModel pm = SystemInfos.getInstance()
								.getPageInfo();
						pm.setStatus(1);
						LocalData.getInstance().putLong(Constants.KEY_BREAKUP_TIME,
								0L);
						LocalData.getInstance().putString(
								Constants.KEY_PAGE_INFO, pm.toJson());
						notifyBreakupRequest(false);
					}
						break;
					// The match flag is stored before the user is notified.
					case 19:
						// 配对成功
						LocalData.getInstance()
								.putBoolean("has_been_matched", true);
						
						notifyMatchRequest();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
			return result;
		}
	}

	/**
	 * Sends the "message_action" action with no extras so receivers refresh their message views.
	 */
	private void sendMessageNotify() {
		try {
			Intent intent = new Intent();
			intent.setAction("message_action");
			mService.sendBroadcast(intent);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * The id comes from "[Chat]" plus the partner nickname, so successive server notifications
	 * replace one another; a message_action broadcast goes out first, and 11 is passed to
	 * sendNotification.
	 */
	private void notifyNewNotification(String msgBody) {
		CwLog.d(true, LOGTAG, "[notifyNewNotification]");
		try {
			// 发送消息更新通知
			sendMessageNotify();
			String tickerText = "您有一条新通知";

			final CharSequence contentTitle = tickerText;
			final CharSequence contentText = msgBody;

			Notification notifi = new Notification(R.drawable.notify_icon,
					tickerText, System.currentTimeMillis());
			notifi.flags |= Notification.FLAG_AUTO_CANCEL;
			notifi.setLatestEventInfo(mService, contentTitle, contentText,
					makeMainIntent());
			int hashCode = ("[Chat]" + SystemInfos.getInstance()
			    		.getTaNickName()).hashCode();
			    	mService.sendNotification(hashCode, notifi, 11);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/*
	 * 开启定位
	 */
	void startLocation(){
		// Lazily creates the application-wide map manager with the API key from resources, enables
		// providers 1 and 0, and registers mLocationListener; start is called both before fetching
		// the location manager and after registering the listener.
		CwLog.d(true, "[location_in_service]", "location_start");
		CwApplication app = (CwApplication)mService.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(mService.getApplication());
			app.mBMapMan.init(mService.getResources().getString(R.string.maps_api_key), null);
        }
		app.mBMapMan.start();
		
		mLocationManager = app.mBMapMan.getLocationManager();
		if(mLocationManager != null){
			mLocationManager.enableProvider(1);
			mLocationManager.enableProvider(0);
		}
		
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        app.mBMapMan.start();
	}
	
	/*
	 * 停止定位
	 */
	void stopLocation(){
		// Requires the application's map manager to exist; it removes this listener and stops the
		// manager.
		CwLog.d(true, "[location_in_service]", "location_stop");
		CwApplication app = (CwApplication)mService.getApplication();
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		app.mBMapMan.stop();
	}

	/**
	 * Each fix goes to setMyLocation and on to the partner as a LOCATION_DATA packet.
	 */
	private LocationListener mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(final Location location) {
				setMyLocation(location);
			}
	};
	
	/**
	 * A null location is ignored, and send errors are logged rather than rethrown.
	 */
	private void setMyLocation(Location location){
		if(location != null){
			 try {
		            double latitude = location.getLatitude();
		            double longitude = location.getLongitude();
		            sendLocationData(latitude, longitude);
		             
		        } catch (Exception e) {
		            CwLog.e(e,LOGTAG,"[setMyLocation]");
		        }
		}
	}
}
