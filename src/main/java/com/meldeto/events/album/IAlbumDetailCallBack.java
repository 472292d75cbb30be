/*
 * Binder interface with one call, onPostExecute, which hands a list of DynamicItem objects back to
 * the object that registered the callback. Callers get an implementation through Stub.asInterface.
 * In the receiver's own process that is the Stub itself; otherwise it is a Proxy that writes the
 * descriptor token and the list into a Parcel and sends transaction 1. On the receiving side,
 * Stub.onTransact checks the token, rebuilds the list with DynamicItem.CREATOR and calls the
 * subclass's onPostExecute.
 */
package com.meldeto.events.album;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.meldeto.ui.Home.DynamicItem;

import java.util.List;

public abstract interface IAlbumDetailCallBack extends IInterface
  {
  public abstract void onPostExecute(List<DynamicItem> list) throws RemoteException;

  public static abstract class Stub extends Binder
    implements IAlbumDetailCallBack
  {
    private static final String DESCRIPTOR = "com.meldeto.events.album.IAlbumDetailCallBack";
    static final int TRANSACTION_onPostExecute = 1;

    public Stub()
    {
      attachInterface(this, "com.meldeto.events.album.IAlbumDetailCallBack");
    }

    /**
     * queryLocalInterface finds the Stub when the binder lives in this process, so calls skip
     * parceling and the same list object is passed through; a null binder gives null.
     */
    public static IAlbumDetailCallBack asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface("com.meldeto.events.album.IAlbumDetailCallBack");
      if ((iin != null) && ((iin instanceof IAlbumDetailCallBack)))
        return (IAlbumDetailCallBack)iin;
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
      // Answers with only the descriptor string and reads nothing from data.
      case 1598968902:
        reply.writeString("com.meldeto.events.album.IAlbumDetailCallBack");
        return true;
      case 1:
      }
      data.enforceInterface("com.meldeto.events.album.IAlbumDetailCallBack");
      // Pairs with writeTypedList in Proxy; a null list sent by the proxy arrives here as null.
      List<DynamicItem> list = data.createTypedArrayList(DynamicItem.CREATOR);
      onPostExecute(list);
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IAlbumDetailCallBack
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
        return "com.meldeto.events.album.IAlbumDetailCallBack";
      }

      public void onPostExecute(List<DynamicItem> list)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.meldeto.events.album.IAlbumDetailCallBack");
          data.writeTypedList(list);
          // Flag 0 makes a blocking call that waits for the reply, and readException then rethrows
          // any exception the receiver wrote.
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
