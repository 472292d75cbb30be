/*
 * IMapCallBack receiver that forwards each received map unchanged to a plain ICallBack, on
 * whatever thread delivers the call.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;

import java.util.Map;

public class MapCallBack extends IMapCallBack.Stub {

	ICallBack callBack;

	public MapCallBack(ICallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onPostExecute(Map map) throws RemoteException {
		this.callBack.onPostExecute(map);
	}

}
