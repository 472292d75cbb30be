/*
 * HTTP event carrying a subject, a description and an AlbumTaskCallBack for creating a remote
 * album. These values are stored at construction for the moment the facade delivers a connection.
 */
package com.meldeto.events.album;

import android.os.RemoteException;

import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;

/**
 * 创建远程相册
 */
public class CreateReomteAlbumEvent extends IHttpEvent.Stub
{
private String mSubject;
	
	private String mDescription;
	
	private AlbumTaskCallBack mAlbCallBack;
	
	public CreateReomteAlbumEvent(String subject,String desc,AlbumTaskCallBack callBack)
	{
		this.mSubject =subject;
		this.mDescription = desc;
		this.mAlbCallBack = callBack;
	}

	@Override
	public void onEvent(ICwHttpConnection httpConn) throws RemoteException
	{
		
	}

}
