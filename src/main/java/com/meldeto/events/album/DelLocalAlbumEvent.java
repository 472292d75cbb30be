/*
 * Database event that deletes one album by id through the processor it receives. The processor
 * reports the outcome to the stored AlbumTaskCallBack.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;

public class DelLocalAlbumEvent extends IDBEvent.Stub
{
	private AlbumTaskCallBack mCallBack;
	private String mAlbumId;
	
	public DelLocalAlbumEvent(String albumId,AlbumTaskCallBack callBack) 
	{
		this.mAlbumId = albumId;
		this.mCallBack= callBack;
	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
	{
		dbProcessor.deleteAlbum(mAlbumId, mCallBack);
	}

}
