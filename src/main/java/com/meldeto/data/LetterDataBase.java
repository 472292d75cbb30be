/*
 * Reads and maintains letter rows of type "type_letter" in the dynamic_db table, built on
 * PhotoDataBase's shared connection, cursor conversion and paging fields. Letters are split by
 * group id and paged newest first within the current group by last update time. resetPage or reset
 * set the time window and pick the highest group, readCurrentPage pulls successive pages, and
 * hasMoreLetterGroup moves mCurrentGroupId down to the next lower group once a group is used up.
 * checkHasMoreLetter tests for older letters in any group, and synchroLetterGroupId merges a group
 * into the next higher one.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.meldeto.data.CwDataBase.CWSQLHelper;
import com.meldeto.data.DynamicDataBase.DynamicColumns;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.CwLog;
import com.meldeto.util.GroupIdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 继承自PhotoDataBase，主要操作表dynamic_db中的信件数据
 */

public class LetterDataBase extends PhotoDataBase {

	/**最小日志id(后台)*/
	public static final String KEY_LETTER_SYNC_START_ID = "letter_sync_start_id";

	/**最大日志id(后台)*/
	public static final String KEY_LETTER_SYNC_END_ID = "letter_sync_end_id";

	/**是否打印log日志*/
	private final boolean isLog = true;

	/**每页读取的数据条数*/
	private final int ONE_PAGE_SIZE = 20;

	private final String LOGTAG = "[LetterDataBase]";

	/**
	 * Lowest sync id seen, loaded from LocalData and only lowered by updateStartAndEnd; 0 when
	 * nothing is stored.
	 */
	private int mStartId = 0;

	/**
	 * Highest sync id seen, loaded from LocalData and only raised by updateStartAndEnd; 0 when
	 * nothing is stored.
	 */
	private int mEndId = 0;

	/**
	 * Loads the stored sync id bounds and starts on the highest letter group; any failure during
	 * this setup is only logged.
	 */
	public LetterDataBase(CWSQLHelper helper, Context context) {
		super(helper, context);
		try {
			this.mSQLHelper = helper;
			mLocalData = LocalData.getLocalData(context);
			mStartId = mLocalData.getInt(KEY_LETTER_SYNC_START_ID, 0);
			mEndId = mLocalData.getInt(KEY_LETTER_SYNC_END_ID, 0);
			mGManager = new GroupIdManager(mLocalData, "type_letter");
			mCurrentGroupId = queryMaxGroupId(true);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 重新读取,重置读取日记所需条件
	 */
	public void resetPage() {
		reset();
		// The page query keeps rows whose update time is strictly below mReadLastUpdateTime, so
		// adding 1 lets the newest rows in: a latest time of 1000 gives 1001, and a row at 1000 is
		// read.
		mReadLastUpdateTime = mLatestLastUpdateTime + 1;
		CwLog.d(true, LOGTAG, "reset::mFirstLastUpdateTime="
				+ mFirstLastUpdateTime + ",mLatestLastUpdateTime="
				+ mLatestLastUpdateTime);
	}

	/**
	 * @Description:读取表中当前组的下一页数据
	 * @return List<DynamicItem> 获取到的数据，没有数据时返回null
	 */
	public List<DynamicItem> readCurrentPage() {
		List<DynamicItem> resultPhotos = null;
		Cursor cursor = null;
		if (isLog) {
			// A read time of 1 with a latest time of 0 is what resetPage leaves when LocalData
			// holds no latest update time, so nothing is read.
			if (mReadLastUpdateTime == 1) {
				if (mLatestLastUpdateTime == 0) {
					CwLog.d(isLog, LOGTAG, "mReadLastUpdateTime:"
									+ mReadLastUpdateTime + "mLatestLastUpdateTime : "
									+ mLatestLastUpdateTime);
					return resultPhotos;
				} else {
					CwLog.d(isLog, LOGTAG, "mReadLastUpdateTime:"
									+ mReadLastUpdateTime + "mLatestLastUpdateTime : "
									+ mLatestLastUpdateTime);

				}
			}
		}
		// Paging stops once the read bound has fallen below the stored earliest update time.
		if (mReadLastUpdateTime >= mFirstLastUpdateTime) {
			try {
				openDBOfRead();
				String[] columns = new String[] {
						DynamicColumns.ALBUM_ID,DynamicColumns.PHOTO_ID,
						DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.TO_ID,DynamicColumns.POST_ID,
						DynamicColumns.FIRST_COMMENT_ID, DynamicColumns.LAST_COMMENT_ID,
						DynamicColumns.COMMENT_NUM,DynamicColumns.DYNAMIC_TEXT, DynamicColumns.THUMB_PIC_URL,
						DynamicColumns.LOVE_THIS,DynamicColumns.PIC_URL,DynamicColumns.DYNAMIC_ID,
						DynamicColumns.PIC_FILE_PATH,DynamicColumns.THUMB_PIC_FILE_PATH,DynamicColumns.GROUP_ID,
						DynamicColumns.STATE,DynamicColumns.DYNAMIC_TYPE,DynamicColumns.CREATE_TIME};
				String selection = DynamicColumns.DYNAMIC_TYPE
						+ "=? and " + DynamicColumns.LAST_UPDATE_TIME
						+ "<? and " + DynamicColumns.GROUP_ID + "=?";
				CwLog.d(isLog, LOGTAG, "selection:"+selection);
				String orderBy = DynamicColumns.LAST_UPDATE_TIME + " desc";
				String[] selectedValue = new String[] {"type_letter",
									String.valueOf(mReadLastUpdateTime),
									String.valueOf(mCurrentGroupId)};
				String limit = String.valueOf(ONE_PAGE_SIZE);
				cursor = mSQLDb.query("dynamic_db", columns,
						selection, selectedValue, null, null, orderBy, limit);
				if (cursor != null) {
					resultPhotos = super.getDynamicsFromCursor(cursor);
					if (resultPhotos != null && resultPhotos.size() != 0) {
						int last = resultPhotos.size() - 1;
						// The oldest update time on this page becomes the strict upper bound for
						// the next call.
						mReadLastUpdateTime = resultPhotos.get(last)
								.getUpdateTime();
						if (resultPhotos.size() == ONE_PAGE_SIZE) {
							// A full page may end inside a run of rows sharing the oldest time, so
							// that whole run is loaded into this page.
							resultPhotos = new ArrayList<DynamicItem>(resultPhotos);
							// Drops the tail rows that carry that oldest time, because the tie
							// query below returns all of them, so none appears twice. If all 20
							// rows share one time, the list empties and is refilled with every row
							// at that time, so a page can hold more than ONE_PAGE_SIZE rows.
							while (!resultPhotos.isEmpty() && resultPhotos.get(resultPhotos.size() - 1)
									.getUpdateTime() == mReadLastUpdateTime) {
								resultPhotos.remove(resultPhotos.size() - 1);
							}
							String tieSelection = DynamicColumns.DYNAMIC_TYPE
									+ "=? and " + DynamicColumns.LAST_UPDATE_TIME
									+ "=? and " + DynamicColumns.GROUP_ID + "=?";
							String[] tieValue = new String[] {"type_letter",
									String.valueOf(mReadLastUpdateTime),
									String.valueOf(mCurrentGroupId)};
							// No order is given, but every row returned shares the same update
							// time.
							Cursor tieCursor = mSQLDb.query("dynamic_db", columns,
									tieSelection, tieValue, null, null, null);
							try {
								List<DynamicItem> ties = super.getDynamicsFromCursor(tieCursor);
								if (ties != null) {
									resultPhotos.addAll(ties);
								}
							} finally {
								if (tieCursor != null) {
									tieCursor.close();
								}
							}
						}
						CwLog.d(isLog, LOGTAG, "resultPhotos : "+ resultPhotos.size());
						// The finally block still closes the cursor and the database before this
						// list reaches the caller.
						return resultPhotos;
					} else {
						CwLog.d(isLog, LOGTAG, "resultPhotos is null");
						return null;
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				closeCWDB();
			}
		}
		// Reached when the read bound is below the earliest time, when the cursor is null, or when
		// a query throws and the error is logged.
		CwLog.d(isLog, LOGTAG, "resultPhotos is null");
		return resultPhotos;
	}

	/**
	 * 
	 * @Description:更新letter start和end的id
	 * @param id
	 *            当前从后台获取到最后一条id
	 */
	private void updateStartAndEnd(String id) {
		try {
			// A non-numeric id throws here and is only logged. Each bound moves only outward and
			// is saved when it moves: with start 0 and end 50, id 80 sets and saves end 80 and
			// leaves start alone.
			int tmpId = Integer.parseInt(id);
			CwLog.d(isLog, LOGTAG, new StringBuilder("[updateStartAndEnd][id=")
					.append(id).append(",startId=").append(mStartId).append("endId=")
					.append(mEndId).append("]").toString());
			if (tmpId < mStartId) {
				mStartId = tmpId;
				mLocalData.putInt(KEY_LETTER_SYNC_START_ID, tmpId);
			}
			if (tmpId > mEndId) {
				mEndId = tmpId;
				mLocalData.putInt(KEY_LETTER_SYNC_END_ID, tmpId);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 
	 * @Description:释放数据表
	 */
	public void destroy() {
		try {
			// Closes the connection if one is held, then drops this object's references to it and
			// to the helper.
			if (mSQLDb != null) {
				closeCWDB();
				mSQLDb = null;
			}
			mSQLHelper = null;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 
	 * @Description:重新读取更新时间及当前组Id
	 */
	@Override
	public void reset() {
		// Runs the parent reset first, then picks the highest letter group again and reloads the
		// time window from LocalData, with each bound defaulting to 0.
		super.reset();
		try {
			mCurrentGroupId=queryMaxGroupId(true);
			mFirstLastUpdateTime = mLocalData.getLong("min_dynamic_update_time", 0);
			mLatestLastUpdateTime = mLocalData.getLong("max_dynamic_update_time", 0);
			CwLog.d(isLog, LOGTAG, "LetterDB reset - mFirstLastUpdateTime:"
							+ mFirstLastUpdateTime+"mLatestLastUpdateTime:"
							+ mLatestLastUpdateTime+"mCurrentGroupId:"+mCurrentGroupId);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 获取最大组ID
	 * @return 返回最大组ID
	 */
	public int queryMaxGroupId(boolean needOpenDataBase) {
		// -1 is returned only when the query gives no row or throws SQLException. needOpenDataBase
		// is false when the caller already holds the connection open, so this call neither opens
		// nor closes it.
		int maxGroupId=-1;
		Cursor cursor = null;
		try {
			if(needOpenDataBase){
				openDBOfRead();
			}
			StringBuffer sql = new StringBuffer("select max(")
			.append(DynamicColumns.GROUP_ID).append(") as ")
			.append("max_group_id");
			sql.append(" from ").append("dynamic_db")
			.append(" where ").append(DynamicColumns.DYNAMIC_TYPE)
			.append("=?");
			cursor = mSQLDb.rawQuery(sql.toString(), new String[]{"type_letter"});
			if(cursor!=null&&cursor.moveToFirst()){
				int cloumIndex = cursor.getColumnIndex("max_group_id");
				maxGroupId = cursor.getInt(cloumIndex);
				CwLog.d(isLog,LOGTAG, "queryMaxGroupId:"+maxGroupId);
			}
		} catch (SQLException e) {
			CwLog.e(e);
		} finally{
			if(cursor!=null){
				cursor.close();
			}
			if(needOpenDataBase){
				closeCWDB();
			}
		}
		return maxGroupId;
	}
	
	/**
	 * 查询currentGroupId的前一个组Id 如果不存在返回-1
	 * @param currentGroupId
	 * @return 
	 */
	public int queryNextGroupId(int currentGroupId) {
		// Finds the largest letter group id below currentGroupId: groups 3, 5 and 7 with current 7
		// give 5. It returns -1 when no lower group exists.
		int nextGroupId = -1;
		Cursor cursor = null;
		try {
			openDBOfRead();
			StringBuffer sql = new StringBuffer("select ").append(
					DynamicColumns.GROUP_ID);
			sql.append(" from ").append("dynamic_db")
			.append(" where ").append(DynamicColumns.DYNAMIC_TYPE)
			.append("=? and ").append(DynamicColumns.GROUP_ID)
			.append("<?").append(" order by ")
			.append(DynamicColumns.GROUP_ID).append(" desc")
			.append(" limit 1 offset 0");
			String sqlStr = sql.toString();
			CwLog.d(isLog,LOGTAG, "sql:"+sqlStr);
			cursor = mSQLDb.rawQuery(sqlStr,
					new String[]{"type_letter"
						,String.valueOf(currentGroupId)});
			if (cursor != null && cursor.moveToFirst()) {
				int cloumIndex = cursor
						.getColumnIndex(DynamicColumns.GROUP_ID);
				nextGroupId = cursor.getInt(cloumIndex);
				CwLog.d(isLog,LOGTAG, "queryNextGroupId:"+nextGroupId);
			}
		} catch (SQLException e) {
			CwLog.e(e);
		} finally{
			if(cursor!=null){
				cursor.close();
			}
			closeCWDB();
		}
		return nextGroupId;
	}
	
	/**
	 * 查询 currentGroupId的后一个组id
	 * @param currentGroupId
	 * @return
	 */
	public int queryPreGroupId(int currentGroupId) {
		// Returns the smallest letter group id above currentGroupId, or -1 if there is none. It
		// neither opens nor closes the database, so mSQLDb must already be open, as
		// synchroLetterGroupId ensures.
		int preGroupId = -1;
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer("select ").append(
					DynamicColumns.GROUP_ID);
			sql.append(" from ").append("dynamic_db")
			.append(" where ").append(DynamicColumns.DYNAMIC_TYPE)
			.append("=? and ").append(DynamicColumns.GROUP_ID)
			.append(">?").append(" order by ")
			.append(DynamicColumns.GROUP_ID)
			.append(" limit 1 offset 0");
			String sqlStr = sql.toString();
			CwLog.d(isLog,LOGTAG, "sql:"+sqlStr);
			cursor = mSQLDb.rawQuery(sqlStr,
					new String[]{"type_letter",
						String.valueOf(currentGroupId)});
			if (cursor != null && cursor.moveToFirst()) {
				int cloumIndex = cursor
						.getColumnIndex(DynamicColumns.GROUP_ID);
				preGroupId = cursor.getInt(cloumIndex);
				CwLog.d(isLog,LOGTAG, "queryNextGroupId:"+preGroupId);
			}
		} catch (SQLException e) {
			CwLog.e(e);
		} finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return preGroupId;
	}
	
	/**
	 * 获取是否还有日记
	 * @return
	 */
	public boolean hasMoreLetterGroup() {
		// Moves mCurrentGroupId down one group per call: groups 3, 5 and 7 starting at 7 give 5
		// and then 3, both returning true, then -1 and false. Once it is -1, every later call
		// returns false until reset picks a group again.
		if (mCurrentGroupId == -1) {
			return false;
		}
		mCurrentGroupId = queryNextGroupId(mCurrentGroupId);
		if(mCurrentGroupId >=0 ){
			return true;
		}
		return false;
	}	
	
	/**
	 * 检查信件组Id是否重复,若重复修复GroupId
	 */
	public boolean synchroLetterGroupId(int oldGroupId, int currentGroupId) {
		openDBOfWrite();
		try {
			int preGroupId = queryPreGroupId(currentGroupId);
			// With no higher group, oldGroupId is forced to -1 so the log below reports a match,
			// and the method then returns false.
			if(preGroupId<0){
				oldGroupId = preGroupId;
			}
			// This comparison only chooses the log message; the relabel below runs whether or not
			// oldGroupId matched.
			if (oldGroupId == preGroupId) {
				CwLog.d(isLog, LOGTAG, "查询结果 :groupId preGroupId 一致");
			} else {
				CwLog.d(isLog, LOGTAG, new StringBuilder("组")
						.append(preGroupId).append(" 与 ").append("组")
						.append(oldGroupId).append("不连续").toString());
			}
			if (preGroupId < 0) {
				return false;
			}
			ContentValues cv = new ContentValues();
			// Every letter in currentGroupId is relabelled to the next higher group. Nothing is
			// changed when no higher group exists.
			cv.put(DynamicColumns.GROUP_ID, preGroupId);
			String whereCase =DynamicColumns.GROUP_ID + "=? and " + DynamicColumns.DYNAMIC_TYPE + "=?";
			String[] args = new String[] { String.valueOf(currentGroupId),
					"type_letter" };
			// With groups 2 and 4 and current 2, preGroupId is 4, the rows of group 2 become group
			// 4, and mCurrentGroupId ends as 4. num is 0, so false is returned, when
			// currentGroupId had no letters.
			int num = mSQLDb
					.update("dynamic_db", cv, whereCase, args);
			if (num>0) {
				// Passing false reuses the write connection opened above, which the finally block
				// then closes.
				mCurrentGroupId = queryMaxGroupId(false);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			CwLog.e(e);
			return false;
		} finally {
			closeCWDB();
		}
	}
	
	/**
	 * 是否有更多的日记数据
	 * @return
	 */
	public boolean checkHasMoreLetter() {
		boolean hasMoreLetter=false;
		openDBOfRead();
		Cursor cursor=null;
		try {
			String selection = DynamicColumns.DYNAMIC_TYPE
			+ "=? and " + DynamicColumns.LAST_UPDATE_TIME
			+ "<?";
			String[] selectedArgs=new String[]{"type_letter",String.valueOf(mReadLastUpdateTime)};
			// Counts letters older than the read bound across all groups, not only
			// mCurrentGroupId, so after a page is read it tells whether any older letter remains
			// anywhere.
			cursor=mSQLDb.query("dynamic_db", new String[]{"count(*) as num"}, selection, selectedArgs, null, null, null);
			if(cursor!=null&&cursor.moveToFirst()){
				int num=cursor.getInt(cursor.getColumnIndex("num"));
				if(num>0){
					hasMoreLetter=true;
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			closeCWDB();
		}
		return hasMoreLetter;
	}
}
