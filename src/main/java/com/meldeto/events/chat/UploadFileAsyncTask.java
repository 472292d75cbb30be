/*
 * Wraps a file path and callback in an AsyncTask that ITask callers start through run. run hands
 * an ICwFacade to execute, and doInBackground then registers an IHttpEvent listener with that
 * facade, returning null in every case.
 */
package com.meldeto.events.chat;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.events.ITask;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.util.CwLog;

/**
 * 异步上传文件 
 */
public class UploadFileAsyncTask extends AsyncTask<ICwFacade, Integer, String> implements ITask {
	public static final String AUDIO = "audio";
	private ICallBack mCallBack;
	private String mFilePath;
	private String mError;

	/**
	 * @param filePath 文件的路径
	 * @param callBack 回调函数
	 */
	public UploadFileAsyncTask(String filePath, ICallBack callBack) {
		mFilePath = filePath;
		mCallBack = callBack;
		mError = "";
	}

	public String getError() {
		return mError;
	}

	@Override
	public void run(Object object) {
		// Any argument that is not an ICwFacade, including null, is ignored. An AsyncTask can be
		// executed only once, so a second run with a facade throws IllegalStateException.
		if (object instanceof ICwFacade) {
			ICwFacade cwFacade = (ICwFacade)object;
			execute(cwFacade);
		}
	}

	@Override
	protected String doInBackground(ICwFacade... params) {
		if (params != null) {
			try {
				ICwFacade cwFacade = params[0];
				// Only an empty path is rejected here; a null facade skips registration.
				if (!"".equals(mFilePath) && cwFacade != null) {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
						}
					};

					cwFacade.addHttpEvent(httpEvent);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return null;
	}
}
