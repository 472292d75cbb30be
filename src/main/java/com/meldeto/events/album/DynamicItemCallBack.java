/*
 * Forwards one decoded DynamicItem, delivered over Binder, to the wrapped ICallBack unchanged, on
 * whichever thread delivers it.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.ui.Home.DynamicItem;

/**
 * 是listView/GridView中每个DynamicItem解码完成后进行的回调
 */
public class DynamicItemCallBack extends IDynamicItemCallBack.Stub
{
	ICallBack callBack;
	
	public DynamicItemCallBack(ICallBack callBack)
	{
		this.callBack = callBack;
	}
	
	@Override
	public void onPostExecute(DynamicItem result) throws RemoteException
	{
		callBack.onPostExecute(result);
	}

}
