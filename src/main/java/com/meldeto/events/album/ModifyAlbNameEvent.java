/*
 * HTTP event that stores an album id, a new album name and an AlbumDetailTaskCallBack; its onEvent
 * leaves the connection and these values untouched.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;

public class ModifyAlbNameEvent extends IHttpEvent.Stub {

	private String mAlbumId;

	private String mAlbName;

	private AlbumDetailTaskCallBack mCallBack;

	public ModifyAlbNameEvent(String albId, String albName, AlbumDetailTaskCallBack callBack) {
		mAlbumId = albId;
		mAlbName = albName;
		mCallBack = callBack;
	}

	@Override
	public void onEvent(ICwHttpConnection cwHttpConnection) throws RemoteException {

	}

}
