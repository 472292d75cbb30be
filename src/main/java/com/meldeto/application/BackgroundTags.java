/*
 * Keeps one public static boolean per screen, which screens are meant to set while they are
 * showing and clear when they leave. IsInBackGround combines them into one answer: the app counts
 * as in the background only when none of the flags it checks is true. A flag left true keeps
 * IsInBackGround returning false until some other code clears it.
 */
package com.meldeto.application;

/**
 * 
 * BackgroundView的可见性tag类，记录背景View是否在显示的标示
 * 
 */
public class BackgroundTags {

	/**
	 * Every flag starts false and nothing in this class changes them, so each stays as its last
	 * writer left it.
	 */
	public static boolean isInLogin = false;		//登录界面
	public static boolean isInMainScreen = false; 	//主界面 
	
	public static boolean isInReadLetter = false; 	//信件阅读，隐藏查看信封
	public static boolean isInLetterList = false; 	//信件列表
	public static boolean isInLetterContent = false;//信件内容
	public static boolean isInLoginAnim = false; 	//登陆动画
	public static boolean isInRoulette = false;     //轮盘
	public static boolean isInStationary = false; 	//信纸背景
	public static boolean isInCwChat = false;		//聊天
	public static boolean isInExpression = false;	//心情表达
	public static boolean isInRegister = false;			//注册
	public static boolean isInUpdateActivity = false; 	//更换封面
	public static boolean isInJumpActivity = false; 	//手动触发跳转页面
	public static boolean isInCheckInActivity = false;//查看签到
	public static boolean isInInviteByEmail = false; //邮件邀请
	public static boolean isInInviteByMSM = false; //短信邀请

	/**
	 * isInSettings and isInSetting carry the same label, but only isInSetting is read by
	 * IsInBackGround.
	 */
	public static boolean isInSettings = false; //设置
	public static boolean isInSetting = false; //设置
	public static boolean isInSetting_binding_phone = false; //绑定手机
	public static boolean isInSetting_changePassword = false; //修改密码
	public static boolean isInSetting_confirm_break_up = false; //确认分手
	public static boolean isInSetting_confirm_invite = false; //确定被分手
	public static boolean isInSetting_initiative_break_up = false; //确定主动分手
	public static boolean isInSetting_invite_friends = false; //邀请好友
	public static boolean isInSetting_invite_list = false; //邀请列表
	public static boolean isInSetting_invite = false; //邀请码
	public static boolean isInSetting_message_push = false; //消息推送
	public static boolean isInSetting_personal_info = false;// 个人信息
	public static boolean isInSetting_share = false; //分享
	public static boolean isInSetting_send_invite = false; //发出邀请
	public static boolean isInSetting_notify_select_ring = false; //选择铃声
	public static boolean isInSetting_notify = false; //铃声及通知
	public static boolean isInSetting_about = false; //关于
	public static boolean isInSetting_opinion   = false;//意见反馈
	public static boolean isInSecondLocationMsg = false; //第二次坐标点过来匹配
	public static boolean isInTakephoto = false; //拍照界面
	public static boolean isInLocationList = false; //坐标列表
	public static boolean isInShowImage = false; //显示一张大图片
	public static boolean isInFrozenInviteActivity = false; //冻结，分册发送邀请码界面
	public static boolean isInCalendar = false;   // 日历
	public static boolean isInSendLocationMsg = false; //发送坐标点
	
	
	
	/**
	 * in some Activity's onPause or onResume, call this function to determinate 
	 * whether is in the background
	 */
	public static boolean IsInBackGround(){
		// Returns false as soon as any listed flag is true; for example, with only isInMainScreen
		// set the result is false, and with all of them false it is true. isInLogin,
		// isInLoginAnim, isInRoulette, isInRegister, isInUpdateActivity, isInJumpActivity,
		// isInSettings, isInSecondLocationMsg and isInCalendar are not part of the test, so
		// setting any of them alone leaves the result true.
		if( isInCheckInActivity || isInShowImage || isInExpression || isInFrozenInviteActivity || isInInviteByEmail || isInInviteByMSM 
			|| isInCwChat|| isInLetterContent || isInLetterList || isInLocationList 
			|| isInMainScreen || isInReadLetter|| isInSetting_personal_info || isInSetting_binding_phone||isInSetting_changePassword 
	        || isInSetting_confirm_break_up|| isInSetting_confirm_invite || isInSetting_initiative_break_up|| isInSetting_invite_friends 
	        || isInSetting_invite_list|| isInSetting_invite || isInSetting_message_push|| isInSetting_share|| isInSetting_send_invite 
	        || isInSetting_notify_select_ring|| isInSetting_notify || isInSetting || isInTakephoto || isInSendLocationMsg || isInStationary
	        || isInSetting_about|| isInSetting_opinion )
			return false;
		else
			return true;
	}
}
