/*
 * HTTP event that deletes one photo on the server by id and passes the connection's string reply
 * straight to the AlbumDetailTaskCallBack.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;

public class DelRemotoPhotoEvent extends IHttpEvent.Stub
{

	private AlbumDetailTaskCallBack mCallBack;
	private String mPhotoId;
	
	public DelRemotoPhotoEvent(String photoId,AlbumDetailTaskCallBack callBack) 
	{
		this.mCallBack = callBack;
		this.mPhotoId = photoId;
	}
	@Override
	public void onEvent(ICwHttpConnection httpConn) throws RemoteException
	{
		// With no connection, nothing is sent and the callback is not called.
		if(httpConn != null)
		{
			String result = httpConn.deletePhoto(mPhotoId);
			mCallBack.onPostExecute(result);
		}

	}
	
}
