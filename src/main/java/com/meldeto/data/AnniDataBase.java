/*
 * Stores anniversary entries in a local SQLite table and reads them back by date. Each public
 * method opens a writable database through the shared helper, does its work, then closes both the
 * database and the helper, so no connection is held between calls. Duplicate checks use the page
 * id, and the date is kept as text that must match exactly for a lookup to find it.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldeto.ui.activity.calendar.AnniItem;
import com.meldeto.util.CwLog;

import java.util.ArrayList;
import java.util.List;

public class AnniDataBase {
	
	private final boolean isLog = true;
	private final String logTag = "[AnniDataBase]";
	
	/**
	 * Supplied by the caller; closeCWDB closes it too, so the next openCWDB gets a new database
	 * from it.
	 */
	private CwDataBase.CWSQLHelper mSQLHelper;
	private SQLiteDatabase mSQLDb = null;
	
	public AnniDataBase(CwDataBase.CWSQLHelper sqlHelper, Context context) {
		mSQLHelper = sqlHelper;
		mLocalData = LocalData.getLocalData(context);
	}
	
	final String ANNI_DB = "anni_db";
	
	/* 创建 纪念日表 */
	final String CREATE_ANNI_DB = "create table if not exists " + ANNI_DB + " ( "
		+ "id integer primary key autoincrement, "
		+ "pageId integer,"
		+ "type integer, "
		+ "title text, "
		+ "happenTime text"
		+ ");";
	
	// 删除纪念日表的sql语句
	final String DROP_ANNI_DB = "drop table if exists " + ANNI_DB;
	
	
	private LocalData mLocalData;
	
	
	// 打开数据库
	private void openCWDB() throws SQLException {
		try {
			if (mSQLDb == null || !mSQLDb.isOpen()) {
				mSQLDb = mSQLHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		
	}

	// 关闭数据库
	private void closeCWDB() {
		try {
			if (mSQLDb != null && mSQLDb.isOpen()) {
				// The handle is nulled after closing so that openCWDB treats it as absent and
				// reopens on the next call.
				mSQLDb.close();
				mSQLHelper.close();
				mSQLDb = null;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		
	}
	
	/**
	 * 插入一条纪念日
	 */
	public boolean insertAnniItem(AnniItem anniItem) {
		boolean bret = false;
		openCWDB();
		try {
			// A page id already in the table counts as success without writing, so inserting the
			// same item again leaves a single row and still returns true.
			if (isAnniExist(anniItem.mPageId)) {
				CwLog.e(isLog, logTag, "要插入的纪念日 在数据库中已经存在，dynamicId=" + anniItem.mPageId);
				// 已经存在则不再插入，直接返回true
				bret = true;
			}else {
				ContentValues insertValue = new ContentValues();
				insertValue.put(ANNI_COLUMNS.PAGE_ID,
						anniItem.mPageId);
				insertValue.put(ANNI_COLUMNS.TYPE, anniItem.mType);
				insertValue.put(ANNI_COLUMNS.HAPPEN_TIME, anniItem.mHappenTime);
				insertValue.put(ANNI_COLUMNS.TITLE, anniItem.mTitle);
				if (insert(ANNI_DB, null, insertValue)) {
					bret = true;
				}else {
					CwLog.e(isLog, logTag, "插入一条纪念日失败");
				}
			}
		}catch (Exception e) {
			CwLog.e(e);
		}
		// Runs after the catch as well, so the database is closed even when the check or the
		// insert throws.
		closeCWDB();
		return bret;
	}
	
	// 通过pageId判断这条纪念日在数据库中是否已经存在
		private boolean isAnniExist(long pageId) {
			Cursor c = null;
			try {	
				String[] Columns = { ANNI_COLUMNS.PAGE_ID };
				String selection = ANNI_COLUMNS.PAGE_ID + "=?";
				String[] selectArgs = { String.valueOf(pageId) };
				c = mSQLDb.query(ANNI_DB, Columns, selection, selectArgs, null, null,
						null);
				// Only a result of exactly one row reports true; zero rows, or an exception caught
				// below, give false.
				if (c.getCount() == 1) {
					return true;
				}
			}catch (Exception e) {
				CwLog.e(e);
			}finally{
				if (c!=null) {
					c.close();
				}
			}
			return false;
		}
	
		private boolean insert(String table, String nullColumnHack,
				ContentValues values) {
			boolean bret = false;
			if (mSQLDb == null || !mSQLDb.isOpen()) {
				openCWDB();
			}

			// SQLiteDatabase.insert returns the new row id or -1 on error; with an autoincrement
			// key ids start at 1, so any value above zero means the row was written.
			if ((mSQLDb.insert(table, nullColumnHack, values)) > 0) {
				bret = true;
				CwLog.d(isLog, logTag, "插入数据成功：table=" + table + "insertValuse="+values.toString());
			}
			return bret;
		}
		
		/**
		 * 给出日期，获取这一天所有的纪念日。
		 * 如果这一天没有纪念日，返回空列表；日期为空字符串时返回null
		 */
		public List<AnniItem> getAnniOnDay(String date) {
			List<AnniItem> resultList = null;
			// An empty date skips the database and yields null; any other string runs the query.
			if (!"".equals(date)) {
				openCWDB();
				String[] Columns = { ANNI_COLUMNS.PAGE_ID,ANNI_COLUMNS.TITLE,ANNI_COLUMNS.TYPE,ANNI_COLUMNS.HAPPEN_TIME};
				String selection = ANNI_COLUMNS.HAPPEN_TIME + "=?";
				String[] selectArgs = { date };
				if (mSQLDb != null && mSQLDb.isOpen()) {
					Cursor cursor = mSQLDb.query(ANNI_DB, Columns, selection,
							selectArgs, null, null, null, null);
					// The list is created once the database is open, so a day with no rows gives
					// an empty list rather than null.
					resultList = new ArrayList<AnniItem>();
					if (cursor != null && cursor.moveToFirst() && cursor.getCount()>0) {
						// A failure while reading a row stops the loop but keeps the items already
						// added.
						try {
							do {
								int pageIdCol = cursor.getColumnIndex(ANNI_COLUMNS.PAGE_ID);
								int titleCol = cursor.getColumnIndex(ANNI_COLUMNS.TITLE);
								int happenTimeCol = cursor.getColumnIndex(ANNI_COLUMNS.HAPPEN_TIME);
								int typeCol = cursor.getColumnIndex(ANNI_COLUMNS.TYPE);
								AnniItem item = new AnniItem();
								item.mPageId = cursor.getLong(pageIdCol);
								item.mTitle = cursor.getString(titleCol);
								item.mType = cursor.getInt(typeCol);
								item.mHappenTime = cursor.getString(happenTimeCol);
								CwLog.d(isLog, logTag, "读取纪念日一条：pageid="+ item.mPageId + " ,title=" + item.mTitle + ", type=" + item.mType + ", happenTime=" + item.mHappenTime);
								resultList.add(item);
							} while (cursor.moveToNext());
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
					cursor.close();
				}
				closeCWDB();
			}
			
			return resultList;
			
		}
	
	// 以下是表的列的名字
		public static class ANNI_COLUMNS {
			public static final String ID = "id";//primary key,自动累加
			public static final String PAGE_ID = "pageId";
			public static final String TYPE = "type";
			public static final String TITLE = "title";
			public static final String HAPPEN_TIME = "happenTime";
		}

}
