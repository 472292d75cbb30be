/*
 * Registers a new account through the service facade. doInBackground queues an HTTP event, and
 * when the facade calls onEvent, the request is sent and its reply is parsed. onEvent reports a
 * uid to the callback: -1 on failure and the server's uid on success. Failures also set mError,
 * which callers read through getError. The task's own Boolean result is false on every path.
 */
package com.meldeto.events.Login;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.events.ITask;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.RegisterResponse;
import com.meldeto.util.CwLog;

public class RegisterTask extends AsyncTask<ICwFacade, Integer, Boolean>implements ITask
{

	private ICallBack mCallBack;
	/**
	 * Default message, left in place when an exception ends onEvent before another message is set.
	 */
	private String mError = "注册失败，请重试";
	private String email;
	private String password;
	private int gender;
	private String nickname;
	
	private final String tag = "[RegisterTask]";
	private final boolean isLog = true;
	
	
	public RegisterTask(ICallBack callback,String email,String password,String nickname,int gender)
	{
		this.mCallBack = callback;
		this.email = email;
		this.password = password;
		this.gender = gender;
		this.nickname = nickname;
	}
	
	
	
	@Override
	protected Boolean doInBackground(ICwFacade... params)
	{
		Boolean bret = false;
		try
		{
			if (params != null)
			{
				ICwFacade cwFacade = params[0];
				IHttpEvent iHttpEvent = new IHttpEvent.Stub()
				{

					@Override
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException
					{
						// -1 marks failure; it is replaced only when the parsed response reports
						// success.
						long uid = -1;
						try
						{
							if(httpConn != null)
							{
								String registerResp = httpConn.httpRegister(email, nickname, gender, password);
								// A null reply is treated as a network problem and reported before
								// any parsing is tried.
								if (registerResp == null)
								{
									mError = "注册失败，请检查您的网络状况";
									mCallBack.onPostExecute(uid);
									return;
								}
								RegisterResponse response = RegisterResponse.registerResponse(registerResp);
								// On an unsuccessful response, the server's message replaces the
								// error text and the uid stays -1.
								if (response.requestWasSuccessful())
								{
									uid = response.getUid();
								} 
								else
								{
									mError = response.getMsg();
								}
								mCallBack.onPostExecute(uid);
							}
							else
							{
								mError = "请检查您的网络状况";
								mCallBack.onPostExecute(uid);
							}
						}
						catch (Exception e)
						{
							CwLog.e(e);
							// Exceptions from the HTTP call or the parsing still deliver uid -1,
							// with mError holding whatever message was last set.
							mCallBack.onPostExecute(uid);
						}

					}

				};
				cwFacade.addHttpEvent(iHttpEvent);
			} 
			else
			{
				CwLog.d(isLog, tag,
						"doInBackground:mCwFacade is null");
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		return bret;
	}

	
	@Override
	public void run(Object object)
	{
		// Non-facade arguments are ignored; execute can only run once per instance.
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

}
