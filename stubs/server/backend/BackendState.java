// Replacement backend for the app's tests and start: the in-memory state and every endpoint the app calls
// (paths of service/cwhttp/CwHttpConn and the login routes of TVMClient's token scheme).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** All state and endpoint logic; BackendServer calls it under one lock. */
class BackendState {

	/**
	 * Message text of every success reply: ok() sends it, and the note and register replies build
	 * it in by hand.
	 */
	static final String OK = "\u6210\u529f"; // 成功
	/**
	 * One day in milliseconds (86,400,000). It sets both the session lifetime and how long a
	 * breakup stays pending.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * A session made by login stops working one day later; auth compares the current time with its
	 * stored expiry.
	 */
	static final long SESSION_MS = DAY;
	/**
	 * Notes are kept as Ugc entries of this type. ugcJson leaves out ugcType for them, nextId
	 * gives them their own counter under the key "-1", and FEED does not contain the type, so
	 * notes never show in the feed.
	 */
	static final int NOTE = -1; // internal type of notes (not a feed ugcType)
	/**
	 * The types feed() lists. Albums (6) and notes are not in it, and type 8 is shown only to its
	 * author.
	 */
	static final Set<Integer> FEED = Set.of(0, 1, 2, 3, 5, 8, 11, 13, 14, 15);

	/**
	 * Thrown by every helper to end a request early. handle turns it into {flag, msg}: flag 1 for
	 * bad input or state, flag 2 when auth refuses the session.
	 */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int flag;
		Fail(int flag, String msg) { super(msg); this.flag = flag; }
	}

	/**
	 * One file part, filled by BackendServer.parseMultipart. need(Upload) treats a null data array
	 * the same as a missing part.
	 */
	static class Upload {
		String field, filename, contentType;
		byte[] data;
	}

	/**
	 * A stored upload. BackendServer serves it as files/<name> with this content type.
	 */
	static class StoredFile {
		final String contentType;
		final byte[] data;
		StoredFile(String contentType, byte[] data) { this.contentType = contentType; this.data = data; }
	}

	/**
	 * annis is the anniversary list as the JSON text the app sends. While a user is matched,
	 * profile() uses the couple's copy; otherwise the user's own.
	 */
	static class LoveProfile {
		String annis = "";
		int relation, distance;
	}

	/**
	 * coupleId 0 means no couple, since couple ids start at 1. lastAvatarTime is in seconds. tags
	 * is keyed by the day as yyyy-MM-dd. online holds {start, end} pairs in epoch milliseconds.
	 */
	static class User {
		long uid, coupleId, lastAvatarTime;
		String name = "", email = "", imei = "", headUrl = "", birthday = "", pwHash, counterSign;
		int gender;
		Date regTime = new Date();
		LoveProfile profile = new LoveProfile();
		Map<String, LinkedHashSet<String>> tags = new HashMap<>();
		List<long[]> online = new ArrayList<>();
	}

	/**
	 * status 0 is a pending invite that has only a set (b is 0), 1 is matched, and 2 is a breakup
	 * that couple() ends once expireTime has passed.
	 */
	static class Couple {
		long id, a, b, breakupUser;
		int status;
		String invitedEmail;
		Date expireTime, matchTime;
		LoveProfile profile = new LoveProfile();
	}

	/**
	 * Stored under the device's duid. key is the 64-hex HMAC-derived session key, and token is the
	 * plain token that the client must send back wrapped with that key.
	 */
	static class Session {
		long uid, expiry;
		String key, token;
	}

	/**
	 * gid is the global key that every route uses. id is a per-kind sequence from nextId. recUid
	 * and pageId record the partner and couple at creation time and are 0 when single. ext holds
	 * the type-specific fields that ugcJson copies out.
	 */
	static class Ugc {
		long gid, id, uid, recUid, pageId;
		int type;
		Date addTime, updateTime;
		String latitude = "", landmark = "", source = "";
		Map<String, Object> ext = new LinkedHashMap<>();
		List<Comment> comments = new ArrayList<>();
	}

	static class Comment {
		long id, gid, uid;
		String text;
		Date addTime;
	}

	/**
	 * to is 0 when the sender had no partner.
	 */
	static class Push {
		long from, to;
		String alert;
		Date time;
	}

	/**
	 * BackendServer.start overwrites this under the lock once the real port is known. store()
	 * reads it each time it builds a URL.
	 */
	String fileBase;
	/**
	 * Uids start at 10001 and every other counter at 1, so 0 can stand for "none" in coupleId,
	 * recUid, pageId and a photo's album.
	 */
	long nextUid = 10001, nextGid = 1, nextCoupleId = 1, nextCommentId = 1, nextFile = 1, nextItemId = 1;
	/**
	 * Next id per kind. The three letter types share the key "letter", so their ids form one
	 * sequence.
	 */
	final Map<String, Long> nextIds = new HashMap<>();
	/**
	 * Insertion order, so lookups that stream over users find the earliest registered match first.
	 */
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<Long, Couple> couples = new HashMap<>();
	/**
	 * Sorted by gid, so iteration runs oldest first; digest's reduce((a, b) -> b) therefore picks
	 * the newest mood.
	 */
	final Map<Long, Ugc> ugcs = new TreeMap<>();
	/**
	 * Note gids of all users in display order, front first; noteSeq filters it for each viewer.
	 */
	final LinkedList<Long> noteOrder = new LinkedList<>();
	final Map<String, StoredFile> files = new HashMap<>();
	final List<JsonObject> taobaoItems = new ArrayList<>();
	final List<Map<String, Object>> taobaoOrders = new ArrayList<>();
	final List<Push> pushes = new ArrayList<>();

	BackendState(String fileBase) {
		this.fileBase = fileBase;
	}

	// ---------------------------------------------------------------- dispatch

	interface Api {
		/**
		 * u is null for the open routes and is the authenticated user for the api routes.
		 */
		JsonObject run(User u, Map<String, String> p, Upload f);
	}

	/** Routes without login (u is null) and routes that need duid + token. */
	final Map<String, Api> open = new HashMap<>(), api = new HashMap<>();

	{
		// login takes username and password; newlogin takes only the imei.
		open.put("login", (u, p, f) -> login(p, false));
		open.put("newlogin", (u, p, f) -> login(p, true));
		open.put("register", (u, p, f) -> register(p));
		open.put("register/mobile", (u, p, f) -> registerMobile(p));
		// Works before registration: the upload needs no session. A request with no file part
		// fails with flag 1.
		open.put("avatar/reg_upload", (u, p, f) -> ok(store(need(f))));
		// notes (not enveloped)
		api.put("note/publish", this::notePublish);
		// note/publish and the other note routes reply with flat objects, not with the data
		// envelope from ok().
		api.put("note/delete", (u, p, f) -> noteDelete(u, p));
		api.put("note/upseq", (u, p, f) -> noteReorder(u, p));
		api.put("note/list", (u, p, f) -> noteList(u));
		// pairing
		api.put("match", (u, p, f) -> invite(u, need(p, "invitedEmail")));
		api.put("updateInvite", (u, p, f) -> invite(u, need(p, "inviteEmail")));
		api.put("countersign/get", (u, p, f) -> ok(counterSign(u)));
		api.put("match/mobile", (u, p, f) -> matchSignal(u, need(p, "counterSign")));
		api.put("breakUp", (u, p, f) -> breakup(u));
		api.put("couple", (u, p, f) -> cancelBreakup(u));
		// letters and taobao
		api.put("loveletter/publish", this::letterPublish);
		api.put("loveletter/open", (u, p, f) -> letterOpen(u, p));
		api.put("loveletter/lists", (u, p, f) -> letterList(u, p));
		api.put("loveletter/unread_num", (u, p, f) -> letterUnread(u));
		api.put("taobao/item/gets", (u, p, f) -> ok(jsonArray(taobaoItems)));
		api.put("taobao/order/submit", (u, p, f) -> taobaoOrder(u, p));
		// dates, feed, comments
		api.put("date/pub", (u, p, f) -> datePublish(u, p, null));
		// The gid lookup runs before datePublish checks its fields. Only a visible date (type 0)
		// is accepted, and passing it in makes datePublish edit it in place.
		api.put("date/update", (u, p, f) -> datePublish(u, p, visibleUgc(u, lng(p, "gid"), 0)));
		// These three paths are the same route: each deletes any visible item of any type,
		// including the partner's and notes.
		api.put("feed/del", (u, p, f) -> deleteUgc(u, lng(p, "gid")));
		api.put("del", (u, p, f) -> deleteUgc(u, lng(p, "gid")));
		api.put("photo/del", (u, p, f) -> deleteUgc(u, lng(p, "gid")));
		// Moods are type 5. source is optional and becomes "" when absent.
		api.put("mood/pub", (u, p, f) -> ok(ugcJson(u, newUgc(u, 5, p.get("source"), "text", need(p, "text")))));
		api.put("mobile_text_ext/pub", (u, p, f) -> ok(ugcJson(u, newUgc(u, 15, p.get("source"), "text", need(p, "text"),
				"mobileExtType", need(p, "mobile_ext_type")))));
		api.put("news/publish", this::newsPublish);
		api.put("location/publish", (u, p, f) -> locationPublish(u, p));
		api.put("digest", (u, p, f) -> digest(u, p));
		api.put("feed/gets_by_id", (u, p, f) -> newCount(u, p));
		api.put("comment/lists", (u, p, f) -> commentList(u, p));
		api.put("comment/publish", (u, p, f) -> commentPublish(u, p));
		// albums and photos
		api.put("album/lists", (u, p, f) -> albumList(u, p));
		// Albums are type 6. A missing desc becomes "".
		api.put("album/add", (u, p, f) -> ok(ugcJson(u, newUgc(u, 6, null, "name", need(p, "name"), "desc", str(p, "desc")))));
		api.put("photo/list", (u, p, f) -> photoList(u, p));
		api.put("upload/mobile_pub_pic", this::photoUpload);
		// calendar, love profile, digests
		api.put("calendar/lists", (u, p, f) -> calendar(u, p));
		api.put("calendar/tag/add", (u, p, f) -> addTags(u, p));
		api.put("calendar/day_count/get", (u, p, f) -> dayCount(u));
		api.put("set/love_profile", (u, p, f) -> setLoveProfile(u, p));
		api.put("set/digest", (u, p, f) -> ok(o("love_days", loveDays(u), "user", userJson(u))));
		api.put("page/digest", (u, p, f) -> pageDigest(u));
		// online time, push, files
		api.put("online/segment/add", (u, p, f) -> onlineAdd(u, p));
		api.put("online/duration/get", (u, p, f) -> onlineGet(u));
		api.put("ios/push", (u, p, f) -> push(u, need(p, "alert")));
		api.put("upload/mobile_file", (u, p, f) -> ok(store(need(f))));
		api.put("upload/avatar", (u, p, f) -> uploadAvatar(u, f));
		// account
		api.put("both_profile/my_update", (u, p, f) -> updateProfile(u, p, ""));
		// Edits the partner's profile from fields prefixed match_. It fails with flag 1 when
		// unmatched.
		api.put("both_profile/matched_update", (u, p, f) -> updateProfile(must(partner(u), "\u8fd8\u6ca1\u6709\u914d\u5bf9"), p, "match_"));
		api.put("imei/update", (u, p, f) -> bindImei(u, need(p, "imei")));
		// The new_password value is stored as given and becomes what login compares against.
		api.put("email_and_password/update", (u, p, f) -> bindEmail(u, need(p, "email"), need(p, "new_password")));
		api.put("email/update", (u, p, f) -> bindEmail(u, need(p, "email"), null));
		api.put("set/account_pwd", (u, p, f) -> changePassword(u, need(p, "curPwd"), need(p, "newPwd")));
	}

	/** The reply object, or null for an unknown path. A Fail becomes {flag, msg} (plus description for album/add). */
	JsonObject handle(String path, Map<String, String> p, Upload f) {
		// No path is in both maps. An open route is checked first and runs without auth.
		Api a = open.get(path), b = api.get(path);
		if (a == null && b == null) return null;
		try {
			// For api routes, auth runs before the handler, so a bad or expired session answers
			// flag 2 whatever the other parameters are.
			return a != null ? a.run(null, p, f) : b.run(auth(p), p, f);
		} catch (Fail e) {
			JsonObject o = o("flag", e.flag, "msg", e.getMessage());
			if (path.equals("album/add")) o.addProperty("description", e.getMessage());
			return o;
		}
	}

	// ---------------------------------------------------------------- login, register, session

	JsonObject login(Map<String, String> p, boolean byImei) {
		// duid is required even to log in, because the session is stored under it.
		String duid = need(p, "duid"), username, secret;
		User u;
		if (byImei) {
			// For newlogin the imei is both username and secret, so the key is HMAC-SHA256 with
			// the imei as key over imei + "youmeonly" + "api.service.example".
			username = secret = need(p, "imei");
			u = users.values().stream().filter(x -> x.imei.equals(username)).findFirst().orElse(null);
			if (u == null) throw new Fail(1, "\u8be5\u8bbe\u5907\u8fd8\u6ca1\u6709\u6ce8\u518c"); // 该设备还没有注册
		} else {
			username = need(p, "username");
			secret = need(p, "password");
			u = userByEmail(username);
			// The password is compared verbatim with pwHash, so the client must send the same
			// string that was stored.
			if (u == null || !secret.equals(u.pwHash)) throw new Fail(1, "\u90ae\u7bb1\u6216\u5bc6\u7801\u9519\u8bef"); // 邮箱或密码错误
		}
		Session s = new Session();
		s.uid = u.uid;
		// 64 lowercase hex chars. BackendServer.wrap uses the first 32 of them as a 16-byte AES
		// key, and the client derives the same key from its own username and secret.
		s.key = BackendServer.hmacHex(secret, username + "youmeonly" + "api.service.example");
		// 16 random bytes give 32 hex chars. The plain token only ever leaves the server wrapped
		// with the session key.
		s.token = BackendServer.randomHex(16);
		s.expiry = System.currentTimeMillis() + SESSION_MS;
		// A second login from the same duid replaces the earlier session, so each device holds one
		// session.
		sessions.put(duid, s);
		JsonObject o = ok(null);
		o.addProperty("token", BackendServer.wrap(s.token, s.key));
		// Epoch milliseconds at which auth starts refusing the session.
		o.addProperty("expiration", s.expiry);
		o.add("user", userJson(u));
		User ta = partner(u);
		if (ta != null) o.add("mUser", userJson(ta));
		Couple c = couple(u);
		// A pending invite (status 0) is sent too, so the app can see it.
		if (c != null) o.add("page", pageJson(c));
		return o;
	}

	User auth(Map<String, String> p) {
		// A missing duid is looked up as the text "null".
		Session s = sessions.get(String.valueOf(p.get("duid")));
		String plain = null;
		try {
			// A missing token, bad Base64, or a wrong key or padding all throw here. They end as
			// plain = null and so as a flag 2 reply.
			if (s != null) plain = BackendServer.unwrap(p.get("token"), s.key);
		} catch (Exception e) {
			plain = null;
		}
		// The token is checked before expiry, so a wrong token on an expired session still gets
		// the re-login message.
		if (s == null || !s.token.equals(plain)) throw new Fail(2, "\u8bf7\u91cd\u65b0\u767b\u5f55"); // 请重新登录
		// An expired session stays in the map and keeps failing until a new login from that duid
		// replaces it.
		if (System.currentTimeMillis() > s.expiry) throw new Fail(2, "\u767b\u5f55\u5df2\u8fc7\u671f"); // 登录已过期
		return users.get(s.uid);
	}

	JsonObject register(Map<String, String> p) {
		String email = need(p, "email");
		// Emails are unique ignoring case and surrounding spaces.
		if (userByEmail(email) != null) throw new Fail(1, "\u8be5\u90ae\u7bb1\u5df2\u6ce8\u518c"); // 该邮箱已注册
		User u = newUser(need(p, "name"), intv(p, "gender"));
		u.email = email;
		// Stored verbatim, as login compares it.
		u.pwHash = need(p, "password");
		return o("flag", 0, "msg", OK, "uid", u.uid);
	}

	/** Device register; with email and password (as typed) it gives that email account the imei instead. */
	JsonObject registerMobile(Map<String, String> p) {
		// With an email that belongs to an account, the imei moves to that account after a
		// password check. Otherwise a new user is made.
		String imei = need(p, "imei"), email = p.get("email");
		User u = blank(email) ? null : userByEmail(email);
		if (u != null) {
			String pw = need(p, "password");
			// Either form passes. The client may send the stored hash as-is, or a plain password
			// whose MD5 hex equals the stored hash.
			if (!pw.equals(u.pwHash) && !BackendServer.md5Hex(pw).equals(u.pwHash))
				throw new Fail(1, "\u90ae\u7bb1\u6216\u5bc6\u7801\u9519\u8bef");
		} else {
			// Only a new device account is refused when the imei is taken; the email branch above
			// moves the imei instead.
			if (userByImei(imei) != null) throw new Fail(1, "\u8be5\u8bbe\u5907\u5df2\u6ce8\u518c"); // 该设备已注册
			// Without an email, no password is asked for and the account can log in only by imei.
			// With an email, the MD5 hex of the password is stored.
			String pwHash = blank(email) ? null : BackendServer.md5Hex(need(p, "password"));
			u = newUser(need(p, "nickname"), intv(p, "gender"));
			if (pwHash != null) {
				u.email = email.trim();
				u.pwHash = pwHash;
			}
		}
		// setImei removes this imei from any other user first, so each imei belongs to at most one
		// user.
		setImei(u, imei);
		if (!blank(p.get("avatar"))) setAvatar(u, p.get("avatar"));
		return o("flag", 0, "msg", OK, "uid", u.uid);
	}

	/**
	 * Uids are handed out in order (10001, 10002, ...). Name and gender are taken as passed.
	 */
	User newUser(String name, int gender) {
		User u = new User();
		u.uid = nextUid++;
		u.name = name;
		u.gender = gender;
		users.put(u.uid, u);
		return u;
	}

	User userByEmail(String email) {
		// Users with no email never match. The stored email is trimmed on every write, and the
		// query is trimmed here, so " A@x " finds "a@x".
		return users.values().stream().filter(x -> x.email.length() > 0 && x.email.equalsIgnoreCase(email.trim()))
				.findFirst().orElse(null);
	}

	User userByImei(String imei) {
		return users.values().stream().filter(x -> x.imei.equals(imei)).findFirst().orElse(null);
	}

	void setImei(User u, String imei) {
		// Clears the imei from every holder, u included, before setting it, which keeps imeis
		// unique.
		for (User x : users.values()) if (x.imei.equals(imei)) x.imei = "";
		u.imei = imei;
	}

	/**
	 * lastAvatarTime changes only when the URL changes, so setting the same URL again keeps the
	 * old time.
	 */
	void setAvatar(User u, String url) {
		if (!url.equals(u.headUrl)) {
			u.headUrl = url;
			u.lastAvatarTime = System.currentTimeMillis() / 1000;
		}
	}

	/**
	 * username must parse as a numeric uid. The password may be the stored pwHash, or the MD5 hex
	 * of the user's imei when the user has one. Non-numeric names give false instead of throwing.
	 */
	boolean checkXmppLogin(String username, String password) {
		try {
			User u = users.get(Long.parseLong(username.trim()));
			return u != null && password != null
					&& (password.equals(u.pwHash) || (u.imei.length() > 0 && password.equals(BackendServer.md5Hex(u.imei))));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- account

	JsonObject bindImei(User u, String imei) {
		setImei(u, imei);
		return ok(userJson(u));
	}

	JsonObject bindEmail(User u, String email, String pwHash) {
		// Rebinding one's own email, for example to change its case, passes because other is u.
		User other = userByEmail(email);
		if (other != null && other != u) throw new Fail(1, "\u8be5\u90ae\u7bb1\u5df2\u6ce8\u518c");
		u.email = email.trim();
		// email/update passes null here and keeps the old password.
		if (pwHash != null) u.pwHash = pwHash;
		return ok(userJson(u));
	}

	JsonObject changePassword(User u, String cur, String neu) {
		// A user with no password (device-only) has a null pwHash, so this check always fails for
		// them.
		if (!cur.equals(u.pwHash)) throw new Fail(1, "\u539f\u5bc6\u7801\u9519\u8bef"); // 原密码错误
		u.pwHash = neu;
		return ok(null);
	}

	JsonObject updateProfile(User u, Map<String, String> p, String prefix) {
		// prefix is "" for one's own profile or "match_" for the partner's. The nickname and
		// gender are required; a missing birthday clears it to "".
		u.name = need(p, prefix + "nickname");
		if (!blank(p.get(prefix + "avatar"))) setAvatar(u, p.get(prefix + "avatar"));
		u.birthday = str(p, prefix + "birthday");
		u.gender = intv(p, prefix + "gender");
		return ok(userJson(u));
	}

	JsonObject uploadAvatar(User u, Upload f) {
		// Stores the file first, then sets it as the avatar, and returns the file's URL as data.
		String url = store(need(f));
		setAvatar(u, url);
		return ok(url);
	}

	// ---------------------------------------------------------------- couples

	Couple couple(User u) {
		// Breakups end lazily. When a status 2 couple is read after its expireTime, it is removed
		// and both users' coupleId goes back to 0, so nearly every route can end a breakup.
		Couple c = couples.get(u.coupleId);
		if (c != null && c.status == 2 && System.currentTimeMillis() >= c.expireTime.getTime()) {
			couples.remove(c.id);
			// The coupleId check leaves a user alone if they already point at another couple.
			for (User x : new User[] { users.get(c.a), users.get(c.b) })
				if (x != null && x.coupleId == c.id) x.coupleId = 0;
			return null;
		}
		return c;
	}

	/** The partner while matched (status 1 or 2), else null. */
	User partner(User u) {
		// A pending invite has b = 0 and gives no partner. Otherwise the partner is whichever of a
		// and b is not u.
		Couple c = couple(u);
		return c == null || c.status == 0 ? null : users.get(c.a == u.uid ? c.b : c.a);
	}

	Couple matched(User u) {
		Couple c = couple(u);
		return c != null && c.status != 0 ? c : null;
	}

	/**
	 * Status starts at 0 (pending) with only a set.
	 */
	Couple newCouple(User a) {
		Couple c = new Couple();
		c.id = nextCoupleId++;
		c.a = a.uid;
		couples.put(c.id, c);
		a.coupleId = c.id;
		return c;
	}

	/**
	 * a keeps the role of the user who invited or owns the counter-sign; the invite email is
	 * cleared.
	 */
	void pair(Couple c, User a, User b) {
		c.a = a.uid;
		c.b = b.uid;
		c.status = 1;
		c.invitedEmail = null;
		c.matchTime = new Date();
		a.coupleId = b.coupleId = c.id;
	}

	/**
	 * Email pairing needs both sides to invite each other. Suppose A invites b@x, which leaves A a
	 * pending couple. When B then invites A's email, B's email matches A's invitedEmail, so B's
	 * own pending couple is dropped and A's becomes matched. Any other invite makes or reuses the
	 * caller's single pending couple and overwrites its email; an unknown email is simply
	 * recorded.
	 */
	JsonObject invite(User u, String email) {
		if (matched(u) != null) throw new Fail(1, "\u4f60\u5df2\u7ecf\u914d\u5bf9\u4e86"); // 你已经配对了
		if (email.trim().equalsIgnoreCase(u.email)) throw new Fail(1, "\u4e0d\u80fd\u9080\u8bf7\u81ea\u5df1"); // 不能邀请自己
		Couple mine = couple(u);
		User x = userByEmail(email);
		Couple theirs = x == null ? null : couple(x);
		if (theirs != null && theirs.status != 0) throw new Fail(1, "\u5bf9\u65b9\u5df2\u7ecf\u914d\u5bf9\u4e86"); // 对方已经配对了
		// Users without an email can never complete this match.
		if (theirs != null && u.email.length() > 0 && u.email.equalsIgnoreCase(theirs.invitedEmail)) {
			if (mine != null) couples.remove(mine.id);
			pair(theirs, x, u);
		} else {
			if (mine == null) mine = newCouple(u);
			mine.invitedEmail = email.trim();
		}
		// Read again, because after pairing the caller's couple is the other user's record.
		return ok(pageJson(couple(u)));
	}

	String counterSign(User u) {
		while (u.counterSign == null) {
			// nextInt(900000) gives 0 to 899999, so codes are six digits from 100000 to 999999.
			// The loop retries while another user already holds the code.
			String s = String.valueOf(100000 + BackendServer.RND.nextInt(900000));
			if (users.values().stream().noneMatch(x -> s.equals(x.counterSign))) u.counterSign = s;
		}
		// Once set, the same code is returned on every later call.
		return u.counterSign;
	}

	JsonObject matchSignal(User u, String sign) {
		// The user who owns the code is x; the caller u types it.
		User x = users.values().stream().filter(y -> sign.trim().equals(y.counterSign)).findFirst().orElse(null);
		if (x == null) throw new Fail(1, "\u6697\u53f7\u4e0d\u5b58\u5728"); // 暗号不存在
		if (x == u) throw new Fail(1, "\u4e0d\u80fd\u548c\u81ea\u5df1\u914d\u5bf9"); // 不能和自己配对
		if (matched(u) != null) throw new Fail(1, "\u4f60\u5df2\u7ecf\u914d\u5bf9\u4e86");
		if (matched(x) != null) throw new Fail(1, "\u5bf9\u65b9\u5df2\u7ecf\u914d\u5bf9\u4e86");
		// Both users are unmatched at this point, so any couple found is a pending invite, and it
		// is dropped.
		for (User y : new User[] { u, x }) {
			Couple pending = couple(y);
			if (pending != null) couples.remove(pending.id);
		}
		// The code owner becomes a of the new couple.
		Couple c = newCouple(x);
		pair(c, x, u);
		return ok(pageJson(c));
	}

	/**
	 * Only a matched couple can start a breakup. It stays status 2 for one day, during which a
	 * second call fails and either partner can cancel it.
	 */
	JsonObject breakup(User u) {
		Couple c = couple(u);
		if (c == null || c.status != 1) throw new Fail(1, "\u5f53\u524d\u4e0d\u80fd\u5206\u624b"); // 当前不能分手
		c.status = 2;
		c.expireTime = new Date(System.currentTimeMillis() + DAY);
		c.breakupUser = u.uid;
		return ok(pageJson(c));
	}

	/**
	 * Either partner may cancel, not only the one who asked for the breakup.
	 */
	JsonObject cancelBreakup(User u) {
		Couple c = couple(u);
		if (c == null || c.status != 2) throw new Fail(1, "\u6ca1\u6709\u5206\u624b\u7533\u8bf7"); // 没有分手申请
		c.status = 1;
		c.expireTime = null;
		c.breakupUser = 0;
		return ok(pageJson(c));
	}

	// ---------------------------------------------------------------- UGC

	Ugc newUgc(User u, int type, String source, Object... ext) {
		// ext is given as key, value, key, value. recUid and pageId are taken from the current
		// partner and couple, so items posted while single keep 0.
		Ugc g = new Ugc();
		g.gid = nextGid++;
		g.id = nextId(type);
		g.uid = u.uid;
		User ta = partner(u);
		g.recUid = ta == null ? 0 : ta.uid;
		Couple c = matched(u);
		g.pageId = c == null ? 0 : c.id;
		g.type = type;
		g.addTime = g.updateTime = new Date();
		g.source = source == null ? "" : source;
		for (int i = 0; i < ext.length; i += 2) g.ext.put((String) ext[i], ext[i + 1]);
		ugcs.put(g.gid, g);
		return g;
	}

	long nextId(int type) {
		// Letter types 3, 8 and 14 share one id sequence, which letterList's id-based start and
		// ordering rely on.
		String kind = type == 3 || type == 8 || type == 14 ? "letter" : String.valueOf(type);
		long id = nextIds.getOrDefault(kind, 1L);
		nextIds.put(kind, id + 1);
		return id;
	}

	/**
	 * Visibility follows the current partner, not recUid, so after a breakup the former partner's
	 * items vanish and a new partner's appear.
	 */
	boolean visible(User u, Ugc g) {
		User ta = partner(u);
		return g.uid == u.uid || (ta != null && g.uid == ta.uid);
	}

	/** A visible item of the given type (-2 = any type), else a Fail. */
	Ugc visibleUgc(User u, long gid, int type) {
		// Missing, invisible and wrong-type items all get the same message, so a caller cannot
		// tell them apart.
		Ugc g = ugcs.get(gid);
		if (g == null || !visible(u, g) || (type != -2 && g.type != type))
			throw new Fail(1, "\u5185\u5bb9\u4e0d\u5b58\u5728"); // 内容不存在
		return g;
	}

	List<Ugc> visibleList(User u, java.util.function.Predicate<Ugc> filter) {
		List<Ugc> l = ugcs.values().stream().filter(g -> visible(u, g) && filter.test(g)).collect(Collectors.toList());
		// Newest first, because gids only grow.
		l.sort(Comparator.comparingLong((Ugc g) -> g.gid).reversed());
		return l;
	}

	/** The feed: every visible item of a feed type except the partner's private letters. */
	List<Ugc> feed(User u) {
		// A type 8 letter is shown only to its author.
		return visibleList(u, g -> FEED.contains(g.type) && !(g.type == 8 && g.uid != u.uid));
	}

	JsonObject deleteUgc(User u, long gid) {
		Ugc g = visibleUgc(u, gid, -2);
		ugcs.remove(g.gid);
		// g.gid boxes to Long, so this removes the value rather than an index. It does nothing for
		// items that are not notes.
		noteOrder.remove(g.gid);
		return ok(null);
	}

	JsonObject newsPublish(User u, Map<String, String> p, Upload f) {
		// News is type 2. An attached picture is stored once and used as both picUrl and thumbUrl.
		Ugc g = newUgc(u, 2, p.get("source"), "text", need(p, "text"));
		if (f != null) {
			String url = store(f);
			g.ext.put("picUrl", url);
			g.ext.put("thumbUrl", url);
		}
		g.latitude = str(p, "latitude");
		g.landmark = str(p, "address");
		return ok(ugcJson(u, g));
	}

	JsonObject locationPublish(User u, Map<String, String> p) {
		String address = need(p, "address");
		// Check-ins are type 11, with the address kept in landmark.
		Ugc g = newUgc(u, 11, p.get("source"), "imgUrl", "");
		g.landmark = address;
		g.latitude = str(p, "latitude");
		return ok(ugcJson(u, g));
	}

	JsonObject digest(User u, Map<String, String> p) {
		JsonObject d = new JsonObject();
		// Feed items are included only when limit is above 0, so a request without limit gets no
		// ugc array.
		int limit = intOr(p, "limit", 0);
		if (limit > 0) d.add("ugc", ugcArray(u, feed(u).stream().limit(limit).collect(Collectors.toList())));
		d.add("user", userJson(u));
		User ta = partner(u);
		if (ta != null) {
			d.add("mUser", userJson(ta));
			// TreeMap order makes the last match the partner's newest mood.
			ugcs.values().stream().filter(g -> g.uid == ta.uid && g.type == 5).reduce((a, b) -> b)
					.ifPresent(g -> d.addProperty("mood", (String) g.ext.get("text")));
		}
		Ugc next = latestDate(u);
		if (next != null) d.add("date", ugcJson(u, next));
		return ok(d);
	}

	JsonObject newCount(User u, Map<String, String> p) {
		long gid = lng(p, "gid");
		// Counts feed items newer than the given gid; for example, gid 10 with feed gids 12, 11
		// and 9 gives 2.
		return ok(o("length", feed(u).stream().filter(g -> g.gid > gid).count()));
	}

	JsonObject commentList(User u, Map<String, String> p) {
		Ugc g = visibleUgc(u, lng(p, "gid"), -2);
		JsonArray a = new JsonArray();
		// Comments come out oldest first, in the order they were added.
		for (Comment c : g.comments) a.add(commentJson(c));
		return ok(o("length", g.comments.size(), "commentList", a));
	}

	JsonObject commentPublish(User u, Map<String, String> p) {
		Ugc g = visibleUgc(u, lng(p, "gid"), -2);
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.gid = g.gid;
		c.uid = u.uid;
		c.text = need(p, "comment");
		c.addTime = new Date();
		g.comments.add(c);
		return ok(commentJson(c));
	}

	// ---------------------------------------------------------------- albums and photos

	JsonObject albumList(User u, Map<String, String> p) {
		// Albums (type 6), newest first, paged by start and limit.
		return ok(ugcArray(u, page(visibleList(u, g -> g.type == 6), p)));
	}

	JsonObject photoList(User u, Map<String, String> p) {
		// The album must be a visible type 6 item. Photos hold their album as a Long in ext, so
		// the match uses Long equality.
		long album = visibleUgc(u, lng(p, "album"), 6).gid;
		return ok(ugcArray(u, page(visibleList(u, g -> g.type == 1 && Long.valueOf(album).equals(g.ext.get("album"))), p)));
	}

	JsonObject photoUpload(User u, Map<String, String> p, Upload f) {
		// A blank album gives 0, which no album has, so the photo belongs to no album.
		long album = blank(p.get("album")) ? 0 : visibleUgc(u, lng(p, "album"), 6).gid;
		String url = store(need(f));
		return ok(ugcJson(u, newUgc(u, 1, p.get("source"), "picUrl", url, "thumbUrl", url, "desc", str(p, "desc"), "album", album)));
	}

	static <T> List<T> page(List<T> l, Map<String, String> p) {
		// start defaults to 0 and limit to 50. A negative value makes skip or limit throw
		// IllegalArgumentException, which is not a Fail and so becomes a 500 reply.
		return l.stream().skip(intOr(p, "start", 0)).limit(intOr(p, "limit", 50)).collect(Collectors.toList());
	}

	// ---------------------------------------------------------------- letters and taobao

	JsonObject letterPublish(User u, Map<String, String> p, Upload f) {
		// Only the three letter types are accepted.
		int type = intv(p, "type");
		if (type != 3 && type != 8 && type != 14) throw new Fail(1, "\u53c2\u6570\u9519\u8bef type");
		String gid = p.get("gid"), title = need(p, "title"), text = need(p, "text");
		Ugc g = null;
		// A blank gid or "0" creates a letter. Any other gid edits one of the caller's own
		// letters.
		if (!blank(gid) && !gid.trim().equals("0")) {
			g = visibleUgc(u, lng(p, "gid"), -2);
			if (g.uid != u.uid || !isLetter(g)) throw new Fail(1, "\u5185\u5bb9\u4e0d\u5b58\u5728");
			g.type = type;
			// An edited letter gets a fresh id, so it sorts as the newest in letterList. open is
			// reset to 0 below.
			g.id = nextId(type);
			g.updateTime = new Date();
		} else {
			// picUrl starts as "" and is replaced only when a file is attached; an edit without a
			// file keeps the old picture.
			g = newUgc(u, type, null, "picUrl", "");
		}
		g.source = str(p, "source");
		g.ext.put("title", title);
		g.ext.put("text", text);
		g.ext.put("open", 0);
		g.ext.put("type", type);
		if (f != null) g.ext.put("picUrl", store(f));
		return ok(ugcJson(u, g));
	}

	static boolean isLetter(Ugc g) {
		return g.type == 3 || g.type == 8 || g.type == 14;
	}

	JsonObject letterOpen(User u, Map<String, String> p) {
		Ugc g = visibleUgc(u, lng(p, "gid"), -2);
		if (!isLetter(g)) throw new Fail(1, "\u5185\u5bb9\u4e0d\u5b58\u5728");
		// Any visible letter can be marked open, including one's own.
		g.ext.put("open", 1);
		return ok(null);
	}

	JsonObject letterList(User u, Map<String, String> p) {
		// start is an id threshold, not an offset. With letter ids 1 to 5, start 2 and limit 2,
		// the reply holds ids 5 and 4.
		long start = intOr(p, "start", 0);
		List<Ugc> l = visibleList(u, g -> isLetter(g) && g.id > start);
		l.sort(Comparator.comparingLong((Ugc g) -> g.id).reversed());
		return ok(ugcArray(u, l.stream().limit(intOr(p, "limit", 50)).collect(Collectors.toList())));
	}

	JsonObject letterUnread(User u) {
		User ta = partner(u);
		// Counts only the partner's type 3 and 14 letters that are still unopened. open is stored
		// as an Integer, so it must equal Integer 0.
		long n = ta == null ? 0 : ugcs.values().stream()
				.filter(g -> g.uid == ta.uid && (g.type == 3 || g.type == 14) && Integer.valueOf(0).equals(g.ext.get("open"))).count();
		return ok(n);
	}

	int addTaobaoItem(String url, double price) {
		// Item ids start at 1.
		int id = (int) nextItemId++;
		taobaoItems.add(o("id", id, "url", url, "price", price));
		return id;
	}

	JsonObject taobaoOrder(User u, Map<String, String> p) {
		Ugc letter = visibleUgc(u, lng(p, "loveletter_gid"), -2);
		long item = lng(p, "taobao_item_id");
		// The letter must be visible and of a letter type, and the item id must be one that
		// addTaobaoItem added.
		if (!isLetter(letter) || taobaoItems.stream().noneMatch(i -> i.get("id").getAsLong() == item))
			throw new Fail(1, "\u5185\u5bb9\u4e0d\u5b58\u5728");
		Map<String, Object> order = new LinkedHashMap<>();
		order.put("uid", u.uid);
		order.put("loveletter_gid", letter.gid);
		order.put("taobao_item_id", item);
		order.put("alipay_account", need(p, "alipay_account"));
		order.put("contact_way", need(p, "contact_way"));
		order.put("time", new Date());
		// The order is only recorded here; nothing in this class reads it back.
		taobaoOrders.add(order);
		return ok(null);
	}

	// ---------------------------------------------------------------- notes

	JsonObject notePublish(User u, Map<String, String> p, Upload f) {
		// Text is required only when no image is attached. Without an image, imageUrl is "".
		Ugc g = newUgc(u, NOTE, null, "contentText", f == null ? need(p, "content") : p.getOrDefault("content", ""), "imageUrl", f == null ? "" : store(f));
		// New notes go to the front of the display order.
		noteOrder.addFirst(g.gid);
		return o("flag", 0, "msg", OK, "gid", g.gid, "imageUrl", g.ext.get("imageUrl"));
	}

	List<Long> noteSeq(User u) {
		// Every id here still exists in ugcs, because both delete routes remove a gid from both
		// structures.
		return noteOrder.stream().filter(id -> visible(u, ugcs.get(id))).collect(Collectors.toList());
	}

	JsonObject noteList(User u) {
		Couple c = matched(u);
		// coupleId is 0 when the caller is not matched.
		JsonObject o = o("flag", 0, "msg", OK, "coupleId", c == null ? 0 : c.id);
		JsonArray seq = new JsonArray(), list = new JsonArray();
		JsonObject map = new JsonObject();
		for (long id : noteSeq(u)) {
			seq.add(id);
			JsonObject n = ugcJson(u, ugcs.get(id));
			list.add(n);
			map.add(String.valueOf(id), n);
		}
		o.add("noteIdSeq", seq);
		o.add("noteModelList", list);
		o.add("idToNoteMap", map);
		return o;
	}

	JsonObject noteDelete(User u, Map<String, String> p) {
		// Accepts only notes (type NOTE) that the caller can see.
		Ugc g = visibleUgc(u, lng(p, "noteId"), NOTE);
		ugcs.remove(g.gid);
		noteOrder.remove(g.gid);
		return o("flag", 0, "msg", OK, "data", true);
	}

	/** Puts the given notes, in the given order, in front of all others. */
	JsonObject noteReorder(User u, Map<String, String> p) {
		// Every id is checked before the order changes, so one bad id leaves the order as it was.
		// For example, order 5, 4, 3, 2 with noteIdSeq "2:4" becomes 2, 4, 5, 3.
		List<Long> seq = new ArrayList<>();
		for (String s : need(p, "noteIdSeq").split(":")) {
			if (blank(s)) continue;
			long id = parseLong(s, "noteIdSeq");
			visibleUgc(u, id, NOTE);
			seq.add(id);
		}
		noteOrder.removeAll(seq);
		noteOrder.addAll(0, seq);
		return o("flag", 0, "msg", OK, "data", true);
	}

	// ---------------------------------------------------------------- dates and calendar

	JsonObject datePublish(User u, Map<String, String> p, Ugc g) {
		// end_time defaults to the start time.
		Date time = date(need(p, "time"), "yyyy-MM-dd HH:mm:ss");
		Date end = blank(p.get("end_time")) ? time : date(p.get("end_time"), "yyyy-MM-dd HH:mm:ss");
		int moveut = intOr(p, "moveut", 0);
		String title = need(p, "title");
		// A new date is type 0 with an empty ext. Every ext field is set below, so an update
		// overwrites all of them.
		if (g == null) g = newUgc(u, 0, null);
		else g.updateTime = new Date();
		g.source = str(p, "source");
		g.ext.put("title", title);
		g.ext.put("address", str(p, "address"));
		g.ext.put("dateTime", time);
		// moveut is minutes of warning; for example, a time of 18:00:00 with moveut 30 gives a
		// notifyTime of 17:30:00.
		g.ext.put("notifyTime", new Date(time.getTime() - moveut * 60000L));
		g.ext.put("endTime", end);
		g.ext.put("mobileExtType", str(p, "mobile_ext_type"));
		return ok(ugcJson(u, g));
	}

	/** The next visible date that has not started yet. */
	Ugc latestDate(User u) {
		// Picks the earliest date whose start is now or later; dates that have already started are
		// skipped.
		long now = System.currentTimeMillis();
		return visibleList(u, g -> g.type == 0 && ((Date) g.ext.get("dateTime")).getTime() >= now).stream()
				.min(Comparator.comparingLong((Ugc g) -> ((Date) g.ext.get("dateTime")).getTime())).orElse(null);
	}

	JsonObject calendar(User u, Map<String, String> p) {
		Date d = date(need(p, "d"), "yyyy-MM-dd");
		LocalDate day = local(d);
		JsonObject cal = new JsonObject();
		// The reply covers the requested day and the next one, keyed as yyyy-MM-dd.
		for (LocalDate x : new LocalDate[] { day, day.plusDays(1) }) cal.add(x.toString(), calendarDay(u, x));
		return ok(o("calendar", cal));
	}

	JsonObject calendarDay(User u, LocalDate day) {
		JsonObject e = new JsonObject();
		JsonArray annis = new JsonArray();
		Couple c = matched(u);
		for (JsonObject a : annis(u)) {
			LocalDate h = local(date(a.get("happenTime").getAsString(), "yyyy-M-d"));
			// Anniversaries repeat every year: only month and day are compared, and the title is
			// the happenTime text.
			if (h.getMonthValue() == day.getMonthValue() && h.getDayOfMonth() == day.getDayOfMonth())
				annis.add(o("pageId", c == null ? 0 : c.id, "type", a.get("type").getAsInt(), "title", a.get("happenTime").getAsString()));
		}
		e.add("annis", annis);
		// The caller's tags come first, then the partner's, with duplicates dropped.
		LinkedHashSet<String> tags = new LinkedHashSet<>(u.tags.getOrDefault(day.toString(), new LinkedHashSet<>()));
		User ta = partner(u);
		if (ta != null) tags.addAll(ta.tags.getOrDefault(day.toString(), new LinkedHashSet<>()));
		e.addProperty("tags", String.join(",", tags));
		// dateModel is the earliest date that starts on this day.
		visibleList(u, g -> g.type == 0 && local((Date) g.ext.get("dateTime")).equals(day)).stream()
				.min(Comparator.comparingLong((Ugc g) -> ((Date) g.ext.get("dateTime")).getTime()))
				.ifPresent(g -> e.add("dateModel", ugcJson(u, g)));
		return e;
	}

	/** The stored anniversary list ([{type, happenTime}], as the app sends it), skipping unreadable entries. */
	List<JsonObject> annis(User u) {
		// Entries without both happenTime and type are skipped. A list that will not parse as a
		// JSON array gives no entries.
		List<JsonObject> l = new ArrayList<>();
		try {
			String s = profile(u).annis;
			if (!blank(s))
				for (JsonElement e : JsonParser.parseString(s).getAsJsonArray())
					if (e != null && e.isJsonObject() && e.getAsJsonObject().has("happenTime") && e.getAsJsonObject().has("type"))
						l.add(e.getAsJsonObject());
		} catch (RuntimeException e) {
			// an unreadable list has no entries
		}
		// Drops entries whose happenTime does not parse as yyyy-M-d, since date() throws Fail for
		// them.
		l.removeIf(a -> {
			try {
				date(a.get("happenTime").getAsString(), "yyyy-M-d");
				return false;
			} catch (Fail f) {
				return true;
			}
		});
		return l;
	}

	JsonObject addTags(User u, Map<String, String> p) {
		// Tags are stored on the caller only; calendarDay merges in the partner's. Names are split
		// on commas, trimmed, and deduplicated by the set.
		String day = local(date(need(p, "time"), "yyyy-MM-dd")).toString();
		LinkedHashSet<String> set = u.tags.computeIfAbsent(day, k -> new LinkedHashSet<>());
		for (String t : need(p, "tagName").split(",")) if (!blank(t)) set.add(t.trim());
		return ok(null);
	}

	LoveProfile profile(User u) {
		// While matched (status 1 or 2) the couple's profile is shared. Once the couple is removed
		// that copy is gone, and the user's own profile applies again.
		Couple c = matched(u);
		return c != null ? c.profile : u.profile;
	}

	/** Days together: from the love date (anniversary type 1) if set, else from the match; -1 when single. */
	int loveDays(User u) {
		// For example, matched 10 days ago with no love date gives 10. When several type 1
		// anniversaries exist, the last one in the list wins, and a future love date gives a
		// negative count.
		Couple c = matched(u);
		if (c == null) return -1;
		LocalDate from = local(c.matchTime);
		for (JsonObject a : annis(u)) if (a.get("type").getAsInt() == 1) from = local(date(a.get("happenTime").getAsString(), "yyyy-M-d"));
		return (int) ChronoUnit.DAYS.between(from, LocalDate.now());
	}

	String loveDate(User u) {
		// Returns the first type 1 anniversary's text, or "" when there is none.
		for (JsonObject a : annis(u)) if (a.get("type").getAsInt() == 1) return a.get("happenTime").getAsString();
		return "";
	}

	JsonObject dayCount(User u) {
		// signup_count is always present; love_count is added only while matched.
		JsonObject d = o("signup_count", ChronoUnit.DAYS.between(local(u.regTime), LocalDate.now()));
		if (matched(u) != null) d.addProperty("love_count", loveDays(u));
		return ok(d);
	}

	JsonObject setLoveProfile(User u, Map<String, String> p) {
		LoveProfile lp = profile(u);
		// Name and birthday go to the user, the rest to the shared profile. A blank or absent
		// field leaves the old value.
		if (!blank(p.get("name"))) u.name = p.get("name");
		if (!blank(p.get("birthday"))) u.birthday = p.get("birthday");
		if (!blank(p.get("annis"))) lp.annis = p.get("annis");
		if (!blank(p.get("relation"))) lp.relation = intv(p, "relation");
		if (!blank(p.get("distance"))) lp.distance = intv(p, "distance");
		return ok(null);
	}

	JsonObject pageDigest(User u) {
		// Fails with flag 1 when unmatched.
		User ta = must(partner(u), "\u8fd8\u6ca1\u6709\u914d\u5bf9"); // 还没有配对
		LoveProfile lp = profile(u);
		return ok(o("mUser", userJson(ta), "distance", lp.distance, "relation", lp.relation, "love_date", loveDate(u)));
	}

	// ---------------------------------------------------------------- online time, push, files

	JsonObject onlineAdd(User u, Map<String, String> p) {
		Date s = date(need(p, "start_time"), "yyyy-MM-dd HH:mm:ss"), e = date(need(p, "end_time"), "yyyy-MM-dd HH:mm:ss");
		// Segments are kept as given; nothing merges or checks them for overlap.
		u.online.add(new long[] { s.getTime(), e.getTime() });
		return ok(null);
	}

	static int minutes(User u) {
		// The lengths are summed before dividing, and a segment whose end is before its start
		// counts as 0. For example, 10:00:00 to 10:45:30 is 2,730,000 ms, which gives 45 minutes.
		return (int) (u.online.stream().mapToLong(x -> Math.max(0, x[1] - x[0])).sum() / 60000);
	}

	JsonObject onlineGet(User u) {
		JsonObject d = o("my_duration", minutes(u));
		User ta = partner(u);
		if (ta != null) d.addProperty("match_duration", minutes(ta));
		return ok(d);
	}

	/**
	 * Recorded only for pushesFor. A push from a single user goes to uid 0.
	 */
	JsonObject push(User u, String alert) {
		Push x = new Push();
		x.from = u.uid;
		User ta = partner(u);
		x.to = ta == null ? 0 : ta.uid;
		x.alert = alert;
		x.time = new Date();
		pushes.add(x);
		return ok(null);
	}

	/** Keeps the upload under a new unique name and returns its absolute URL. */
	String store(Upload f) {
		// Keeps only the last path segment and turns other characters into "_". For example,
		// "C:\pics\my photo.jpg" becomes "my_photo.jpg", stored as "<n>_<8 hex>_my_photo.jpg".
		String base = f.filename == null ? "" : f.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		String name = (nextFile++) + "_" + BackendServer.randomHex(4) + (base.isEmpty() ? "" : "_" + base);
		// The content type defaults to application/octet-stream when the part had none.
		files.put(name, new StoredFile(blank(f.contentType) ? "application/octet-stream" : f.contentType.trim(), f.data));
		return fileBase + name;
	}

	// ---------------------------------------------------------------- JSON

	JsonObject userJson(User u) {
		// pwHash and counterSign are left out.
		return o("uid", u.uid, "name", u.name, "gender", u.gender, "email", u.email, "headUrl", u.headUrl,
				"birthday", u.birthday, "imei", u.imei, "lastAvatarTime", u.lastAvatarTime);
	}

	static JsonObject pageJson(Couple c) {
		if (c == null) return null;
		// The couple id goes out under the key uid. expireTime and breakupUser are present only
		// during a pending breakup.
		JsonObject o = o("uid", c.id, "status", c.status);
		if (c.status == 2) {
			put(o, "expireTime", c.expireTime);
			put(o, "breakupUser", c.breakupUser);
		}
		return o;
	}

	static JsonObject commentJson(Comment c) {
		return o("id", c.id, "gid", c.gid, "uid", c.uid, "comment", c.text, "addTime", c.addTime);
	}

	JsonObject ugcJson(User viewer, Ugc g) {
		JsonObject o = o("gid", g.gid, "id", g.id, "uid", g.uid, "recUid", g.recUid, "pageId", g.pageId);
		// Notes carry no ugcType.
		if (g.type != NOTE) o.addProperty("ugcType", g.type);
		put(o, "status", 0);
		put(o, "addTime", g.addTime);
		put(o, "updateTime", g.updateTime);
		put(o, "commentLength", g.comments.size());
		if (!g.comments.isEmpty()) {
			JsonArray a = new JsonArray();
			a.add(commentJson(g.comments.get(0)));
			// One comment gives a one-entry array; more give the first and the last.
			if (g.comments.size() > 1) a.add(commentJson(g.comments.get(g.comments.size() - 1)));
			o.add("firstAndLastComments", a);
		}
		put(o, "latitude", g.latitude);
		put(o, "landmark", g.landmark);
		put(o, "source", g.source);
		// ext entries are written after the fixed fields, so one with the same key replaces it.
		for (Map.Entry<String, Object> e : g.ext.entrySet()) put(o, e.getKey(), e.getValue());
		// islatest is 1 only for the viewer's next upcoming date, compared by identity.
		if (g.type == 0) put(o, "islatest", g == latestDate(viewer) ? 1 : 0);
		if (g.type == 6) {
			List<Ugc> photos = visibleList(viewer, x -> x.type == 1 && Long.valueOf(g.gid).equals(x.ext.get("album")));
			// The cover is the newest visible photo's picUrl, since visibleList sorts newest
			// first.
			put(o, "cover", photos.isEmpty() ? "" : photos.get(0).ext.get("picUrl"));
			put(o, "length", photos.size());
		}
		return o;
	}

	JsonArray ugcArray(User viewer, List<Ugc> l) {
		JsonArray a = new JsonArray();
		for (Ugc g : l) a.add(ugcJson(viewer, g));
		return a;
	}

	static JsonArray jsonArray(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	static JsonObject ok(Object data) {
		// put skips null, so ok(null) gives {flag, msg} with no data key.
		return o("flag", 0, "msg", OK, "data", data);
	}

	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		// Keys sit at even positions, each followed by its value.
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JsonObject o, String k, Object v) {
		if (v == null) return;
		// Null values are left out. Numbers and booleans stay JSON primitives, Dates become
		// yyyy-MM-dd HH:mm:ss in the JVM's default zone, and anything else becomes its toString
		// text.
		if (v instanceof JsonElement) o.add(k, (JsonElement) v);
		else if (v instanceof Number) o.addProperty(k, (Number) v);
		else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
		else if (v instanceof Date) o.addProperty(k, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
		else o.addProperty(k, v.toString());
	}

	// ---------------------------------------------------------------- parameters

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String need(Map<String, String> p, String k) {
		String v = p.get(k);
		// A missing or whitespace-only value fails with the key name appended. A present value is
		// returned untrimmed.
		if (blank(v)) throw new Fail(1, "\u7f3a\u5c11\u53c2\u6570 " + k); // 缺少参数
		return v;
	}

	static <T> T must(T v, String msg) {
		if (v == null) throw new Fail(1, msg);
		return v;
	}

	static Upload need(Upload f) {
		if (f == null || f.data == null) throw new Fail(1, "\u7f3a\u5c11\u6587\u4ef6"); // 缺少文件
		return f;
	}

	static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		// An absent key gives "", while a present value is returned as is, even if blank.
		return v == null ? "" : v;
	}

	static long parseLong(String s, String k) {
		try {
			// Surrounding spaces are allowed; any other non-number fails with flag 1 naming the
			// key.
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(1, "\u53c2\u6570\u9519\u8bef " + k); // 参数错误
		}
	}

	static long lng(Map<String, String> p, String k) {
		return parseLong(need(p, k), k);
	}

	static int intv(Map<String, String> p, String k) {
		// The cast keeps the low 32 bits; for example, 4294967297 becomes 1.
		return (int) lng(p, k);
	}

	static int intOr(Map<String, String> p, String k, int def) {
		// Uses the default only when the value is absent or blank; a present non-number still
		// fails.
		return blank(p.get(k)) ? def : intv(p, k);
	}

	static Date date(String s, String pattern) {
		try {
			// SimpleDateFormat parses leniently by default and reads only from the start of the
			// text, so out-of-range fields roll over and trailing text is ignored. The time is
			// read in the JVM's default zone.
			return new SimpleDateFormat(pattern).parse(s.trim());
		} catch (ParseException e) {
			throw new Fail(1, "\u65f6\u95f4\u683c\u5f0f\u9519\u8bef " + s); // 时间格式错误
		}
	}

	static LocalDate local(Date d) {
		// Uses the JVM's default zone, matching how date() parsed the value.
		return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	// test views

	List<String> pushesFor(long uid) {
		// Alerts are returned in the order they were sent; uid 0 gives those sent by users without
		// a partner.
		return pushes.stream().filter(x -> x.to == uid).map(x -> x.alert).collect(Collectors.toList());
	}
}
