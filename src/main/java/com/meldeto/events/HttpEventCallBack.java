/*
 * Binder callback base that remembers the HttpeventUtil it was queued with. On onCallBack it
 * passes the facade to that util's completeHttpEvent.
 */
package com.meldeto.events;

import com.meldeto.events.album.IAlbumTaskCallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.ui.activity.album.HttpeventUtil;

	public abstract class HttpEventCallBack extends IAlbumTaskCallBack.Stub{
		
		private HttpeventUtil mHttpeventUtil;
		
		public HttpEventCallBack(){
			
		}
		
		public void setHttpEventUtil(HttpeventUtil httpeventUtil){
			mHttpeventUtil = httpeventUtil;
		}
		
		/**
		 * The reference is cleared after use, so a repeated call does nothing.
		 */
		public void onCallBack(ICwFacade cwFacade) {
			if(mHttpeventUtil!=null)
			{
				mHttpeventUtil.completeHttpEvent(cwFacade);		
			}
			mHttpeventUtil = null;
		}
		
	}
