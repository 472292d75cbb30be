/*
 * Turns chat status codes, the multiples of 10 in CHAT_STATUS_TYPE, into display labels from
 * STATUS_TIPS, and lists six drawable paths. The instance from getInstance holds no data, and
 * destroy only drops it so the next call makes a new one.
 */
package com.meldeto.application;

import com.meldeto.util.CwLog;

public class ImageResources {
	
	private static final String LOGTAG ="[ImageResources]"; 

	public static class CHAT_STATUS_TYPE{
		public static final int ONLINE= 10;
		public static final int ACTIVE = 20;
		public static final int BUSY = 30;
		public static final int DATING = 40;
		public static final int OFFLINE = 50;
	}
	
	public static String[] STATUS_TIPS = new String[]{"在线", "活跃", "忙碌", "约会", "离线"};
	public static String[] guanhuai_image_path = new String[]{
		"drawable/guanhuai_level1.png",
		"drawable/guanhuai_level6.png",
		"drawable/guanhuai_level11.png",
		"drawable/guanhuai_level16.png",
		"drawable/guanhuai_level21.png",
		"drawable/guanhuai_level26.png",
	};
	
	
	private static ImageResources mImageResources = null;
	private ImageResources(){
		
	}
	
	public static ImageResources getInstance(){
		if (mImageResources == null){
			mImageResources = new ImageResources();
		}
		return mImageResources;
	}

	public void destroy(){
		mImageResources = null;
	}
	
	public static String getStatusTip(int state){
		String msg = "";
		try{
			// The index is the tens digit minus one, so BUSY 30 gives 2 and OFFLINE 50 gives 4.
			// Codes such as 60, 0 or a negative value fall outside 0..4 and map to 0, the first
			// label.
			int index = (state /10 % 10) - 1;
			if ((index < 0) || (index > 4)){
				index = 0;
			}
			msg = "您的状态更改为" + STATUS_TIPS[index];
		}catch (Exception e){
			CwLog.e(e);
		}
		return msg;
	}
	
	public static String getStateStr(int state) {
		String strChatState = "";
		try {
			int index = (state / 10 % 10) - 1;

			if ((index < 0) || (index > 4)) {
				index = 0;
			}
			
			strChatState = STATUS_TIPS[index];
		} catch (Exception e) {
			CwLog.e(e);
		}
		
		return strChatState;
	}

}
