/*
 * Sends one add, edit or delete request for an EventItem through the shared ICwFacade.
 * doInBackground only registers an IHttpEvent listener and returns false at once. The request is
 * made later, when the facade calls onEvent with a connection, and the reply string goes straight
 * to the ICallBack. setEvent must therefore be called before the facade fires onEvent, and callers
 * read the outcome from the callback, not from the AsyncTask result.
 */
package com.meldeto.events.plan;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.CwLog;

public class AddEventTask extends AsyncTask<ICwFacade, Integer, Boolean> {
	public final static int TYPE_ADD_EVENT = 0;
	public final static int TYPE_EDIT_EVENT = 1;
	public final static int TYPE_DELETE_EVENT = 2;
	private final boolean isLog = true;
	private final String tag = "[AddEventTask]";
	private ICallBack mCallBack;
	private String mError;
	/**
	 * Public, and read only when onEvent fires, so a change made after execute still decides which
	 * request is sent.
	 */
	public int mType;
	private EventItem mEvent;

	public AddEventTask(ICallBack callback, int type) {
		mCallBack = callback;
		mType = type;
	}

	public void setEvent(EventItem item) {
		mEvent = item;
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
                            String strRet = "";
 
                          	// An unknown type leaves strRet empty, and that empty string is still
                          	// passed to the callback.
                          	switch (mType) {
    							case TYPE_ADD_EVENT:
                              		strRet = httpConn.addDate(mEvent);
    								break;
    							case TYPE_EDIT_EVENT:
    								strRet = httpConn.editDate(mEvent);
    								break;
    							case TYPE_DELETE_EVENT:
    								Log.i("lgs", "letterId2222222============================="+mEvent.getId());
    								// The event id must be a decimal long in string form;
    								// otherwise parseLong throws NumberFormatException out of
    								// onEvent.
    								strRet = httpConn.deleteUgc(Long.parseLong(mEvent.getId()));
    								Log.i("lgs", "letterId2222222============================="+mEvent.getId());
    								break;

    							default:
    								break;
    							}
                            CwLog.d(isLog, "addDate return: ", strRet);
                            mCallBack.onPostExecute(strRet);
                        }
                    };
                    cwFacade.addHttpEvent(httpEvent);
                }
            } else {
                // Only a null varargs array reaches this branch; a null first element skips
                // registration without logging.
                CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
            }
        } catch (Exception e) {
            CwLog.e(e);
        }
        return bret;
	}	
	
	public String getError() {
		return mError;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
		
}
