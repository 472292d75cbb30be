/*
 * Caches DynamicItem and DynamicComment records in two SQLite tables and reads them back as feed
 * pages, single items, photo or date entries, and comment runs. All queries share the mSQLDb
 * connection: openCWDB opens it on demand, most public methods close it again on exit, and the
 * private query helpers other than insert do not open it themselves. The oldest and newest
 * last_update_time seen are kept in fields and persisted through LocalData; inserts and updates
 * widen them, reset reloads them, and readCurrentPageDynamics moves a read position downward from
 * the newest toward the oldest while hasMore reports whether anything remains.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamicDataBase {
	
	
	/**
	 * Column names shared by CREATE_DYNAMIC_DB, every query projection, the ContentValues keys and
	 * the getColumnIndex lookups, so changing a value here changes the schema and the lookups
	 * together.
	 */
	public static class DynamicColumns{
		/**最后更新时间, 就是时间戳*/
		public static String LAST_UPDATE_TIME = "last_update_time";
		public static String CREATE_TIME = "create_time";
		public static String ID = "id";
		public static String DYNAMIC_ID = "dynamic_id";
		public static String POST_ID = "post_id";
		public static String TO_ID = "to_id";
		/**动态内容*/
		public static String DYNAMIC_TEXT = "dynamic_text";
		public static String DYNAMIC_TYPE = "dynamic_type";
		public static String PIC_URL = "pic_url";
		public static String PIC_FILE_PATH = "pic_file_path";
		public static String THUMB_PIC_URL = "thumb_pic_url";
		public static String THUMB_PIC_FILE_PATH = "thumb_pic_file_path";
		/**如果包含照片，照片的id*/
		public static String PHOTO_ID = "photo_id";
		public static String ALBUM_ID = "album_id";
		public static String GROUP_ID ="group_id";
		public static String COMMENT_NUM = "comment_num";
		public static String FIRST_COMMENT_ID ="first_comment_id";
		public static String LAST_COMMENT_ID  = "last_comment_id";
		public static String LOVE_THIS = "love_this";
		public static String STATE = "state";
		public static String EXTENSION0 = "extension0";
		public static String EXTENSION1 = "extension1";
		public static String LONGITUDE ="longitude";
		public static String LATITUDE = "latitude";
	}
	
	/**
	 * Column names for the comment table, used the same way by CREATE_COMMENT_DB, the comment
	 * queries and insertComment.
	 */
	public static class CommentColumns{
		public static String UPDATE_TIME = "update_time";
		public static String ID = "id";
		public static String COMMENT_ID = "comment_id";
		public static String DYNAMIC_ID ="dynamic_id";
		public static String POST_ID = "post_id";
		public static String CONTENT = "content";
		public static String STATE = "state";
		public static String EXTENSION0 = "extension0";
		public static String EXTENSION1 = "extension1";
	}
		
	/**
	 * Names of the two tables used in every query here; both live in the database that mSQLHelper
	 * opens.
	 */
	public static final String DYNAMIC_DB_NAME = "dynamic_db";
	public static final String COMMENT_DB_NAME = "comment_db";

	/**
	 * dynamic_id is the INTEGER PRIMARY KEY, so a second insert with the same id is rejected and
	 * insert returns -1, which is why insertDynamic deletes the old row first. The time columns
	 * are declared text, while latitude and longitude are real.
	 */
	public static final String CREATE_DYNAMIC_DB = "create table if not exists " + DYNAMIC_DB_NAME + " ( " 
	+ DynamicColumns.DYNAMIC_ID + " integer primary key, " 
	+ DynamicColumns.ID + " integer, "
	+ DynamicColumns.LAST_UPDATE_TIME + " text, "
	+ DynamicColumns.CREATE_TIME + " text, "
	+DynamicColumns.POST_ID + " text, "
	+DynamicColumns.TO_ID + " text, "
	+ DynamicColumns.ALBUM_ID + " integer, "
	+ DynamicColumns.COMMENT_NUM + " integer, "
	+ DynamicColumns.DYNAMIC_TEXT + " text, " 
	+ DynamicColumns.DYNAMIC_TYPE + " text, " 
	+ DynamicColumns.EXTENSION0 + " text, "
	+ DynamicColumns.EXTENSION1 + " text, "
	+ DynamicColumns.FIRST_COMMENT_ID + " integer, "
	+ DynamicColumns.LAST_COMMENT_ID + " integer, "
	+ DynamicColumns.LOVE_THIS + " integer, "
	+ DynamicColumns.PHOTO_ID + " integer, "
	+ DynamicColumns.GROUP_ID + " integer, "
	+ DynamicColumns.PIC_FILE_PATH + " text, "
	+ DynamicColumns.PIC_URL +" text, "
	+ DynamicColumns.STATE +" integer, "
	+ DynamicColumns.THUMB_PIC_FILE_PATH +" text, "
	+ DynamicColumns.LATITUDE +" real, "
	+ DynamicColumns.LONGITUDE +" real, "
	+ DynamicColumns.THUMB_PIC_URL +" text);";
	
	/**
	 * comment_id is the primary key, so a lookup by comment_id matches at most one row;
	 * update_time is declared text.
	 */
	public static final String CREATE_COMMENT_DB = "create table if not exists " + COMMENT_DB_NAME +" ( "
	+ CommentColumns.UPDATE_TIME  +" text, "
	+ CommentColumns.COMMENT_ID + " integer primary key, "
	+ CommentColumns.DYNAMIC_ID + " integer, "
	+ CommentColumns.CONTENT +" text, "
	+ CommentColumns.EXTENSION0 +" text, "
	+ CommentColumns.EXTENSION1 +" text, "
	+ CommentColumns.ID +" integer, "
	+ CommentColumns.POST_ID +" text, "
	+ CommentColumns.STATE + " integer);";
	

	/**
	 * Key-value store holding the persisted oldest and newest update times; destroy sets it to
	 * null.
	 */
	private LocalData mLocalData = null;
	/**
	 * Source of connections; closeCWDB closes it together with mSQLDb, and the next openCWDB
	 * obtains a fresh writable database from it.
	 */
	private CwDataBase.CWSQLHelper mSQLHelper = null;
	/**
	 * Current connection, null or closed between most public calls; openCWDB replaces it when it
	 * is either.
	 */
	private SQLiteDatabase mSQLDb = null;
	private int mCurrentPage;
	private int mMaxHistoryPage;
	private int mStartId;
	private int mMaxId;
	
	private final boolean isLog = true;
	private final String logTag = "[DynamicDataBase]";

	/**
	 * Any exception while obtaining LocalData or reading the bounds is only logged, leaving the
	 * instance built with mLocalData possibly null and both bounds at 0.
	 */
	public DynamicDataBase(CwDataBase.CWSQLHelper mSQLHelper, Context context){
		try {
			this.mSQLHelper = mSQLHelper;
			mLocalData = LocalData.getLocalData(context);
			reset();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 当前读取位置的更新时间
	 */
	private long  mReadLastUpdateTime = 0 ;
	/**
	 * LocalData keys under which the oldest and newest stored last_update_time survive between
	 * instances; reset reads both, insertDynamic writes both, and the two update methods write
	 * only the maximum.
	 */
	public final static String KEY_MIN_DYNAMIC_UPDATE_TIME = "min_dynamic_update_time";
	public final static String KEY_MAX_DYNAMIC_UPDATE_TIME = "max_dynamic_update_time";
	/**
	 * Oldest last_update_time inserted so far, 0 meaning none yet; it is the lower limit for
	 * hasMore and the read loop.
	 */
	private long mFirstLastUpdateTime = 0;
	/**
	 * Newest last_update_time inserted or updated so far, 0 meaning none yet; reset starts the
	 * read position just above it.
	 */
	private long mLatestLastUpdateTime = 0;
	/**
	 * Reloads the persisted bounds and restarts paging from the newest item; it dereferences
	 * mLocalData, so it cannot run after destroy.
	 */
	public void reset(){
		mFirstLastUpdateTime = mLocalData.getLong(KEY_MIN_DYNAMIC_UPDATE_TIME,0);
		mLatestLastUpdateTime = mLocalData.getLong(KEY_MAX_DYNAMIC_UPDATE_TIME, 0);
		// Starting one above the newest time makes the first window, which keeps rows with
		// last_update_time at or below its end, begin at the newest row: with a maximum of 5000
		// the first window ends at 5001.
		mReadLastUpdateTime = mLatestLastUpdateTime + 1;
		CwLog.d(isLog, logTag, "reset::mFirstLastUpdateTime="+mFirstLastUpdateTime +",mLatestLastUpdateTime="+mLatestLastUpdateTime);
	}
	
	/**
	 * Step used to choose the fallback read position after an empty read: from 50000 the next
	 * position is 50000 - 43200 = 6800, unless that is below zero or below the oldest time.
	 */
	private final long READ_GAP = 43200L;
	/**
	 * True while the read position has not moved below the oldest stored time. On a fresh store
	 * both bounds are 0 and the position is 1, so this reports true until one empty read moves the
	 * position to -100.
	 */
	public boolean hasMore(){
		return mReadLastUpdateTime >= mFirstLastUpdateTime;
	}
	
	/**
	 * Opens a writable connection only when none is open; a failure is logged and swallowed, so
	 * mSQLDb can still be null afterwards and callers either check isOpen or catch the resulting
	 * exception.
	 */
	private void openCWDB() throws SQLException {
		try {
			if (mSQLDb == null || (!mSQLDb.isOpen())) {
				mSQLDb = mSQLHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Closes both the connection and the helper and drops the reference, so any later query needs
	 * openCWDB first. Nested calls to methods that end here close the connection under their
	 * caller, which must then reopen it.
	 */
	private void closeCWDB() {
		try {
			if (mSQLDb != null && mSQLDb.isOpen()) {
				mSQLDb.close();
				mSQLHelper.close();
				mSQLDb = null;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Closes the connection and drops the helper and LocalData; afterwards openCWDB can no longer
	 * obtain a connection and reset or the bound updates fail on the null LocalData.
	 */
	public void destroy(){
		closeCWDB();
		mSQLHelper = null;
		mLocalData = null;
	}
	
	/**
	 * Returns the next feed page, or null when hasMore would be false. Each call reads at most 20
	 * rows at or below the read position, newest first, then moves the position just below the
	 * oldest row returned; an empty read moves it down to the fallback instead. The loop body runs
	 * once per call because count reaches 1 after the first pass. Example: bounds 1000..5000 after
	 * reset, position 5001; if the page ends at time 3000 the next call starts at 2999.
	 */
	public List<DynamicItem> readCurrentPageDynamics(){
		List<DynamicItem> resultList = null;
		openCWDB();
		try {
			if(mReadLastUpdateTime >= mFirstLastUpdateTime){
				resultList = new ArrayList<DynamicItem>();
				int count = 0;
				while(mReadLastUpdateTime >= mFirstLastUpdateTime){
					
					// tmpStart is only the fallback position for an empty read; if it would be
					// negative or below the oldest time it becomes 100 below the oldest time,
					// which makes the next hasMore check fail.
					long tmpEnd = mReadLastUpdateTime;
					long tmpStart = tmpEnd - READ_GAP;
					if(tmpStart < 0 || tmpStart < mFirstLastUpdateTime){
						tmpStart = mFirstLastUpdateTime - 100;
					}
					// The window starts at 0, so it covers everything up to tmpEnd and the 20-row
					// limit in readDynamicsInTime sets the page size.
					List<DynamicItem> tmpList = readDynamicsInTime(0, tmpEnd);
					if(tmpList != null && tmpList.size() > 0){
						
						// Rows arrive newest first, so the last element holds the smallest time;
						// starting one below it keeps the next page from repeating these rows, and
						// any other row sharing that exact time is then outside the next window.
						mReadLastUpdateTime = tmpList.get(tmpList.size() - 1).getUpdateTime() - 1;
						resultList.addAll(tmpList);
						// A single read returns at most 20 rows, so one full read reaches this
						// limit.
						if(resultList.size() >= 20){
							break;
						}
					}
					else{
						mReadLastUpdateTime = tmpStart;//因为某一段时间内可能没有读到结果
					}
					++ count;
					if(count >= 1){
						break;//做一个限制
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		// Closed whether or not the read failed; exceptions are only logged, so a failed read
		// returns whatever list had been collected, possibly empty.
		closeCWDB();
		return resultList;
	}
	
	/**
	 * Reads up to 20 dynamics whose last_update_time lies in (startTime, endTime], newest first.
	 * Returns null when startTime is not below endTime, when the connection is not open, or when
	 * no row matches; it does not open the connection itself.
	 */
	private List<DynamicItem> readDynamicsInTime(long startTime, long endTime){
		
		if(startTime < endTime ){
			String[] columns = new String[]{
					DynamicColumns.DYNAMIC_ID , DynamicColumns.ID, DynamicColumns.ALBUM_ID
					,DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT, DynamicColumns.DYNAMIC_TYPE
					, DynamicColumns.EXTENSION0, DynamicColumns.EXTENSION1, DynamicColumns.FIRST_COMMENT_ID
					, DynamicColumns.LAST_COMMENT_ID, DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS
					, DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH, DynamicColumns.PIC_URL
					, DynamicColumns.POST_ID, DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH
					, DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,DynamicColumns.THUMB_PIC_URL
					, DynamicColumns.CREATE_TIME
			};
			// The lower bound is exclusive and the upper inclusive; both are bound as strings
			// against the text-declared column.
			String selection = DynamicColumns.LAST_UPDATE_TIME + " >? and " + DynamicColumns.LAST_UPDATE_TIME + "<=?";
			String[] selectionArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
			String sortOrder = DynamicColumns.LAST_UPDATE_TIME + " desc ";
			String limitStr = String.valueOf(20);
			if(mSQLDb != null && mSQLDb.isOpen()){
				Cursor  cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder, limitStr);
				if(cursor != null){
					List<DynamicItem> resultList = getDynamicListFromCursor(cursor);
					if(!cursor.isClosed()){
						cursor.close();
					}
					return resultList;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up one dynamic by its primary key and returns it with comments and derived file paths
	 * filled in, or null for a null or empty id, a connection that is not open, or no match. The
	 * connection is opened before the id check and is not closed by this method.
	 */
	public DynamicItem getDynamicItemByID(String dynamicID){
		
		DynamicItem retDynamicItem = null;
		openCWDB();
		if(dynamicID == null || "".equals(dynamicID)){
			return retDynamicItem;
		}
		
		String[] columns = new String[]{
				DynamicColumns.DYNAMIC_ID , DynamicColumns.ID, DynamicColumns.ALBUM_ID
				,DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT, DynamicColumns.DYNAMIC_TYPE
				, DynamicColumns.EXTENSION0, DynamicColumns.EXTENSION1, DynamicColumns.FIRST_COMMENT_ID
				, DynamicColumns.LAST_COMMENT_ID, DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS
				, DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH, DynamicColumns.PIC_URL
				, DynamicColumns.POST_ID, DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH
				, DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,DynamicColumns.THUMB_PIC_URL
				, DynamicColumns.CREATE_TIME
		};
		String selection = DynamicColumns.DYNAMIC_ID + " = ?";
		String[] selectionArgs = new String[]{dynamicID};
		// dynamic_id is the primary key, so at most one row matches and neither the ordering nor
		// the 20-row limit changes the result.
		String sortOrder = DynamicColumns.DYNAMIC_ID + " desc ";
		String limitStr = String.valueOf(20);
		if(mSQLDb != null && mSQLDb.isOpen()){
			Cursor  cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder, limitStr);
			if(cursor != null){
				List<DynamicItem> resultList = getDynamicListFromCursor(cursor);
				if(!cursor.isClosed()){
					cursor.close();
				}
				
				if(resultList != null && resultList.size() > 0){
					retDynamicItem = resultList.get(0);
				}
			}
		}
		return retDynamicItem;
	}
	
	/**
	 * Turns each row of the cursor into a DynamicItem, returning null for an empty cursor. Each
	 * row's first and last comments are fetched through getCommentById on the same connection, so
	 * the connection must still be open while this runs. A row that throws while being read is
	 * logged and skipped rather than ending the loop. The cursor is left open; callers close it.
	 */
	private List<DynamicItem>  getDynamicListFromCursor(Cursor cursor){
		List<DynamicItem> resultList = null;
		if(cursor != null && cursor.moveToFirst()){
			int dynamicIdIdx = cursor.getColumnIndex(DynamicColumns.DYNAMIC_ID);
			int idIdx = cursor.getColumnIndex(DynamicColumns.ID);
			int albumIdIdx = cursor.getColumnIndex(DynamicColumns.ALBUM_ID);
			int commentNumIdx = cursor.getColumnIndex(DynamicColumns.COMMENT_NUM);
			int dynamicTextIdx = cursor.getColumnIndex(DynamicColumns.DYNAMIC_TEXT);
			int dynamicTypeIdx = cursor.getColumnIndex(DynamicColumns.DYNAMIC_TYPE);
			int extension0Idx = cursor.getColumnIndex(DynamicColumns.EXTENSION0);
			int extension1Idx = cursor.getColumnIndex(DynamicColumns.EXTENSION1);
			int firstCommentIdIdx  = cursor.getColumnIndex(DynamicColumns.FIRST_COMMENT_ID);
			int lastCommentIdIdx = cursor.getColumnIndex(DynamicColumns.LAST_COMMENT_ID);
			int lastUpdateTimeIdx = cursor.getColumnIndex(DynamicColumns.LAST_UPDATE_TIME);
			int loveThisIdx = cursor.getColumnIndex(DynamicColumns.LOVE_THIS);
			int photoIdIdx = cursor.getColumnIndex(DynamicColumns.PHOTO_ID);
			int picFilePathIdx = cursor.getColumnIndex(DynamicColumns.PIC_FILE_PATH);
			int picUrlIdx = cursor.getColumnIndex(DynamicColumns.PIC_URL);
			int postIdIdx = cursor.getColumnIndex(DynamicColumns.POST_ID);
			int stateIdx = cursor.getColumnIndex(DynamicColumns.STATE);
			int thumbPicFilePathIdx  = cursor.getColumnIndex(DynamicColumns.THUMB_PIC_FILE_PATH);
			int thumbPicUrlIdx = cursor.getColumnIndex(DynamicColumns.THUMB_PIC_URL);
			int latitudeIdx = cursor.getColumnIndex(DynamicColumns.LATITUDE);
			int longitudeIdx = cursor.getColumnIndex(DynamicColumns.LONGITUDE);
			int createTimeIdx = cursor.getColumnIndex(DynamicColumns.CREATE_TIME);
			
			resultList = new ArrayList<DynamicItem>();
			do{
				DynamicItem dynamicItem = null;
				// A failing row leaves dynamicItem null, which resetDynamicItemFilePath ignores
				// and the add below skips.
				try {
					long dynamicID = cursor.getLong(dynamicIdIdx);
					cursor.getInt(idIdx);
					int albumId = cursor.getInt(albumIdIdx);
					int commentNum = cursor.getInt(commentNumIdx);
					String dynamicText = cursor.getString(dynamicTextIdx);
					String dynamicType = cursor.getString(dynamicTypeIdx);
					String extension0 = cursor.getString(extension0Idx);
					cursor.getString(extension1Idx);
					int firstCommentId = cursor.getInt(firstCommentIdIdx);
					int lastCommentId = cursor.getInt(lastCommentIdIdx);
					long updateTime = cursor.getLong(lastUpdateTimeIdx);
					int loveThis = cursor.getInt(loveThisIdx);
					long photoId = cursor.getLong(photoIdIdx);
					String picFilePath = cursor.getString(picFilePathIdx);
					String picUrlString = cursor.getString(picUrlIdx);
					String postId = cursor.getString(postIdIdx);
					int state = cursor.getInt(stateIdx);
					String thumbPicFilePath = cursor.getString(thumbPicFilePathIdx);
					String thumbPicUrl = cursor.getString(thumbPicUrlIdx);
					
					DynamicComment firstComent = new DynamicComment();
					DynamicComment lastComment = new DynamicComment();
					
					double longitude = cursor.getDouble(longitudeIdx);
					double latitude = cursor.getDouble(latitudeIdx);

					long createTime = cursor.getLong(createTimeIdx);
					
					
					// Stored ids of 0 or below mean no comment, and the last comment is looked up
					// only when a first one exists; otherwise the empty DynamicComment objects
					// created above are kept. An id missing from the comment table yields null
					// instead.
					if(firstCommentId > 0){
						firstComent = getCommentById(String.valueOf(firstCommentId));
						if(lastCommentId> 0){
							lastComment = getCommentById(String.valueOf(lastCommentId));
						}
					}

					dynamicItem = new DynamicItem(updateTime, dynamicID, postId, dynamicText, dynamicType, commentNum, loveThis, firstComent, lastComment);
				
					dynamicItem.setAlbumId(albumId);
					dynamicItem.setState(state);
					// extension0 holds the item's source, matching what insertDynamic writes from
					// mSource.
					dynamicItem.mSource = extension0;
					dynamicItem.setPhotoId(photoId);
					dynamicItem.setLargePicFilePath(picFilePath);
					dynamicItem.setLargePicUrl(picUrlString);
					dynamicItem.setThumbPicFilePath(thumbPicFilePath);
					dynamicItem.setThumbPicUrl(thumbPicUrl);
					dynamicItem.setLatitude(latitude);
					dynamicItem.setLongitude(longitude);
					dynamicItem.setmCreateTime(createTime);
					
					//以下是调试语句
					CwLog.d(isLog, logTag, "从数据库中读取动态数据一条:lastUpdateTime=" + updateTime +", dynamicId="+ dynamicID + ", dynamicType=" 
							+ dynamicType + ", postId=" + postId + ", dynamicText="+ dynamicText + ", commentNum="+ commentNum
							+ ", loveThis="+loveThis+", albumId="+albumId+", photoId="+photoId
							
							);
				} catch (Exception e) {
					CwLog.e(e);
				}
				//把url转化成本地文件路径
				resetDynamicItemFilePath(dynamicItem);
				if(dynamicItem != null && resultList != null){
					resultList.add(dynamicItem);
				}
			}while(cursor.moveToNext());
		}
		return resultList;
	}
	
	/**
	 * Inserts one row, reopening the connection first if an earlier call closed it.
	 * SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as success;
	 * the connection is left open.
	 */
	private boolean insert(String dbName, String nullColumnHack, ContentValues insertValuse){
		boolean bRet = false;
		if(mSQLDb == null || (!mSQLDb.isOpen())){
			openCWDB();
		}
		long row_Id = mSQLDb.insert(dbName, nullColumnHack, insertValuse);
		if(row_Id  >0){
			bRet = true;
			CwLog.d(isLog, logTag, "插入数据成功：table="+dbName + "insertValuse="+insertValuse.toString());
		} 
		return bRet;
	}

	/**
	 * Stores one comment unless a row with its comment_id already exists, returning true only for
	 * a fresh insert. A duplicate closes the connection while a successful insert leaves it open;
	 * the extension and id columns are not written.
	 */
	public boolean insertComment(DynamicComment theComment){
		boolean bRet = false;
		if(theComment != null){
			openCWDB();
			if(!isCommentExist(theComment.getCommentId())){
				ContentValues insertValue = new ContentValues();
				long commentId = theComment.getCommentId();
				insertValue.put(CommentColumns.COMMENT_ID, commentId);
				insertValue.put(CommentColumns.CONTENT, theComment.getContent());
				insertValue.put(CommentColumns.DYNAMIC_ID, theComment.getDynamicId());
				insertValue.put(CommentColumns.POST_ID, theComment.getPostId());
				insertValue.put(CommentColumns.STATE, theComment.getState());
				insertValue.put(CommentColumns.UPDATE_TIME, theComment.getUpdateTime());
				
				
				if(insert(COMMENT_DB_NAME, null, insertValue)){
					bRet = true;
				}else{
					CwLog.e(isLog, logTag, "插入评论失败");
				}
			}else{
				CwLog.e(isLog, logTag, "要插入的评论在数据库中已经存在，commentId="+theComment.getCommentId()); 
				closeCWDB();
			}
		}
		return bRet;
	}
	
	/**
	 * 进行读数据，不用打开写数据库，CommentID是主键
	 */
	private DynamicComment getCommentById(String commentId){
		// Expects the caller to have opened the connection; returns null for an empty id, a
		// connection that is not open, no matching row, more than one match or a read error.
		DynamicComment comment = null;
		if(!"".equals(commentId)){
			
			String[] columns = new String[]{
					CommentColumns.COMMENT_ID,CommentColumns.CONTENT, CommentColumns.DYNAMIC_ID
					,CommentColumns.EXTENSION0,CommentColumns.EXTENSION1, CommentColumns.ID
					,CommentColumns.POST_ID,CommentColumns.STATE, CommentColumns.UPDATE_TIME
			};
			String selection = CommentColumns.COMMENT_ID + "=?";
			String[] selectionArgs = new String[]{commentId};
			String sortOrder = CommentColumns.UPDATE_TIME;
			if(mSQLDb != null && mSQLDb.isOpen()){
				Cursor cursor = mSQLDb.query(COMMENT_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder);
				if(cursor != null && cursor.moveToFirst()){
					
					int count = cursor.getCount();
					// More than one match is logged and gives null rather than picking one of the
					// rows.
					if(count != 1){
						CwLog.e(isLog, logTag, "不可能存在多条同一Id的评论，CommentId="+commentId);
					}else{
						try {
							int commentIdIdx = cursor.getColumnIndex(CommentColumns.COMMENT_ID);
							int contentIdx = cursor.getColumnIndex(CommentColumns.CONTENT);
							int dynamicIdIdx = cursor.getColumnIndex(CommentColumns.DYNAMIC_ID);
							int extension0Idx = cursor.getColumnIndex(CommentColumns.EXTENSION0);
							int extension1Idx = cursor.getColumnIndex(CommentColumns.EXTENSION1);
							int idIdx = cursor.getColumnIndex(CommentColumns.ID);
							int postIdIdx = cursor.getColumnIndex(CommentColumns.POST_ID);
							int stateIdx = cursor.getColumnIndex(CommentColumns.STATE);
							int updateTimeIdx = cursor.getColumnIndex(CommentColumns.UPDATE_TIME);

							int mCommentId = cursor.getInt(commentIdIdx);
							String mContent = cursor.getString(contentIdx);
							int mDynamicId = cursor.getInt(dynamicIdIdx);
							cursor.getString(extension0Idx);
							cursor.getString(extension1Idx);
							cursor.getInt(idIdx);
							String mPostId = cursor.getString(postIdIdx);
							int mState = cursor.getInt(stateIdx);
							long mUpdateTime = cursor.getLong(updateTimeIdx);
							CwLog.d(isLog, logTag, "读取评论一条：commentId=" + mCommentId +" ,content="+ mContent+", postId="+mPostId+", updateTime="+mUpdateTime
									+", state=" + mState);
							//读出的commentId应与参数一致
							if(!commentId.equals(String.valueOf(mCommentId))){
								CwLog.e(isLog, logTag, "读取出来的commentId与参数不一致,源id="+commentId+",读出的id="+mCommentId);
							}
							comment = new DynamicComment(mCommentId, mPostId, mDynamicId, mUpdateTime, mContent, mState);
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				}
				if(cursor != null){
					cursor.close();
				}
			}
		}
		return comment;
	}
	
	/**
	 * Overwrites the mutable columns of the row with the item's dynamic_id and returns true only
	 * when a row changed. Text, type, post id, source, coordinates and create time are not
	 * touched. A successful update with a newer time raises the stored maximum, but the minimum is
	 * never lowered here. The connection is closed afterwards.
	 */
	public boolean updateDynamic(DynamicItem dynamicItem) {
		boolean bRet = false;
		if (dynamicItem != null) {
			openCWDB();
			ContentValues updateValues = new ContentValues();
			updateValues.put(DynamicColumns.LAST_UPDATE_TIME, dynamicItem.getUpdateTime());
			updateValues.put(DynamicColumns.COMMENT_NUM, dynamicItem.getCommentNum());
			DynamicComment fc = dynamicItem.getFirstComment();
			// Comment ids are written only when positive, and the last one only together with a
			// positive first; otherwise the stored ids stay as they were rather than being reset
			// to -1.
			if(fc != null){
				long fcId = fc.getCommentId();
				if(fcId > 0){
					updateValues.put(DynamicColumns.FIRST_COMMENT_ID, fcId);
					DynamicComment lc = dynamicItem.getLastComment();
					if(lc != null){
						long lcId = lc.getCommentId();
						if(lcId > 0){
							updateValues.put(DynamicColumns.LAST_COMMENT_ID,lcId);
						}
					}
				}
			}
			
			
			updateValues.put(DynamicColumns.LOVE_THIS,dynamicItem.getLoveThis());
			updateValues.put(DynamicColumns.PIC_FILE_PATH,dynamicItem.getLargePicFilePath());
			updateValues.put(DynamicColumns.THUMB_PIC_FILE_PATH,dynamicItem.getThumbPicFilePath());
			updateValues.put(DynamicColumns.PIC_URL,dynamicItem.getLargePicUrl());
			updateValues.put(DynamicColumns.THUMB_PIC_URL,dynamicItem.getThumbPicUrl());
			updateValues.put(DynamicColumns.STATE,dynamicItem.getState());
			
			updateValues.put(DynamicColumns.ALBUM_ID,dynamicItem.getAlbumId());
			updateValues.put(DynamicColumns.PHOTO_ID,dynamicItem.getPhotoId());
			
			String whereClause = DynamicColumns.DYNAMIC_ID + "=?";
			String[] whereArgs = new String []{
					String.valueOf(dynamicItem.getDynamicId())
			};
			
			try {
				if(mSQLDb != null&& mSQLDb.isOpen() ){
					int rows = mSQLDb.update(DYNAMIC_DB_NAME, updateValues, whereClause, whereArgs);//返回值其实是更新的行数，如果为0则没有更新
					if(rows > 0){
						bRet = true;
					} else {
						bRet = false;
					}
					if(bRet){
						if(dynamicItem.getUpdateTime() > mLatestLastUpdateTime ){
							mLatestLastUpdateTime = dynamicItem.getUpdateTime();
							mLocalData.putLong(KEY_MAX_DYNAMIC_UPDATE_TIME, mLatestLastUpdateTime);
						}
					}
				}
				
			} catch (Exception e) {
				CwLog.e(e);
			}
			
			closeCWDB();
		}
		return bRet;
	}
	/**
	 * 重置一下动态中的图片文件路径,如果为空则写入为利用URL产生的值
	 * @param dynamicItem
	 */
	private void resetDynamicItemFilePath(DynamicItem dynamicItem){
		if(dynamicItem != null){
			// A path is derived only when the path is empty and the URL is not, and an empty
			// result from generatePhotoFilePath is discarded, so an existing path is never
			// overwritten.
			if(UtilFuncs.isStrNullOrEmpty(dynamicItem.getLargePicFilePath()) 
					&& !UtilFuncs.isStrNullOrEmpty(dynamicItem.getLargePicUrl()) ){
				String picFilePath = UtilFuncs.generatePhotoFilePath(dynamicItem.getLargePicUrl());
				if(!"".equals(picFilePath)){
					dynamicItem.setLargePicFilePath(picFilePath);
				}
			}
			if(UtilFuncs.isStrNullOrEmpty(dynamicItem.getThumbPicFilePath()) 
					&& !UtilFuncs.isStrNullOrEmpty(dynamicItem.getThumbPicUrl())){
				String thumbPicPath = UtilFuncs.generatePhotoFilePath(dynamicItem.getThumbPicUrl());
				if(!"".equals(thumbPicPath)){
					dynamicItem.setThumbPicFilePath(thumbPicPath);
				}
			}
		}
	}
	
	/**
	 * Replaces any row with the same dynamic_id by deleting it and inserting the item afresh,
	 * storing its first and last comments as well. On success the oldest and newest time bounds
	 * are widened both in memory and in LocalData. Exceptions are logged and give false; the
	 * connection is closed at the end.
	 */
	public boolean insertDynamic(DynamicItem dynamicItem){
		boolean bRet = false;
		if(dynamicItem != null){
			openCWDB();
			try {
				
				//先删除同一ID的旧动态数据
				deleteDynamicItem(dynamicItem.getDynamicId());
				// deleteDynamicItem has just closed the connection, so the insertComment calls and
				// insert below reopen it.
				ContentValues insertValue = new ContentValues();
				// The derived paths are written to the table and also remain on the caller's item.
				resetDynamicItemFilePath(dynamicItem);
				insertValue.put(DynamicColumns.DYNAMIC_ID, dynamicItem.getDynamicId());
				insertValue.put(DynamicColumns.ALBUM_ID, dynamicItem.getAlbumId());
				insertValue.put(DynamicColumns.COMMENT_NUM, dynamicItem.getCommentNum());
				insertValue.put(DynamicColumns.DYNAMIC_TEXT, dynamicItem.getDynamicText());
				insertValue.put(DynamicColumns.DYNAMIC_TYPE, dynamicItem.getDynamicType());
				DynamicComment fcomment = dynamicItem.getFirstComment();
				if(fcomment != null ){
					long commentId = fcomment.getCommentId();
					if(commentId > 0){
						insertValue.put(DynamicColumns.FIRST_COMMENT_ID, commentId);
						// insertComment skips a comment already stored, so an existing comment row
						// keeps its old content.
						insertComment(fcomment);
						DynamicComment lcomment = dynamicItem.getLastComment();
						if(lcomment != null && lcomment.getCommentId() > 0){
							insertValue.put(DynamicColumns.LAST_COMMENT_ID, lcomment.getCommentId());
							insertComment(lcomment);
						} else {
							// -1 marks no comment; readers treat any id of 0 or below as absent.
							insertValue.put(DynamicColumns.LAST_COMMENT_ID, -1);
						}
					} else {
						insertValue.put(DynamicColumns.FIRST_COMMENT_ID, -1);
						insertValue.put(DynamicColumns.LAST_COMMENT_ID, -1);
					}
				}else {
					insertValue.put(DynamicColumns.FIRST_COMMENT_ID, -1);
					insertValue.put(DynamicColumns.LAST_COMMENT_ID, -1);
				}
				
				insertValue.put(DynamicColumns.LAST_UPDATE_TIME, dynamicItem.getUpdateTime());
				insertValue.put(DynamicColumns.LOVE_THIS, dynamicItem.getLoveThis());
				insertValue.put(DynamicColumns.PHOTO_ID, dynamicItem.getPhotoId());
				insertValue.put(DynamicColumns.PIC_FILE_PATH, dynamicItem.getLargePicFilePath());
				insertValue.put(DynamicColumns.PIC_URL, dynamicItem.getLargePicUrl());
				insertValue.put(DynamicColumns.THUMB_PIC_FILE_PATH, dynamicItem.getThumbPicFilePath());
				insertValue.put(DynamicColumns.THUMB_PIC_URL, dynamicItem.getThumbPicUrl());
				insertValue.put(DynamicColumns.CREATE_TIME, dynamicItem.getmCreateTime());

				
				insertValue.put(DynamicColumns.EXTENSION0,dynamicItem.mSource);
				insertValue.put(DynamicColumns.POST_ID,dynamicItem.getPostId());
				insertValue.put(DynamicColumns.STATE, dynamicItem.getState());
				
				insertValue.put(DynamicColumns.LATITUDE,dynamicItem.getLatitude());
				insertValue.put(DynamicColumns.LONGITUDE,dynamicItem.getLongitude());
				
				if(insert(DYNAMIC_DB_NAME, null, insertValue)){
					bRet = true;
					long upDateTime = dynamicItem.getUpdateTime();
					// 0 means no bound recorded yet. Example: starting from 0 and 0, inserting
					// times 500, 300 and 800 in turn leaves the oldest at 300 and the newest at
					// 800.
					if(mFirstLastUpdateTime == 0 || upDateTime < mFirstLastUpdateTime){
						mFirstLastUpdateTime = upDateTime;
						mLocalData.putLong(KEY_MIN_DYNAMIC_UPDATE_TIME, upDateTime);
					}
					if(mLatestLastUpdateTime == 0 || mLatestLastUpdateTime < upDateTime){
						mLatestLastUpdateTime = upDateTime;
						mLocalData.putLong(KEY_MAX_DYNAMIC_UPDATE_TIME, upDateTime);
					}
				} else {
					CwLog.e(isLog, logTag,"插入一条动态失败");
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			closeCWDB();
		}
		return bRet;
	}
	
	/**
	 * True only when exactly one row has the id; it needs an open connection, and a failed query,
	 * including one on a null connection, is logged and reported as false.
	 */
	private boolean isDynamicExist(String dynamicId){
		boolean bRet = false;
		String[] Columns = new String[]{DynamicColumns.DYNAMIC_ID};
		String selection = DynamicColumns.DYNAMIC_ID + "=?";
		String[] selectionArgs = new String[]{dynamicId};
		Cursor c = null;
		
		try { 
			c= mSQLDb.query(DYNAMIC_DB_NAME, Columns, selection, selectionArgs, null, null, null);
			int count = c.getCount();
			if(count == 1){
				bRet = true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally{
			if(c != null){
				c.close();
			}
		}
		return bRet;
	}
	
	/**
	 * True only when exactly one comment row has the id, which insertComment uses to skip
	 * duplicates; like isDynamicExist it reports false on a failed query or a connection that is
	 * not open.
	 */
	private boolean isCommentExist(long commentId){
		boolean bRet = false;
		String[] Columns = new String[]{CommentColumns.COMMENT_ID};
		String selection = CommentColumns.COMMENT_ID + "=?";
		String[] selectionArgs = new String[]{String.valueOf(commentId)};
		Cursor c = null;
		try { 
			c= mSQLDb.query(COMMENT_DB_NAME, Columns, selection, selectionArgs, null, null, null);
			int count = c.getCount();
			if(count == 1){
				bRet = true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally{
			if(c != null){
				c.close();
			}
		}
		return bRet;
	}
	/**
	 * 读取照片动态
	 * @param startID
	 * @param pageSize
	 * @param albumID
	 * @return
	 */
	public List<DynamicItem> readPhotoDynamicItems(long startID, int pageSize, int albumID) {
		// Returns up to pageSize photo dynamics of one album with dynamic_id above startID,
		// highest id first, or null when none match or the query fails. Because dynamicType is a
		// fixed non-empty value, the type-and-album filter is the one applied. Example: ids 1..50
		// all matching, startID 10, pageSize 5 gives ids 50 down to 46.
		List<DynamicItem> retItems = null;
		try {
			openCWDB();
			String dynamicType = "type_photo";
			String[] columns = new String[] { DynamicColumns.DYNAMIC_ID,
					DynamicColumns.ID, DynamicColumns.ALBUM_ID,
					DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT,
					DynamicColumns.DYNAMIC_TYPE, DynamicColumns.EXTENSION0,
					DynamicColumns.EXTENSION1,
					DynamicColumns.FIRST_COMMENT_ID,
					DynamicColumns.LAST_COMMENT_ID,
					DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS,
					DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH,
					DynamicColumns.PIC_URL, DynamicColumns.POST_ID,
					DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH,
					DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,
					DynamicColumns.THUMB_PIC_URL, DynamicColumns.CREATE_TIME };
			String selection = DynamicColumns.DYNAMIC_ID + " >?";
			String[] selectionArgs = null;
			if(UtilFuncs.isStrNullOrEmpty(dynamicType)){
				selectionArgs = new String[]{String.valueOf(startID)};
			} else {
				selection = selection + " and "+ DynamicColumns.DYNAMIC_TYPE + "=?" + " and "+ DynamicColumns.ALBUM_ID + "=?";
				selectionArgs = new String[] { String.valueOf(startID),dynamicType,String.valueOf(albumID) };
			}
			String sortOrder = DynamicColumns.DYNAMIC_ID + " desc ";
			
			if (mSQLDb != null && mSQLDb.isOpen()) {
				Cursor cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns,
						selection, selectionArgs, null, null, sortOrder,String.valueOf(pageSize));
				if (cursor != null) {
					retItems = getDynamicListFromCursor(cursor);
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}

		} catch (Exception e) {
			CwLog.e(e);
		} finally{
			closeCWDB();
		}
		return retItems;
	}
	
	/**
	 * 读取指定类型的动态
	 * @param startID
	 * @param pageSize
	 * @param dynamicType
	 * @return
	 */
	public List<DynamicItem> readDynamicItems(long startID, int pageSize, String dynamicType) {
		// Returns up to pageSize dynamics with dynamic_id at or below startID, highest first,
		// restricted to dynamicType unless it is null or empty. Example: startID 100, pageSize 10
		// and every id present gives 100 down to 91, so the next page can start at 90. Returns
		// null on no match or failure, and closes the connection in every case.
		List<DynamicItem> retItems = null;
		try {
			openCWDB();
			
			String[] columns = new String[] { DynamicColumns.DYNAMIC_ID,
					DynamicColumns.ID, DynamicColumns.ALBUM_ID,
					DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT,
					DynamicColumns.DYNAMIC_TYPE, DynamicColumns.EXTENSION0,
					DynamicColumns.EXTENSION1,
					DynamicColumns.FIRST_COMMENT_ID,
					DynamicColumns.LAST_COMMENT_ID,
					DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS,
					DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH,
					DynamicColumns.PIC_URL, DynamicColumns.POST_ID,
					DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH,
					DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,
					DynamicColumns.THUMB_PIC_URL,DynamicColumns.CREATE_TIME };
			String selection = DynamicColumns.DYNAMIC_ID + " <=?";
			String[] selectionArgs = null;
			if(UtilFuncs.isStrNullOrEmpty(dynamicType)){
				selectionArgs = new String[]{String.valueOf(startID)};
			} else {
				selection = selection + " and "+ DynamicColumns.DYNAMIC_TYPE + "=?";
				selectionArgs = new String[] { String.valueOf(startID),dynamicType };
			}
			String sortOrder = DynamicColumns.DYNAMIC_ID + " desc ";

			if (mSQLDb != null && mSQLDb.isOpen()) {
				Cursor cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns,
						selection, selectionArgs, null, null, sortOrder,String.valueOf(pageSize));
				if (cursor != null) {
					retItems = getDynamicListFromCursor(cursor);
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			}

		} catch (Exception e) {
			CwLog.e(e);
		} finally{
			closeCWDB();
		}
		return retItems;
	}
	/**
	 * 通过动态的ID获取从commentId开始的评论，按commentId升序，最多maxCount条
	 * @param dynamicId
	 * @param commentId
	 * @param maxCount
	 * @return
	 */
	public List<DynamicComment> getCommentsOfDynamic(String dynamicId, String commentId, String maxCount){
		
		// Returns an empty list when the dynamic has no comments from commentId on, and null when
		// dynamicId is empty or the connection could not be opened. The ids and maxCount are
		// strings passed into the query as given; maxCount becomes the LIMIT, and null means no
		// limit. A read error keeps the comments converted so far.
		List<DynamicComment> resultList = null;
		if(!"".equals(dynamicId)){
			openCWDB();
			
			String[] columns = new String[]{
					CommentColumns.COMMENT_ID,CommentColumns.CONTENT, CommentColumns.DYNAMIC_ID
					,CommentColumns.EXTENSION0,CommentColumns.EXTENSION1, CommentColumns.ID
					,CommentColumns.POST_ID,CommentColumns.STATE, CommentColumns.UPDATE_TIME
			};
			String selection = CommentColumns.DYNAMIC_ID + "=? and " + CommentColumns.COMMENT_ID + ">=?";
			String[] selectionArgs = new String[]{dynamicId, commentId};
			String sortOrder = CommentColumns.COMMENT_ID + " asc ";
			if(mSQLDb != null && mSQLDb.isOpen()){
				Cursor cursor = mSQLDb.query(COMMENT_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder,maxCount);
				resultList = new ArrayList<DynamicComment>();
				if(cursor != null && cursor.moveToFirst()){
					if(cursor.getCount() > 0){
						try {
							int commentIdIdx = cursor.getColumnIndex(CommentColumns.COMMENT_ID);
							int contentIdx = cursor.getColumnIndex(CommentColumns.CONTENT);
							int dynamicIdIdx = cursor.getColumnIndex(CommentColumns.DYNAMIC_ID);
							int extension0Idx = cursor.getColumnIndex(CommentColumns.EXTENSION0);
							int extension1Idx = cursor.getColumnIndex(CommentColumns.EXTENSION1);
							int idIdx = cursor.getColumnIndex(CommentColumns.ID);
							int postIdIdx = cursor.getColumnIndex(CommentColumns.POST_ID);
							int stateIdx = cursor.getColumnIndex(CommentColumns.STATE);
							int updateTimeIdx = cursor.getColumnIndex(CommentColumns.UPDATE_TIME);
							
							do{
								int mCommentId = cursor.getInt(commentIdIdx);
								String mContent = cursor.getString(contentIdx);
								int mDynamicId = cursor.getInt(dynamicIdIdx);
								cursor.getString(extension0Idx);
								cursor.getString(extension1Idx);
								cursor.getInt(idIdx);
								String mPostId = cursor.getString(postIdIdx);
								int mState = cursor.getInt(stateIdx);
								long mUpdateTime = cursor.getLong(updateTimeIdx);
								CwLog.d(isLog, logTag, "读取评论一条：commentId=" + mCommentId +" ,content="+ mContent+", postId="+mPostId+", updateTime="+mUpdateTime
										+", state=" + mState);
								
								if(!dynamicId.equals(String.valueOf(mDynamicId))){
									CwLog.e(isLog, logTag, "读取出来的dynamicId与参数不一致,源id="+dynamicId+",读出的id="+mDynamicId);
								}
								DynamicComment resultComment = new DynamicComment(mCommentId, mPostId, mDynamicId, mUpdateTime, mContent, mState);
								resultList.add(resultComment);
							}while(cursor.moveToNext());
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				}
				cursor.close();
			}
			closeCWDB();
		}
		return resultList;
	}
	
	/**
	 * Fetches one comment by its primary key, or null when it is absent or the connection could
	 * not be opened. The returned comment carries the argument as its id; the stored comment_id
	 * column is located but not read.
	 */
	public DynamicComment getOneCommentsOfDynamic(long commentId){
		DynamicComment resultList = null;
		if(!"".equals(commentId)){
			openCWDB();
			String[] columns = new String[]{
					CommentColumns.COMMENT_ID,CommentColumns.CONTENT, CommentColumns.DYNAMIC_ID
					,CommentColumns.EXTENSION0,CommentColumns.EXTENSION1, CommentColumns.ID
					,CommentColumns.POST_ID,CommentColumns.STATE, CommentColumns.UPDATE_TIME
			};
			String selection = CommentColumns.COMMENT_ID + "=?";
			String[] selectionArgs = new String[]{String.valueOf(commentId)};
			// This value fills the orderBy argument of the seven-argument query, so the rows are
			// unordered and no LIMIT applies.
			String limitStr = null;
			if(mSQLDb != null && mSQLDb.isOpen()){
				Cursor cursor = mSQLDb.query(COMMENT_DB_NAME, columns, selection, selectionArgs, null, null, limitStr);
				if(cursor != null && cursor.moveToFirst()){
					if(cursor.getCount() > 0){
						try {
							cursor.getColumnIndex(CommentColumns.COMMENT_ID);
							int contentIdx = cursor.getColumnIndex(CommentColumns.CONTENT);
							int dynamicIdIdx = cursor.getColumnIndex(CommentColumns.DYNAMIC_ID);
							int extension0Idx = cursor.getColumnIndex(CommentColumns.EXTENSION0);
							int extension1Idx = cursor.getColumnIndex(CommentColumns.EXTENSION1);
							int idIdx = cursor.getColumnIndex(CommentColumns.ID);
							int postIdIdx = cursor.getColumnIndex(CommentColumns.POST_ID);
							int stateIdx = cursor.getColumnIndex(CommentColumns.STATE);
							int updateTimeIdx = cursor.getColumnIndex(CommentColumns.UPDATE_TIME);
							
							// comment_id is the primary key, so the loop body runs at most once;
							// with more rows the last one would win.
							do{
								String mContent = cursor.getString(contentIdx);
								int mDynamicId = cursor.getInt(dynamicIdIdx);
								cursor.getString(extension0Idx);
								cursor.getString(extension1Idx);
								cursor.getInt(idIdx);
								String mPostId = cursor.getString(postIdIdx);
								int mState = cursor.getInt(stateIdx);
								long mUpdateTime = cursor.getLong(updateTimeIdx);
								CwLog.d(isLog, logTag, "读取评论一条：commentId=" + commentId +" ,content="+ mContent+", postId="+mPostId+", updateTime="+mUpdateTime
										+", state=" + mState);
								
								resultList = new DynamicComment(commentId, mPostId, mDynamicId, mUpdateTime, mContent, mState);
								
							}while(cursor.moveToNext());
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				}
				cursor.close();
			}
			closeCWDB();
		}
		return resultList;
	}

	/**
	 * Sets only the state column of the matching row; the update count is ignored and errors are
	 * only printed, so callers get no signal when no row matched.
	 */
	public void updateDynamicState(int dynamicId,int state){
		openCWDB();
		try {
			ContentValues updateValues = new ContentValues();
			updateValues.put(DynamicColumns.STATE, state);
			String whereClause = DynamicColumns.DYNAMIC_ID +"=?";
			String [] whereArgs = {String.valueOf(dynamicId)};
			mSQLDb.update(DYNAMIC_DB_NAME, updateValues, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeCWDB();
		}
		
	}
	
	/**
	 * Returns true only when the list is non-empty and every comment was newly inserted; a
	 * duplicate counts as a failure. Because &= evaluates its right side each time, every comment
	 * is still attempted after a failure: results true, false, true give false after three
	 * attempts.
	 */
	public boolean insertCommentList(List<DynamicComment> commentList){
		boolean bRet = false;
		if(commentList != null && commentList.size() > 0){
			bRet = true;
			for(DynamicComment tmpComment : commentList){
				bRet &= insertComment(tmpComment);
			}
		}
		return bRet ;
	}
	
	
	/**
	 * @param time 上次更新时间
	 */
	public List<DynamicItem> getDateDynamic(long time){

		// Returns every type_date dynamic whose create_time is after time, highest dynamic_id
		// first, or null when nothing matches. It does not open the connection, so it returns null
		// unless mSQLDb was left open by an earlier call.
		String[] columns = new String[]{
				DynamicColumns.DYNAMIC_ID , DynamicColumns.ID, DynamicColumns.ALBUM_ID
				,DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT, DynamicColumns.DYNAMIC_TYPE
				, DynamicColumns.EXTENSION0, DynamicColumns.EXTENSION1, DynamicColumns.FIRST_COMMENT_ID
				, DynamicColumns.LAST_COMMENT_ID, DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS
				, DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH, DynamicColumns.PIC_URL
				, DynamicColumns.POST_ID, DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH
				, DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,DynamicColumns.THUMB_PIC_URL
				, DynamicColumns.CREATE_TIME
		};
		
		String selection = DynamicColumns.CREATE_TIME + " >? and " + DynamicColumns.DYNAMIC_TYPE + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(time), "type_date"};
		String sortOrder = DynamicColumns.DYNAMIC_ID + " desc ";
		String limitStr = null;
		if(mSQLDb != null && mSQLDb.isOpen()){
			Cursor  cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder, limitStr);
			if(cursor != null){
				List<DynamicItem> resultList = getDynamicListFromCursor(cursor);
				if(!cursor.isClosed()){
					cursor.close();
				}
				return resultList;
			}
		}
		return null;
	}
	
	/**
	 * Writes only the non-empty file paths of the item to its row, leaving URLs and other columns
	 * alone, and returns true when a row changed. Like updateDynamic it can raise the stored
	 * newest time, and it closes the connection afterwards.
	 */
	public boolean updateDynamicPicPath(DynamicItem dynamicItem) {
		boolean bRet = false;
		if (dynamicItem != null) {
			openCWDB();
			ContentValues updateValues = new ContentValues();
			
			if(!UtilFuncs.isStrNullOrEmpty(dynamicItem.getLargePicFilePath())){
				updateValues.put(DynamicColumns.PIC_FILE_PATH,dynamicItem.getLargePicFilePath());
			}
			if(!UtilFuncs.isStrNullOrEmpty(dynamicItem.getThumbPicFilePath())){
				updateValues.put(DynamicColumns.THUMB_PIC_FILE_PATH,dynamicItem.getThumbPicFilePath());
			}
			
			String whereClause = DynamicColumns.DYNAMIC_ID + "=?";
			String[] whereArgs = new String []{
					String.valueOf(dynamicItem.getDynamicId())
			};
			
			try {
				if(mSQLDb != null&& mSQLDb.isOpen() ){
					int rows = mSQLDb.update(DYNAMIC_DB_NAME, updateValues, whereClause, whereArgs);//返回值其实是更新的行数，如果为0则没有更新
					if(rows > 0){
						bRet = true;
					} else {
						bRet = false;
					}
					if(bRet){
						if(dynamicItem.getUpdateTime() > mLatestLastUpdateTime ){
							mLatestLastUpdateTime = dynamicItem.getUpdateTime();
							mLocalData.putLong(KEY_MAX_DYNAMIC_UPDATE_TIME, mLatestLastUpdateTime);
						}
					}
				}
				
			} catch (Exception e) {
				CwLog.e(e);
			}
			
			closeCWDB();
		}
		return bRet;
	}
	
	/**
	 * Returns the type_date dynamic with the highest id whose create_time falls in the 24 hours
	 * starting at date's millisecond value, with no rounding to midnight, or null when none
	 * matches or the query fails.
	 */
	public DynamicItem getOneDate(Date date){
		long startTime = date.getTime();
		// 24*60*60*1000 = 86,400,000 ms, so the inclusive BETWEEN range runs from start to start +
		// 86,399,999: one full day without reaching the next day's first millisecond.
		long endTime = startTime + 24*60*60 * 1000 - 1;
		DynamicItem item = null;
		Cursor cursor = null;
		try {
			openCWDB();
			String[] columns = new String[]{
					DynamicColumns.DYNAMIC_ID , DynamicColumns.ID, DynamicColumns.ALBUM_ID
					,DynamicColumns.COMMENT_NUM, DynamicColumns.DYNAMIC_TEXT, DynamicColumns.DYNAMIC_TYPE
					, DynamicColumns.EXTENSION0, DynamicColumns.EXTENSION1, DynamicColumns.FIRST_COMMENT_ID
					, DynamicColumns.LAST_COMMENT_ID, DynamicColumns.LAST_UPDATE_TIME, DynamicColumns.LOVE_THIS
					, DynamicColumns.PHOTO_ID, DynamicColumns.PIC_FILE_PATH, DynamicColumns.PIC_URL
					, DynamicColumns.POST_ID, DynamicColumns.STATE, DynamicColumns.THUMB_PIC_FILE_PATH
					, DynamicColumns.LATITUDE, DynamicColumns.LONGITUDE,DynamicColumns.THUMB_PIC_URL
					, DynamicColumns.CREATE_TIME
			};
			String selection = DynamicColumns.CREATE_TIME + " between ? and ? and "+DynamicColumns.DYNAMIC_TYPE + " = ?";
			String[] selectionArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime),"type_date"};
			String sortOrder = DynamicColumns.DYNAMIC_ID + " desc ";
			String limitStr = "1";
			if(mSQLDb != null && mSQLDb.isOpen()){
				cursor = mSQLDb.query(DYNAMIC_DB_NAME, columns, selection, selectionArgs, null, null, sortOrder, limitStr);
				if(cursor != null){
					List<DynamicItem> list = getDynamicListFromCursor(cursor);
					if(list != null && list.size() > 0){
						item = list.get(0);
						// The comments looked up by getDynamicListFromCursor are replaced by empty
						// comments on the returned item.
						item.setFirstComment(new DynamicComment());
						item.setLastComment(new DynamicComment());
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			closeCWDB();
		}
		return item;
	}
	
	/**
	 * Deletes the row with this id and reports whether any row was removed; it closes the
	 * connection afterwards, which is why insertDynamic's later writes go through the reopening
	 * insert path.
	 */
	public boolean deleteDynamicItem(long dynamicId){
		boolean bRet = false;
		openCWDB();
		try {
			String whereClause = DynamicColumns.DYNAMIC_ID + "=?";
			String[] whereArgs = new String[]{String.valueOf(dynamicId)};
			if(mSQLDb.delete(DYNAMIC_DB_NAME, whereClause, whereArgs) > 0){
				bRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeCWDB();
		}
		return bRet;
	}
	/**
	 * Returns the highest stored dynamic_id, or 1 when the query fails, yields no row or reads as
	 * 0; the connection is closed afterwards.
	 */
	public long getMaxDynamicId(){
		long id = 1;
		try {
			openCWDB();
			try {
				String sql = "select max("+DynamicColumns.DYNAMIC_ID+") from "+DYNAMIC_DB_NAME;
				Cursor cursor = mSQLDb.rawQuery(sql, null);
				if(cursor != null && cursor.moveToFirst()){
					id = cursor.getLong(0);
					if(id == 0 ){
						id = 1;
					}
					CwLog.d(true, "getMaxDynamicId", "max_DYNAMIC_ID: "+id);
				}
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				closeCWDB();
			}
		} catch (Exception e) {
		}
		return id;
	}
	
}
