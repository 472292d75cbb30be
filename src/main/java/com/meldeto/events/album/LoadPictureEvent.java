/*
 * HTTP event that downloads url into filePath through a DownloadAsyncTask reporting to the
 * callback.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;

public class LoadPictureEvent extends IHttpEvent.Stub {

	private String url;
	private String filePath;
	private ICallBack callBack;

	public LoadPictureEvent(String url,String filePath,ICallBack callBack) {
		this.url = url;
		this.callBack = callBack;
		this.filePath = filePath;
	}

	@Override
	public void onEvent(ICwHttpConnection httpConn)
			throws RemoteException {
		// The connection argument goes unused, and onEvent returns before the download ends; a
		// fresh task is built on each call because an AsyncTask runs only once.
		DownloadAsyncTask task = new DownloadAsyncTask(filePath, this.callBack);
		task.execute(url);
	}

}
