/*
 * Database event that asks the processor's queryFirAndLastComment for one photo's comments, keyed
 * by the photo's dynamic id, with results going to the supplied AlbumCallBack.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.ui.activity.album.PhotoBean;

public class LoadLocalCommentEvent extends IDBEvent.Stub {

	private PhotoBean mPhoto;
	private AlbumCallBack mCallBack;
	
	
	
	public LoadLocalCommentEvent(PhotoBean photo,AlbumCallBack callBack) {
		mPhoto = photo;
		mCallBack = callBack;
	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
		dbProcessor.queryFirAndLastComment(mPhoto.getmDynamicId(), mCallBack);
	}

}
