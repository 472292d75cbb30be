/*
 * Database event that deletes one photo by id through the processor it receives. The outcome goes
 * to the stored AlbumDetailTaskCallBack.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;

public class DelLocalPhotoEvent extends IDBEvent.Stub
{
	private AlbumDetailTaskCallBack mCallBack;
	private String mPhotoId;
	
	public DelLocalPhotoEvent(String photoId,AlbumDetailTaskCallBack callBack) 
	{
		this.mPhotoId = photoId;
		this.mCallBack = callBack;
	}
	
	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
	{
		dbProcessor.delPhoto(mPhotoId, mCallBack);
	}

}
