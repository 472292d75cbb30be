/*
 * Reads and writes photo rows of one album in the SQLite table "dynamic_db", where the dynamic
 * type is "type_photo", and clears an album's rows from "photo_db". A paging position is kept
 * across calls: reset loads the oldest and newest stored update times from LocalData, resetPage
 * puts the read position just above the newest time and picks the highest group id,
 * readCurrentPhotos returns 12 rows at a time below that position within the current group, and
 * hasMorePhotoGroup steps down to the next lower group. The insert helper widens the stored time
 * range as rows arrive. Most public methods open a connection from the helper, run their query,
 * then close the cursor and the helper; insertOneDynamicItemToDB, isExists, queryPreGroupId and
 * queryMaxGroupId with needOpenDb false instead use mSQLDb as the caller already opened it.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import com.meldeto.data.DynamicDataBase.DynamicColumns;
import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.ui.activity.album.AnimationBean;
import com.meldeto.util.CwLog;
import com.meldeto.util.GroupIdManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 照片数据库访问类
 * 
 */
public class PhotoDataBase {

	/**
	 * Passed as the first argument of most CwLog.d calls here; queryPhotos passes true directly
	 * instead.
	 */
	private final boolean isLog = true;

	private String LOGTAG = "PhotoDataBase";

	/**
	 * 最大照片历史页大小的存储键
	 */
	private static final String KEY_MAX_PHOTO_HISTORY_PAGE_SIZE = "max_photo_history_page_size";

	/**
	 * Source of every connection here; the open methods take a database from it and closeCWDB
	 * closes it again.
	 */
	protected CwDataBase.CWSQLHelper mSQLHelper;

	/**
	 * Connection in use; set by openDBOfWrite or openDBOfRead and set back to null by closeCWDB,
	 * so methods that do not open one depend on the caller having done so.
	 */
	protected SQLiteDatabase mSQLDb = null;

	/**
	 * Key-value store holding the update-time bounds under "min_dynamic_update_time" and
	 * "max_dynamic_update_time" and the per-album photo id bounds.
	 */
	protected LocalData mLocalData;
	protected GroupIdManager mGManager;

	/**
	 * Used as the SQL limit by getPhotos and readCurrentPhotos.
	 */
	private final int ONE_PAGE_SIZE = 12;// 用于分页读取照片

	// 相册照片的开始id和结束id
	private long mStartId = 0;
	/**
	 * Photo id bounds kept by updateStartAndEnd and mirrored in LocalData under keys
	 * "<albumId>photo_start_id" and "<albumId>photo_end_id"; the constructor seeds mEndId from
	 * "album_end_id".
	 */
	private long mEndId = 0;

	// 数据库中dynamic_db最早记录的最后更新时间
	protected long mFirstLastUpdateTime = 0;

	// 数据库中dynamic_db最新记录的最后更新时间
	protected long mLatestLastUpdateTime = 0;

	// 游标当前读到的最后记录的update_time的时间
	protected long mReadLastUpdateTime = 0;

	// Photo id of the last row read, separating rows that share mReadLastUpdateTime.
	protected long mReadLastPhotoId = Long.MIN_VALUE;

	/**
	 * -1 means no group is selected; hasMorePhotoGroup then returns false without querying.
	 */
	protected int mCurrentGroupId = -1;

	
	/**
	 * Any exception is only logged, so a failure partway leaves the later fields at their
	 * defaults.
	 */
	public PhotoDataBase(CwDataBase.CWSQLHelper helper){
		try {
			mSQLHelper = helper;
			mLocalData = LocalData.getInstance();
			mGManager = new GroupIdManager(mLocalData, "type_photo");
			mEndId = mLocalData.getInt("album_end_id", 0);
			// Loads the stored time bounds so the first insert compares against persisted values
			// rather than zero.
			reset();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Assigns no field, so mSQLHelper, mLocalData and mGManager stay null with this constructor.
	 */
	public PhotoDataBase(CwDataBase.CWSQLHelper helper, Context context) {
	}
	
	
	/**
	 * Must run before readCurrentPhotos: it sets the read position and the group that query
	 * filters on.
	 */
	public void resetPage(int albumId) {

		reset();
		// The query compares last_update_time with "<", so adding one lets rows at the newest time
		// match; with a newest time of 1000 the argument is 1001 and rows at 1000 are returned.
		mReadLastUpdateTime = mLatestLastUpdateTime + 1;
		// With the smallest long as the photo id, the "same time and smaller photo id" branch of
		// the query can match no row.
		mReadLastPhotoId = Long.MIN_VALUE;
		CwLog.d(isLog, LOGTAG, "reset::mFirstLastUpdateTime="
				+ mFirstLastUpdateTime + ",mLatestLastUpdateTime="
				+ mLatestLastUpdateTime);

		// Opens and closes its own connection because needOpenDb is true.
		mCurrentGroupId = queryMaxGroupId(albumId, true);
		CwLog.d(isLog, LOGTAG, "mCurrentGroupId: " + mCurrentGroupId);

	}

	/**
	 * 以可写方式打开数据库
	 */
	protected void openDBOfWrite() throws SQLException {
		try {

			mSQLDb = mSQLHelper.getWritableDatabase();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	protected void openDBOfRead() throws SQLException {
		try {

			mSQLDb = mSQLHelper.getReadableDatabase();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 关闭数据连接
	 */
	protected void closeCWDB() {
		try {
			mSQLHelper.close();
			mSQLDb = null;

		} catch (Exception e) {

			CwLog.e(e);
		}
	}

	/**
	 * 获取分页数据 注意：此方法会关闭cursor
	 * 
	 * @param albumId
	 *            取哪个相册的图片
	 * @param startId
	 *            需要返回id之前的图片list(startId大于零则取startId之前的图片，如果startId小于等于0，取改相册数据库中最大的Id之前的数据)
	 * @return list of DynamicItem
	 */
	public List<DynamicItem> getPhotos(int albumId, int startId) {
		List<DynamicItem> list = null;
		Cursor cursor = null;
		// A non-positive startId means "from the top": the stored end id is taken and raised by
		// one so that the "<" comparison still includes it, e.g. a stored 57 becomes 58 and photo
		// id 57 is returned.
		if (startId <= 0) {
			startId = mLocalData.getInt(albumId + "photo_end_id",
					Integer.MAX_VALUE);
			// When nothing is stored the MAX_VALUE default is kept as is, since adding one would
			// wrap to Integer.MIN_VALUE and match no row.
			if (startId != Integer.MAX_VALUE) {
				++startId;
			}
		}
		try {
			openDBOfRead();
			String[] columns = new String[] { DynamicColumns.PHOTO_ID,
					DynamicColumns.LAST_UPDATE_TIME,
					DynamicColumns.ALBUM_ID,
					DynamicColumns.POST_ID,
					DynamicColumns.FIRST_COMMENT_ID,
					DynamicColumns.LAST_COMMENT_ID,
					DynamicColumns.COMMENT_NUM,
					DynamicColumns.DYNAMIC_TEXT,
					DynamicColumns.THUMB_PIC_URL,
					DynamicColumns.LOVE_THIS,
					DynamicColumns.PIC_URL,
					DynamicColumns.DYNAMIC_ID,
					DynamicColumns.PIC_FILE_PATH,
					DynamicColumns.THUMB_PIC_FILE_PATH,
					DynamicColumns.TO_ID,
					DynamicColumns.GROUP_ID,
					DynamicColumns.STATE,
					DynamicColumns.DYNAMIC_TYPE,
					DynamicColumns.CREATE_TIME };
			String selection = DynamicColumns.ALBUM_ID + "=?"
					+ " and " + DynamicColumns.PHOTO_ID
					+ "<? and " + DynamicColumns.DYNAMIC_TYPE
					+ "=?";
			// Rows are filtered by photo id but ordered by update time, so a page is the 12 most
			// recently updated photos among the ids below startId.
			String orderBy = DynamicColumns.LAST_UPDATE_TIME
					+ " desc";
			String[] selectionArgs = new String[] {
					String.valueOf(albumId), String.valueOf(startId),
					"type_photo" };
			String limit = String.valueOf(ONE_PAGE_SIZE);
			cursor = mSQLDb
					.query("dynamic_db", columns, selection,
							selectionArgs, null, null, orderBy, limit);
			if (cursor != null) {
				list = getDynamicsFromCursor(cursor);
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			if (cursor != null)
				cursor.close();
			closeCWDB();
		}
		// Null when the query throws, the cursor is null or reading a row fails; an empty list
		// when no row matched.
		return list;
	}

	/**
	 * 获取一页照片(一页12条) 注意：此方法会关闭cursor
	 * 
	 * @param albumId
	 * @return
	 */
	public List<DynamicItem> readCurrentPhotos(int albumId) {
		List<DynamicItem> resultPhotos = null;
		Cursor cursor = null;

		// Equality still queries, so rows at exactly the oldest stored time can be read; once the
		// position drops below it null is returned without opening the database.
		if (mReadLastUpdateTime >= mFirstLastUpdateTime) {

			try {
				openDBOfRead();
				String[] columns = new String[] { DynamicColumns.PHOTO_ID,
						DynamicColumns.LAST_UPDATE_TIME,
						DynamicColumns.ALBUM_ID,
						DynamicColumns.POST_ID,
						DynamicColumns.FIRST_COMMENT_ID,
						DynamicColumns.LAST_COMMENT_ID,
						DynamicColumns.COMMENT_NUM,
						DynamicColumns.DYNAMIC_TEXT,
						DynamicColumns.THUMB_PIC_URL,
						DynamicColumns.LOVE_THIS,
						DynamicColumns.PIC_URL,
						DynamicColumns.TO_ID,
						DynamicColumns.DYNAMIC_ID,
						DynamicColumns.PIC_FILE_PATH,
						DynamicColumns.THUMB_PIC_FILE_PATH,
						DynamicColumns.GROUP_ID,
						DynamicColumns.STATE,
						DynamicColumns.DYNAMIC_TYPE,
						DynamicColumns.CREATE_TIME, };

				// Keyset condition on the pair (update time, photo id): rows strictly older, or at
				// the same time with a smaller photo id, limited to mCurrentGroupId; after a last
				// row at time 500 with id 30, the next page takes time < 500 or time = 500 with id
				// < 30.
				String selection = DynamicColumns.ALBUM_ID
						+ "=?" + " and "
						+ DynamicColumns.DYNAMIC_TYPE
						+ "=?" + " and (" + DynamicColumns.LAST_UPDATE_TIME
						+ "<?" + " or (" + DynamicColumns.LAST_UPDATE_TIME
						+ "=? and " + DynamicColumns.PHOTO_ID
						+ "<?)) and " + DynamicColumns.GROUP_ID
						+ "=?";

				CwLog.d(isLog, LOGTAG, "selection:" + selection);

				// This order has to match the pair compared in the selection; otherwise rows
				// sharing an update time could be skipped or returned twice across pages.
				String orderBy = DynamicColumns.LAST_UPDATE_TIME
						+ " desc, " + DynamicColumns.PHOTO_ID + " desc";
				String limit = String.valueOf(ONE_PAGE_SIZE);
				String[] selectionArgs = new String[] { String.valueOf(albumId),
						"type_photo",
						String.valueOf(mReadLastUpdateTime),
						String.valueOf(mReadLastUpdateTime),
						String.valueOf(mReadLastPhotoId),
						String.valueOf(mCurrentGroupId) };

				cursor = mSQLDb.query("dynamic_db", columns,
						selection, selectionArgs, null, null, orderBy, limit);

				if (cursor != null) {
					resultPhotos = getDynamicsFromCursor(cursor);
					// An empty page returns null rather than an empty list and leaves the read
					// position unchanged; the finally block still closes the cursor and the
					// helper.
					if (resultPhotos == null || resultPhotos.size() == 0) {
						CwLog.d(isLog, LOGTAG, "resultPhotos is null");
						return null;
					} else {
						// Moves the read cursor to the oldest update time and photo id on this
						// page. The next call then starts below that row and does not return it
						// again.
						mReadLastUpdateTime = resultPhotos.get(
								resultPhotos.size() - 1).getUpdateTime();
						mReadLastPhotoId = resultPhotos.get(
								resultPhotos.size() - 1).getPhotoId();
						CwLog.d(isLog, LOGTAG, "本次获取到 Photos : "
								+ resultPhotos.size());
					}
				} else {
					CwLog.d(isLog, LOGTAG, "resultPhotos is null");
				}

			} catch (Exception e) {
				CwLog.e(e);
				CwLog.d(isLog, LOGTAG, "resultPhotos is null");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				closeCWDB();
			}

			return resultPhotos;
		} else {
			CwLog.d(isLog, LOGTAG, "resultPhotos is null");

			return resultPhotos;
		}

	}

	/**
	 * @param albumId
	 * @param needOpenDb
	 *            是否需要打开数据库
	 */
	public int queryMaxGroupId(int albumId, boolean needOpenDb) {
		int result = -1;
		Cursor cursor = null;
		try {
			if (needOpenDb) {

				openDBOfRead();
			}
			String maxGroupId = "max_group_id";
			// An aggregate without group by yields a single row, so the limit changes nothing; -1
			// is returned if the query throws or no row can be read.
			StringBuffer sql = new StringBuffer("select max("
					+ DynamicColumns.GROUP_ID + ") as " + maxGroupId);
			sql.append(" from ").append("dynamic_db")
					.append(" where ")
					.append(DynamicColumns.ALBUM_ID)
					.append("=? and ")
					.append(DynamicColumns.DYNAMIC_TYPE)
					.append("=?").append(" limit 1 offset 0");

			cursor = mSQLDb.rawQuery(sql.toString(), new String[] {
					String.valueOf(albumId),
					"type_photo" });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int cloumIndex = cursor.getColumnIndex(maxGroupId);
					result = cursor.getInt(cloumIndex);
				}
			}
		} catch (SQLException e) {
			// sql语句异常等
			CwLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (needOpenDb) {
				closeCWDB();
			}
		}

		return result;

	}

	/**
	 * Returns the largest group id strictly below groupId for the album, i.e. the next older
	 * group; with groups 9, 7 and 4 and groupId 7 the result is 4, and -1 when none is lower.
	 */
	public int queryNextGroupId(int albumId, int groupId) {
		int result = -1;
		Cursor cursor = null;
		try {

			openDBOfRead();
			StringBuffer sql = new StringBuffer("select "
					+ DynamicColumns.GROUP_ID);
			sql.append(" from ").append("dynamic_db")
					.append(" where ")
					.append(DynamicColumns.ALBUM_ID)
					.append("=? and ")
					.append(DynamicColumns.DYNAMIC_TYPE)
					.append("=? and ").append(DynamicColumns.GROUP_ID)
					.append("<?").append(" order by ")
					.append(DynamicColumns.GROUP_ID).append(" desc")
					.append(" limit 1 offset 0");
			String sqlStr = sql.toString();
			CwLog.d(isLog, LOGTAG, "sql:" + sqlStr);

			cursor = mSQLDb.rawQuery(sqlStr, new String[] {
					String.valueOf(albumId),
					"type_photo",
					String.valueOf(groupId) });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int cloumIndex = cursor
							.getColumnIndex(DynamicColumns.GROUP_ID);
					result = cursor.getInt(cloumIndex);
					CwLog.d(isLog, LOGTAG, "queryNextGroupId:" + result);

				}
			}
		} catch (SQLException e) {
			// sql语句异常等
			CwLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeCWDB();

		}

		return result;

	}

	/**
	 * Mirror of queryNextGroupId: the smallest group id strictly above groupId, e.g. 7 for groupId
	 * 4 among 9, 7 and 4, or -1. It neither opens nor closes mSQLDb, so the caller must have it
	 * open.
	 */
	public int queryPreGroupId(int albumId, int groupId) {
		int result = -1;
		Cursor cursor = null;
		try {
			StringBuffer sql = new StringBuffer("select "
					+ DynamicColumns.GROUP_ID);
			sql.append(" from ").append("dynamic_db")
					.append(" where ")
					.append(DynamicColumns.ALBUM_ID)
					.append("=? and ")
					.append(DynamicColumns.DYNAMIC_TYPE)
					.append("=? and ").append(DynamicColumns.GROUP_ID)
					.append(">?").append(" order by ")
					.append(DynamicColumns.GROUP_ID)
					.append(" limit 1 offset 0");
			String sqlStr = sql.toString();
			CwLog.d(isLog, LOGTAG, "sql:" + sqlStr);

			cursor = mSQLDb.rawQuery(sqlStr, new String[] {
					String.valueOf(albumId),
					"type_photo",
					String.valueOf(groupId) });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int cloumIndex = cursor
							.getColumnIndex(DynamicColumns.GROUP_ID);
					result = cursor.getInt(cloumIndex);
					CwLog.d(isLog, LOGTAG, "queryNextGroupId:" + result);

				}
			}
		} catch (SQLException e) {
			// sql语句异常等
			CwLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return result;

	}

	/**
	 * Strict comparison: returns false as soon as the read position reaches the oldest stored
	 * update time.
	 */
	public boolean hasMorePhoto() {
		return mReadLastUpdateTime > mFirstLastUpdateTime;
	}

	/**
	 * Same row mapping as the paged reads but with no limit and no group filter, newest update
	 * time first.
	 */
	public List<DynamicItem> getAllPhotos(int albumId) {
		List<DynamicItem> list = null;

		Cursor cursor = null;
		try {
			openDBOfRead();

			String[] columns = new String[] { DynamicColumns.PHOTO_ID,
					DynamicColumns.LAST_UPDATE_TIME,
					DynamicColumns.ALBUM_ID,
					DynamicColumns.POST_ID,
					DynamicColumns.FIRST_COMMENT_ID,
					DynamicColumns.LAST_COMMENT_ID,
					DynamicColumns.COMMENT_NUM,
					DynamicColumns.DYNAMIC_TEXT,
					DynamicColumns.THUMB_PIC_URL,
					DynamicColumns.LOVE_THIS,
					DynamicColumns.PIC_URL,
					DynamicColumns.DYNAMIC_ID,
					DynamicColumns.PIC_FILE_PATH,
					DynamicColumns.THUMB_PIC_FILE_PATH,
					DynamicColumns.TO_ID,
					DynamicColumns.GROUP_ID,
					DynamicColumns.STATE,
					DynamicColumns.DYNAMIC_TYPE,
					DynamicColumns.CREATE_TIME, };

			String selection = DynamicColumns.ALBUM_ID
					+ "=?" + " and "
					+ DynamicColumns.DYNAMIC_TYPE + "=?";
			String orderBy = DynamicColumns.LAST_UPDATE_TIME
					+ " desc";
			String[] selectionArgs = new String[] { String.valueOf(albumId),
					"type_photo" };

			cursor = mSQLDb.query("dynamic_db", columns,
					selection, selectionArgs, null, null, orderBy);

			if (cursor != null) {
				list = getDynamicsFromCursor(cursor);
			}

		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			if (cursor != null)
				cursor.close();
			closeCWDB();
		}

		return list;
	}

	/**
	 * Column indexes are looked up once, since every row has the same columns; callers must select
	 * each column read below, otherwise getColumnIndex gives -1 and the read throws.
	 */
	protected List<DynamicItem> getDynamicsFromCursor(Cursor cursor) {
		List<DynamicItem> items = new LinkedList<DynamicItem>();
		// A null cursor or one with no rows yields an empty list, never null.
		if (cursor == null)
			return items;

		try {

			if (cursor.moveToFirst()) {
				int photoIdIndex = cursor
						.getColumnIndex(DynamicColumns.PHOTO_ID);
				int lastUpdateIndex = cursor
						.getColumnIndex(DynamicColumns.LAST_UPDATE_TIME);
				int albumIdIndex = cursor
						.getColumnIndex(DynamicColumns.ALBUM_ID);
				int postIdIndex = cursor
						.getColumnIndex(DynamicColumns.POST_ID);
				
				int toIdIndex = cursor
						.getColumnIndex(DynamicColumns.TO_ID);
				int firstCommIndex = cursor
						.getColumnIndex(DynamicColumns.FIRST_COMMENT_ID);
				int lastCommIndex = cursor
						.getColumnIndex(DynamicColumns.LAST_COMMENT_ID);
				int commentNumIndex = cursor
						.getColumnIndex(DynamicColumns.COMMENT_NUM);
				int descIndex = cursor
						.getColumnIndex(DynamicColumns.DYNAMIC_TEXT);
				int thumbUrlIndex = cursor
						.getColumnIndex(DynamicColumns.THUMB_PIC_URL);
				int loveThisIndex = cursor
						.getColumnIndex(DynamicColumns.LOVE_THIS);
				int picUrlIndex = cursor.getColumnIndex(DynamicColumns.PIC_URL);
				int dynamicIdIndex = cursor
						.getColumnIndex(DynamicColumns.DYNAMIC_ID);
				int largeFileIndex = cursor
						.getColumnIndex(DynamicColumns.PIC_FILE_PATH);
				int thumFileIndex = cursor
						.getColumnIndex(DynamicColumns.THUMB_PIC_FILE_PATH);
				int groupIdIndex = cursor
						.getColumnIndex(DynamicColumns.GROUP_ID);
				int statuIndex = cursor
						.getColumnIndex(DynamicColumns.STATE);
				int typeIndex = cursor
						.getColumnIndex(DynamicColumns.DYNAMIC_TYPE);
				int createTimeIndex = cursor
						.getColumnIndex(DynamicColumns.CREATE_TIME);

				do {
					int photoId = cursor.getInt(photoIdIndex);
					long lastUpdateTime = cursor.getLong(lastUpdateIndex);
					long createTime = cursor.getLong(createTimeIndex);
					int albumId = cursor.getInt(albumIdIndex);
					String postId = cursor.getString(postIdIndex);
					String toId = cursor.getString(toIdIndex);
					int firstComId = cursor.getInt(firstCommIndex);
					int lastComId = cursor.getInt(lastCommIndex);
					int commentNum = cursor.getInt(commentNumIndex);
					String desc = cursor.getString(descIndex);
					String thumbUrl = cursor.getString(thumbUrlIndex);
					int loveThis = cursor.getInt(loveThisIndex);
					String picUrl = cursor.getString(picUrlIndex);
					int dynamicId = cursor.getInt(dynamicIdIndex);
					String largePicFilePath = cursor.getString(largeFileIndex);
					String thumbPicFilePath = cursor.getString(thumFileIndex);
					int mGroupId = cursor.getInt(groupIdIndex);
					int mState = cursor.getInt(statuIndex);
					String type = cursor.getString(typeIndex);

					DynamicItem dynamic = new DynamicItem();
					dynamic.setPhotoId(photoId);
					dynamic.setUpdateTime(lastUpdateTime);
					dynamic.setAlbumId(albumId);
					dynamic.setPostId(postId);
					dynamic.setmToId(toId);
					
					dynamic.setCommentNum(commentNum);
					dynamic.setDynamicText(desc);
					dynamic.setThumbPicUrl(thumbUrl);
					dynamic.setLoveThis(loveThis);
					dynamic.setLargePicUrl(picUrl);
					dynamic.setDynamicId(dynamicId);
					dynamic.setDynamicType(type);

					// Only the comment ids are stored in this table, so these comments carry an id
					// and nothing else.
					DynamicComment firstComment = new DynamicComment();
					firstComment.setCommentId(firstComId);
					DynamicComment latestComment = new DynamicComment();
					latestComment.setCommentId(lastComId);

					dynamic.setFirstComment(firstComment);
					dynamic.setLastComment(latestComment);
					dynamic.setLargePicFilePath(largePicFilePath);
					dynamic.setThumbPicFilePath(thumbPicFilePath);
					dynamic.setmGroupId(mGroupId);
					dynamic.setState(mState);
					dynamic.setmCreateTime(createTime);

					items.add(dynamic);
				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			// Any failure while reading discards the rows already built and returns null, which
			// callers treat like an empty result.
			items = null;
			CwLog.e(e);
		}

		return items;
	}

	/**
	 * Requires mSQLDb opened for writing by the caller; returns false when insert reports no row
	 * id (-1).
	 */
	protected boolean insertOneDynamicItemToDB(ContentValues dynamicValue,
			long lastUpdateTime, boolean updateReadLastUpdateTime) {
		boolean result = true;
		// 直接向数据库插一条数据
		long rowid = mSQLDb.insert("dynamic_db", null,
				dynamicValue);

		if (rowid > 0) {

			// 做最后更新时间校准
			if (mFirstLastUpdateTime == 0
					|| lastUpdateTime < mFirstLastUpdateTime) {
				mFirstLastUpdateTime = lastUpdateTime;
				CwLog.d(isLog, LOGTAG, "change mFirstLastUpdateTime:"
						+ mFirstLastUpdateTime);
				mLocalData.putLong(
						"min_dynamic_update_time",
						lastUpdateTime);
			}
			if (mLatestLastUpdateTime == 0
					|| mLatestLastUpdateTime < lastUpdateTime) {
				mLatestLastUpdateTime = lastUpdateTime;
				CwLog.d(isLog, LOGTAG, "change mLatestLastUpdateTime:"
						+ mLatestLastUpdateTime);
				mLocalData.putLong(
						"max_dynamic_update_time",
						lastUpdateTime);
			}

			// When the flag is set and the new row is newer than the read position, paging
			// restarts at the top: a position of 800 with a new row at 900 becomes 901 and the
			// photo id tiebreak is cleared.
			if (updateReadLastUpdateTime) {
				if (lastUpdateTime > mReadLastUpdateTime) {
					mReadLastUpdateTime = lastUpdateTime + 1;
					mReadLastPhotoId = Long.MIN_VALUE;
				}
			}

		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Copies the item into dynamicValue under the given group and returns its update time, which
	 * the caller passes on to insertOneDynamicItemToDB.
	 */
	protected long createValuesByDynamicItem(int groupId, DynamicItem dynamic,
			ContentValues dynamicValue) {
		dynamicValue.put(DynamicColumns.GROUP_ID, groupId);
		long lastUpdateTime = dynamic.getUpdateTime();
		dynamicValue.put(DynamicColumns.PHOTO_ID, dynamic.getPhotoId());
		dynamicValue.put(DynamicColumns.LAST_UPDATE_TIME, lastUpdateTime);

		dynamicValue.put(DynamicColumns.ALBUM_ID, dynamic.getAlbumId());
		dynamicValue.put(DynamicColumns.POST_ID, dynamic.getPostId());
		dynamicValue.put(DynamicColumns.TO_ID, dynamic.getmToId());		
		dynamicValue.put(DynamicColumns.CREATE_TIME, dynamic.getmCreateTime());	
		
		// A missing first or last comment is stored as -1.
		if (dynamic.getFirstComment() == null) {
			dynamicValue.put(DynamicColumns.FIRST_COMMENT_ID, -1);
		} else {
			dynamicValue.put(DynamicColumns.FIRST_COMMENT_ID, dynamic
					.getFirstComment().getCommentId());
		}

		if (dynamic.getLastComment() != null) {
			dynamicValue.put(DynamicColumns.LAST_COMMENT_ID, dynamic
					.getLastComment().getCommentId());
		} else {
			dynamicValue.put(DynamicColumns.LAST_COMMENT_ID, -1);
		}
		dynamicValue.put(DynamicColumns.COMMENT_NUM,
				dynamic.getCommentNum());
		dynamicValue.put(DynamicColumns.DYNAMIC_TEXT,
				dynamic.getDynamicText());
		dynamicValue.put(DynamicColumns.LOVE_THIS,
				dynamic.getLoveThis());
		dynamicValue.put(DynamicColumns.THUMB_PIC_URL,
				dynamic.getThumbPicUrl());
		dynamicValue.put(DynamicColumns.PIC_URL,
				dynamic.getLargePicUrl());
		dynamicValue.put(DynamicColumns.PIC_FILE_PATH,
				dynamic.getLargePicFilePath());
		dynamicValue.put(DynamicColumns.THUMB_PIC_FILE_PATH,
				dynamic.getThumbPicFilePath());
		dynamicValue.put(DynamicColumns.DYNAMIC_TYPE,
				dynamic.getDynamicType());
		// The dynamic id is the current time in milliseconds with its first six digits dropped, so
		// a 13-digit value keeps its last seven; two items built in the same millisecond get the
		// same id.
		dynamicValue.put(DynamicColumns.DYNAMIC_ID, String
				.valueOf(System.currentTimeMillis()).substring(6));
		dynamicValue.put(DynamicColumns.STATE,
				dynamic.getState());
		return lastUpdateTime;
	}

	/**
	 * The argument is matched against the photo id column, not the dynamic id; uses mSQLDb as the
	 * caller opened it and does not close it, returning true when any row matches.
	 */
	protected boolean isExists(String dynamicId) {
		Cursor cursor = null;
		try {
			cursor = mSQLDb.query("dynamic_db",
					new String[] { DynamicColumns.DYNAMIC_ID },
					DynamicColumns.PHOTO_ID + "=?",
					new String[] { dynamicId }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				CwLog.e(isLog, LOGTAG, "已经存在这条照片数据,无需添加:" + dynamicId);
				return true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			cursor.close();

		}
		return false;

	}

	/**
	 * 更新Sotart和End
	 */
	private void updateStartAndEnd(long id, int aid) {
		try {
			mStartId = mLocalData.getInt(aid + "photo_start_id",
					Integer.MAX_VALUE);
			mEndId = mLocalData.getInt(aid + "photo_end_id", Integer.MIN_VALUE);

			CwLog.d(isLog, LOGTAG, "[updateStartAndEnd][id=" + id + ",startId="
					+ mStartId + "endId=" + mEndId + "]");

			if (id < mStartId) {
				mStartId = id;
				mLocalData.putLong(aid + "photo_start_id", id);
			}

			if (id > mEndId) {
				mEndId = id;
				mLocalData.putLong(aid + "photo_end_id", id);
			}

		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Reloads only the two time bounds; the read position and the group are left as they are.
	 */
	public void reset() {
		// 读取已保存的最早和最新更新时间
		try {
			mFirstLastUpdateTime = mLocalData.getLong(
					"min_dynamic_update_time", 0);
			mLatestLastUpdateTime = mLocalData.getLong(
					"max_dynamic_update_time", 0);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Deletes rows matching both dynamic id and type; true only when at least one row was removed,
	 * false when none matched or the delete threw.
	 */
	protected boolean deleteDynamicItem(String dynamicId, String dynamicType)
			throws RemoteException {
		Cursor cursor = null;
		try {
			openDBOfRead();
			int deleteResult = mSQLDb.delete("dynamic_db",
					DynamicColumns.DYNAMIC_ID + "=? and "
							+ DynamicColumns.DYNAMIC_TYPE
							+ "=?",
					new String[] { dynamicId, dynamicType });

			if (deleteResult > 0) {
				return true;
			}

		} catch (SQLException e) {
			CwLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeCWDB();
		}
		return false;

	}

	/**
	 * Collects the photo_dynamic_id values of the album's rows in photo_db, then deletes those
	 * rows; returns an empty array when the album has none and null when the query throws.
	 */
	public int[] deletePhotos(String albumId) throws RemoteException {
		int[] mdynamicIDs = null;
		Cursor cursor = null;
		try {
			openDBOfWrite();

			String selection = "photo_aid=?";
			String[] selectionArgs = { albumId };
			String[] columns = { "photo_dynamic_id" };
			String groupBy = null;
			String having = null;
			String orderBy = null;

			cursor = mSQLDb.query(
					"photo_db",
					columns,
					selection,
					selectionArgs,
					groupBy, having, orderBy);
			if (cursor != null) {

				mdynamicIDs = new int[cursor.getCount()];
				int i = 0;
				// A new cursor starts before the first row, so moveToNext alone visits every row.
				while (cursor.moveToNext()) {
					mdynamicIDs[i++] = cursor
							.getInt(cursor
									.getColumnIndex("photo_dynamic_id"));
				}
			}
			// The delete runs even for an empty array; only a null array, where the query did not
			// complete, skips it.
			if (mdynamicIDs != null) {
				mSQLDb.delete("photo_db", "photo_aid = ?",
						selectionArgs);
			}
		} catch (SQLException e) {
			CwLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeCWDB();
		}

		return mdynamicIDs;
	}

	/**
	 * Gathers description and file paths of the album's photos that have a large or a thumbnail
	 * file; the list is null unless at least two rows match, so a single photo gives null.
	 */
	public List<AnimationBean> queryPhotos(AlbumBean abum) {
		if (abum.getmAlbumId().equals("21877")) {
			CwLog.d(true, LOGTAG, abum.toString());
		}
		List<AnimationBean> list = null;
		Cursor cursor = null;
		try {
			openDBOfRead();
			StringBuffer sql = new StringBuffer("select * from ");
			sql.append("dynamic_db").append(" where (")
					.append(DynamicColumns.PIC_FILE_PATH + " is not null or ")
					.append(DynamicColumns.THUMB_PIC_FILE_PATH + " is not null) and ")
					.append(DynamicColumns.ALBUM_ID + "=? and ")
					.append(DynamicColumns.DYNAMIC_TYPE + "=?");
			String sqlStr = sql.toString();
			CwLog.d(true, "[queryPhotos]", sqlStr + " albumId:"
					+ abum.getmAlbumId());
			cursor = mSQLDb.rawQuery(
					sqlStr,
					new String[] { abum.getmAlbumId(),
							"type_photo" });
			if (cursor != null && (cursor.getCount() > 1)) {
				if (cursor.moveToFirst()) {
					list = new LinkedList<AnimationBean>();

					int descIndex = cursor
							.getColumnIndex(DynamicColumns.DYNAMIC_TEXT);
					int largePicIndex = cursor
							.getColumnIndex(DynamicColumns.PIC_FILE_PATH);
					int thumPicIndex = cursor
							.getColumnIndex(DynamicColumns.THUMB_PIC_FILE_PATH);

					do {
						String desc = cursor.getString(descIndex);
						String picLargeFilePath = cursor
								.getString(largePicIndex);
						String picThumFilePath = cursor
								.getString(thumPicIndex);

						AnimationBean animBean = new AnimationBean();
						animBean.setmDescription(desc);
						animBean.setmLargeFile(picLargeFilePath);
						animBean.setmThumFile(picThumFilePath);
						list.add(animBean);

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			cursor.close();
			closeCWDB();
		}
		return list;
	}

	/**
	 * select * returns every column getDynamicsFromCursor reads; only the first matching row is
	 * returned, or null when none match or the query throws.
	 */
	public DynamicItem getOnePhoto(int photoId) {
		DynamicItem dynamic = null;
		Cursor cursor = null;
		try {
			openDBOfRead();
			StringBuffer sql = new StringBuffer("select * from ");
			sql.append("dynamic_db").append(" where ")
					.append(DynamicColumns.DYNAMIC_TYPE + "=? and ")
					.append(DynamicColumns.PHOTO_ID + "=?");
			cursor = mSQLDb.rawQuery(sql.toString(), new String[] {
					"type_photo", String.valueOf(photoId) });

			List<DynamicItem> list = getDynamicsFromCursor(cursor);
			if (list == null || list.size() == 0)
				return dynamic;
			else
				return list.get(0);
		} catch (SQLException e) {
			CwLog.e(e);

		} finally {
			cursor.close();
			closeCWDB();
		}
		return dynamic;
	}

	/**
	 * 是否还有更多的相片组
	 * 
	 * @param albumId
	 * @return
	 */
	public boolean hasMorePhotoGroup(int albumId) {

		if (mCurrentGroupId != -1) {
			mCurrentGroupId = queryNextGroupId(albumId, mCurrentGroupId);
			if (mCurrentGroupId < 0) {

				return false;
			} else {
				return true;
			}
		}
		return false;

	}

	/**
	 * Merges group newGroupId into the nearest higher group of the album; preGroupIdOfServer is
	 * only used for the log message.
	 */
	public boolean synchroPhotoGroupId(int albumId, int preGroupIdOfServer,
			int newGroupId) {

		// Opened here so that queryPreGroupId and queryMaxGroupId with false reuse this
		// connection; the finally block closes it.
		openDBOfWrite();

		try {

			int preGroupId = queryPreGroupId(albumId, newGroupId);
			// Without a higher group the two values are made equal, so the log reports agreement
			// before false is returned.
			if (preGroupId < 0) {
				preGroupIdOfServer = preGroupId;
			}

			if (preGroupIdOfServer == preGroupId) {
				CwLog.d(isLog, LOGTAG, "查询结果 :groupId preGroupId 一致");

			} else {
				CwLog.d(isLog, LOGTAG, "组" + (preGroupId) + " 与 " + "组"
						+ (preGroupIdOfServer) + "不连续");
			}
			if (preGroupId < 0) {
				return false;
			}
			ContentValues values = new ContentValues();
			// Rows of newGroupId are relabelled to the nearest higher group in the same album,
			// which merges the two groups. Nothing is changed when no higher group exists.
			values.put(DynamicColumns.GROUP_ID, preGroupId);
			String whereClause = DynamicColumns.GROUP_ID + "=? and "
					+ DynamicColumns.ALBUM_ID + "=? and "
					+ DynamicColumns.DYNAMIC_TYPE + "=?";

			String[] whereArgs = { String.valueOf(newGroupId),
					String.valueOf(albumId), "type_photo" };

			// False when no row carried newGroupId, even though a higher group exists.
			int updateCount = mSQLDb.update("dynamic_db",
					values, whereClause, whereArgs);
			if (updateCount > 0) {
				// After the merge the highest group id is read again so paging continues from the
				// top group.
				mCurrentGroupId = queryMaxGroupId(albumId, false);
			} else {

				return false;
			}

		} catch (Exception e) {
			CwLog.e(e);
			return false;
		} finally {
			closeCWDB();
		}

		return true;

	}

	/**
	 * Counts the album's photos older than the read position, ignoring group and the photo id
	 * tiebreak; true when the count is above zero.
	 */
	public boolean checkHasMorePhotoData(String mAlbumId) {
		openDBOfRead();
		boolean result = false;
		Cursor cursor = null;
		try {
			String[] columns = { "count(*) as num" };
			String selection = DynamicColumns.ALBUM_ID
					+ "=? and "
					+ DynamicColumns.DYNAMIC_TYPE
					+ "=? and "
					+ DynamicColumns.LAST_UPDATE_TIME + "<?";
			String[] selectionArgs = new String[] {
					mAlbumId,
					"type_photo",
					String.valueOf(mReadLastUpdateTime) };
			cursor = mSQLDb.query("dynamic_db", columns,
					selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int num = cursor.getInt(cursor.getColumnIndex("num"));
				if (num > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			cursor.close();
			closeCWDB();
		}

		return result;
	}

}
