/*
 * Relays a string result delivered through IAlbumDetailTaskCallBack to a plain ICallBack; the
 * photo deletion events here report through it.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;

/**
 * 用于返回资料库关于状态修改的具体结果
 */
public class AlbumDetailTaskCallBack extends IAlbumDetailTaskCallBack.Stub
{

	ICallBack callBack;
	
	public AlbumDetailTaskCallBack(ICallBack callBack) 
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
