/*
 * Models one XMPP chat message as an Android Parcelable, built with local defaults, from stored
 * values, from a Smack Message or from a Parcel. Each constructor first resets every field to
 * empty strings, zeros and -1 for direction, then fills them inside a try so a failure is logged
 * and leaves those defaults. Times are kept as strings of seconds, and ids are usually the time
 * followed by the direction digit that isMsgSend decides from the addresses.
 */
package com.meldeto.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.data.SystemInfos;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.util.Date;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class CwMessage implements Parcelable{
	
	public static final String LOGTAG = "[CwMessage]";
	
	/**
	 * Passed to CwLog.d in getTime to switch its debug output; false here.
	 */
	private final boolean isLog = false;
	
	/**
	 * Direction values stored in mIsReceive and appended to the time to form ids; MSG_SEND, being
	 * 0, also serves as the no-request value of mHasRequest.
	 */
	public static final int		MSG_SEND           = 0;
	public static final int		MSG_RECEIVED       = 1;
	
	public static final int		MSG_HASSEP		   = 1;
	public static final int		MSG_HASREQUEST		= 1;
	
	// 定位自定义类型
	public static final int LOCATION = 100; // 已接收到位置
	public static final int LOCATION_UNRECEIVED = 101; // 未响应
	
	private int mMessageType;
	private String mBody;
	private String mSubject;
	private String mTo;
	private String mFrom;
	private String mId;
	private String mExtension;
	private String mTime;
	private int mSendState;
	private int mIsReceive;	// 是否是接收到的消息，为0则为发送出去的消息
	private int mHasRequest;
	private int mHasSep;
	
	//保存经纬度
	private double mLatitude; //纬度
	private double mLongitude; //经度
	private String mLocationCommand;//保存命令的具体名称
	
	/**
	 * Values for mMessageType; the Message constructor sets ERROR, CHAT, NORMAL or RESPONSE itself
	 * and otherwise takes what UtilFuncs.getMsgTypeFromBody returns.
	 */
	public static final class MSG_TYPE {
		public static final int		UNKNOWN			 = 0;
		public static final int		POSITION         = 1;
		public static final int		TEXT			 = 2;
		public static final int		VOICE			 = 3;
		public static final int		RESPONSE		 = 4;
		public static final int		LETTER			 = 5;
		public static final int		EVENT			 = 6;
		public static final int		LOCATION		 = 7;
		public static final int		NOTIFY 		   = 11;
		public static final int		CHAT             = 12;
		public static final int		ERROR            = 13;
		public static final int		NORMAL           = 14;
		public static final int		SYSTEM_RELOGIN   = 15;       //有人在异地登陆。。。系统提示 ，对外
		public static final int		SYSTEM_NEWEVENT  = 16;       //系统发的新消息，提示新闻发表
		public static final int		BREAKUP			 = 17;		 //分手
		public static final int		BREAKUP_CANCEL   = 18;		//取消分手
		public static final int 	MATCH_SUCCESS = 19; //匹配成功
	}
	
	/**
	 * Values for mSendState; receipt packets map to DELIVERED, READ or TYPING, and new local
	 * messages start as UNSEND.
	 */
	public static final class MessageState {
	    public static final int REMOVED                 = -103;

	    public static final int SENDING                 = 100;
	    public static final int SENDED                  = 101;
	    public static final int UNSEND                  = 102;
	    public static final int DELIVERED               = 104;
	    public static final int READ                    = 105;
	    public static final int TYPING                  = 106;
	}
	
	public static final Parcelable.Creator<CwMessage> CREATOR = new Parcelable.Creator<CwMessage>() {
		public CwMessage createFromParcel(Parcel source) {
			return new CwMessage(source);
		}
		public CwMessage[] newArray(int size) {
			return new CwMessage[size];
		}
	};
	
	/**
	 * Creates a message to the partner's JID from this user's JID, stamped with the current time
	 * in seconds.
	 */
	public CwMessage(){
		mHasRequest = MSG_SEND;
		mBody = "";
		mSubject = "";
		mTo = "";
		mFrom = "";
		mId = "";
		mTime = "";
		mExtension = "";
		mIsReceive = -1;
		mHasSep = 0;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mLocationCommand = "";
		try {
			mMessageType = MSG_TYPE.UNKNOWN;
			// Addresses must be set before isMsgSend runs below, since it tests their prefixes.
			mTo = SystemInfos.getInstance().getTaXmppJid();
			mFrom = SystemInfos.getInstance().getMyXmppJid();
			mBody = "";
			mSubject = "";
			mExtension = "";
			mTime = convertTimeToStr(new Date().getTime());			
			mSendState = MessageState.UNSEND;
			if (isMsgSend())
				mIsReceive = MSG_SEND;
			else
				mIsReceive = MSG_RECEIVED;
			  
			// The id joins time and direction digit as text, e.g. time "1234567890" for a sent
			// message gives "12345678900".
			mId = mTime + mIsReceive;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Restores a message from stored values, taking the id as given. A null dateLine throws at the
	 * length check, so only the type is set and the other fields keep their reset values.
	 */
	public CwMessage(String id, String dateLine, String from, String to, String body, 
			String extension, int type, int state){
		mHasRequest = MSG_SEND;
		mBody = "";
		mSubject = "";
		mTo = "";
		mFrom = "";
		mId = "";
		mTime = "";
		mExtension = "";
		mIsReceive = -1;
		mHasSep = 0;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mLocationCommand = "";
		try {
			mMessageType = type;
			
			//将dateLine统一成10位秒
			if (dateLine.length() == 13)
				mTime = dateLine.substring(0, 10);
			else
				mTime = dateLine;
			
			mFrom = from;
			mTo = to;
			mBody = body;
			mExtension = extension;			
			mSendState = state;
			if (isMsgSend())
				mIsReceive = MSG_SEND;
			else
				mIsReceive = MSG_RECEIVED;
			mId = id;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Converts a received Smack packet; a null message becomes an UNKNOWN message with default
	 * fields.
	 */
	public CwMessage(Message message){
		mHasRequest = MSG_SEND;
		mBody = "";
		mSubject = "";
		mTo = "";
		mFrom = "";
		mId = "";
		mTime = "";
		mExtension = "";
		mIsReceive = -1;
		mHasSep = 0;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mLocationCommand = "";
		try {
			if (message == null) {
				mMessageType = MSG_TYPE.UNKNOWN;
				return;
			}
			switch (message.getType()) {
			case error:
				mMessageType = MSG_TYPE.ERROR;
				break;
			case chat:
				mMessageType = MSG_TYPE.CHAT;
				break;
			case normal:
				mMessageType = MSG_TYPE.NORMAL;
				break;
			// Any other packet type, such as groupchat or headline, is treated as NORMAL.
			default:
				mMessageType = MSG_TYPE.NORMAL;
				break;
			}
			if(message.getExtension("request", ChatAdapter.NAMESPACE) != null)
				mHasRequest = MSG_HASREQUEST;
			mTo = message.getTo();
			mFrom = message.getFrom();
			
			mBody = message.getBody();
			// The separator marker is stripped from the body and remembered in mHasSep instead.
			if(mBody != null && !"".equals(mBody) && mBody.contains("<QBYSEP/>")){
				mHasSep = MSG_HASSEP;
				mBody = mBody.replace("<QBYSEP/>", "");
			}
			mSubject = message.getSubject();
			// Chat messages whose body is not the empty string get their type from the body text.
			if (mMessageType == MSG_TYPE.CHAT && !"".equals(mBody)){
				mMessageType = UtilFuncs.getMsgTypeFromBody(mBody);				
			}
			// A receipt extension makes this a RESPONSE whatever type was found above; a missing
			// status value throws and is logged, leaving time and id empty.
			DefaultPacketExtension extension = (DefaultPacketExtension)message.getExtension("received",ChatAdapter.NAMESPACE);
			if (extension != null){
				mMessageType = MSG_TYPE.RESPONSE;
				String status = extension.getValue("status");
				if (status.equals("delivered")){
					mSendState = MessageState.DELIVERED;					
				}else if (status.equals("read")){
					mSendState = MessageState.READ;									
				}else if (status.equals("typing")) {				
					// Typing notices clear the id and return before any time is read.
					mSendState = MessageState.TYPING;
					mId = "";
					return;
				}
											
				// Delivered, read and unrecognised statuses read the time from the extension's id
				// value; an unrecognised one leaves mSendState at 0.
				mTime = extension.getValue("id");
				if (mTime == null){
					CwLog.e(new Exception("mTime is null when init a CwMessage"));
					return;
				}
				//不管是秒，还是毫秒，都统一成秒来计数
				if (mTime.length() == 13)
					mTime = mTime.substring(0, 10);
				
				// The id ends with MSG_SEND, the same time-plus-0 form the default constructor
				// builds for sent messages, e.g. "1234567890" gives "12345678900".
				mId = mTime + MSG_SEND;
			}else{
				// use message id as the message space time
				mTime = message.getPacketID();
				// When the packet has no id, the current time divided by 1000 supplies seconds
				// instead, so mTime is not null past this point.
				if (mTime == null)
					mTime = String
							.valueOf(new Date().getTime()/1000);
				
				if (isMsgSend())
					mIsReceive = MSG_SEND;
				else
					mIsReceive = MSG_RECEIVED;
				
				mId = mTime + mIsReceive;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	public CwMessage(Parcel source){
		mHasRequest = MSG_SEND;
		mBody = "";
		mSubject = "";
		mTo = "";
		mFrom = "";
		mId = "";
		mTime = "";
		mExtension = "";
		mIsReceive = -1;
		mHasSep = 0;
		mLatitude = 0.0;
		mLongitude = 0.0;
		mLocationCommand = "";
		try {
			
			if (source == null) {
				mMessageType = MSG_TYPE.UNKNOWN;
				return;
			}
			mMessageType = source.readInt();
			mBody = source.readString();
			mSubject = source.readString();
			mTo = source.readString();
			mFrom = source.readString();
			mId = source.readString();
			mExtension = source.readString();
			mSendState = source.readInt();
			mIsReceive = source.readInt();
			mTime = source.readString();
			mHasRequest = source.readInt();
			mHasSep = source.readInt();
			mLatitude = source.readDouble();
			mLongitude = source.readDouble();
			mLocationCommand = source.readString();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * True only when the sender starts with this user's id and the recipient with the partner's
	 * id; a null address or any other exception yields false, so the message counts as received.
	 */
	private boolean isMsgSend(){
		try {
			if (mFrom.startsWith(SystemInfos.getInstance().getMyId())
					&& mTo.startsWith(SystemInfos.getInstance().getTaId()))
				return true;
		} catch (Exception e) {
			CwLog.e(e);
		}
		return false;
	}
	
	/**
	 * Integer division turns milliseconds into whole seconds, e.g. 1234567890123 becomes
	 * "1234567890".
	 */
	private String convertTimeToStr(long time) {
		return String.valueOf(time/1000);
	}
	
	/**
	 * Converts the stored seconds back to milliseconds, e.g. "1234567890" gives 1234567890000; an
	 * empty or non-numeric time falls back to the current time.
	 */
	public long getTime(){
		try {
			CwLog.d(isLog, LOGTAG, "getTime()::mTime=" + mTime);
			long num =Long.valueOf(mTime);
			return num*1000;
		} catch (Exception e) {
			CwLog.e(e);
			return new Date().getTime();
		}
	}
	
	public int describeContents() {
		return 0;
	}
	public String getBody(){
		return mBody;
	}
	public void setBody(String body){
		mBody = body;
	}
	public int getType(){
		return mMessageType;
	}
	public void setType(int type){
		mMessageType = type;
		
	}
	public String getSubject(){
		return mSubject;
	}
	public void setSubject(String subject){
		mSubject = subject;
	}
	public String getTo(){
		return mTo;
	}
	public void setTo(String to){
		mTo = to;
	}
	public String getFrom(){
		return mFrom;
	}
	public void setFrom(String from){
		mFrom = from;
	}
	public String getId(){
		return mId;
	}
	public void setId(String id){
		mId = id;
	}
	public String getExtension(){
		return mExtension;
	}
	public void setExtension(String Extension){
		mExtension = Extension;
	}
	public int getSendState(){
		return mSendState;
	}
	public void setSendState(int sendState){
		mSendState = sendState;
	}
	public int getIsReceive(){
		return mIsReceive;
	}
	public int getHasRequest(){
		return mHasRequest;
	}
	public void setHasSep(int hasSep){
		mHasSep = hasSep;
	}
	public int getHasSep(){
		return mHasSep;
	}
	//经纬度
	public void setLatitude(double latitude){
		mLatitude = latitude;
	}
	public double getLatitude(){
		return mLatitude;
	}
	public void setLongitude(double longitude){
		mLongitude = longitude;
	}
	public double getLongitude(){
		return mLongitude;
	}
	
	public String getLocationCommand(){
		return mLocationCommand;
	}
	
	public void setLocationCommand(String command){
		mLocationCommand = command;
	}
	/**
	 * Writes fields in the order the Parcel constructor reads them; a null destination writes
	 * nothing.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null)
			return;
		try {
			dest.writeInt(mMessageType);
			dest.writeString(mBody);
			dest.writeString(mSubject);
			dest.writeString(mTo);
			dest.writeString(mFrom);
			dest.writeString(mId);
			dest.writeString(mExtension);
			dest.writeInt(mSendState);
			dest.writeInt(mIsReceive);
			dest.writeString(mTime);
			dest.writeInt(mHasRequest);
			dest.writeInt(mHasSep);
			dest.writeDouble(mLatitude);
			dest.writeDouble(mLongitude);
			dest.writeString(mLocationCommand);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
