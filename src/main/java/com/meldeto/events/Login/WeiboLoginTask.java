/*
 * Queues an HTTP event that stores the given nickname in the LocalData singleton once the facade
 * supplies a connection. doInBackground returns false only when registering the event throws
 * RemoteException, and in that case it records the exception text in mError. It returns true
 * otherwise, including when no facade was passed.
 */
package com.meldeto.events.Login;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.meldeto.data.LocalData;
import com.meldeto.events.ICallBack;
import com.meldeto.events.ITask;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.util.CwLog;

public class WeiboLoginTask extends AsyncTask<ICwFacade, Integer, Boolean> implements ITask
{
	private boolean isLog = true;
	private final String LOGTAG = "[WeiboLoginTask]";
	private String mNickName;
	private String mToken;
	private String mTokenSecret;
	private String mFrom;
	private String mError = "";
	
	private ICallBack mCallBack;
	
	public WeiboLoginTask(ICallBack callBack,String nickName,String token,String tokenSecret,String from) {
		this.mCallBack = callBack;
		this.mNickName = nickName;
		this.mToken = token;
		this.mTokenSecret = tokenSecret;
		this.mFrom = from;
	}
	@Override
	public void run(Object object)
	{
		if (object instanceof ICwFacade)
		{
			ICwFacade cwFacade = (ICwFacade) object;
			execute(cwFacade);
		}
	}
	
	public String getError()
	{
		return this.mError;
	}
	@Override
	protected Boolean doInBackground(ICwFacade... params) {
		if(params != null)
		{
			ICwFacade cwFacade = params[0];
			if(cwFacade != null)
			{
				IHttpEvent iHttpEvent = new IHttpEvent.Stub()
				{
					@Override
					public void onEvent(ICwHttpConnection httpConnection) throws RemoteException
					{
						// A null connection is only logged, and the nickname is not stored.
						if (httpConnection == null)
						{
							CwLog.e(isLog, LOGTAG, "[httpConnection == null]");
						}
						else
						{
							// The nickname is written to shared singleton state, so other readers
							// of LocalData see it.
							LocalData sysInfo = LocalData.getInstance();
							sysInfo.setMyNickName(mNickName);
						}
					}
				};
				
				try
				{
					cwFacade.addHttpEvent(iHttpEvent);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
					// getError returns this text after a failed registration; otherwise it stays
					// empty.
					mError = String.valueOf(e);
					return false;
				}

			}

		}
		return true;
	}

}
