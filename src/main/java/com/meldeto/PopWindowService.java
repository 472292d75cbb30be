/*
 * Shows one system-alert overlay at a time, for date notices, status-report requests, location
 * requests and replies, and incoming calls. A lazily created single instance inflates the layout
 * once and reuses that same view for every popup. Each create method removes the view if the
 * static flag says it is attached, rewrites the title, body, button labels and listeners, then
 * adds it to the WindowManager and sets the flag. removePopupWindow detaches the view and clears
 * the flag.
 */
package com.meldeto;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.application.LayoutSettings;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.cwhttp.result.User;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.util.CwLog;

public class PopWindowService {
	
	private static String LOGTAG = "PopWindowService";
	private static PopWindowService mPopWindosService = null;
	/**
	 * Tracks whether mPopupWindow is currently attached; create methods check it so the shared
	 * view is removed before being added again, since adding a view that is already attached
	 * throws.
	 */
	private static boolean HAS_ADD_POPUP_WINDOW = false;
	private boolean isLog = true;
	private WindowManager mWindowManager = null;//显示窗口的manager
	/**
	 * Built once and reused for every popup; setPopupLayoutParams fills it during construction.
	 */
	private WindowManager.LayoutParams mWmLayoutParams = new WindowManager.LayoutParams();
	private LinearLayout mPopupWindow = null;
	
	private Context mContext;
	
	/**
	 * The context must be a Service, because it is cast to one to reach the application's layout
	 * inflater; if the cast or inflation throws, the error is logged and mPopupWindow stays null.
	 */
	private PopWindowService(Context context){
		try {
			mContext = context;
			mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			setPopupLayoutParams();
			mPopupWindow = (LinearLayout)((LayoutInflater)((Service)mContext).getApplication().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_msg_window,null);
		}catch (Exception e) {
			CwLog.e(e,LOGTAG, "MapService()");
		}
	}
	
	/**
	 * The context passed on the first call is kept for the life of the instance; contexts passed
	 * on later calls are ignored.
	 */
	public static PopWindowService getInstance(Context context){
		try {
			if(mPopWindosService == null){
				mPopWindosService = new PopWindowService(context);
			}
        } catch (Exception e) {
        	CwLog.e(e);
        }
		return mPopWindosService;
	}
	
	private void setPopupLayoutParams(){
		try {
			// TYPE_SYSTEM_ALERT draws over other apps and requires the system-alert-window
			// permission.
			mWmLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;//系统级别的窗口
			mWmLayoutParams.format = PixelFormat.RGBA_8888;
			mWmLayoutParams.gravity = Gravity.CENTER;
			mWmLayoutParams.x = 0;
			mWmLayoutParams.y = 0;
			// The 360 by 300 base size is multiplied by the layout scale factors and truncated,
			// e.g. a width scale of 1.5 gives 360*1.5 = 540 pixels.
			mWmLayoutParams.width = (int)(360*(LayoutSettings.getInstance(mContext).getScaleWidth()));
        	mWmLayoutParams.height = (int)(300*(LayoutSettings.getInstance(mContext).getScaleHeight()));   //设置窗口高度
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "");
	    }
		
	}
	
	/**
	 * 创建 约会通知 的窗口
	 * */
	public void createDateWindow(CwMessage msg,OnClickListener replyListener,OnClickListener cancelListener){
		try {
			String body = msg.getBody();
			// Detaching first lets the addView below succeed with the same view object, which is
			// then refilled with this popup's content.
			if(HAS_ADD_POPUP_WINDOW){
				removePopupWindow();
			};
			((Button)mPopupWindow.findViewById(R.id.popup_msg_middle_btn)).setVisibility(View.GONE);
			TextView bodyTextView = (TextView)mPopupWindow.findViewById(R.id.popup_msg_text);
			((TextView)mPopupWindow.findViewById(R.id.popup_window_title)).setText("约会通知");
			bodyTextView.setText(body);
			
			Button replyBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_replybtn);
			replyBtn.setText(mContext.getResources().getString(R.string.date_open));
			replyBtn.setOnClickListener(replyListener);
			
			Button cancelBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_canelbtn);
			cancelBtn.setText(mContext.getResources().getString(R.string.date_stop));
			cancelBtn.setOnClickListener(cancelListener);
		
			replyBtn.setVisibility(View.VISIBLE);
			
			
			mWindowManager.addView(mPopupWindow, mWmLayoutParams);
			// Set only after addView returns; if addView throws, the catch logs it and the flag
			// stays false.
			HAS_ADD_POPUP_WINDOW = true;
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "createLocationWindow");
		}
	}
	
	/**
	 * 创建 状态报告 的窗口
	 * */
	public void createReportWindow(OnClickListener replyListener,OnClickListener cancelListener){
		try {
			if(HAS_ADD_POPUP_WINDOW){
				removePopupWindow();
			};
			((Button)mPopupWindow.findViewById(R.id.popup_msg_middle_btn)).setVisibility(View.GONE);
			TextView bodyTextView = (TextView)mPopupWindow.findViewById(R.id.popup_msg_text);
			((TextView)mPopupWindow.findViewById(R.id.popup_window_title)).setText("状态报告");
			bodyTextView.setText("对方希望你汇报状态……");
			
			Button replyBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_replybtn);
			replyBtn.setText("前去汇报");
			replyBtn.setOnClickListener(replyListener);
			
			Button cancelBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_canelbtn);
			cancelBtn.setText("忽略");
			cancelBtn.setOnClickListener(cancelListener);
		
			replyBtn.setVisibility(View.VISIBLE);
			
			
			mWindowManager.addView(mPopupWindow, mWmLayoutParams);
			HAS_ADD_POPUP_WINDOW = true;
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "createLocationWindow");
		}
	}
	/**
	 * 弹出定位回复窗口，并为其设置事件监听器
	 */
	public void createLocationReplyWindow(OnClickListener replyListener,OnClickListener cancelListener,int time){
		try {
			if(HAS_ADD_POPUP_WINDOW){
				removePopupWindow();
			};
			((Button)mPopupWindow.findViewById(R.id.popup_msg_middle_btn)).setVisibility(View.GONE);
			TextView bodyTextView = (TextView)mPopupWindow.findViewById(R.id.popup_msg_text);
			((TextView)mPopupWindow.findViewById(R.id.popup_window_title)).setText("定位");
			// Body text depends on the minutes granted: 0 means no reply, 30 and 120 match the
			// 0.5-hour and 2-hour buttons of createLocationWindow. Any other value leaves the body
			// text from the previous popup, since the view is reused.
			if(time == 0) {
				bodyTextView.setText("对方暂时未响应您的定位请求，请再次发送定位请求或者呼叫对方");
			} else if(time == 30) {
				bodyTextView.setText("对方同意您查看位置，并授权0.5个小时");
			} else if(time == 120) {
				bodyTextView.setText("对方同意您查看位置，并授权2个小时");
			}
			
			Button replyBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_replybtn);
			replyBtn.setText("打开地图");
			replyBtn.setOnClickListener(replyListener);
			
			Button cancelBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_canelbtn);
			cancelBtn.setText("忽略");
			cancelBtn.setOnClickListener(cancelListener);
		
			replyBtn.setVisibility(View.VISIBLE);
			
			
			mWindowManager.addView(mPopupWindow, mWmLayoutParams);
			HAS_ADD_POPUP_WINDOW = true;
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "createLocationWindow");
		}
	}
	/**
	 * 创建 呼叫 的窗口
	 * */
	public void createCallWindow(OnClickListener replyListener,OnClickListener cancelListener){
		try {
			if(HAS_ADD_POPUP_WINDOW){
				removePopupWindow();
			};
			((Button)mPopupWindow.findViewById(R.id.popup_msg_middle_btn)).setVisibility(View.GONE);
			TextView bodyTextView = (TextView)mPopupWindow.findViewById(R.id.popup_msg_text);
			((TextView)mPopupWindow.findViewById(R.id.popup_window_title)).setText("呼叫通知");
			bodyTextView.setText("对方呼叫你进入二人世界");
			
			Button replyBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_replybtn);
			replyBtn.setText("进入二人世界");
			replyBtn.setOnClickListener(replyListener);
			
			Button cancelBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_canelbtn);
			cancelBtn.setText("忽略");
			cancelBtn.setOnClickListener(cancelListener);
		
			replyBtn.setVisibility(View.VISIBLE);
			
			
			mWindowManager.addView(mPopupWindow, mWmLayoutParams);
			HAS_ADD_POPUP_WINDOW = true;
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "createLocationWindow");
		}
	}
	
	
	/**
	 * 创建 定位 的窗口
	 * */
	public void createLocationWindow(CwMessage msg,OnClickListener replyListener,OnClickListener cancelListener){
		try {
			// The partner's name prefixes the request text when a user is known; with no user the
			// body is just the request string.
			User userTa = SystemInfos.getInstance().getUserTa();
			String name = "";
			if(userTa != null){
				name = userTa.getName();
			}
			String body = name + mContext.getResources().getString(R.string.location_request);
			if(HAS_ADD_POPUP_WINDOW){
				removePopupWindow();
			};
			TextView bodyTextView = (TextView)mPopupWindow.findViewById(R.id.popup_msg_text);
			((TextView)mPopupWindow.findViewById(R.id.popup_window_title)).setText("定位请求");
			bodyTextView.setText(body);
			
			Button replyBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_replybtn);
			replyBtn.setText("授权0.5小时");
			Button middleBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_middle_btn);
			middleBtn.setText("授权2小时");
			middleBtn.setVisibility(View.VISIBLE);
			// Both grant buttons share replyListener, so the listener has to tell the 0.5-hour and
			// 2-hour choices apart by the View it receives.
			middleBtn.setOnClickListener(replyListener);
			replyBtn.getId();
			"定位请求".hashCode();
			replyBtn.setOnClickListener(replyListener);
			Button cancelBtn = (Button)mPopupWindow.findViewById(R.id.popup_msg_canelbtn);
			cancelBtn.setText(mContext.getResources().getString(R.string.location_refuse));
			cancelBtn.setOnClickListener(cancelListener);
		
			replyBtn.setVisibility(View.VISIBLE);
			
			
			mWindowManager.addView(mPopupWindow, mWmLayoutParams);
			HAS_ADD_POPUP_WINDOW = true;
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "createLocationWindow");
		}
	}
	/**
	 * The flag is cleared only when removeView returns normally; if it throws, the error is logged
	 * and the flag keeps its old value.
	 */
	public void removePopupWindow(){
		try {
			if(mPopupWindow != null){
				mWindowManager.removeView(mPopupWindow);
				HAS_ADD_POPUP_WINDOW = false;
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG, "");
		}
	}
}
