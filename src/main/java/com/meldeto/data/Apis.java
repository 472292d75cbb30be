/*
 * Collects the server endpoint addresses the app calls, each built by appending a path to one base
 * address, plus a few shared integer and string codes. Most endpoints are public static constants.
 * The login, registration, profile, avatar, verification, signature and feedback paths are also
 * returned by instance getters on a lazily created single instance. Because the static strings are
 * compile-time constants, Java copies their values into the classes that use them, so changing the
 * base address means those classes must be rebuilt too.
 */
package com.meldeto.data;

public class Apis {
	

	/* 相关网络Api接口地址 */
	public static final String YOUMEONLY = "https://www.lovenotes.example";

	/**
	 * These private fields hold the same strings the getters below return. The getters rebuild
	 * their values from the base rather than reading these fields, so a path changed here must
	 * also be changed in the matching getter.
	 */
	private final String WEB_API_LOGIN = YOUMEONLY + "/api/loginv2";
	private final String WEB_API_REGISTER = YOUMEONLY	+ "/api/registercouple";
	private final String WEB_API_UPDATE_INFO = YOUMEONLY + "/api/setbaseinfo";
	private final String WEB_API_AVATAR = YOUMEONLY + "/api/avatar";
	/**
	 * Ends with a slash, so whatever is appended goes directly after it with no separator.
	 */
	public static final String AVATAR_URL = YOUMEONLY + "/att/";

	private final String WEB_API_APPLY_VERIFY = YOUMEONLY	+ "/api/applyverify";
	private final String WEB_API_BINDPHONE = YOUMEONLY + "/api/verify";
	private final String WEB_API_SET_SIGNATURE = YOUMEONLY + "/api/setsignature";
	private final String WEB_API_FEEDBACK = YOUMEONLY + "/api/feedback";

	// qq微博登陆
	public static final String WEB_API_WEIBO_LOGIN = YOUMEONLY + "/api/oauthlogin";
	public static final String WEB_API_INVITE_FRIEND = YOUMEONLY + "/api/share";
	public static final String WEB_API_PAIR_SIGNAL = YOUMEONLY + "/api/pairsignal";

	// 上传
	public static final String WEB_API_UPLOAD = YOUMEONLY + "/api/upload";

	// 创建相册
	public static final String WEB_API_CREATE_ALBUM = YOUMEONLY + "/api/addalbum";
	// 相册列表
	public static final String WEB_API_ALBUM_LIST = YOUMEONLY + "/api/albumlist";
	// 删除相册 删除照片
	public static final String WEB_API_DEL_ALBUM = YOUMEONLY + "/api/albumdelete";
	public static final String WEB_API_DEL_PHOTO = YOUMEONLY + "/api/photodelete";
	public static final String WEB_API_PHOTO_LIST = YOUMEONLY + "/api/albumphotolist";
	// 重新发送激活
	public static final String WEB_API_RESEND_ACTIVIATION = YOUMEONLY + "/api/resendactivation";

	// new
	public static final String WEB_API_NEW_REGISTER = YOUMEONLY + "/api/newregister";
	public static final String WEB_API_NEW_VERIFY = YOUMEONLY + "/api/newverify";
	// 写信
	public static final String SEND_LETTER = YOUMEONLY + "/api/sendloveletter";
	// 纪念日
	public static final String WEB_API_GET_ALL_EVENT = YOUMEONLY + "/api/eventlist";
	public static final String WEB_API_ADD_EVENT = YOUMEONLY + "/api/addevent";
	public static final String WEB_API_DELETE_EVENT = YOUMEONLY + "/api/delevent";
	public static final String WEB_API_EDIT_EVENT = YOUMEONLY + "/api/editevent";

	// 获取信纸
	public static final String GET_LETTER_BACKGROUND = YOUMEONLY + "/api/getnotepaper";
	// 获取情书列表
	public static final String WEB_API_LOVELETTERLIST = YOUMEONLY + "/api/loveletterlist";
	public static final String DELETE_LETTER = YOUMEONLY + "/api/delletter";
	public static final String CHANGE_LETTER_STATU = YOUMEONLY + "/api/markread";
	public static final String CHECK_LETTER_STATUS = YOUMEONLY + "/api/checkletterstatus";
	
	/**
	 * Four distinct codes compared by value; their numbers must stay unique for callers to tell
	 * them apart.
	 */
	public static final int SAVE_TO_LOCAL = 0;
	public static final int SAVE_TO_SERVER = 1;
	public static final int DELETE_DRAFT = 2;
	public static final int SAVE_TO_REMOTE = 3;


	public static final String LETTER_ACTION = "letter_receiver";
	
	/**
	 * Created on the first getInstance call while still null, and returned unchanged on later
	 * calls.
	 */
	private static Apis mApis = null;
	
	private Apis(){
		
	}
	
	public static Apis getInstance(){
		if(mApis == null){
			mApis = new Apis();
		}
		return mApis;
	}
	
	public String getWEB_API_LOGIN(){
		return Apis.YOUMEONLY + "/api/loginv2";
	}
	
	public String getWEB_API_REGISTER(){
		return YOUMEONLY	+ "/api/registercouple";
	}
	
	public String getWEB_API_UPDATE_INFO(){
		return YOUMEONLY + "/api/setbaseinfo";
	}
	
	public String getWEB_API_AVATAR(){
		return YOUMEONLY + "/api/avatar";
	}
	
	public String getAVATAR_URL(){
		return YOUMEONLY + "/att/";
	}

	public String getYOUMEONLY(){
		return YOUMEONLY;
	}
	
	public String getWEB_API_APPLY_VERIFY(){
		return YOUMEONLY	+ "/api/applyverify";
	}
	
	public String getWEB_API_BINDPHONE(){
		return YOUMEONLY + "/api/verify";
	}
	
	public String getWEB_API_SET_SIGNATURE(){
		return YOUMEONLY + "/api/setsignature";
	}
	
	public String getWEB_API_FEEDBACK(){
		return YOUMEONLY + "/api/feedback";
	}
	
}
