/*
 * Forwards a DynamicItem list received over Binder to the wrapped ICallBack, unchanged, on
 * whichever thread delivers it.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.ui.Home.DynamicItem;

import java.util.List;

/**
 * 返回相册详情给界面
 */
public class AlbumDetailCallBack extends IAlbumDetailCallBack.Stub
{
	ICallBack callBack;

	public AlbumDetailCallBack(ICallBack callBack)
	{
		this.callBack = callBack;
	}

	@Override
	public void onPostExecute(List<DynamicItem> result) throws RemoteException
	{
		callBack.onPostExecute(result);
	}

}
