/*
 * Database event that asks the processor it receives whether more data exists for one album; the
 * answer goes to the stored callback, not back here.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;

public class CheckAlbumDataEvent extends IDBEvent.Stub
{
	private AlbumTaskCallBack mCallBack;
	private String mAlbumId;
	
	public CheckAlbumDataEvent(String albumId,AlbumTaskCallBack callBack) 
	{
		this.mAlbumId = albumId;
		this.mCallBack = callBack;
	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
	{
		dbProcessor.checkHasMoreAlbumData(mAlbumId, mCallBack);
	}

}
