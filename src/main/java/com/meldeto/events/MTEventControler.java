/*
 * Routes HTTP events into a pool of HttpeventUtil queues under one lock. It binds each caller's
 * HttpEventCallBack to the queue used, so completion can be reported back through that queue. The
 * pool holds a single util, and clear empties every queue in the pool.
 */
package com.meldeto.events;

import android.os.RemoteException;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.album.HttpeventUtil;
import com.meldeto.util.CwLog;

	public class MTEventControler {
		private HttpeventUtil[] mHttpeventUtils = { 
				new HttpeventUtil() 
		};
		
		private int mLastEventIndex = 0;
		
		private Object mLockObject = new Object();
		
		public MTEventControler(){
		}
		
		public void addImportantHttpEvent(ICwFacade cwFacade,IHttpEvent httpEvent,HttpEventCallBack callBack)throws RemoteException{
			synchronized(mLockObject)
			{	
				try {
					// With a one-element pool, (0 + 1) % 1 is 0, so the index stays 0 and element
					// 0 is used.
					int index = (mLastEventIndex + 1) % mHttpeventUtils.length;
					mLastEventIndex = index;
					HttpeventUtil httpeventUtil = mHttpeventUtils[0];
					// The callback is bound before the event is queued, so it already knows its
					// util if the event finishes.
					callBack.setHttpEventUtil(httpeventUtil);
					httpeventUtil.addToImportEvent(cwFacade, httpEvent);
				} 
				catch(Exception e)
				{
					CwLog.e(e);
				}
			}
		}
		
		/**
		 * Same path as addImportantHttpEvent but through addEvent with the item and sort flag. A
		 * null callback is allowed here, and exceptions are logged rather than passed to the
		 * caller.
		 */
		public void addHttpEvent(DynamicItem dynamicItem,ICwFacade cwFacade,IHttpEvent event,boolean autoSort,HttpEventCallBack callBack)throws RemoteException
		{
			synchronized(mLockObject)
			{
				try
				{
					int index = (mLastEventIndex + 1) % mHttpeventUtils.length;
					mLastEventIndex = index;
					
					HttpeventUtil httpeventUtil = mHttpeventUtils[0];
					if(callBack!=null){
						callBack.setHttpEventUtil(httpeventUtil);
					}
					httpeventUtil.addEvent(dynamicItem,cwFacade, event, autoSort);
				}
				catch(Exception e)
				{
					CwLog.e(e);
				}
			}
		}
		
		public void clear()
		{			
			if (mHttpeventUtils != null && mHttpeventUtils.length > 0) 
			{
				for (HttpeventUtil httpeventUtil : mHttpeventUtils) 
				{
					httpeventUtil.clearAllHttpEvent();
				}
			}
			return ;
		}

	

}
