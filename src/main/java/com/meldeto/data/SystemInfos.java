package com.meldeto.data;

import com.meldeto.application.Constants;
import com.meldeto.model.ugc.DateModel;
import com.meldeto.service.cwhttp.result.PageModel;
import com.meldeto.service.cwhttp.result.User;
import com.meldeto.util.CwLog;
import com.meldeto.util.GsonWithTime;
import com.meldeto.util.UtilFunc;

import org.json.JSONObject;

import java.io.File;

/**
 * The in-memory session: both users, the couple page and the latest date as the server last
 * sent them, the local folders and the XMPP endpoint. Once LocalData exists, the first
 * getInstance restores the users, the page and the latest date that LocalData holds.
 */
public class SystemInfos {

	private static final String LOGTAG = "[SystemInfos]";

	/** The privacy lock (cipher screen) is enabled. */
	public static boolean OPENPRIVACY = false;

	/** The cipher screen is showing. */
	public static boolean IS_CIPHER_RUNNING = false;

	public static boolean IS_BACK_TO_HOME = false;

	private static final String XMPP_HOST = "xmpp.service.example";

	private static final int XMPP_PORT = 5222;

	private static final String XMPP_SERVICE = "service.example";

	/** Namespace prefix of the custom XMPP extensions (ChatAdapter.NAMESPACE). */
	private static final String WEB_ADDR = "http://service.example";

	private static SystemInfos sInstance;

	private boolean mRestored = false;

	private User mUserMe;

	private User mUserTa;

	/** Seconds, from the user JSON's "lastAvatarTime"; -1 when the server did not send it. */
	private long mMyLastAvatarTime = -1;

	private PageModel mPageInfo;

	private DateModel mLatestDating;

	private String mLocalFilePath;

	private String mLocalThemePath;

	private SystemInfos() {
	}

	public static synchronized SystemInfos getInstance() {
		if (sInstance == null) {
			sInstance = new SystemInfos();
		}
		if (!sInstance.mRestored && LocalData.getInstance() != null) {
			sInstance.restore(LocalData.getInstance());
		}
		return sInstance;
	}

	private void restore(LocalData ld) {
		mRestored = true;
		setUserMe(ld.getString(Constants.KEY_USER_ME, ""));
		setUserTa(ld.getString(Constants.KEY_USER_TA, ""));
		setPageInfo(ld.getString(Constants.KEY_PAGE_INFO, ""));
		mLatestDating = DateModel.buildFromJson(ld.getString(Constants.KEY_LATEST_DATING, ""));
	}

	public User getUserMe() {
		return mUserMe;
	}

	public void setUserMe(String json) {
		try {
			mUserMe = new GsonWithTime().gson.fromJson(json, User.class);
			mMyLastAvatarTime = mUserMe == null ? -1 : new JSONObject(json).optLong("lastAvatarTime", -1);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "setUserMe");
		}
	}

	public User getUserTa() {
		return mUserTa;
	}

	public void setUserTa(String json) {
		try {
			mUserTa = new GsonWithTime().gson.fromJson(json, User.class);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "setUserTa");
		}
	}

	public PageModel getPageInfo() {
		return mPageInfo;
	}

	public void setPageInfo(String json) {
		try {
			mPageInfo = new GsonWithTime().gson.fromJson(json, PageModel.class);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "setPageInfo");
		}
	}

	public DateModel getLatestDating() {
		return mLatestDating;
	}

	public void setLatestDating(DateModel dating) {
		mLatestDating = dating;
	}

	/** Kept in LocalData, where LocalData.getTaSaying reads it. */
	public void setTaSaying(String saying) {
		LocalData.getInstance().putString(Constants.LOGIN_CONSTANTS.KEY_TA_SAYING, saying);
	}

	public String getMySaying() {
		return LocalData.getInstance().getString(Constants.SETTING_CONSTANTS.KEY_MYSAYING, "");
	}

	public void setMySaying(String saying) {
		LocalData.getInstance().putString(Constants.SETTING_CONSTANTS.KEY_MYSAYING, saying);
	}

	public String getMyId() {
		return mUserMe == null ? "" : String.valueOf(mUserMe.getUid());
	}

	public String getTaId() {
		return mUserTa == null ? "" : String.valueOf(mUserTa.getUid());
	}

	public String getMyNickName() {
		return mUserMe == null ? "" : mUserMe.getName();
	}

	public String getTaNickName() {
		return mUserTa == null ? "" : mUserTa.getName();
	}

	/** Gender 1 is male. */
	public boolean isMeBoy() {
		return mUserMe != null && mUserMe.getGender() == 1;
	}

	/** Page status 1 (matched) or 2 (breakup pending); 0 is only invited. */
	public boolean isMatched() {
		return mPageInfo != null && mPageInfo.getStatus() != 0;
	}

	public long getMyLastAvatarTime() {
		return mMyLastAvatarTime;
	}

	public String getMyXmppJid() {
		return UtilFunc.getInstance().encodeJid(getMyId());
	}

	public String getTaXmppJid() {
		return UtilFunc.getInstance().encodeJid(getTaId());
	}

	public String getXmppHost() {
		return XMPP_HOST;
	}

	public int getXmppPort() {
		return XMPP_PORT;
	}

	public String getXmppService() {
		return XMPP_SERVICE;
	}

	public String getWebAddr() {
		return WEB_ADDR;
	}

	/** <root>/meldeto/tmp, set by Welcome.createLocalFolder. */
	public String getLocalFilePath() {
		return mLocalFilePath;
	}

	/** Also creates the album and letter image folders beside it. */
	public void setLocalFilePath(String localFilePath) {
		mLocalFilePath = localFilePath;
		new File(getmLocalAlbumImages()).mkdirs();
		new File(getmLocalLetterImages()).mkdirs();
	}

	public String getLocalThemePath() {
		return mLocalThemePath;
	}

	public void setLocalThemePath(String localThemePath) {
		mLocalThemePath = localThemePath;
	}

	/** Created by Welcome.createLocalFolder. */
	public String getLocalVoiceFilePath() {
		return besideLocalFilePath("voice");
	}

	public String getmLocalAlbumImages() {
		return besideLocalFilePath("album");
	}

	public String getmLocalLetterImages() {
		return besideLocalFilePath("letter");
	}

	/** <root>/meldeto/<name>, next to the tmp folder. */
	private String besideLocalFilePath(String name) {
		return new File(new File(mLocalFilePath).getParentFile(), name).getPath();
	}
}
