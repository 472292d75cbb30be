/*
 * Wraps a plain ICallBack so it can receive album lists delivered through the IAlbumCallBack
 * Binder interface.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;

import java.util.List;

/**
 * 用于传递返回相册列表事件
 */
public class AlbumCallBack extends IAlbumCallBack.Stub
{
	ICallBack callBack;
	
	public AlbumCallBack(ICallBack callBack) 
	{
		this.callBack = callBack;
	}
	
	@Override
	public void onPostExecute(List result) throws RemoteException
	{
		callBack.onPostExecute(result);
	}

}
