/*
 * Defines a Binder interface for a chat service and both ends of its cross-process call path. A
 * client gets an object from Stub.asInterface: inside the service's own process it is the Stub
 * implementation itself, otherwise it is a Proxy. Each Proxy method writes the interface token and
 * its arguments into a Parcel and calls transact with a fixed transaction code. Stub.onTransact
 * reads the arguments back in the same order, calls the matching abstract method and writes an
 * exception header followed by any return value. Write order in Proxy and read order in onTransact
 * must stay identical for every call, because nothing else labels the fields.
 */
package com.meldeto.service.aidl.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.meldeto.events.ICwMessageCallBack;
import com.meldeto.events.IDownloadCallBack;
import com.meldeto.service.xmpp.CwMessage;

import java.util.List;

/**
 * Every method declares RemoteException because, when reached through Proxy, the call crosses a
 * process boundary and the transaction can fail.
 */
public interface IChatAdapter extends IInterface {

	public abstract void addMessageListener(IMessageListener listener)
			throws RemoteException;

	public abstract void removeMessageListener(IMessageListener listener)
			throws RemoteException;

	public abstract boolean sendChatMessage(CwMessage chatMessage)
			throws RemoteException;

	public abstract boolean sendDatingMessage(CwMessage datingMessage)
			throws RemoteException;
	
	public abstract void sendReadResponse(CwMessage cwMessage) throws RemoteException;
	
	public abstract void sendLocationRepley(CwMessage cwMsg,boolean isPermit,int liveDuration) throws RemoteException;
	
	public abstract void sendLocationData(double my_latitute,double my_longitude) throws RemoteException;
	
	public abstract void sendLocationCommand(boolean begin,boolean isResponse) throws RemoteException;
	
	/**
	 * The callback is sent as a binder, so the implementation can call back into the caller's
	 * process; the boolean return travels as an int 1 or 0.
	 */
	public abstract boolean reDownloadVoiceFile(CwMessage oriCwMessage,IDownloadCallBack callBack) throws RemoteException;
	
	public abstract boolean isInLocationProgress() throws RemoteException;
	
	public abstract double getHerLastLatitude() throws RemoteException;
	
	public abstract double getHerLastLongitude() throws RemoteException;
	
	public abstract void sendTypingMsg() throws RemoteException;
	
	/**
	 * The reply carries no value for this call, so apart from an exception the only channel back
	 * to the caller is the callback binder.
	 */
	public abstract void sendCwMessage(CwMessage cwMessage,ICwMessageCallBack callBack) throws RemoteException;
	
	public abstract void sendSystemMessage(CwMessage cwMessage,ICwMessageCallBack callBack) throws RemoteException;
	
	/**
	 * The list travels as a typed list of CwMessage built with CwMessage.CREATOR, so each element
	 * is copied rather than shared.
	 */
	public abstract List<CwMessage> getMessageHistory() throws RemoteException;
	
	public abstract void callForReconnect() throws RemoteException;
	
	public abstract void sendRequestForState() throws RemoteException;
	
	public abstract void sendCallRequest(int requestType) throws RemoteException;

	/**
	 * Base class for the service-side implementation: subclasses supply the interface methods, and
	 * this class turns incoming transactions into calls on them.
	 */
	public static abstract class Stub extends Binder implements IChatAdapter {
		/**
		 * Every Proxy call writes this token first and every handled transaction checks it with
		 * enforceInterface, which throws SecurityException on a mismatch.
		 */
		private static final String DESCRIPTOR = "com.meldeto.service.aidl.xmpp.IChatAdapter";
		/**
		 * These codes are the wire contract between Proxy and Stub. Each value is unique here, and
		 * a client built against other values would reach the wrong method or the default branch.
		 */
		static final int TRANSACTION_addMessageListener = 1;
		static final int TRANSACTION_removeMessageListener = 2;
		static final int TRANSACTION_sendChatMessage = 3;
		static final int TRANSACTION_sendDatingMessage = 4;
		static final int TRANSACTION_sendReadResponse = 5;
		static final int TRANSACTION_sendLocationRepley = 6;
		static final int TRANSACTION_sendLocationData = 7;
		static final int TRANSACTION_sendLocationCommand = 8;
		static final int TRANSACTION_reDownloadVoiceFile = 9;
		static final int TRANSACTION_isInLocationProgress = 10;
		static final int TRANSACTION_getHerLastLatitude = 11;
		static final int TRANSACTION_getHerLastLongitude = 12;
		static final int TRANSACTION_sendTypingMsg = 13;
		static final int TRANSACTION_sendCwMessage = 14;
		static final int TRANSACTION_sendSystemMessage = 15;
		static final int TRANSACTION_getMessageHistory = 16;
		static final int TRANSACTION_callForReconnect = 17;
		static final int TRANSACTION_sendRequestForState = 18;
		static final int TRANSACTION_sendCallRequest = 19;

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
			// when the caller is in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null input gives null. A local Stub is returned as is, so calls run directly with no
		 * Parcel work. Any other binder is wrapped in a new Proxy that marshals each call.
		 */
		public static IChatAdapter asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return ((iin != null) && (iin instanceof IChatAdapter)) ? (IChatAdapter) iin : new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code handled below; any other code goes to Binder.onTransact,
		 * which returns false for codes it does not know.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result = true;
			// These two locals are shared by several cases below rather than declared per case.
			CwMessage cwMessage;
			IMessageListener listener;
			switch (code) {
				case TRANSACTION_sendCallRequest: {
					// enforceInterface must come before any read, because it consumes the token
					// that the Proxy wrote at the front of the Parcel; the int that follows is the
					// Proxy's requestType.
					data.enforceInterface(DESCRIPTOR);
					int requestType = data.readInt();
					sendCallRequest(requestType);
					// The exception header is written before any result, because Proxy calls
					// readException before reading a value.
					reply.writeNoException();
					break;
				}
				// A descriptor query carries no token, so nothing is enforced, and the reply holds
				// only the descriptor string with no exception header.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					break;
				case TRANSACTION_sendRequestForState: {
					data.enforceInterface(DESCRIPTOR);
					sendRequestForState();
					reply.writeNoException();
					break;
				}
				case TRANSACTION_callForReconnect: {
					data.enforceInterface(DESCRIPTOR);
					callForReconnect();
					reply.writeNoException();
					break;
				} 
				case TRANSACTION_getMessageHistory: {
					data.enforceInterface(DESCRIPTOR);
					List<CwMessage> result_getMessageHistory = getMessageHistory();
					reply.writeNoException();
					// A null list is written as a null marker and comes back as null from
					// createTypedArrayList; an empty list arrives as an empty list.
					reply.writeTypedList(result_getMessageHistory);
					break;
				} 
				case TRANSACTION_sendSystemMessage: {
					data.enforceInterface(DESCRIPTOR);
					CwMessage _arg0_sendSystemMessage;
					// Parcelable arguments are preceded by a presence flag. For example, a Proxy
					// given a null message writes 0, so null reaches the implementation and no
					// body is read.
					if(data.readInt() != 0){
						_arg0_sendSystemMessage = CwMessage.CREATOR.createFromParcel(data);
					}else {
						_arg0_sendSystemMessage = null;
						
					}
					// A null binder gives a null callback. A binder from another process is
					// wrapped, so callbacks made by the implementation cross back to the caller.
					ICwMessageCallBack callBack = ICwMessageCallBack.Stub.asInterface(data.readStrongBinder());
					sendSystemMessage(_arg0_sendSystemMessage, callBack);
					reply.writeNoException();
					break;
				} 
				case TRANSACTION_sendCwMessage: {
					data.enforceInterface(DESCRIPTOR);
					CwMessage cwMessage_sendCwMessage;
					if(data.readInt() != 0){
						cwMessage_sendCwMessage = CwMessage.CREATOR.createFromParcel(data);
					}else {
						cwMessage_sendCwMessage = null;
						
					}
					ICwMessageCallBack callBack = ICwMessageCallBack.Stub.asInterface(data.readStrongBinder());
					sendCwMessage(cwMessage_sendCwMessage, callBack);
					reply.writeNoException();
					break;
				} 
				case TRANSACTION_sendTypingMsg: {
					data.enforceInterface(DESCRIPTOR);
					sendTypingMsg();
					reply.writeNoException();
					break;
				} 
				case TRANSACTION_getHerLastLongitude: {
					data.enforceInterface(DESCRIPTOR);
					double _result_getHerLastLongitude = getHerLastLongitude();
					reply.writeNoException();
					reply.writeDouble(_result_getHerLastLongitude);
					break;
				} 
				case TRANSACTION_getHerLastLatitude: {
					data.enforceInterface(DESCRIPTOR);
					double _result_getHerLastLatitude = getHerLastLatitude();
					reply.writeNoException();
					reply.writeDouble(_result_getHerLastLatitude);
					break;
				}
				case TRANSACTION_isInLocationProgress: {
					data.enforceInterface(DESCRIPTOR);
					// Booleans are sent as ints, 1 for true and 0 for false, and the Proxy treats
					// any non-zero value as true.
					boolean _result_isInLocationProgress = this.isInLocationProgress();
					reply.writeNoException();
					reply.writeInt(_result_isInLocationProgress ? 1 : 0);
					break;
				} 
				case TRANSACTION_reDownloadVoiceFile: {
					data.enforceInterface(DESCRIPTOR);
					// Same presence-flag convention as above, written as a conditional; the
					// message is read before the callback binder, matching the Proxy's write
					// order.
					cwMessage = data.readInt() != 0 ? CwMessage.CREATOR.createFromParcel(data) : null;
					IDownloadCallBack callBack = IDownloadCallBack.Stub.asInterface(data.readStrongBinder());
					boolean _result_reDownloadVoiceFile =  this.reDownloadVoiceFile(cwMessage, callBack);
					reply.writeNoException();
					reply.writeInt(_result_reDownloadVoiceFile ? 1 : 0);
					break;
				} 
				case TRANSACTION_sendLocationCommand: {
					data.enforceInterface(DESCRIPTOR);
					// Any non-zero int counts as true, so a stray 2 would still start the command;
					// the two flags must be read in the order begin, then isResponse.
					boolean beginCommand = data.readInt() == 0 ? false : true;
					boolean isResponse = data.readInt() == 0 ? false : true;
					this.sendLocationCommand(beginCommand, isResponse);
					reply.writeNoException();
					break;
				} 
				case TRANSACTION_sendLocationData: {
					data.enforceInterface(DESCRIPTOR);
					// Latitude is read before longitude to match the Proxy. Both are doubles, so
					// swapping the order on one side would silently swap the coordinates.
					double my_latitute = data.readDouble();
					double my_longitude = data.readDouble();
					this.sendLocationData(my_latitute, my_longitude);
					reply.writeNoException();
					break;
				}
				case TRANSACTION_sendLocationRepley: {
					data.enforceInterface(DESCRIPTOR);
					
					// The fields come in the order message flag and body, permit flag, then
					// duration; the duration int is passed on unchanged.
					cwMessage = data.readInt() != 0 ? CwMessage.CREATOR.createFromParcel(data) : null;
					boolean isPermit = data.readInt() != 0 ? true : false;
					int liveDuration = data.readInt();
					this.sendLocationRepley(cwMessage, isPermit,liveDuration);
					reply.writeNoException();
					break;
				}
				case TRANSACTION_sendReadResponse: {
					data.enforceInterface(DESCRIPTOR);
					
					cwMessage = data.readInt() != 0 ? CwMessage.CREATOR.createFromParcel(data) : null;
					this.sendReadResponse(cwMessage);
					reply.writeNoException();
					break;
				}
				case TRANSACTION_addMessageListener: {
					data.enforceInterface(DESCRIPTOR);
					// A caller passing null arrives here as a null listener and is handed to
					// addMessageListener as is.
					listener = IMessageListener.Stub.asInterface(data.readStrongBinder());
					addMessageListener(listener);
					reply.writeNoException();
					break;
				}
				case TRANSACTION_removeMessageListener: {
					data.enforceInterface(DESCRIPTOR);
					listener = IMessageListener.Stub.asInterface(data.readStrongBinder());
					removeMessageListener(listener);
					reply.writeNoException();
					break;
				}
				case TRANSACTION_sendChatMessage: {
					data.enforceInterface(DESCRIPTOR);
					CwMessage _arg0_sendChatMessage;
					if (data.readInt() != 0) {
						_arg0_sendChatMessage = CwMessage.CREATOR.createFromParcel(data);
					} else {
						_arg0_sendChatMessage = null;
					}
					
					// The boolean result is written after the exception header as 1 or 0, which
					// the Proxy reads back with readInt.
					boolean _result_sendChatMessage = sendChatMessage(_arg0_sendChatMessage);
					reply.writeNoException();
					reply.writeInt(_result_sendChatMessage ? 1 : 0);
	
					break;
				}
				case TRANSACTION_sendDatingMessage: {
					data.enforceInterface(DESCRIPTOR);
					
					CwMessage _arg0_sendDatingMessage;
					if (data.readInt() != 0) {
						_arg0_sendDatingMessage = CwMessage.CREATOR.createFromParcel(data);
					} else {
						_arg0_sendDatingMessage = null;
					}
					
					boolean _result_sendDatingMessage = sendDatingMessage(_arg0_sendDatingMessage);
					
					reply.writeNoException();
					reply.writeInt(_result_sendDatingMessage ? 1 : 0);
					
					break;
				}
				default:
					// Unknown codes fall through to Binder, so a newly added method needs a case
					// here as well as a constant and a Proxy method.
					result = super.onTransact(code, data, reply, flags);
					break;
			}
			return result;
		}

		/**
		 * Client-side stub. Each method takes two pooled Parcels, writes the token and arguments,
		 * makes a synchronous transact with flags 0, rethrows any remote exception, reads the
		 * result and recycles both Parcels in finally.
		 */
		private static class Proxy implements IChatAdapter {
			/**
			 * The binder of the remote Stub; every call goes through it and the Proxy keeps no
			 * other state.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder rather than this object, so passing the Proxy on to
				// another process hands over the real service binder.
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return Stub.DESCRIPTOR;
			}

			public void addMessageListener(IMessageListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// A null listener is sent as a null binder, which the Stub turns back into
					// null.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(Stub.TRANSACTION_addMessageListener, data, reply, 0);
					// readException rethrows an exception recorded by the service side; on success
					// it consumes the header written by writeNoException.
					reply.readException();
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void removeMessageListener(IMessageListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(Stub.TRANSACTION_removeMessageListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean sendChatMessage(CwMessage message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				boolean _result;
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// The flag 1 tells the Stub that a CwMessage body follows; 0 means null and
					// nothing follows.
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(Stub.TRANSACTION_sendChatMessage, data, reply, 0);
					reply.readException();
					// Any non-zero int means true, matching the 1 or 0 the Stub writes.
					_result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public boolean sendDatingMessage(CwMessage message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				boolean _result;
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The constant is reachable without the Stub prefix because Proxy is nested
					// inside Stub.
					this.mRemote.transact(TRANSACTION_sendDatingMessage, data, reply, 0);
					reply.readException();
					_result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public void sendReadResponse(CwMessage cwMessage) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					if (cwMessage != null) {
						data.writeInt(1);
						cwMessage.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_sendReadResponse, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void sendLocationRepley(CwMessage cwMsg, boolean permit,
					int liveDuration) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					if (cwMsg != null) {
						data.writeInt(1);
						cwMsg.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The permit flag and duration follow the message, in the order the Stub reads
					// them.
					data.writeInt(permit ? 1 : 0);
					data.writeInt(liveDuration);
					this.mRemote.transact(TRANSACTION_sendLocationRepley, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			public void sendLocationData(double my_latitute,double my_longitude) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeDouble(my_latitute);
					data.writeDouble(my_longitude);
					this.mRemote.transact(TRANSACTION_sendLocationData, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void sendLocationCommand(boolean begin, boolean isResponse) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeInt(begin ? 1 : 0);
					data.writeInt(isResponse ? 1 : 0);
					this.mRemote.transact(TRANSACTION_sendLocationCommand, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			public boolean reDownloadVoiceFile(CwMessage oriCwMessage,IDownloadCallBack callBack) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					
					if(oriCwMessage != null){
						data.writeInt(1);
						oriCwMessage.writeToParcel(data, 0);
					}else {
						data.writeInt(0);
					}
					
					// The callback is passed by reference as a binder, not copied, so the service
					// can invoke it later in this process.
					data.writeStrongBinder(callBack!=null ? callBack.asBinder() : null);
					
					this.mRemote.transact(TRANSACTION_reDownloadVoiceFile, data, reply, 0);
					reply.readException();
					_result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
			
			
			public boolean isInLocationProgress() throws RemoteException {
				boolean isIn;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					
					// Only the token is sent; the whole answer comes back in the reply.
					this.mRemote.transact(TRANSACTION_isInLocationProgress, data, reply, 0);
					reply.readException();
					// Decoded the same way the Stub encodes it: 0 is false and anything else is
					// true.
					isIn = reply.readInt() == 0 ? false : true;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return isIn;
			}
			
			public double getHerLastLatitude() throws RemoteException {
				double latitude;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					
					this.mRemote.transact(TRANSACTION_getHerLastLatitude, data, reply, 0);
					reply.readException();
					// The double is read only after readException has consumed the header, because
					// the Stub writes the value after it.
					latitude = reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return latitude;
			}
			
			public double getHerLastLongitude() throws RemoteException {
				double longitude;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					
					this.mRemote.transact(TRANSACTION_getHerLastLongitude, data, reply, 0);
					reply.readException();
					longitude = reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return longitude;
			}

			@Override
			public void sendTypingMsg() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// No arguments follow the token; the call still waits for a reply so that
					// remote exceptions surface here.
					this.mRemote.transact(TRANSACTION_sendTypingMsg, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendCwMessage(CwMessage message, ICwMessageCallBack callBack)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The callback is written after the message, matching the Stub, which reads
					// the message before calling readStrongBinder.
					data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
					this.mRemote.transact(TRANSACTION_sendCwMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void sendSystemMessage(CwMessage message,
					ICwMessageCallBack callBack) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Same layout as sendCwMessage, but under its own transaction code, so the
					// Stub routes it to sendSystemMessage.
					data.writeStrongBinder(callBack != null ? callBack.asBinder() : null);
					this.mRemote.transact(TRANSACTION_sendSystemMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<CwMessage> getMessageHistory() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<CwMessage> _result;
				
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getMessageHistory, data, reply, 0);
					reply.readException();
					// Builds a new ArrayList from CwMessage.CREATOR, giving null when the service
					// returned null and a fresh copy of each element otherwise.
					_result = reply.createTypedArrayList(CwMessage.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return _result;
			}

			@Override
			public void callForReconnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// The reply is still read, so a failure raised by the service side is rethrown
					// to the caller.
					this.mRemote.transact(TRANSACTION_callForReconnect, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendRequestForState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					
					// The call sends no arguments and receives no value; only an exception can
					// come back.
					this.mRemote.transact(TRANSACTION_sendRequestForState, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public void sendCallRequest(int requestType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					// The int is sent unchanged, and the Stub passes it to sendCallRequest as is;
					// its meaning is left to the implementation.
					data.writeInt(requestType);
					this.mRemote.transact(TRANSACTION_sendCallRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
				
			}
		}
	}
}
