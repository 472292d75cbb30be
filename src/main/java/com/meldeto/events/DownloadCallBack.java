/*
 * Binder callback that receives a result string from another process and hands it to a local
 * ICallBack.
 */
package com.meldeto.events;

import android.os.RemoteException;

	public class DownloadCallBack extends IDownloadCallBack.Stub{
		private ICallBack mCallBack;

		public DownloadCallBack(ICallBack callBack)
		{
			mCallBack = callBack;
		}


		@Override
		public void onPostExecute(String result) throws RemoteException {
			mCallBack.onPostExecute(result);
		}




	}
