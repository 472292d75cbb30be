/*
 * Keeps the app's local SQLite data (chat messages, plans, letters, albums, photos, dynamic items,
 * comments and anniversaries) behind one object that mostly delegates to per-area helpers.
 * CWSQLHelper creates the tables, and the constructor builds each helper around that same helper
 * instance. Chat and plan code opens the writable database into the shared field mSQLDb for every
 * operation and closes the helper at the end. Chat paging keeps first and latest message
 * timestamps in LocalData and walks backwards through history in fixed time windows. Album and
 * photo methods report results through callback interfaces instead of return values.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.RemoteException;

import com.meldeto.events.album.IAlbumCallBack;
import com.meldeto.events.album.IAlbumDetailCallBack;
import com.meldeto.events.album.IAlbumDetailTaskCallBack;
import com.meldeto.events.album.IAlbumTaskCallBack;
import com.meldeto.events.album.IMapCallBack;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.ui.activity.album.AnimationBean;
import com.meldeto.ui.activity.calendar.AnniItem;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 数据库类
 * 存储邮件、聊天记录、计划、相册等数据
 * 该类里有多个内部类,例如:
 * SQLiteOpenHelper子类:存储连接数据库
 * ChatMsgDataBase:存储有关聊天记录的操作
 * PlanDataBase:存储有关计划的操作
 */
public class CwDataBase {

	/**
	 * File name handed to SQLiteOpenHelper; a different name opens a different file, so rows
	 * stored under this name would no longer be read.
	 */
	private final String CWDB = "CoupleWorld02.db";//数据库名称
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on devices holding a lower version.
	 * onUpgrade only creates the dynamic and comment tables, so a table added to onCreate alone
	 * does not appear on upgraded devices.
	 */
	private final int CWDB_VERSION = 2;//数据库版本
	public static final String LETTER_DB = "love_letter_db"; //贴心信表名
	public static final String LETTER_BACKGROUND_DB = "letter_background_db"; //贴心信背景表名
	public static final String ALBUM_DB = "album_db";  //保存相册表
	public static final String PHOTO_DB = "photo_db";  //保存相册里的照片表
	/**
	 * Passed as the first argument of every CwLog.d call in this class.
	 */
	private final boolean isLog = true;		//是否打印日志
	private final String LOGTAG = "[CwDataBase]";
	/**
	 * SQLiteOpenHelper子类:存储聊天记录、贴心信等数据库
	 */
	protected CWSQLHelper mSQLHelper;
	/**
	 * Kept so resetLetterDb can rebuild LetterDataBase later; cleared by destroy.
	 */
	private Context mContext = null;
	
	/**
	 * Non-static inner class, so onCreate can read the outer instance's CREATE_* strings and CWDB
	 * and CWDB_VERSION.
	 */
	public class CWSQLHelper extends SQLiteOpenHelper
	{
		public CWSQLHelper(Context context)
		{
			// A null cursor factory makes SQLite return its default cursors.
			super(context,CWDB,null,CWDB_VERSION);//super构造函数
		}
		
		/**
		 * SQLiteOpenHelper runs this only when the file does not exist yet, at the first
		 * getWritableDatabase call. By then the field initializers have already built every
		 * CREATE_* string.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// All statements share one try, so if one throws, the tables after it are not created
			// and the error is only logged. Every statement uses "if not exists", so running it
			// again on an existing table has no effect.
			try
			{
				CwLog.d(isLog,LOGTAG,"CWSQLHelper::onCreate");
				db.execSQL(CREATE_LETTER_DB);
				db.execSQL(CREATE_LETTER_BACKGROUND_DB);
				db.execSQL(CREATE_PLAN_DB);
				db.execSQL(CREATE_CHAT_HISTORY_DB);
				db.execSQL(CREATE_ALBUM_DB);
				db.execSQL(CREATE_PHOTO_DB);
				db.execSQL(DynamicDataBase.CREATE_DYNAMIC_DB);
				db.execSQL(DynamicDataBase.CREATE_COMMENT_DB);
				db.execSQL(CREATE_ANNI_DB);
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
		}

		/**
		 * Does not look at oldVersion or newVersion; every upgrade runs the same two statements.
		 * Their "if not exists" clause leaves existing tables and rows untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			try
			{
				CwLog.d(isLog,LOGTAG,"onUpgrade,newVersion="+newVersion+",oldVersion="+oldVersion);
				db.execSQL(DynamicDataBase.CREATE_DYNAMIC_DB);
				db.execSQL(DynamicDataBase.CREATE_COMMENT_DB);
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
		}
	};
	/**
	 * 构造函数
	 * @param context
	 */
	public CwDataBase(Context context)
	{
		// The helper must be built first, because the letter, album, photo, dynamic and
		// anniversary objects receive it. A throw anywhere leaves every later field null, and most
		// facade methods below call those fields without a null check.
		try
		{
			mSQLHelper = new CWSQLHelper(context);
			mContext = context;
			// PlanDataBase does not keep the context. It reaches the database through
			// CwDataBase.this.
			mPlanDataBase = new PlanDataBase(context);
			// Has its own try, so a failure here is logged and leaves mChatDataBase null without
			// stopping the rest of the constructor.
			initChatMsgDataBase();
			mLetterDb = new LetterDataBase(mSQLHelper,context);
			mAlbumDb = new AlbumDataBase(mSQLHelper);
			mPhotoDb = new PhotoDataBase(mSQLHelper);
			mDynamicDb = new DynamicDataBase(mSQLHelper, context);
			mAnniDb = new AnniDataBase(mSQLHelper, context);
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	/**
	 * 销毁
	 */
	public void destroy()
	{
		// Only the chat, letter and dynamic helpers get a destroy call. The plan, album, photo and
		// anniversary helpers stay referenced. Because one try covers everything, an exception in
		// an earlier destroy leaves the later fields set. The helper is dropped without close.
		try
		{
			mSQLHelper = null;
			mSQLDb = null;
			mContext = null;
			mChatDataBase.destroy();
			mChatDataBase = null;
			mLetterDb.destroy();
			mLetterDb = null;
			mDynamicDb.destroy();
			mDynamicDb = null;
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	/**
	 * 获取动态数据库类
	 * @return
	 */
	public DynamicDataBase getDynamicDataBase()
	{
		// Returns null after destroy or after a failed constructor.
		return mDynamicDb;
	}
	/**
	 * 邮件分页显示--读取(返回)当前页邮件
	 */
	public List<DynamicItem> getCurrentPageLetter() {
		// Delegates without a null check. After destroy, mLetterDb is null, and this call throws.
		return mLetterDb.readCurrentPage();
	}
	/**
	 * 初始化聊天记录数据库类
	 */
	private void initChatMsgDataBase()
	{
		try
		{
			// The ChatMsgDataBase constructor calls reSet, so paging starts from the timestamps
			// already stored in LocalData.
			mChatDataBase = new ChatMsgDataBase();
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	/**
	 * 数据库实例
	 */
	protected SQLiteDatabase mSQLDb;
	/**
	 * 打开数据库
	 * @return
	 * @throws SQLException
	 */
	private CwDataBase openCWDB() throws SQLException
	{
		try
		{
			// The first call creates or upgrades the file through onCreate or onUpgrade. If it
			// throws, the error is only logged and mSQLDb keeps its earlier value. The inner
			// classes read mSQLDb directly.
			mSQLDb = mSQLHelper.getWritableDatabase();
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
		return this;
	}
	/**
	 * 关闭数据库
	 */
	private void closeCWDB()
	{
		try
		{
			// Closing the helper closes the database object held in mSQLDb, but the field is not
			// cleared. Every operation therefore calls openCWDB before touching mSQLDb. Operations
			// running at the same time share that one database object, so the first to finish
			// closes it for all of them.
			mSQLHelper.close();
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	/**
	 * 约会记录表名
	 */
	final String DATING_HISTORY_DB = "dating_history_db";
	/**
	 * 设置chat_history数据库的各项属性名称
	 */
	public static class CHAT_COLUMNS
	{
		/**
		 * These names are used both by CREATE_CHAT_HISTORY_DB and by every chat query. onUpgrade
		 * never alters this table, so renaming a constant changes only newly created files.
		 */
		public static final String ID = "id";	//唯一id
		public static final String TIME = "msg_time";	//消息时间戳
		public static final String FROM = "msg_from";	//消息发出者
		public static final String TO = "msg_to";		//消息接受者
		public static final String STATE = "msg_state";	//消息状态
		public static final String MSG_ID = "msg_id";	//消息id
		public static final String MSG_TYPE = "msg_type";	//消息类型
		public static final String EXTENSION = "msg_extension";//消息拓展信息
		public static final String MSG_HASSEP = "msg_hassep";//消息中是否有有时间分割条
		public static final String MSG_BODY = "msg_body";
		public static final String EXTENSION2 = "extension2";	//拓展、其他信息、备用
	}
	final String CREATE_DATING_HISTORY_DB = "create table if not exists " + DATING_HISTORY_DB + " ( "
	+ DHColumns.DATING_ID 		+ " integer primary key, "
	+ DHColumns.ID 		+ " integer autoincrement, "
	+ DHColumns.PHOTO_NUM 		+ " integer, "
	+ DHColumns.COMMENT_NUM 		+ " integer, "
	+ DHColumns.ALBUM_COVER 		+ " text, "
	+ DHColumns.LOCATION 		+ " text not null, "
	+ DHColumns.START_TIME 		+ " text, "
	+ DHColumns.END_TIME 		+ " text, "
	+ DHColumns.DESCRIPTION 	+ " text, "
	+ DHColumns.STATE 	+ " integer, "
	+ DHColumns.PAGE 	+ " text, "
	+ DHColumns.OTHERS 	+ " text)";
	
	/**
	 * chat_history数据库相关定义
	 */
	final String CHAT_HISTORY_DB = "chat_history_db";
	/**
	 * The id column is autoincrement, which gives the insertion order getCurrentPage sorts by.
	 * msg_id is not unique: inserting the same message twice stores two rows. After that,
	 * updateMessageBody and updateMessageState report false because they expect exactly one
	 * updated row.
	 */
	final String CREATE_CHAT_HISTORY_DB = "create table if not exists " + CHAT_HISTORY_DB + " ( "
	+ CHAT_COLUMNS.ID   			+ " integer primary key autoincrement, "
	+ CHAT_COLUMNS.MSG_ID	 			+ " text,"
	+ CHAT_COLUMNS.FROM 			+ " text, "
	+ CHAT_COLUMNS.TO 				+ " text, "
	+ CHAT_COLUMNS.TIME 			+ " text, "
	+ CHAT_COLUMNS.STATE 	+ " integer, "
	+ CHAT_COLUMNS.MSG_BODY 		+ " text, "
	+ CHAT_COLUMNS.MSG_HASSEP 		+ " integer, "
	+ CHAT_COLUMNS.EXTENSION + " text, "
	+ CHAT_COLUMNS.MSG_TYPE 			+ " text, "
	+ CHAT_COLUMNS.EXTENSION2 + " text);";
	
	final String DROP_CHAT_HISOTRY_DB = "drop table if exists " + CHAT_HISTORY_DB;
	/**
	 * 聊天记录分页显示--类
	 */
	private ChatMsgDataBase mChatDataBase;
	/**
	 * 插入一条聊天记录
	 * @param cwMsg 要插入的聊天记录
	 * @return 返回true则插入成功，返回false则插入失败
	 */
	public boolean insertChatMessage(CwMessage cwMsg)
	{
		// Stays false when the chat helper is missing, when the insert fails, or when it throws.
		boolean bret = false;
		try
		{
			if(mChatDataBase!=null)
			{
				bret = mChatDataBase.insertMessage(cwMsg);	//插入消息
			}
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
		return bret;
	}
	/**
	 * 分页显示--读取(返回)一组聊天记录--该方法封装仅简化代码
	 * @return
	 */
	public List<CwMessage> getChatMsgCurrentPage()
	{
		// No null check. Returns null when the history is exhausted or the current window holds no
		// rows.
		return mChatDataBase.getCurrentPage();
	}
	/**
	 * 重新设定一下
	 */
	public void resetChatDb()
	{
		// Reloads the persisted first and latest timestamps, so the next getChatMsgCurrentPage
		// starts again from the newest stored message.
		if(mChatDataBase!=null)
		{
			mChatDataBase.reSet();
		}
	}
	/**
	 * 删除聊天记录
	 * @param mid 要删除聊天记录的msgId
	 * @return 返回true则删除成功，否则失败
	 */
	public boolean delteChatMsg(String mid)
	{
		// True when at least one row with that msg_id was deleted.
		return mChatDataBase.deleteCwMsg(mid);
	}
	
	public boolean deleteAllChatMsg()
	{
		// The stored paging timestamps are reset only if at least one row was actually removed.
		return mChatDataBase.deleteAllMsg();
	}
	/**
	 * 删除聊天记录集合
	 * @param msgidList 需要删除的msgId的集合
	 * @return 
	 */
	public boolean delteChatMsgList(List<String> msgidList)
	{
		// A null or empty list returns false without opening the database.
		return mChatDataBase.deleteCwMsgList(msgidList);
	}
	/**
	 * 重置邮件分页,邮件数据库类不存在时重新创建
	 */
	public void resetLetterDb()
	{
		// An existing helper only has its paging reset. A missing one is rebuilt from the kept
		// helper and context, which are null after destroy.
		if(mLetterDb!=null)
		{
			mLetterDb.resetPage();
		}
		else
		{
			mLetterDb = new LetterDataBase(mSQLHelper, mContext);
		}
	}
	/**
	 * 更新一条聊天记录的状态
	 * @param msgId 待更新消息的id
	 * @param newState 新的状态值
	 * @return
	 */
	public boolean updateChatMsgState(String msgId, int newState)
	{
		// True only when exactly one row changed; see updateMessageState.
		boolean bret = false;
		try
		{
			if(mChatDataBase!=null)
			{
				bret = mChatDataBase.updateMessageState(msgId, newState);
			}
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
		return bret;
	}
	/**
	 * 获取未读消息数量
	 * @return
	 */
	public int getUnreadMessageCount()
	{
		// Returns 0 when the chat helper is missing or the query throws, the same as when nothing
		// matches.
		int count = 0;
		try
		{
			if(mChatDataBase!=null)
			{
				count = mChatDataBase.getUnreadMessageCount();
			}
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
		return count;
	}
	/**
	 * 更新一条聊天记录的内容
	 * @param msgId 待更新消息的id
	 * @param msgBody 新的消息内容
	 * @return
	 */
	public boolean updateChatMsgBody(String msgId, String msgBody)
	{
		boolean bret = false;
		try
		{
			if(mChatDataBase!=null)
			{
				bret = mChatDataBase.updateMessageBody(msgId, msgBody);
			}
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
		return bret;
	}
	/**
	 * 是否已经读到第一条聊天记录
	 * @return
	 */
	public boolean hasReadToFirstMsg()
	{
		// Also true before any message was ever stored, because a first timestamp of 0 counts as
		// "already at the start".
		return mChatDataBase.hasReadToFirstMsg();
	}
	/**
	 * 更改一条聊天记录某列的值
	 * @param key 列名
	 * @param value 新的值
	 * @param msgId 聊天记录的msgId
	 * @return
	 */
	public boolean updateMsgKeyValue(String key, String value, String msgId)
	{
		// key becomes the column name in the update as given, so it must be one of the
		// CHAT_COLUMNS names. Otherwise SQLite rejects the update, and the error is logged and
		// returned as false.
		return mChatDataBase.updateMsgKeyValue(key, value, msgId);
	}

	/**
	 * 聊天记录分页显示--分页类
	 *
	 */
	public class ChatMsgDataBase
	{
		//设置与LOCALDATA有关的常量
		private final String LOGTAG = "[ChatMsgDataBase]";
		/**
		 * LocalData keys that keep the oldest and newest stored message times across restarts.
		 * insertMessage writes them and reSet reads them.
		 */
		private static final String KEY_CHAT_FIRST_MSG_TIME = "chat_first_msg_time";//消息队列中第一条消息的时间戳
		private static final String KEY_CHAT_LATEST_MSG_TIME = "chat_latest_msg_time";//最近的一条消息的时间戳
		private LocalData mLocalData;//本地数据
		/**
		 * 0 means no message stored yet. hasReadToFirstMsg treats that as nothing to read.
		 */
		private long mFirstMsgTime= 0;		//消息队列中第一条消息的时间戳
		/**
		 * Inclusive upper bound of the next window to read. Each getCurrentPage call moves it back
		 * to that window's start.
		 */
		private long mCurrentMsgTime = 0;		//当前页时间戳
		/**
		 * Only insertMessage raises it, so it can be newer than mCurrentMsgTime until reSet runs.
		 */
		private long mLatestMsgTime = 0;		//消息队列中最近的一条消息的时间戳
		/**
		 * 60*60*6 = 21,600 seconds, times 1000 = 21,600,000 ms. That fits easily in an int and
		 * widens to long in the subtraction in getCurrentPage.
		 */
		private final int TIME_READ_SIZE = (60 * 60 * 6) * 1000;		//读取时间间隔，一次读取6个小时
		
		
		/**
		 * Package-private; the outer class builds it in initChatMsgDataBase.
		 */
		ChatMsgDataBase()
		{
			try
			{
				mLocalData = LocalData.getInstance();
				reSet();
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
		}
		/**
		 * 重新设定mLocalData及相关数据
		 */
		public void reSet()
		{
			// Paging restarts at the newest message. For example, stored first=1000 and
			// latest=9000 give mCurrentMsgTime=9000, so the first page covers (9000-21,600,000,
			// 9000], clamped at 999.
			mLocalData = LocalData.getInstance();//本地数据实例
			mFirstMsgTime = mLocalData.getLong(KEY_CHAT_FIRST_MSG_TIME, 0);
			mCurrentMsgTime = mLocalData.getLong(KEY_CHAT_LATEST_MSG_TIME, 0);
			mLatestMsgTime = mCurrentMsgTime;
		}
		/**
		 * 销毁
		 */
		void destroy()
		{
			// After this, any method that writes timestamps to LocalData throws inside its try and
			// only logs the error.
			mLocalData = null;
		}
		/**
		 * 更改一个聊天记录某个属性的值
		 * 功能：更改msg_id为mid行的key列的值为value
		 * @param key 被更改列名
		 * @param value 被更改数据
		 * @param mid 被更改行对应的mid
		 * @return
		 */
		private boolean updateMsgKeyValue(String key,String value,String mid)
		{
			//返回值
			boolean result = false;
			//打开数据库
			CwDataBase.this.openCWDB();
			// The database is opened before the try, and closeCWDB runs after the catch, so the
			// helper is closed on both the success and the error path. Any positive count counts
			// as success, including several rows that share one msg_id.
			try
			{
				ContentValues cv = new ContentValues();//实例化一个ContentValues用来装载待更新的数据
				cv.put(key, value);
				String wClause = CHAT_COLUMNS.MSG_ID + "=?";//更新条件:msg_id=mid
				String[] wArgs = {mid};//即msg_id等于mid的值
				int count = CwDataBase.this.mSQLDb.update(CHAT_HISTORY_DB, cv, wClause, wArgs);
				if(count > 0)
				{
					result =true;
				}
				CwLog.d(isLog,LOGTAG,"updateMsgKeyValue: rowNum="+count);
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			//关闭数据库
			CwDataBase.this.closeCWDB();
			return result;
		}
		/**
		 * 删除一条聊天记录
		 * @param mid
		 * @return
		 */
		private boolean deleteCwMsg(String mid)
		{
			// Same open–delete–close pattern as updateMsgKeyValue. True when one or more rows
			// matched.
			boolean result = false;
			CwDataBase.this.openCWDB();
			try
			{
				String wClause = CHAT_COLUMNS.MSG_ID + "=?";
				String[] wArgs = {mid};
				int count = CwDataBase.this.mSQLDb.delete(CHAT_HISTORY_DB, wClause, wArgs);
				if(count > 0)
				{
					result =true;
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return result;
		}
		/**
		 * 删除聊天记录集合
		 * @param idList 聊天记录Id
		 * @return
		 */
		private boolean deleteCwMsgList(List<String> idList)
		{
			boolean result = false;
			// Returns before openCWDB, so there is no open or close for an empty request.
			if(idList==null || idList.size()==0)
				return result;
			CwDataBase.this.openCWDB();
			try
			{
				String subClause = CHAT_COLUMNS.MSG_ID + "=?";
				//	WHERE ID=1 OR ID=2
				String wClause = subClause;
				// One placeholder per id. For three ids the clause becomes "msg_id=? or msg_id=?
				// or msg_id=?". A list longer than SQLite's limit on bound parameters makes the
				// delete throw, which is logged and yields false.
				for(int i=1;i<idList.size();i++)
				{
					wClause = wClause + " or " + subClause;
				}

				String[] wArgs = new String[idList.size()];
				CwLog.d(isLog,LOGTAG,"[deleteCwMsgList][whereClause="+wClause+"][whereArgs.length="+wArgs.length+"]");
				// wArgs already has exactly size() slots, so toArray fills it in list order,
				// matching the placeholders one to one.
				idList.toArray(wArgs);

				int count = CwDataBase.this.mSQLDb.delete(CHAT_HISTORY_DB, wClause, wArgs);
				if(count > 0)
				{
					result =true;
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return result;
		}
		/**
		 * 删除所有聊天记录
		 * @return
		 */
		private boolean deleteAllMsg()
		{
			boolean result = false;
			CwDataBase.this.openCWDB();
			try
			{
				// A null where clause deletes every row and returns how many were removed.
				int count = CwDataBase.this.mSQLDb.delete(CHAT_HISTORY_DB, null, null);
				if(count > 0)
				{
					// Zeros are written first so that reSet reloads them. After that,
					// hasReadToFirstMsg is true until the next insert sets a first time.
					mLocalData.putLong(KEY_CHAT_FIRST_MSG_TIME, 0);
					mLocalData.putLong(KEY_CHAT_LATEST_MSG_TIME, 0);
					reSet();
					result =true;
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return result;
		}
		/**
		 * 获取聊天记录
		 * @param cursor 游标
		 * @return 返回可显示在对话框的聊天记录,游标为空或无数据时返回null
		 */
		private List<CwMessage> getCwMsgsFromCursor(Cursor cursor)
		{
			// Never returns an empty list: a null cursor, a cursor with no rows, or an exception
			// all give null. Closing the cursor is left to the caller.
			if(cursor != null)
			{
				try
				{
					List<CwMessage> messageList = new ArrayList<CwMessage>();
					  if (cursor != null && cursor.moveToFirst()) {
	                        // Column indexes are looked up once, before the loop. Each column must
	                        // be in the query's projection, since getColumnIndex gives -1 for a
	                        // missing one. EXTENSION2 is not read.
	                        int timeIndex = cursor.getColumnIndex(CHAT_COLUMNS.TIME);
							int fromIndex = cursor.getColumnIndex(CHAT_COLUMNS.FROM);
							int bodyIndex = cursor.getColumnIndex(CHAT_COLUMNS.MSG_BODY);
							int toIndex = cursor.getColumnIndex(CHAT_COLUMNS.TO);
							int stateIndex = cursor.getColumnIndex(CHAT_COLUMNS.STATE);
							int mIdIndex = cursor.getColumnIndex(CHAT_COLUMNS.MSG_ID);
							int typeIndex = cursor.getColumnIndex(CHAT_COLUMNS.MSG_TYPE);
							int extensionIndex = cursor.getColumnIndex(CHAT_COLUMNS.EXTENSION);
							int hassepIndex = cursor.getColumnIndex(CHAT_COLUMNS.MSG_HASSEP);
	                        do {

	                        	String mid = cursor.getString(mIdIndex);
	                        	int state = cursor.getInt(stateIndex);
	                        	String tmpTime = cursor.getString(timeIndex);
	                        	String tmpFrom = cursor.getString(fromIndex);
	                        	String tmpBody = cursor.getString(bodyIndex);
	                        	String tmpTo = cursor.getString(toIndex);
	                        	String extension = cursor.getString(extensionIndex);
	                        	// msg_type is a text column; getInt converts the stored text to a
	                        	// number.
	                        	int type = cursor.getInt(typeIndex);
	                        	int hasSep =  cursor.getInt(hassepIndex);
	                        	// The constructor takes time, from, to and body in a different
	                        	// order than the table columns, so the argument order here
	                        	// matters.
	                        	CwMessage cwMsgTmp = new CwMessage(mid,tmpTime,tmpFrom,tmpTo,tmpBody,extension,type,state);
	                        	CwLog.d(isLog,LOGTAG,"read a message: id="+mid+",time="+tmpTime+",msgBody="+tmpBody+",extension="+extension);
								cwMsgTmp.setHasSep(hasSep);
	                        	messageList.add(cwMsgTmp);
	                        } while (cursor.moveToNext());
	                        return messageList;
	                    }
				}
				catch(Exception e)
				{
					CwLog.e(e);
				}
			}
			return null;
		}
		/**
		 * 查询数据库是否已经读到第一条消息
		 * mFirstMsgTime消息队列中第一条消息的时间戳
		 * mCurrentMsgTime当前页时间戳
		 * @return
		 */
		private boolean hasReadToFirstMsg()
		{
			// For example, first=1000 and current=5000 give false, so there is more to read. Once
			// paging has moved current to 999, or when first is 0, it is true.
			boolean bret = true;
			if(mFirstMsgTime!=0 && mCurrentMsgTime>=mFirstMsgTime)
			{
				bret = false;
			}
			return bret;
		}
		/**
		 * 读取(返回)一组聊天记录
		 * @return
		 */
		private synchronized List<CwMessage> getCurrentPage()
		{
			// Synchronized because each call reads and moves mCurrentMsgTime.
			List<CwMessage> cwMsgList = null;
			try 
			{
				if(hasReadToFirstMsg())
				{
					// Returns before openCWDB, so the closeCWDB at the end only closes a helper
					// that nothing opened.
					return cwMsgList;
				}
				CwDataBase.this.openCWDB();
				String[] columns = 
					new String[]{
									CHAT_COLUMNS.MSG_ID,
									CHAT_COLUMNS.MSG_BODY,
									CHAT_COLUMNS.FROM,
									CHAT_COLUMNS.TO,
									CHAT_COLUMNS.TIME,
									CHAT_COLUMNS.STATE,
									CHAT_COLUMNS.MSG_TYPE,
									CHAT_COLUMNS.EXTENSION,
									CHAT_COLUMNS.MSG_HASSEP};
				// The window is open at the start and closed at the end, (start, current].
				// Consecutive windows therefore neither overlap nor skip a time.
				String selection = CHAT_COLUMNS.TIME + ">?" + " and " + CHAT_COLUMNS.TIME  +"<=?";
				long startTime = mCurrentMsgTime - TIME_READ_SIZE; 
				CwLog.d(isLog,LOGTAG,"getCurrentPage::startTime="+startTime);
				// For example, first=1,000,000 and current=10,000,000 give
				// start=10,000,000-21,600,000=-11,600,000, which is at or below first. Start then
				// becomes 999,999, so the first message falls inside the window. The next
				// hasReadToFirstMsg sees 999,999 < first and returns true.
				if(startTime<=mFirstMsgTime)
				{
					startTime = mFirstMsgTime - 1;
				}
				//左开右闭，到第一条记录时刚好全部读完
				String[] selectionArgs =
					new String[]{String.valueOf(startTime),String.valueOf(mCurrentMsgTime)};
				// Within one window, rows come out in insertion order rather than by the stored
				// time text.
				String orderBy = CHAT_COLUMNS.ID+" asc";//消息按照在数据库中插入的顺序排序
				if(CwDataBase.this.mSQLDb!=null)
				{
					Cursor c = CwDataBase.this.mSQLDb.query(CHAT_HISTORY_DB, columns, selection, selectionArgs, null, null, orderBy);//读取该时间段内的信息
					if(c!=null)
					{
						cwMsgList = getCwMsgsFromCursor(c);//格式化处理所读取的信息
						c.close();//关闭游标
					}
				}
				// The window moves back even when it held no rows. A null page therefore does not
				// mean the history is finished; only hasReadToFirstMsg tells that.
				mCurrentMsgTime = startTime;
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return cwMsgList;
		}
		
		/**
		 * Counts matching rows through the cursor's getCount. The projected columns do not affect
		 * the count.
		 */
		private synchronized int getUnreadMessageCount() {
			int count = 0;
			try {
				CwDataBase.this.openCWDB();
				String[] columns = new String[] { CHAT_COLUMNS.MSG_ID,
						CHAT_COLUMNS.MSG_BODY, CHAT_COLUMNS.FROM,
						CHAT_COLUMNS.TO, CHAT_COLUMNS.TIME,
						CHAT_COLUMNS.STATE, CHAT_COLUMNS.MSG_TYPE,
						CHAT_COLUMNS.EXTENSION, CHAT_COLUMNS.MSG_HASSEP };
				String selection = CHAT_COLUMNS.STATE + "= ?";
				String[] selectionArgs = new String[] { String.valueOf(104) };//未读状态
				if (CwDataBase.this.mSQLDb != null) {
					Cursor c = CwDataBase.this.mSQLDb.query(CHAT_HISTORY_DB,
							columns, selection, selectionArgs, null, null, null);
					if (c != null) {
						count = c.getCount();
						c.close();
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return count;
		}
		/**
		 * 获取某一页聊天记录
		 * @return
		 */
		private List<CwMessage> getPreviousPage()
		{
			// Each getCurrentPage call already moves the window one step back, so the previous
			// page is just the next call.
			return getCurrentPage();
		}
		/**
		 * 更新某一条聊天记录中的信息
		 * @param updateMsgId 待更新消息的id
		 * @param body 更新的信息
		 * @return
		 */
		private boolean updateMessageBody(String updateMsgId,String body)
		{
			boolean bret = false;
			try {
				CwDataBase.this.openCWDB();
				
				// A null or empty id skips the update and returns false. The helper is still
				// opened and closed.
				if (updateMsgId != null && !"".equals(updateMsgId)) {
					ContentValues values = new ContentValues();	//实例化ContentValues，用以新的值
					values.put(CHAT_COLUMNS.MSG_BODY, body);	//设置body列的值
					String whereClause = CHAT_COLUMNS.MSG_ID + "=?"; //msg_id=id
					String[] whereArgs = {updateMsgId};	
					int result = CwDataBase.this.mSQLDb.update(CHAT_HISTORY_DB, values, whereClause, whereArgs);//执行更新命令
					// Zero matching rows and duplicated msg_id rows both end as false and are
					// logged with the count.
					if(result==1)			//恰好更新一行即为成功
					{
						bret = true;
					}
					else
					{
						CwLog.d(isLog,LOGTAG, "[updateMessageBody update rows=]" + result);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return bret;
		}
		/**
		 * 更新某一条聊天记录中的状态值
		 * @param updateMsgId 待更新消息的id
		 * @param newState 要更新的status值
		 * @return
		 */
		private boolean updateMessageState(String updateMsgId,int newState)
		{
			boolean bret = false;
			try
			{
				CwDataBase.this.openCWDB();
				
				if(updateMsgId!=null && !"".equals(updateMsgId))
				{
					ContentValues values = new ContentValues();	//实例化ContentValues，用以新的值
					values.put(CHAT_COLUMNS.STATE, newState);	//设置status的新值
					String whereClause = CHAT_COLUMNS.MSG_ID + "=?"; //msg_id=id
					String[] whereArgs = {updateMsgId};	
					int result = CwDataBase.this.mSQLDb.update(CHAT_HISTORY_DB, values, whereClause, whereArgs);	//执行更新命令
					if(result==1)
					{
						bret = true;
					}
					else
					{
						CwLog.d(isLog,LOGTAG, "[updateMessageState update rows=]" + result);
					}
				}
				
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return bret;
		}
		/**
		 * 插入一条新的聊天信息
		 * @param msg 待插入的聊天记录
		 * @return
		 */
		private boolean insertMessage(CwMessage msg){
			boolean bret = false;
			CwDataBase.this.openCWDB();
			if(msg!=null)
			{
				try
				{
					ContentValues values = new ContentValues();	//实例化ContentValues,将要插入的数据写入
					values.put(CHAT_COLUMNS.MSG_ID, msg.getId());
					values.put(CHAT_COLUMNS.MSG_BODY, msg.getBody());
					values.put(CHAT_COLUMNS.FROM, msg.getFrom());
					values.put(CHAT_COLUMNS.TO, msg.getTo());
					// The long time is stored as its decimal text.
					values.put(CHAT_COLUMNS.TIME, String.valueOf(msg.getTime()));
					values.put(CHAT_COLUMNS.STATE,msg.getSendState());
					values.put(CHAT_COLUMNS.MSG_TYPE, msg.getType());
					if(msg.getExtension()!=null)
					{
						values.put(CHAT_COLUMNS.EXTENSION, msg.getExtension());
					}
					else
					{
						// A missing extension is stored as an empty string, so reads return ""
						// instead of null.
						values.put(CHAT_COLUMNS.EXTENSION, "");
					}
					values.put(CHAT_COLUMNS.MSG_HASSEP, msg.getHasSep());//消息中是否有分割条

					long ret = CwDataBase.this.mSQLDb.insert(CHAT_HISTORY_DB, null, values);	//执行插入指令，返回该行ID
					if(ret!=-1){	//返回-1表示插入失败
						bret = true;
						long msgTime = msg.getTime();	//获取聊天信息的时间戳
						// The first successful insert, or any older message, becomes the lower
						// paging bound. For example, first=5000 and a message at 3000 set first to
						// 3000 and persist it.
						if(msgTime<mFirstMsgTime || mFirstMsgTime==0) 	//第一条记录时间戳为0
						{
							mFirstMsgTime = msgTime;
							mLocalData.putLong(KEY_CHAT_FIRST_MSG_TIME, mFirstMsgTime);
						}
						
						// mCurrentMsgTime is not moved here. With current=latest=5000, inserting a
						// message at 6000 raises latest to 6000, but paging still starts at 5000
						// until resetChatDb runs reSet.
						if(msgTime>mLatestMsgTime)
						{
							mLatestMsgTime = msgTime;
							mLocalData.putLong(KEY_CHAT_LATEST_MSG_TIME, mLatestMsgTime);
						}
					}
				}
				catch(Exception e)
				{
					CwLog.e(e);
				}
			}
			CwDataBase.this.closeCWDB();
			return bret;
		}
	}
	public void insertPhotosForFix(List<DynamicItem> photos){
	}
	/**
	 * 邮件分页显示--插入一封邮件
	 */
	public boolean insertOneLetter(DynamicItem letter, boolean doUpdate) {
		// Letters are written through the dynamic helper, not mLetterDb.
		return mDynamicDb.insertDynamic(letter);
	}
	/**
	 * 邮件分页显示--删除一封邮件
	 */
	public boolean deleteOneLetter(String letterId) throws RemoteException {
		// Removal goes through the letter helper with the type string "type_letter".
		return mLetterDb.deleteDynamicItem(letterId, "type_letter");
	}
	/**
	 * 邮件分页显示--判断邮件数据库是否还有下一组邮件;
	 * @return
	 */
	public boolean hasMoreLetterGroup(){
		// This and the next two methods pass straight through to the letter helper's paging state,
		// with no null check.
		return mLetterDb.hasMoreLetterGroup();
	}
	/**
	 * 邮件分页显示--同步邮件分组Id
	 * @return
	 */
	public boolean synchroLetterGroupId(int sinceId, int maxId) {
		return mLetterDb.synchroLetterGroupId(sinceId, maxId);
	}
	/**
	 * 邮件分页显示--判断是否还有更多邮件
	 * @return
	 */
	public boolean checkHasMoreLetterData(){
		return mLetterDb.checkHasMoreLetter();
	}
	/**
	 * Assigned in the constructor. Java allows fields to be declared after the methods that use
	 * them.
	 */
	private LetterDataBase mLetterDb;
	private AlbumDataBase mAlbumDb;
	private PhotoDataBase mPhotoDb;
	private DynamicDataBase mDynamicDb;
	private AnniDataBase mAnniDb;
	/**
	 * Column names used by CREATE_LETTER_DB below; letter_id is that table's primary key.
	 */
	static class LETTER_COLUMNS
	{
		static final String ID = "id";	//唯一id
		static final String LETTER_ID = "letter_id";	//分组信息id
		static final String PAGE = "letter_page";	//页号
		static final String FROM = "letter_from";	//邮件发出者
		static final String TO = "letter_to";	//邮件接收者
		static final String TIME = "letter_time";	//邮件时间戳
		static final String STATUS = "letter_status";	//邮件状态
		static final String LETTER_CONTENT = "letter_content";	//邮件文本
		static final String LETTER_TEMPLATE = "letter_template";//选择模板
		static final String BACKGROUND_URL = "background_url";//自定义背景
		static final String EXTENSION = "letter_extension";	//拓展信息
		static final String EXTENSION2 = "extension2";	//拓展信息
	}
	static class LETTER_BACKGROUND_COLUMS
	{
		static final String ID = "id";	//唯一id
		static final String LETTER_TEMPLATE = "letter_template";//选择模板
		static final String FILE_PATH = "file_path";//自定义背景存放地址
		static final String FILE_INFO = "file_info";//背景索引信息
	}
	/**
	 * Columns of plan_db. event_id is the primary key, and "_id" is a plain integer column that
	 * insertEvent never fills.
	 */
	static class PLAN_COLUMNS
	{
		static final String ID = "_id";
		static final String EVENT_ID = "event_id";
		static final String TYPE = "type";
		static final String LOCATION = "location";
		static final String REMIND_TIME= "remind_time";
		static final String REPEAT = "repeat";
		static final String TIME = "time";
		static final String TIME_STRING = "time_string";
		static final String TITLE= "title";
	}
	static class ALBUM_COLUMNS
	{
		static final String ID = "id";	//唯一id
		static final String ALBUM_ID = "album_id";	//相册主键id
		static final String ALBUM_SUBJECT = "album_subject";	//相册名字
		static final String ALBUM_DESCRIPTION = "album_description";	//相册描述信息
		static final String ALBUM_CREATE_TIME = "album_create_time";	//创建相册的时间
		static final String ALBUM_PHOTO_NUM = "album_photonum";	//相册中照片数量
		static final String ALBUM_COVER = "album_cover";	//相册封面URl
		static final String ALBUM_COVER_FILE = "album_cover_file";	//相册封面文件路径
		static final String ALBUM_DYNAMIC_ID = "album_dynamic_id";	//相册dynamic表单id
	}
	
	/**
	 * Public, so code outside this class can name anniversary columns when reading rows.
	 */
	public static class ANNI_COLUMNS
	{
		public static final String ID = "id";	//唯一id
		public static final String PAGE_ID = "pageId";	//分组信息id
		public static final String TYPE = "type";	//类型
		public static final String TITLE = "title";	//标题
		public static final String HAPPEN_TIME = "happenTime";	//发生时间
	}
	static class PHOTO_COLUMNS
	{
		static final String ID = "id";	//唯一id
		static final String PHOTO_ID = "photo_id";	//相片主键id
		static final String PHOTO_AID = "photo_aid";	//相片所属相册id
		static final String PHOTO_BYID = "photo_byid";	//发评论的人id
		static final String PHOTO_COMMENT_ID = "photo_comment_id";	//相片评论id
		static final String PHOTO_PAGE = "photo_page";	//相片页号
		static final String PHOTO_URL = "photo_url";	//大图URl
		static final String PHOTO_THUMBURL = "photo_thumburl";	//缩略图URl
		static final String PHOTO_LIKE = "photo_like";	//喜欢该相片的人数
		static final String PHOTO_COMMENTNUM = "photo_comment_num";	//相片中照片评论数量
		static final String PHOTO_DESCRIPTION = "photo_description";	//相片描述信息
		static final String PHOTO_ADDTIME = "photo_addtime";	//创建相片的时间
		static final String PHOTO_DYNAMIC_ID = "photo_dynamic_id";	//相片dynamic表单id
	}
	/**
	 * DESCRIPTION maps to the column text exactly as written here. Queries must use the constant
	 * rather than a retyped name.
	 */
	private static class DHColumns
	{
		final static String ID = "id";	//唯一id
		final static String DATING_ID = "dating_id";
		final static String PAGE = "page";
		final static String ALBUM_COVER = "album_cover";
		final static String COMMENT_NUM = "comment_num";
		final static String PHOTO_NUM = "photo_num";
		final static String LOCATION = "location";
		final static String START_TIME = "start_time";
		final static String END_TIME = "end_time";
		final static String DESCRIPTION = "desription";
		final static String STATE = "state";
		final static String OTHERS = "others";
		
	}
	/**
	 * 计划
	 *
	 */
	public class PlanDataBase{

		/**
		 * PlanDataBase keeps no state of its own. Every method opens and closes the outer helper
		 * and uses the outer mSQLDb.
		 */
		private final String LOGTAG = "[PlanDataBase]";
		PlanDataBase(Context context){
		}
	
		public boolean insertEvent(EventItem eventItem){
			// Starts true and is set false only when the insert returns -1 or something throws.
			// The close is inside the try, so after an exception the helper stays open until
			// another operation closes it.
			boolean result = true;
			try{
				CwDataBase.this.openCWDB();
				ContentValues cv = new ContentValues();
				cv.put(PLAN_COLUMNS.EVENT_ID, eventItem.getId());
				cv.put(PLAN_COLUMNS.LOCATION, eventItem.getLocation());
				cv.put(PLAN_COLUMNS.REMIND_TIME, eventItem.getRemindTime());
				cv.put(PLAN_COLUMNS.REPEAT, eventItem.getRepeatType());
				cv.put(PLAN_COLUMNS.TIME, eventItem.getTime());
				cv.put(PLAN_COLUMNS.TIME_STRING, eventItem.getTimeStr());
				cv.put(PLAN_COLUMNS.TITLE, eventItem.getTitle());
				cv.put(PLAN_COLUMNS.TYPE, eventItem.getType());
				// event_id is an integer primary key. An id that is already stored, or one that is
				// not an integer, makes the insert fail and return -1.
				long ret = mSQLDb.insert(PLAN_DB, null, cv);
				if(ret == -1){
					result = false;
				}
				CwDataBase.this.closeCWDB();
			}
			catch(Exception e){
				CwLog.e(e);
				result = false;
			}
			return result;
		}
	
		public EventItem getEventById(String eventId){
			EventItem eventItem = null;
			CwDataBase.this.openCWDB();
			try{
				// A null or empty id, or a database that failed to open, skips the query and
				// returns null.
				if(CwDataBase.this.mSQLDb!=null && eventId!=null && !"".equals(eventId)){
					String sql = "SELECT * FROM " + PLAN_DB +   " where " + PLAN_COLUMNS.EVENT_ID + "=?;";
					Cursor c = CwDataBase.this.mSQLDb.rawQuery(sql,new String[]{eventId});
					
					//如果存在该计划则读取计划信息
					if(c.moveToNext()){
						int param = c.getColumnIndex(PLAN_COLUMNS.EVENT_ID);//转化主键：eventid
						int life = c.getColumnIndex(PLAN_COLUMNS.LOCATION);//转化地址
						int love = c.getColumnIndex(PLAN_COLUMNS.REMIND_TIME);//转化提醒时间
						int header = c.getColumnIndex(PLAN_COLUMNS.REPEAT);//转化重复类型
						int nname = c.getColumnIndex(PLAN_COLUMNS.TIME);//转化时间
						int boy = c.getColumnIndex(PLAN_COLUMNS.TIME_STRING);//转化时间string
						int item = c.getColumnIndex(PLAN_COLUMNS.TITLE);//转化标题
						int live = c.getColumnIndex(PLAN_COLUMNS.TYPE);//转化类型
						eventItem = new EventItem();
						eventItem.setId(c.getString(param));
						eventItem.setLocation(c.getString(life));
						eventItem.setRemindTime(c.getInt(love));
						eventItem.setRepeatType(c.getString(header));
						// setTime is called twice: first with the numeric time column, then with
						// the time_string text. The String overload runs last.
						eventItem.setTime(c.getLong(nname));
						eventItem.setTitle(c.getString(item));
						eventItem.setTime(c.getString(boy));
						eventItem.setType(c.getInt(live));
					}
					c.close();
				}
			}
			catch(Exception e){
				CwLog.e(e);
			}
			CwDataBase.this.closeCWDB();
			return eventItem;
		}
	
		/**
		 * Returns null when the database is unavailable or no row is later than nowday. Otherwise
		 * it returns a list with at least one item.
		 */
		public List<EventItem> getAllEvent(long nowday){
			Cursor c = null;
			List<EventItem> eventitems = null;
			CwDataBase.this.openCWDB();
			//select * from plan_db where time>time_now
			if(CwDataBase.this.mSQLDb!=null)
			{
				// The long is written into the SQL text as a numeric literal, so the comparison
				// with the integer time column is numeric and strictly greater-than.
				String sql = "SELECT * FROM " + PLAN_DB + " where " + PLAN_COLUMNS.TIME + ">" + nowday;
				c = CwDataBase.this.mSQLDb.rawQuery(sql,null);
			}
			if(c!=null)
			{
				 eventitems = new ArrayList<EventItem>();
	             if(c!=null && c.moveToFirst())
	             {   
	            	 int param = c.getColumnIndex(PLAN_COLUMNS.EVENT_ID);//转化主键：eventid
						int life = c.getColumnIndex(PLAN_COLUMNS.LOCATION);//转化地址
						int love = c.getColumnIndex(PLAN_COLUMNS.REMIND_TIME);//转化提醒时间
						int header = c.getColumnIndex(PLAN_COLUMNS.REPEAT);//转化重复类型
						int nname = c.getColumnIndex(PLAN_COLUMNS.TIME);//转化时间
						int boy = c.getColumnIndex(PLAN_COLUMNS.TIME_STRING);//转化时间string
						int item = c.getColumnIndex(PLAN_COLUMNS.TITLE);//转化标题
						int live = c.getColumnIndex(PLAN_COLUMNS.TYPE);//转化类型	
	         
	                do
	                {
	                	EventItem eventItem = new EventItem();
						eventItem.setId(c.getString(param));
						eventItem.setLocation(c.getString(life));
						eventItem.setRemindTime(c.getInt(love));
						eventItem.setRepeatType(c.getString(header));
						eventItem.setTime(c.getLong(nname));
						eventItem.setTitle(c.getString(item));
						eventItem.setTime(c.getString(boy));
						eventItem.setType(c.getInt(live));
						eventitems.add(eventItem);
	                }while(c.moveToNext());
	                c.close();
	                CwDataBase.this.closeCWDB();
	                return eventitems;
	      }
		}
			// Reached when the query returned no rows. The cursor still has to be closed here
			// before the null return.
			if(c!=null)
			{
				c.close();
			}
			CwDataBase.this.closeCWDB();
			return null;
		}	
	}
	/**
	 * False when the plan helper is missing, the insert fails, or something throws.
	 */
	public boolean insertPlan(EventItem item){
		boolean result = false;
		try{
			if(mPlanDataBase!=null){
				result = mPlanDataBase.insertEvent(item);
			}
		}
		catch(Exception e){
			CwLog.e(e);
		}
		return result;

	}
	private PlanDataBase mPlanDataBase;//计划类
	public EventItem getEventById(String eventId){
		EventItem item = null;
		try{
			if(mPlanDataBase!=null){
				item = mPlanDataBase.getEventById(eventId);
			}
		}
		catch(Exception e){
			CwLog.e(e);
		}
		return item;
	}

	public List<EventItem> getAllEvents(long nowday){
		List<EventItem> list = null;
		try{
			if(mPlanDataBase!=null){
				list = mPlanDataBase.getAllEvent(nowday);
			}
		}
		catch(Exception e){
			CwLog.e(e);
		}
		return list;
	}
//========================================================
	//计划字段
	final String	PLAN_DB = "plan_db";	
	/**
	 * Table for calendar events keyed by event_id. Because the table is created with "if not
	 * exists", column changes here reach only newly created database files.
	 */
	final String CREATE_PLAN_DB = "create table if not exists " + PLAN_DB + " ( "
	+ PLAN_COLUMNS.ID 		+ " integer, "
	+ PLAN_COLUMNS.EVENT_ID 		+ " integer primary key,"
	+ PLAN_COLUMNS.TYPE 		+ " integer, "
	+ PLAN_COLUMNS.TIME 		+ " integer, "
	+ PLAN_COLUMNS.REMIND_TIME 		+ " integer, "
	+ PLAN_COLUMNS.TIME_STRING 		+ " text, "
	+ PLAN_COLUMNS.TITLE 		+ " text, "
	+ PLAN_COLUMNS.LOCATION 		+ " text, "
	+ PLAN_COLUMNS.REPEAT 	+ " text);";
	final String DROP_PLAN_DB = "drop table if exists " + PLAN_DB;
	

	//创建表指令
	final String CREATE_LETTER_DB = "create table if not exists " + LETTER_DB + " ( "
	+ LETTER_COLUMNS.ID 		+ " integer, "
	+ LETTER_COLUMNS.LETTER_ID 		+ " integer primary key ,"
	+ LETTER_COLUMNS.PAGE 		+ " integer, "
	+ LETTER_COLUMNS.FROM 		+ " text, "
	+ LETTER_COLUMNS.TO 		+ " text, "
	+ LETTER_COLUMNS.TIME 		+ " text, "
	+ LETTER_COLUMNS.STATUS 	+ " integer, "
	+ LETTER_COLUMNS.LETTER_CONTENT + " text not null, "
	+ LETTER_COLUMNS.LETTER_TEMPLATE + " integer, "
	+ LETTER_COLUMNS.BACKGROUND_URL + " text, "
	+ LETTER_COLUMNS.EXTENSION + " text, "
	+ LETTER_COLUMNS.EXTENSION2 + " text);";
	final String DROP_LETTER_DB = "drop table if exists " + LETTER_DB;
	
	//创建表指令
	final String CREATE_LETTER_BACKGROUND_DB = "create table if not exists " + LETTER_BACKGROUND_DB + " ( "
	+ LETTER_BACKGROUND_COLUMS.ID 		+ " integer, "
	+ LETTER_BACKGROUND_COLUMS.LETTER_TEMPLATE 		+ " text primary key,"
	+ LETTER_BACKGROUND_COLUMS.FILE_PATH 		+ " text, "
	+ LETTER_BACKGROUND_COLUMS.FILE_INFO 		+ " text);";
	final String DROP_LETTER_BACKGROUND_DB = "drop table if exists " + LETTER_BACKGROUND_DB;
	
	/**
	 * album_id is the key for the album helper. album_dynamic_id ties an album to its row in the
	 * dynamic table, and deleteAlbum uses it to mark that row.
	 */
	final String CREATE_ALBUM_DB = "create table if not exists " + ALBUM_DB + "("
		+ ALBUM_COLUMNS.ID  		+ " integer,"
		+ ALBUM_COLUMNS.ALBUM_ID  		+ " integer primary key,"
		+ ALBUM_COLUMNS.ALBUM_SUBJECT 		+ " text,"
		+ ALBUM_COLUMNS.ALBUM_DESCRIPTION  		+ " text,"
		+ ALBUM_COLUMNS.ALBUM_CREATE_TIME  		+ " text,"
		+ ALBUM_COLUMNS.ALBUM_PHOTO_NUM  		+ " integer,"
		+ ALBUM_COLUMNS.ALBUM_COVER  		+ " text,"
		+ ALBUM_COLUMNS.ALBUM_COVER_FILE  		+ " text,"
		+ ALBUM_COLUMNS.ALBUM_DYNAMIC_ID  		+ " integer" + ");";
	/**
	 * photo_aid is text even though album ids are parsed as int elsewhere. The comparison rules
	 * follow that text type.
	 */
	final String CREATE_PHOTO_DB = "create table if not exists " + PHOTO_DB + "("
		+ PHOTO_COLUMNS.ID  		+ " integer,"
		+ PHOTO_COLUMNS.PHOTO_ID  		+ " integer  primary key,"
		+ PHOTO_COLUMNS.PHOTO_AID  		+ " text,"
		+ PHOTO_COLUMNS.PHOTO_BYID 		+ " text,"
		+ PHOTO_COLUMNS.PHOTO_COMMENT_ID  		+ " text,"
		+ PHOTO_COLUMNS.PHOTO_PAGE  		+ " integer,"
		+ PHOTO_COLUMNS.PHOTO_URL  		+ " text,"
		+ PHOTO_COLUMNS.PHOTO_THUMBURL  		+ " text,"
		+ PHOTO_COLUMNS.PHOTO_LIKE  		+ " integer,"
		+ PHOTO_COLUMNS.PHOTO_COMMENTNUM  		+ " integer,"
	+ PHOTO_COLUMNS.PHOTO_DESCRIPTION  		+ " text,"
	+ PHOTO_COLUMNS.PHOTO_ADDTIME  		+ " text,"
	+ PHOTO_COLUMNS.PHOTO_DYNAMIC_ID  		+ " integer" + ");";
	
	final String ANNI_DB = "anni_db";  //纪念日表
	/**
	 * id is autoincrement, so inserting the same anniversary twice stores two rows.
	 */
	final String CREATE_ANNI_DB = "create table if not exists " + ANNI_DB + " ( "
	+ ANNI_COLUMNS.ID   			+ " integer primary key autoincrement, "
	+ ANNI_COLUMNS.PAGE_ID	 			+ " integer,"
	+ ANNI_COLUMNS.TYPE + " integer, "
	+ ANNI_COLUMNS.TITLE + " text, "
	+ ANNI_COLUMNS.HAPPEN_TIME + " text);";

	final String DROP_ANNI_HISOTRY_DB = "drop table if exists " + ANNI_DB;
	
	/**
	 * Delegates the lastGid, size and type paging straight to the dynamic helper.
	 */
	public List<DynamicItem> readDynamicItems(long lastGid, int size, String type)
	{
		return mDynamicDb.readDynamicItems(lastGid, size, type);
	}
	
	/**
	 * Runs on the caller's thread. The callback receives the list after handlerAlbums has adjusted
	 * covers in place, or null when the helper returns null.
	 */
	public void getAlbums(String gid, IAlbumCallBack callBack) throws RemoteException
	{
		List<AlbumBean> albumList = mAlbumDb.getAlbums(gid);
		handlerAlbums(albumList);
		callBack.onPostExecute(albumList);
	}
	
	/**
	 * 修复相册封面
	 * @param albumList
	 */
	private void handlerAlbums(List<AlbumBean> albumList)
	{
		// A cover is invalid when the URL is empty, ends in "/", or its local file is missing,
		// empty or a directory. For example, "a/b/c.jpg" is checked as c.jpg in the local album
		// image folder. An invalid album takes, as its cover file, the first photo's thumbnail or
		// else large file that exists and is non-empty. Only the returned beans change; nothing is
		// written back here.
		try
		{
			if(null != albumList && albumList.size() > 0)
			{
				for(int i = 0; i < albumList.size(); i ++)
				{
					boolean isChangeCover = false;
					AlbumBean ab = albumList.get(i);
					String coverUrl = ab.getmCover();
					if(UtilFuncs.isStrNullOrEmpty(coverUrl) || coverUrl.lastIndexOf("/") == coverUrl.length() - 1)
					{
						isChangeCover = true;
						
						CwLog.d(isLog, LOGTAG, "相册" + ab.getmSubject() + "封面无效,准备进行替换");
					}
					else
					{
						String fileName = coverUrl.substring(coverUrl.lastIndexOf("/")+1);
						String filePath = SystemInfos.getInstance().getmLocalAlbumImages() + File.separator + fileName;
						File file = new File(filePath);
						if(!file.exists() || (file.length() == 0) || file.isDirectory())
						{
							isChangeCover = true;
						}
					}
					if(isChangeCover)
					{
						try
						{
							// The album id must parse as an int. Otherwise the
							// NumberFormatException is logged and that album keeps its cover.
							int aid = Integer.parseInt(ab.getmAlbumId());
							List<DynamicItem> pbList = getAllPhotosFromLocal(aid);
							if(null != pbList && pbList.size() > 0)
							{
								for(int j = 0; j < pbList.size(); j ++)
								{
									DynamicItem pb = pbList.get(j);
									File file = new File(pb.getThumbPicFilePath());
									if(file.exists() && (file.length() > 0) && file.isFile())
									{
										ab.setmCoveFile(pb.getThumbPicFilePath());
										CwLog.d(isLog, LOGTAG, "相册" + ab.getmSubject() + "封面进行了替换");
										break;
									}
									
									File file2 = new File(pb.getLargePicFilePath());
									if(file2.exists() && (file2.length() > 0) && file2.isFile())
									{
										ab.setmCoveFile(pb.getLargePicFilePath());
										CwLog.d(isLog, LOGTAG, "相册" + ab.getmSubject() + "封面进行了替换");
										break;
									}
								}
							}
						}
						catch (NumberFormatException e)
						{
							CwLog.e(e);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
	}

	/**
	 * On success the callback gets the same list that was passed in; on failure it gets null. A
	 * null callback skips reporting.
	 */
	public void insertAlbums(List mRemoteAlbums,IAlbumCallBack mUICallBack) throws RemoteException
	{
		boolean mState=mAlbumDb.insertAlbums(mRemoteAlbums);
		if(mUICallBack != null){
			if(mState){
				mUICallBack.onPostExecute(mRemoteAlbums);
			} else {
				mUICallBack.onPostExecute(null);
			}
		}
	}
	
	/**
	 * For each photo whose first or last comment has an id above 0, the full comment is loaded
	 * from the dynamic helper and put in its place. If none is found, the original stays and the
	 * miss is logged. Every photo must have non-null first and last comments. An empty or null
	 * list is reported as null.
	 */
	public void getPhotosFromLocal( IAlbumDetailCallBack albDetailCallBack, int mAlbumId) throws RemoteException
	{
		List<DynamicItem> photoList = mPhotoDb.readCurrentPhotos(mAlbumId);
		if(null != photoList && photoList.size() != 0)
		{
			for(DynamicItem pb : photoList)
			{
				DynamicComment fuc = pb.getFirstComment();
				DynamicComment luc = null;
				if(fuc.getCommentId() > 0)
				{
					luc = mDynamicDb.getOneCommentsOfDynamic(fuc.getCommentId());
					if(luc != null)
					{
						pb.setFirstComment(luc);
					}
					else
					{
						CwLog.d(isLog, LOGTAG, "没有获取到:" + pb.getPhotoId() + "相关的评论信息 --firstComment");
					}
				}
				
				fuc = pb.getLastComment();
				if(fuc.getCommentId() > 0)
				{
					luc = mDynamicDb.getOneCommentsOfDynamic(fuc.getCommentId());
					if(luc != null)
					{
						pb.setLastComment(luc);
					}else
					{
						CwLog.d(isLog, LOGTAG, "没有获取到:" + pb.getPhotoId() + "相关的评论信息 --lastComment");
					}
				}
			}
			albDetailCallBack.onPostExecute(photoList);
		}
		else
		{
			albDetailCallBack.onPostExecute(null);
		}
	}
	
	public List<DynamicItem> getAllPhotosFromLocal(int mAlbumId)
	{
		return mPhotoDb.getAllPhotos(mAlbumId);
	}
	
	public void resetPhotoDataBase(int mAlbumId)
	{
		mPhotoDb.resetPage(mAlbumId);
	}
	
	/**
	 * The callback gets the photo id on success, or null when the helper reports failure.
	 */
	public void deletePhoto(String photoId,IAlbumDetailTaskCallBack detailTaskCallback) throws RemoteException
	{
		boolean result = mPhotoDb.deleteDynamicItem(photoId, "type_photo");
		if(result)
		{
			detailTaskCallback.onPostExecute(photoId);
		}
		else
		{
			detailTaskCallback.onPostExecute(null);
		}
	}
	
	public void modifyAlbumName(String mAlbumId,String newAlbumName,IAlbumDetailTaskCallBack detailTaskCallBack) throws RemoteException
	{
		mAlbumDb.modifyAlbumName(mAlbumId,newAlbumName,detailTaskCallBack);
	}
	
	/**
	 * Photos go first: each returned id has its dynamic row marked, then the album is deleted. A
	 * returned 0 is treated as failure and reported as null, even though the photos are already
	 * gone.
	 */
	public void deleteAlbum(String mAlbumId,IAlbumTaskCallBack mUICallBack) throws RemoteException
	{
		int[] pIds = mPhotoDb.deletePhotos(mAlbumId);
		if(null != pIds)
		{
			for(int i = 0; i < pIds.length; i ++)
			{
				mDynamicDb.updateDynamicState(pIds[i], -1);//将对应动态的状态置为-1
			}
		}
		int did = mAlbumDb.deleteAlbum(mAlbumId);
		if(did != 0)
		{
			mDynamicDb.updateDynamicState(did, -1);
			mUICallBack.onPostExecute(mAlbumId);
		}
		else
		{
			mUICallBack.onPostExecute(null);
		}
	}
	
	/**
	 * 传入的相册id不大于本地最小相册id时返回"false",否则返回"true"
	 */
	public String checkHasMoreAlbumData(String mTime)
	{
		// Examples: with minId=50, "50" gives "false" and "51" gives "true". Text that is not a
		// number also gives "true". A null argument throws from trim, and that is not caught here.
		String result;
		try {
			int minId = mAlbumDb.queryMinAlbumId();
			int value = Integer.parseInt(mTime.trim());
			result = value <= minId ? "false" : "true";
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result = "true";
		}
		return result;
	}
	
	public boolean updateCountInAlbum(String mAlbId, int mNum)
	{
		return mAlbumDb.updateCountInAlbum(mAlbId, mNum);
	}
	
	public boolean checkHasMorePhotoData(String mTime)
	{
		return mPhotoDb.checkHasMorePhotoData(mTime);
	}
	
	/**
	 * Builds a map from album id to that album's playable files, for animation. Albums with fewer
	 * than two usable files are left out. For example, three photos with one missing file leave
	 * two, so the album is included.
	 */
	public void queryAnim(List<AlbumBean> mRemoteAlbums, IMapCallBack mapCallBack) throws RemoteException
	{
		Map<String, List<AnimationBean>> animMap = new HashMap<String, List<AnimationBean>>();
		for(AlbumBean mRemoteAlbum : mRemoteAlbums){
			List<AnimationBean> list = mPhotoDb.queryPhotos(mRemoteAlbum);
			if(list != null)
			{
				CwLog.d(isLog, "[queryAnim]", "album:" + mRemoteAlbum.getmAlbumId() + "  获取到文件数量:" + list.size());
			}
			if (list != null && list.size() > 0)
			{
				List<AnimationBean> delList = new LinkedList<AnimationBean>();

				for (int i = 0; i < list.size(); i++)
				{
					AnimationBean ab = list.get(i);

					String filePath = ab.getmThumFile();
					if (UtilFuncs.isStrNullOrEmpty(filePath))
					{
						// The large file is tried only when the thumbnail path is empty. A set
						// thumbnail path whose file is missing drops the photo without checking
						// the large file.
						filePath = ab.getmLargeFile();
					}

					if (UtilFuncs.isStrNullOrEmpty(filePath))
					{
						delList.add(ab);
					} else
					{
						File file = new File(filePath);

						if (!file.exists() || (file.length() <= 0) || !file.isFile())
						{
							delList.add(ab);
						}
					}
				}

				// Removed entries are matched by AnimationBean.equals.
				list.removeAll(delList);
				CwLog.d(isLog, "[queryAnim]", "album:" + mRemoteAlbum.getmAlbumId() + "  可执行文件数目:" + list.size());
				if (list.size() > 1)
				{
					animMap.put(mRemoteAlbum.getmAlbumId(), list);
				}
			}
		}
		mapCallBack.onPostExecute(animMap);
	}
	
	/**
	 * Only replaces a path that is already set. An unknown photo id, or an empty existing path of
	 * the requested size, leaves the stored item untouched. Otherwise the updated item is written
	 * back through the dynamic helper.
	 */
	public void updatePhotoFilePath(int mPId, String pPath, boolean isBig)
	{
		DynamicItem pb = mPhotoDb.getOnePhoto(mPId);
		if (null != pb)
		{
			if(isBig)
			{
				if(UtilFuncs.isStrNullOrEmpty(pb.getLargePicFilePath()))
				{
					return;
				}
				pb.setLargePicFilePath(pPath);
			}
			else 
			{
				if(UtilFuncs.isStrNullOrEmpty(pb.getThumbPicFilePath()))
				{
					return;
				}
				pb.setThumbPicFilePath(pPath);
			}
			mDynamicDb.updateDynamicPicPath(pb);
		}
	}
	
	public void modifyAlbumCoverFilePath(String albId,String coverFilePath)
	{
		mAlbumDb.modifyAlbumCoverFilePath(albId,coverFilePath);
	}
	
	public boolean hasMorePhotoGroup(int aid)
	{
		return mPhotoDb.hasMorePhotoGroup(aid);
	}

	public boolean synchroPhotoGroupId(int aid, int sinceId, int maxId)
	{
		return mPhotoDb.synchroPhotoGroupId(aid, sinceId, maxId);
	}
	
	/**
	 * java.util.Date's String constructor parses the text with Date.parse and throws
	 * IllegalArgumentException for text it cannot read. That exception is not caught here.
	 */
	public DynamicItem queryDateInfo(String current){
		Date target = new Date(current);
		return mDynamicDb.getOneDate(target);
	}
	
	/**
	 * Delegates by gid to the dynamic helper, with no null check.
	 */
	public boolean deleteDynamicItem(long gid){
		return mDynamicDb.deleteDynamicItem(gid);
	}
	
	/**
	 * Delegates to the anniversary helper, which is never released by destroy.
	 */
	public boolean insertAnniItem(AnniItem ai)
	{
		return mAnniDb.insertAnniItem(ai);
	}
	
	public List<AnniItem> getAnniOnDay(String date)
	{
		return mAnniDb.getAnniOnDay(date);
	}

}
