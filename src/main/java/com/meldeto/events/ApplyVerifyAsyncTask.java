/*
 * Background task that is started through run with a facade object and reports its result to an
 * ICallBack on the UI thread. The background step looks only at the first facade argument and logs
 * when it is null. It returns null, so the callback receives null.
 */
package com.meldeto.events;

import android.os.AsyncTask;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.util.CwLog;
import com.meldeto.util.LogConstants;

	//申请手机或邮箱验证的异步任务
	public class ApplyVerifyAsyncTask extends AsyncTask<com.meldeto.service.aidl.ICwFacade, Integer, Object> implements ITask {
		private static final String LOGTAG = "[ApplyVerifyAsyncTask]";
		private static final int SUCCESS = 0;
		private static final int SENDING = 1;
		private static final int FAILED = 2;
		private static final int SEND_FAILED = 3;
		private static final int EXSIT = 4;
		private static final int SEND_SUCCESS = 2;
		private static final boolean isLog = LogConstants.LOG_APPLY_VERIFY;
		private ICwHttpConnection mHttpConnection;
		private String mType;
		private String mValue;
		private ICallBack mCallBack;
		/**
		 * type and value are kept for the request; the callback may be null.
		 */
		public ApplyVerifyAsyncTask(ICallBack callBack, String type , String value){
			mCallBack = callBack;
			mType = type;
			mValue= value;
		}
		@Override
		protected Integer doInBackground(
				com.meldeto.service.aidl.ICwFacade... params) {
			if(params!=null){
				com.meldeto.service.aidl.ICwFacade cwFacade = params[0];
				if(cwFacade==null){
					CwLog.e(isLog,LOGTAG,"[ApplyVerifyAsyncTask:doInBackground:mCwFacade is null]");
				}
				
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground; exceptions from the callback are logged so
		 * they do not escape into AsyncTask.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try{
				if(mCallBack!=null){
					mCallBack.onPostExecute(result);
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
		}
		
		/**
		 * Anything that is not an ICwFacade is ignored. AsyncTask.execute throws if the task has
		 * already been started, and that is caught and logged here, so each instance runs at most
		 * once.
		 */
		@Override
		public void run(Object object) {
			try
			{
				if(object instanceof com.meldeto.service.aidl.ICwFacade)
				{
					com.meldeto.service.aidl.ICwFacade cwFacade = (com.meldeto.service.aidl.ICwFacade)object;
					execute(cwFacade);
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
		}

	}
