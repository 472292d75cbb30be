/*
 * Registers an IHttpEvent listener on the ICwFacade passed to execute, and doInBackground returns
 * false right away. When the facade later fires onEvent, the listener passes null to the
 * ICallBack. Because onPostExecute does nothing, callers must rely on that callback.
 */
package com.meldeto.events.plan;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.CwLog;

import java.util.List;

/**
 * 规划功能的异步任务，目前只回调空结果.
 */
public class PlanTask extends AsyncTask<ICwFacade, Integer, Boolean> {

	public final static int TYPE_GET_ALL_PLAN = 0;
	private final boolean isLog = true;
	private final String tag = "[PlanTask]";
	private ICallBack mCallBack;
	private String mError;
	public int mType;
	private List<EventItem> mEventList;

	public PlanTask(ICallBack callback, int type) {
		mCallBack = callback;
		mType = type;
	}

	@Override
	protected Boolean doInBackground(ICwFacade... params) {
		Boolean bret = false;
        try {
            if (params != null) {
                ICwFacade cwFacade = params[0];
                if (cwFacade != null) {
                    IHttpEvent httpEvent = new IHttpEvent.Stub() {
                        @Override
                        public void onEvent(ICwHttpConnection httpConn)
                                throws RemoteException {
                        	int mType = PlanTask.this.mType;
                            // The callback fires once per onEvent call, from whichever thread the
                            // facade calls on, not through AsyncTask's onPostExecute.
                            mCallBack.onPostExecute(null);
                        }
                    };
                    cwFacade.addHttpEvent(httpEvent);
                }
            } else {
                // Logged only when the varargs array is null; a null facade inside it is skipped
                // silently.
                CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
            }
        } catch (Exception e) {
            CwLog.e(e);
        }
        return bret;
	}

	public List<EventItem> getEventList() {
		return mEventList;
	}

	public String getError() {
		return mError;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
}
