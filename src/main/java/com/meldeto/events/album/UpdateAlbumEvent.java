/*
 * Database event that passes an album id, a count and a boolean callback to the processor's
 * updateCountInAlbum, which does the update and any reply.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.IBooleanCallBack;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;

public class UpdateAlbumEvent extends IDBEvent.Stub {

	private String mAlbumId;
	private int mCount;
	private IBooleanCallBack mCallBack;

	public UpdateAlbumEvent(String albumId, int count,
			IBooleanCallBack callBack) {
		mAlbumId = albumId;
		mCount = count;
		mCallBack = callBack;
	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
		dbProcessor.updateCountInAlbum(mAlbumId, mCount, mCallBack);
	}

}
