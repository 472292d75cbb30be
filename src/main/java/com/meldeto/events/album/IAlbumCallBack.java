/*
 * Binder interface for passing an album list to a callback that may live in another process. Stub
 * is the receiving side: onTransact checks the interface token, unpacks the list and calls
 * onPostExecute. Proxy is the sending side: it packs the list into a Parcel and transacts
 * synchronously. asInterface returns the local object when the binder lives in this process and
 * wraps it in a Proxy otherwise. Both sides must agree on DESCRIPTOR and on the transaction code.
 */
package com.meldeto.events.album;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAlbumCallBack extends IInterface
{
	public void onPostExecute(List result) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IAlbumCallBack
	{
		
		/**
		 * The proxy writes this token and the stub checks it with enforceInterface; if it changes
		 * on one side only, every call is rejected.
		 */
		private static final String DESCRIPTOR = "com.meldeto.events.album.IAlbumCallBack";
		
		 /** Construct the stub and attach it to the interface. */
	    public Stub()
	    {
	        // Registers this object so that queryLocalInterface on the same binder returns it,
	        // which lets asInterface skip the proxy within one process.
	        this.attachInterface(this, DESCRIPTOR);
	    }
	    
	    /**
	     * Cast an IBinder object into an IAlbumCallBack interface, generating
	     * a proxy if needed.
	     */
	    public static IAlbumCallBack asInterface(IBinder obj)
	    {
	        if ((obj == null))
	        {
	            return null;
	        }
	        // Non-null only when the binder is a local object attached under this descriptor.
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (((iin != null) && (iin instanceof IAlbumCallBack)))
	        {
	            return ((IAlbumCallBack) iin);
	        }
	        return new IAlbumCallBack.Stub.Proxy(obj);
	    }
	    
	    @Override
	    public IBinder asBinder()
	    {
	        return this;
	    }
	    
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws android.os.RemoteException
	    {
	        switch (code)
	        {
	            case INTERFACE_TRANSACTION:
	            {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_onPostExecute:
	            {
	                data.enforceInterface(DESCRIPTOR);
	                List result;
	                // readArrayList needs a class loader to rebuild non-primitive elements, so
	                // every element class must be visible to this stub's loader.
	                ClassLoader cl = this.getClass()
	                        .getClassLoader();
	                result = data.readArrayList(cl);
	                this.onPostExecute(result);
	                // Marks the reply as successful so the proxy's readException returns normally.
	                reply.writeNoException();
	                return true;
	            }
	        }
	        // Unknown codes fall through to Binder's default handling, which serves its own system
	        // codes and returns false for anything else.
	        return super.onTransact(code, data, reply, flags);
	    }

	    
	    private static class Proxy implements IAlbumCallBack
	    {
	    		private IBinder mRemote;
		        
		        Proxy(IBinder remote)
		        {
		            mRemote = remote;
		        }

				@Override
				public IBinder asBinder()
				{
					return this.mRemote;
				}
		
				public String getInterfaceDescriptor()
		        {
		            return DESCRIPTOR;
		        }
				
				@Override
				public void onPostExecute(List result) throws RemoteException
				{
					// Both parcels come from a pool and are returned in finally, even when
					// transact or readException throws.
					android.os.Parcel _data = android.os.Parcel.obtain();
		            android.os.Parcel _reply = android.os.Parcel.obtain();
		            try
		            {
		                _data.writeInterfaceToken(DESCRIPTOR);
		                // Every element must be a type Parcel can write, such as String,
		                // Parcelable or a nested list; otherwise a RuntimeException is thrown
		                // here.
		                _data.writeList(result);
		                // Flag 0 makes the call synchronous, so it waits for the stub's reply.
		                mRemote.transact(Stub.TRANSACTION_onPostExecute, _data,
		                        _reply, 0);
		                // Rethrows locally any exception the receiving side wrote into the reply.
		                _reply.readException();
		            }
		            finally
		            {
		                _reply.recycle();
		                _data.recycle();
		            }
					
				}
	    	
	    }
	    
	    /**
	     * The first user-defined transaction code; Proxy sends it and Stub switches on it, so both
	     * must use this constant.
	     */
	    static final int TRANSACTION_onPostExecute = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

}
