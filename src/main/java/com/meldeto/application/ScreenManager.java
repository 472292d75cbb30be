/*
 * Keeps a stack of the app's activities in the order they were registered, shared through one
 * lazily created instance. pushActivity adds an activity unless the top already has its class or
 * the top is CipherActivity. peekActivityOnResume starts CipherActivity again when it is on top
 * and a different activity resumes. Errors are caught and logged rather than thrown.
 */
package com.meldeto.application;

import android.app.Activity;
import android.content.Intent;

import com.meldeto.ui.activity.setting.CipherActivity;
import com.meldeto.util.CwLog;

import java.util.Stack;

/**
 * 用以管理屏幕中的所有activity，方便关闭程序进行销毁
 * <br>主要是维护了一个 Activity Stack,通过push, pop来管理不同页面的活动状态
 */
public class ScreenManager { 
	
	private static ScreenManager mInstance; 
	private Stack<Activity> activityStack = null;
	private final boolean isLog = true;
	private final String LOGTAG = "ScreenManager";

	private ScreenManager()
	{
		activityStack = new Stack<Activity>();
	}
	public static ScreenManager getScreenManger() 
	{ 
		if(mInstance==null) 
		{ 
			mInstance = new ScreenManager(); 
		} 
		return mInstance; 
	} 
	
	public void popActivity() 
	{ 
		try{
			// Pops only when the stack is non-empty; the popped activity is discarded.
			if(activityStack.size()>0){
				Activity activity = activityStack.pop(); 
			}
		}catch(Exception e){ 
			CwLog.e(e);
		}
	}

	public void popActivity(Activity activity) 
	{ 
		try{
			if(activity != null && activityStack.contains(activity)){
				// Stack.remove drops the first entry found equal by equals and leaves the rest in
				// order.
				activityStack.remove(activity);
			}
		}catch (Exception e){
			CwLog.e(e);
		}
	} 

	public Activity currentActivity() 
	{ 
		Activity activity = null; 
		if(activityStack.size()==0){
			activity = null;
		}else{
			activity = activityStack.peek();
		}
		return activity;
	} 

	/**
	 * 栈顶为密码页且当前页不同时，重新打开密码页
	 */
	public void peekActivityOnResume(Activity activity){
		try{
			if(activityStack == null){ 
				activityStack = new Stack<Activity>(); 
			} 
			
			Activity top = null;
			CwLog.d(isLog, LOGTAG, "activityStack.size: " + activityStack.size());
			if(activityStack.size()>0){
				top = activityStack.peek(); 
				
				CwLog.d(isLog, LOGTAG, "activityStack.size: " + activityStack.size());
				// For example, if the stack ends in CipherActivity and another activity resumes,
				// CipherActivity is started from that activity and its entry is popped. A null
				// activity throws here and is only logged.
				if(activity.getClass() != top.getClass()){
					if (top!= null && top.getClass() == CipherActivity.class){
						
						Intent intent = new Intent();
						intent.setClass(activity, CipherActivity.class);
						activity.startActivity(intent); 
						
						activityStack.pop(); 
					}
				}
			}

			}catch (Exception e){
				CwLog.e(e);
			}

		}
	

	public void pushActivity(Activity aactivity) 
	{ 	
		try{
			if(activityStack == null){ 
				activityStack = new Stack<Activity>(); 
			} 
			
			Activity top = null;
			if(activityStack.size()>0){
				top = activityStack.peek(); 
				
				if(aactivity.getClass() == top.getClass()){
					return;
				}
			}
			
			// While CipherActivity is on top nothing else is pushed, so it stays on top until it
			// is removed.
			if (top== null || top.getClass() != CipherActivity.class){
				CwLog.d(isLog,LOGTAG,"activityStack.push: " + aactivity);
				activityStack.push(aactivity); 
				CwLog.d(isLog,LOGTAG,"activityStack.size: " + activityStack.size());
			}
		
		}catch (Exception e){
			CwLog.e(e);
		}

	} 

	public void exitApp() 
	{ 
		Activity activity = null; 
		// Removes the top entry until the stack is empty; this only empties the stack and calls
		// nothing on the activities themselves.
		while((activity = currentActivity())!=null){
			 popActivity(activity); 

		} 
	} 
}
