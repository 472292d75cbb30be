/*
 * Binder interface with one call, onPostExecute, which carries a raw Map to the callback owner.
 * Stub.asInterface hands back the Stub itself when the binder is local and a Proxy otherwise. The
 * Proxy marshals the descriptor token plus the map and sends transaction 1. Stub.onTransact
 * verifies the token, unmarshals the map into a HashMap and calls the subclass's onPostExecute.
 * The wire format matches IMapCallBack except for the descriptor string.
 */
package com.meldeto.events.album;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public abstract interface IPhotoCallBack extends IInterface
  {
  public abstract void onPostExecute(Map map) throws RemoteException;

  public static abstract class Stub extends Binder
    implements IPhotoCallBack
  {
    private static final String DESCRIPTOR = "com.meldeto.events.album.IPhotoCallBack";
    static final int TRANSACTION_onPostExecute = 1;

    public Stub()
    {
      attachInterface(this, "com.meldeto.events.album.IPhotoCallBack");
    }

    public static IPhotoCallBack asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface("com.meldeto.events.album.IPhotoCallBack");
      if ((iin != null) && ((iin instanceof IPhotoCallBack)))
        return (IPhotoCallBack)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      case 1598968902:
        reply.writeString("com.meldeto.events.album.IPhotoCallBack");
        return true;
      case 1:
      }
      // enforceInterface throws if the token the proxy wrote differs from this descriptor, so a
      // mismatched proxy and stub fail here.
      data.enforceInterface("com.meldeto.events.album.IPhotoCallBack");
      ClassLoader classLoader = getClass().getClassLoader();
      Map map = data.readHashMap(classLoader);
      onPostExecute(map);
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IPhotoCallBack
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.meldeto.events.album.IPhotoCallBack";
      }

      public void onPostExecute(Map map)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.meldeto.events.album.IPhotoCallBack");
          data.writeMap(map);
          // Code 1 must match the case handled in onTransact, and flag 0 waits for the receiver to
          // finish.
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
