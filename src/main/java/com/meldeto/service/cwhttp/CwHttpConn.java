/*
 * Serves the binder interface ICwHttpConnection by turning each call into a request on one shared
 * TVMClient. Every method builds a fresh map of string parameters, picks a relative path, and
 * returns the client's result string to the caller. The constructor must run before any call,
 * because it creates that client from the app's private "MeldeTo_Settings" store and puts it in a
 * static field. Plain posts, reads and uploads go through executePostApi, executeGetApi and the
 * executePostApiWithFile variants. Login and registration use the client's own login, register,
 * newLogin and newRegister methods.
 */
package com.meldeto.service.cwhttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.Response;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.CwLog;
import com.meldeto.util.EncryptionByMD5;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CwHttpConn extends ICwHttpConnection.Stub {
	
	protected static final String sEndPoint = "service.example/app";
	protected static final String sAppName = "youmeonly";
	
	/**
	 * Sent under the "source" key by every publishing call (love letters, dates, moods, news) so
	 * the server sees the same client label each time.
	 */
	private static final String SOURCE = "android客户端";
	public static final String UTF8 = "UTF-8"; //$NON-NLS-1$
	/**
	 * Static, so it is shared by every instance: each constructor call replaces the client that
	 * all existing CwHttpConn objects then use.
	 */
	private static TVMClient mTVMClient;
	static public String IMG_FILE_TYPE = "image/jpeg";
	static public String AUDIO_FILE_TYPE = "audio/AMR";
	public static final String twodash = "--";
	public static final String CrLf = "\r\n";
	public static final String boundary = "---------7d4a6d158c9";
	/**
	 * Passed as the first argument to CwLog.d in noteReorder, the only logging call here.
	 */
	private final boolean isLog = true;
	public CwHttpConn(Context c) {
		// The application context is used rather than the given one, so the preferences lookup
		// does not depend on the caller's own context.
		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(
				"MeldeTo_Settings",
				Context.MODE_PRIVATE);
		mTVMClient = new TVMClient(sp, "api.service.example",sAppName,false);
	}

	public void test(){
	}
	
	@Override
	public String notePublish(String text, String attachUrl) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", text);
		String sPath = "note/publish";
		// The attachment is sent only when the path is non-empty and names an existing file;
		// otherwise the note goes out as text alone.
		if(!UtilFuncs.isStrNullOrEmpty(attachUrl)){
			File f = new File(attachUrl);
			if(f.exists()){
				// The file is posted as IMG_FILE_TYPE under the multipart field "file", together
				// with the text parameters.
				return mTVMClient.executePostApiWithFile(sPath, params, attachUrl, IMG_FILE_TYPE, "file");
			}
		}
		// Reached when there is no attachment path or the file is missing, so a bad path still
		// publishes the text without any error.
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String noteDelete(long noteId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("noteId", String.valueOf(noteId));
		String sPath = "note/delete";
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String noteReorder(String noteIdSequence) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("noteIdSeq", noteIdSequence);
		String sPath = "note/upseq";
		// Logs the path and the raw sequence string before the post, so the exact order sent can
		// be seen in the log.
		CwLog.d(isLog, "CwHttpConn:noteReorder",sPath+": "+noteIdSequence);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String noteGetAll() {
		Map<String, String> params = new HashMap<String, String>();
		// No parameters are needed; the empty map is still passed because executeGetApi takes one.
		return mTVMClient.executeGetApi("note/list", params);
	}
	
	@Override
	public String match(String name, String emailAddress){
		String sPath = "match";
		Map<String, String> params = new HashMap<String, String>();
		// Only the email is sent; the name argument does not go into the request.
		params.put("invitedEmail", emailAddress);
		return mTVMClient.executePostApi(sPath, params);
	}

	public String feedGets(int start, int num) {
		String sPath = "feed/gets";
		Map<String, String> params = new HashMap<String, String>();
		// Paging starts at "from" and asks for "num" items, e.g. start 20 and num 10 for the third
		// page of ten.
		params.put("from", String.valueOf(start));
		params.put("num", String.valueOf(num));
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String pubLoveLetter(String to, String content, String gid, int status,
			String boxGid) {
		String sPath = "loveletter/publish";
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", to);
		params.put("text",content);
		// The "gid" key is added only for a non-null gid, so a null value leaves the key out
		// instead of sending it.
		if(gid!=null){
			params.put("gid", gid);
		}
		// The status argument is sent under the "type" key.
		params.put("type", String.valueOf(status));
		params.put("source", SOURCE);
		// Although named boxGid, the value is used as a local file path; if it exists, the image
		// goes with the letter, otherwise the letter is posted without it.
		if(!UtilFuncs.isStrNullOrEmpty(boxGid)){
			File f = new File(boxGid);
			if(f.exists()){
				return mTVMClient.executePostApiWithFile(sPath, params, boxGid, IMG_FILE_TYPE, "file");
			}
		}
		return mTVMClient.executePostApi(sPath, params);
		
	}

	@Override
	public String setLetterOpened(String gid) {
		String sPath = "loveletter/open";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", gid);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String httpLogin(String username, String password)
			throws RemoteException {
		// The password is turned into its hashed form by EncryptionByMD5.generatePassword before
		// it reaches the client, so the raw text is never passed on.
		String encryptPwd = EncryptionByMD5.generatePassword(password);
		Response res = mTVMClient.login(username, encryptPwd);
		// A null response becomes an empty string, which callers must treat as a failed login.
		return res!=null?res.toJson():"";
	}   

	@Override
	public String httpoAuthLogin(String accessToken, String secret, String provider, String openId) throws RemoteException
	{
		return null;
	}
	
	@Override
	public String httpRegister(String sUserMail, String sUserName, int sUserGender, String sUserPw) throws RemoteException {
		String encryptPwd = EncryptionByMD5.generatePassword(sUserPw);
		Response re = mTVMClient.register(sUserName, encryptPwd, sUserMail, sUserGender);
		// Unlike httpLogin, a null response here is returned as null rather than an empty string.
		return re==null?null:re.toJson();
	}

	@Override
	public String getLoveLetters(int type, long offset, int size) {
		String sPath = "loveletter/lists";
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(type));
		// The offset goes under "start" and the page size under "limit", e.g. offset 0 and size 20
		// for the first twenty letters.
		params.put("start", String.valueOf(offset));
		params.put("limit", String.valueOf(size));
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String addDate(EventItem item) {
		String sPath = "date/pub";
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", item.getTitle());
		// Every new date gets the same fixed address text; the real place comes from
		// item.getLocation() under "mobile_ext_type".
		params.put("address", "未定");
		params.put("time", item.getTimeStr());
		params.put("mobile_ext_type", item.getLocation());
		params.put("end_time", item.getEndTimeStr());
		// The reminder time is sent under the "moveut" key as a decimal string.
		params.put("moveut", String.valueOf(item.getRemindTime()));
		params.put("source", SOURCE);
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String editDate(EventItem item) {
		String sPath = "date/update";
		Map<String, String> params = new HashMap<String, String>();
		// Same fields as addDate plus "gid", which tells the server which existing date to
		// replace.
		params.put("gid", item.getId());
		params.put("title", item.getTitle());
		params.put("address", "未定");
		params.put("mobile_ext_type", item.getLocation());
		params.put("time", item.getTimeStr());
		params.put("end_time", item.getEndTimeStr());
		params.put("moveut", String.valueOf(item.getRemindTime()));
		params.put("source", SOURCE);
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String deleteUgc(long gid) {
		String result = "";
		// A gid of zero or less sends no request and returns the empty string, so callers get ""
		// for an invalid id.
		if(gid>0){
			String sPath = "feed/del";
			Map<String, String> params = new HashMap<String, String>();
			params.put("gid", String.valueOf(gid));
			result = mTVMClient.executePostApi(sPath, params);
		}
		return result;
	}

	@Override
	public String getAlbumList(int limit, int offset) {
		String sPath = "album/lists";
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", String.valueOf(limit));
		params.put("limit", String.valueOf(offset));
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String pubMood(String text) {
		String sPath = "mood/pub";
		Map<String, String> params = new HashMap<String, String>();
		params.put("text", text);
		params.put("source", SOURCE);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String getPhoto(long gid) {
		String sPath = "photo/get";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", String.valueOf(gid));
		return mTVMClient.executeGetApi(sPath, params);
	}
	
	@Override
	public String getPhotos(long albumGid, int limit,int offset){
		String sPath = "photo/list";
		Map<String, String> params = new HashMap<String, String>();
		// The album id goes under "album", alongside the paging keys "start" and "limit".
		params.put("album", String.valueOf(albumGid));
		params.put("start", String.valueOf(limit));
		params.put("limit", String.valueOf(offset));
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String refreshHome(int num) {
		String sPath = "digest";
		Map<String, String> params = new HashMap<String, String>();
		// The digest path takes a single "limit" parameter; num 10 asks for ten items.
		params.put("limit", String.valueOf(num));
		return mTVMClient.executeGetApi(sPath, params);
	}
	
	@Override
	public String publishNews(String news, String boxId,String latitude, String address) {
		String sPath = "news/publish";
		Map<String, String> params = new HashMap<String, String>();
		params.put("text", news);
		// Location and address are added only when non-empty, so callers may pass null or "" to
		// omit them.
		if(!UtilFuncs.isStrNullOrEmpty(latitude)){
			params.put("latitude", latitude);
		}
		if(!UtilFuncs.isStrNullOrEmpty(address)){
			params.put("address", address);
		}
		params.put("source", SOURCE);
		// As in pubLoveLetter, boxId is a local file path; a missing file falls back to a
		// text-only post.
		if(!UtilFuncs.isStrNullOrEmpty(boxId)){
			File f = new File(boxId);
			if(f.exists()){
				return mTVMClient.executePostApiWithFile(sPath, params, boxId, IMG_FILE_TYPE, "file");
			}
		}
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String deletePhoto(String photoGid) {
		String sPath = "photo/del";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", photoGid);
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String uploadPicToAlbum(String filePath, String description, long albumGid){
		String sPath = "upload/mobile_pub_pic";
		Map<String, String> params = new HashMap<String, String>();
		// Description and album are optional; an album id of zero or less leaves the photo without
		// an album key.
		if(!UtilFuncs.isStrNullOrEmpty(description)){
			params.put("desc",description);
		}
		if(albumGid>0){
			params.put("album", String.valueOf(albumGid));
		}
		String result = "";
		// Unlike notePublish, the file is not checked for existence here; only an empty path skips
		// the upload and yields "".
		if(!UtilFuncs.isStrNullOrEmpty(filePath)){
			// The image goes under the multipart field "Pubpic".
			result = mTVMClient.executePostApiWithFile(sPath, params, filePath, IMG_FILE_TYPE, "Pubpic");
		}
		return result;
	}

	@Override
	public String uploadAvatar(String filePath) {
		String sPath = "upload/avatar";
		Map<String, String> params = new HashMap<String, String>();
		String result = "";
		// An empty path sends nothing and returns ""; otherwise the image is posted under the
		// field "Avatarpic" with no other parameters.
		if(!UtilFuncs.isStrNullOrEmpty(filePath)){
			result = mTVMClient.executePostApiWithFile(sPath, params, filePath, IMG_FILE_TYPE, "Avatarpic");
		}
		return result;
	}
	
	@Override
	public String uploadAvatarPic(String filePath) {
		String sPath = "avatar/reg_upload";
		Map<String, String> params = new HashMap<String, String>();
		String result = "";
		if(!UtilFuncs.isStrNullOrEmpty(filePath)){
			// Uses the WithoutLogin upload variant rather than executePostApiWithFile, with the
			// same "Avatarpic" field name as uploadAvatar.
			result = mTVMClient.executePostApiWithFileWithoutLogin(sPath, params, filePath, IMG_FILE_TYPE, "Avatarpic");
		}
		return result;
	}
	
	@Override
	public String getCalendarData(String time) {
		String sPath = "calendar/lists";
		Map<String, String> params = new HashMap<String, String>();
		// The time string is sent as given under the short key "d".
		params.put("d", time);
		return mTVMClient.executeGetApi(sPath, params);
	}

	//评论模块
	@Override
	public String publishComment(long gid, String text) {
		String sPath = "comment/publish";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", String.valueOf(gid));
		// The text goes under "comment" and the target item under "gid".
		params.put("comment", text);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String getComments(long gid) {
		String sPath = "comment/lists";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", String.valueOf(gid));
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String digest() {
		String sPath = "set/digest";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String pageDigest() {
		String sPath = "page/digest";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String inviteEmail(String email) {
		String sPath = "updateInvite";
		Map<String, String> params = new HashMap<String, String>();
		params.put("inviteEmail", email);
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String sendFeedback(String contact,String feedbackText){
		String sPath = "feedback";
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", feedbackText);
		params.put("contact", contact);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String setLoveDigest(String anni, String name,
			String birthday, int relation_status, int distance) {
		String sPath = "set/love_profile";
		Map<String, String> params = new HashMap<String, String>();
		// None of the string arguments may be null, since equals is called on each. An empty
		// string or a zero leaves that field out, so only the fields being changed are sent.
		if(!name.equals("")){
			params.put("name", name);
		}
		if(!birthday.equals("")){
			params.put("birthday", birthday);
		}
		if(!anni.equals("")){
			// The anniversary value is sent under the key "annis".
			params.put("annis", anni);
		}
		if(relation_status!=0){
			params.put("relation",String.valueOf(relation_status));
		}
		if(distance!=0){
			params.put("distance", String.valueOf(distance));
		}
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String breakup() {
		String sPath = "breakUp";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String uploadFile(String file, String type) {
		String sPath = "upload/mobile_file";
		Map<String, String> params = new HashMap<String, String>();
		String result = "";
		// An empty path returns "" with no request; otherwise the file is posted as IMG_FILE_TYPE
		// under the field "file".
		if(!UtilFuncs.isStrNullOrEmpty(file)){
			result = mTVMClient.executePostApiWithFile(sPath, params, file, IMG_FILE_TYPE, "file");
		}
		return result;
	}

	@Override
	public String cancelBreakup() {
		String sPath = "couple";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String getUgcById(long gid, int direction) {
		String sPath = "feed/gets_by_id";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", String.valueOf(gid));
		// The direction value is sent under the "num" key next to the item's gid.
		params.put("num", String.valueOf(direction));
		return mTVMClient.executeGetApi(sPath, params);
	}
	
	@Override
	public String updateLocation(String latitude, String address) {
		String sPath = "location/publish";
		Map<String, String> params = new HashMap<String, String>();
		// Both values are put in even when null or empty, unlike publishNews, which leaves empty
		// ones out.
		params.put("latitude", latitude);
		params.put("address", address);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String getUnreadLetterCount() throws RemoteException {
		String sPath = "loveletter/unread_num";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}
	
	@Override
	public String addAlbum(String title, String description){
		String sPath = "album/add";
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", title);
		params.put("desc", description);
		return mTVMClient.executePostApi(sPath, params);
	}
	
	@Override
	public String IOSPush(String message){
		String sPath = "ios/push";
		Map<String, String> params = new HashMap<String, String>();
		// The message is sent under the "alert" key.
		params.put("alert", message);
		return mTVMClient.executePostApi(sPath,params);
	}
	
	@Override
	public String addTag(String date, String tagName) throws RemoteException{
		String sPath = "calendar/tag/add";
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", date);
		params.put("tagName", tagName);
		return mTVMClient.executePostApi(sPath,params);
	}

	@Override
	public String getCalendarCount() throws RemoteException {
		String sPath = "calendar/day_count/get";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath,params);
	}

	@Override
	public String setOnlineTime(String startTime, String endTime) throws RemoteException {
		String sPath = "online/segment/add";
		Map<String, String> params = new HashMap<String, String>();
		params.put("start_time", startTime);
		params.put("end_time", endTime);
		return mTVMClient.executePostApi(sPath,params);
	}

	@Override
	public String getOnlineTime() throws RemoteException {
		String sPath = "online/duration/get";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String getTaobaoData() throws RemoteException {
		String sPath = "taobao/item/gets";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String sendTaobaoLetter(String alipayAccount, String contactWay,
			long loveletterGid, int taobaoItemId) throws RemoteException {
		String sPath = "taobao/order/submit";
		Map<String, String> params = new HashMap<String, String>();
		// Ids are turned into decimal strings; the two text fields are sent as given.
		params.put("loveletter_gid", String.valueOf(loveletterGid));
		params.put("taobao_item_id", String.valueOf(taobaoItemId));
		params.put("alipay_account", alipayAccount);
		params.put("contact_way", contactWay);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String httpNewRegister(String uid, String nickName, int gender,
			String head) throws RemoteException {
		String sPath = "register/mobile";
		Map<String, String> params = new HashMap<String, String>();
		// The uid argument is sent under the "imei" key.
		params.put("imei", uid);
		params.put("nickname", nickName);
		params.put("gender", String.valueOf(gender));
		// head must not be null, since length() is called on it; an empty head leaves "avatar"
		// out.
		if(head.length()>0)
			params.put("avatar", head);
		// Goes through newRegister instead of executePostApi, passing the same path and parameter
		// map.
		return mTVMClient.newRegister(sPath, params);
	}

	@Override
	public String httpRegisterWithImei(String uid, String nickName, int gender,
			String head, String email, String pwd) throws RemoteException {
		String sPath = "register/mobile";
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", uid);
		params.put("nickname", nickName);
		params.put("gender", String.valueOf(gender));
		params.put("email", email);
		// The password is put in as given; unlike httpRegister, no hashing happens in this method.
		params.put("password", pwd);
		// As in httpNewRegister, a null head throws and an empty one leaves "avatar" out.
		if(head.length()>0)
			params.put("avatar", head);
		return mTVMClient.newRegister(sPath, params);
	}

	@Override
	public String bindImei(String imei) throws RemoteException {
		String sPath = "imei/update";
		Map<String, String> params = new HashMap<String, String>();
		params.put("imei", imei);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String httpNewLogin(String imei) throws RemoteException {
		Response res = mTVMClient.newLogin(imei);
		// As in httpLogin, a null response becomes an empty string.
		return res!=null?res.toJson():"";
	}

	@Override
	public String getMatchSignal() throws RemoteException {
		String sPath = "countersign/get";
		Map<String, String> params = new HashMap<String, String>();
		return mTVMClient.executeGetApi(sPath, params);
	}

	@Override
	public String matchSignal(String signal) throws RemoteException {
		String sPath = "match/mobile";
		Map<String, String> params = new HashMap<String, String>();
		// The signal is sent under the "counterSign" key.
		params.put("counterSign", signal);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String bindEmail(String email, String password) throws RemoteException {
		String sPath = "email_and_password/update";
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		// The password goes under "new_password" as given, without the hashing used by httpLogin.
		params.put("new_password", password);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String deleteDynamic(long id) throws RemoteException {
		String sPath = "del";
		Map<String, String> params = new HashMap<String, String>();
		params.put("gid", String.valueOf(id));
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String sendState(String state, int flag) throws RemoteException {
		String sPath = "mobile_text_ext/pub";
		Map<String, String> params = new HashMap<String, String>();
		params.put("text", state);
		params.put("mobile_ext_type", String.valueOf(flag));
		// "mobile_custom" is always sent as an empty string, and the flag goes under
		// "mobile_ext_type".
		params.put("mobile_custom", "");
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String rebindEmail(String email) throws RemoteException {
		String sPath = "email/update";
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String changePassword(String oldPassword, String newPassword) throws RemoteException {
		String sPath = "set/account_pwd";
		Map<String, String> params = new HashMap<String, String>();
		// Both passwords are sent as given under "curPwd" and "newPwd".
		params.put("curPwd", oldPassword);
		params.put("newPwd", newPassword);
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String updateMyInfo(String avatar, String nickName, int gender,
			String birthday) throws RemoteException {
		String sPath = "both_profile/my_update";
		Map<String, String> params = new HashMap<String, String>();
		params.put("nickname", nickName);
		// avatar must not be null; an empty one leaves "avatar" out so the stored avatar is not
		// overwritten.
		if(avatar.length()!=0){
			params.put("avatar", avatar);
		}
		params.put("birthday", birthday);
		params.put("gender", String.valueOf(gender));
		return mTVMClient.executePostApi(sPath, params);
	}

	@Override
	public String updateTaInfo(String avatar, String nickName, int gender,
			String birthday) throws RemoteException {
		String sPath = "both_profile/matched_update";
		Map<String, String> params = new HashMap<String, String>();
		// Same fields as updateMyInfo, but every key has a "match_" prefix so the server updates
		// the matched partner's profile.
		params.put("match_nickname", nickName);
		if(avatar.length()!=0){
			params.put("match_avatar", avatar);
		}
		params.put("match_birthday", birthday);
		params.put("match_gender", String.valueOf(gender));
		return mTVMClient.executePostApi(sPath, params);
	}

}
