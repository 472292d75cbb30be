/*
 * Relays a string result delivered through IAlbumTaskCallBack to a plain ICallBack; the album
 * check and delete events pass it along.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;

/**
 * 用于返回相册的状态修改的具体事务
 */
public class AlbumTaskCallBack extends IAlbumTaskCallBack.Stub
{
	ICallBack callBack;
	
	public AlbumTaskCallBack(ICallBack callBack) 
	{
		super();
		this.callBack = callBack;
	}

	@Override
	public void onPostExecute(String result) throws RemoteException
	{
		callBack.onPostExecute(result);
	}
	

}
