/*
 * Runs an email/password login through the service facade. run passes the facade to
 * AsyncTask.execute, and doInBackground only registers an HTTP event with it, so the request
 * itself is made later, when the facade calls onEvent with a connection. The callback receives a
 * parsed LoginResponse, or null when a credential is empty, the reply is empty, or parsing throws.
 * doInBackground returns false on every path and onPostExecute is empty, so callers learn the
 * outcome only through the ICallBack.
 */
package com.meldeto.events.Login;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.events.ITask;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

public class LoginTask extends AsyncTask<ICwFacade, Integer, Boolean>implements ITask
{
	private ICallBack mCallBack;
	private String mEmail;
	private String mPassword;
	
	private String mErrorStr;

	private static final boolean isLog = true;
	private static final String LOGTAG = "[LoginTask]";
	
	public LoginTask(ICallBack callBack,String userName,String pwd)
	{
		this.mCallBack = callBack;
		this.mEmail = userName;
		this.mPassword = pwd;
	}
	
	
	@Override
	public void run(Object object)
	{
		// Anything that is not an ICwFacade, null included, is ignored without a log.
		if (object instanceof ICwFacade)
		{
			ICwFacade cwFacade = (ICwFacade) object;
			// An AsyncTask instance can be executed once; a second run with a facade throws
			// IllegalStateException.
			execute(cwFacade);
		}
	}

	@Override
	protected Boolean doInBackground(ICwFacade... params)
	{
		try
		{
			if (params != null)
			{
				// Only the first facade is used; any further arguments are ignored.
				ICwFacade cwFacade = params[0];
				IHttpEvent iHttpEvent = new IHttpEvent.Stub()
				{

					@Override
					public void onEvent(ICwHttpConnection httpConn) 
						throws RemoteException
					{
						// Stays null unless parsing succeeds, so a parse failure still reaches the
						// callback as null.
						LoginResponse response = null;
						
						if(!UtilFuncs.isStrNullOrEmpty(mEmail) && !UtilFuncs.isStrNullOrEmpty(mPassword))
						{
							String responseStr = httpConn.httpLogin(mEmail, mPassword);
							if(!UtilFuncs.isStrNullOrEmpty(responseStr))
							{
								try
								{
									//至此登录回复已经回来了，现在发送登录回复事件
									response = LoginResponse.loginResponse(responseStr);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							// Exceptions from the callback are logged here instead of escaping
							// onEvent.
							try
							{
								if(mCallBack != null)
								{
									mCallBack.onPostExecute(response);
								}
							}
							catch(Exception e)
							{
								CwLog.e(e);
							}
						}
						else
						{
							mCallBack.onPostExecute(null);
						}
	
					}
				};
				cwFacade.addHttpEvent(iHttpEvent);
			} 
			else
			{
				CwLog.d(isLog, LOGTAG,
						"doInBackground:mParams is null");
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		return false;
	}

	
	public String getError()
	{
		return this.mErrorStr;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
	}
}
