/*
 * Binder callback that receives a boolean from another process and passes it, boxed, to a local
 * ICallBack.
 */
package com.meldeto.events;

import android.os.RemoteException;

	public class CheckLetterDataCallBack extends IBooleanCallBack.Stub{
		private ICallBack mCallBack;

		public CheckLetterDataCallBack(ICallBack callBack)
		{
			mCallBack = callBack;
		}
		@Override
		public void onPostExecute(boolean result) throws RemoteException {
			mCallBack.onPostExecute(result);
		}
	}
