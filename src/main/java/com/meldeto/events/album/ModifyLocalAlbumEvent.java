/*
 * Database event that changes one album record, either its name or its cover file path, chosen by
 * a flag fixed at construction.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;

public class ModifyLocalAlbumEvent extends IDBEvent.Stub {
	private String mAlbumId;
	private AlbumDetailTaskCallBack mCallBack;
	// 是否是因为改变名字引发的修改,如果是，根据mAlbName，否则根据mCoverFile
	private boolean mIsModifyName;
	private String mAlbName;
	private String mCoverFile;

	public ModifyLocalAlbumEvent(String albId, String value, boolean isModifyName, AlbumDetailTaskCallBack callBack) {
		mAlbumId = albId;
		mCallBack = callBack;
		mIsModifyName = isModifyName;
		// The single value lands in exactly one field, and the other stays null.
		if (isModifyName) {
			mAlbName = value;
		} else {
			mCoverFile = value;
		}

	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
		if (mIsModifyName) {
			dbProcessor.modifyAlbumName(mAlbumId, mAlbName, mCallBack);
		} else {
			// Cover changes pass no callback, so mCallBack is reached only for renames.
			dbProcessor.modifyAlbumCoverFilePath(mAlbumId, mCoverFile);
		}

	}

}
