/*
 * Binder interface for delivering one CwMessage to a callback, possibly in another process. Stub
 * is the receiving side: it unmarshals the message in onTransact and calls onPostExecute. Proxy is
 * the sending side, used when asInterface is given a remote binder. Both sides must agree on the
 * descriptor string, the transaction code, and the layout of an int presence flag followed by the
 * message's own parcel data.
 */
package com.meldeto.events;

import android.os.IInterface;
import android.os.RemoteException;

import com.meldeto.service.xmpp.CwMessage;

	public interface ICwMessageCallBack extends IInterface {
    
	    /**
	     * onPostExecute
	     */
	    public void onPostExecute(CwMessage cwMsg) throws RemoteException;

	    /** Local-side IPC implementation stub class. */
	    public static abstract class Stub extends android.os.Binder implements com.meldeto.events.ICwMessageCallBack {
	        /**
	         * Interface token that the proxy writes and enforceInterface checks; both ends must
	         * use the same string.
	         */
	        private static final java.lang.String DESCRIPTOR = "com.meldeto.events.ICwMessageCallBack";
	        /** Construct the stub at attach it to the interface. */
	        public Stub() {
	            this.attachInterface(this, DESCRIPTOR);
	        }
	        
	        /**
	         * Cast an IBinder object into an com.meldeto.events.ICwMessageCallBack interface,
	         * generating a proxy if needed.
	         */
	        public static com.meldeto.events.ICwMessageCallBack asInterface(android.os.IBinder obj) {
	            if ((obj == null)) {
	                return null;
	            }
	            // A binder that lives in this process returns the Stub itself, so calls skip
	            // marshalling; any other binder is wrapped in a Proxy.
	            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	            if (((iin != null) && (iin instanceof com.meldeto.events.ICwMessageCallBack))) {
	                return ((com.meldeto.events.ICwMessageCallBack) iin);
	            }
	            return new com.meldeto.events.ICwMessageCallBack.Stub.Proxy(obj);
	        }
	        
	        @Override
	        public android.os.IBinder asBinder() {
	            return this;
	        }

	        @Override
	        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {                       
	            switch (code) {
	            // Answers the binder framework's standard descriptor query.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_onPostExecute: {
	                data.enforceInterface(DESCRIPTOR);
	                
	                CwMessage msg = null;
	                // A flag of 0 means the sender passed null, so onPostExecute receives null; 1
	                // means a CwMessage follows.
	                if(data.readInt()!=0)
	                {
	                	msg = CwMessage.CREATOR.createFromParcel(data);
	                }
	                onPostExecute(msg);
	                // Tells the proxy that no exception occurred, matching its readException call.
	                reply.writeNoException();
	                return true;
	            }
	            }
	            // Unknown codes fall through to Binder's default handling.
	            return super.onTransact(code, data, reply, flags);
	        }
	        
	        private static class Proxy implements com.meldeto.events.ICwMessageCallBack {
	            private android.os.IBinder mRemote;
	            Proxy(android.os.IBinder remote) {
	                mRemote = remote;
	            }
	            public android.os.IBinder asBinder() {
	                return mRemote;
	            }
	            public java.lang.String getInterfaceDescriptor() {
	                return DESCRIPTOR;
	            }

	            
	            public void onPostExecute(CwMessage cwMsg) throws android.os.RemoteException {
	                android.os.Parcel _data = android.os.Parcel.obtain();
	                android.os.Parcel _reply = android.os.Parcel.obtain();
	                try {
	                    _data.writeInterfaceToken(DESCRIPTOR);
	                    if((cwMsg!=null)){
	                    	_data.writeInt(1);
	                    	cwMsg.writeToParcel(_data, 0);
	                    }
	                    else
	                    {
	                    	_data.writeInt(0);
	                    }
	                    // Flags of 0 make this a blocking two-way call, so readException can
	                    // rethrow an exception raised on the remote side.
	                    mRemote.transact(Stub.TRANSACTION_onPostExecute, _data, _reply, 0);
	                    _reply.readException();//异常捕捉
	                }
	                finally {
	                    // Both parcels are returned to the pool even when transact or
	                    // readException throws.
	                    _reply.recycle();
	                    _data.recycle();
	                }
	            }
	        }
	        /**
	         * Code of the single method, shared by Stub and Proxy; it must change on both ends or
	         * not at all.
	         */
	        static final int TRANSACTION_onPostExecute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	    }
	}
