/*
 * HTTP event carrying an album id and an AlbumTaskCallBack for deleting a remote album, stored for
 * when the facade delivers a connection.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;

public class DeleteAlbumRemoteEvent extends IHttpEvent.Stub
{
	private String mAlbumId;
	private AlbumTaskCallBack mCallBack;
	
	public DeleteAlbumRemoteEvent(String albumId,AlbumTaskCallBack callBack) 
	{
		this.mAlbumId = albumId;
		this.mCallBack  = callBack;
	}

	@Override
	public void onEvent(ICwHttpConnection httpConn) throws RemoteException
	{
		
	}

}
