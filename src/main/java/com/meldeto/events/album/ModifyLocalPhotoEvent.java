/*
 * Database event holding a DynamicItem and a large-picture flag; onEvent makes no processor call.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.ui.Home.DynamicItem;

public class ModifyLocalPhotoEvent extends IDBEvent.Stub {

	private DynamicItem mPhoto;
	private boolean mIsLarge;

	public ModifyLocalPhotoEvent(DynamicItem photo, Boolean isLarge) {
		mPhoto = photo;
		// Unboxing means a null isLarge throws NullPointerException here.
		mIsLarge = isLarge;
	}

	@Override
	public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
		if (mPhoto == null) {
		}
	}

}
