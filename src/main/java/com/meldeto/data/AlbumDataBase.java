/*
 * Local SQLite store for album rows in table album_db, reached through a helper that the public
 * methods open per call and close afterwards. getAlbums pages through rows in descending album_id
 * order, eight at a time, using an id passed by the caller as the exclusive upper bound.
 * insertAlbums replaces each incoming album by deleting any row with its id before inserting it.
 * It also derives a local cover file path from the cover URL and records the largest numeric album
 * id seen in LocalData under 'album_end_id'. The other methods update or read single columns by
 * album_id.
 */
package com.meldeto.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import com.meldeto.events.album.IAlbumDetailTaskCallBack;
import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlbumDataBase {

	private boolean isLog = true;
	private String logTag = "[AlbumDataBase]";

	/**
	 * mSQLDb is usable only between an open call and closeCWDB, which sets it to null, so no
	 * method can keep it across calls.
	 */
	protected CwDataBase.CWSQLHelper mSQLHelper;
	protected SQLiteDatabase mSQLDb = null;
	private final int ONE_PAGE_SIZE = 8;
	private LocalData mLocalData;
	/**
	 * Highest album id inserted so far; it is loaded at construction and kept in step with
	 * LocalData by updateStartAndEnd.
	 */
	private int mEndId;

	public AlbumDataBase(CwDataBase.CWSQLHelper cwsqlHelper) {
		try {
			this.mSQLHelper = cwsqlHelper;
			mLocalData = LocalData.getInstance();
			mEndId = mLocalData.getInt("album_end_id", 0);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Errors from the helper are logged here instead of thrown, which leaves mSQLDb as it was.
	 */
	private void openDBOfWrite() throws SQLException {
		try {
			mSQLDb = mSQLHelper.getWritableDatabase();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void openDBOfRead() throws SQLException {
		try {
			mSQLDb = mSQLHelper.getReadableDatabase();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void closeCWDB() {
		try {
			// Closing the helper closes the shared database object, so mSQLDb is cleared and the
			// next call reopens it.
			mSQLHelper.close();
			mSQLDb = null;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 返回album_id小于startId的一页相册（按album_id降序），startId为空时从最大值开始
	 */
	public List<AlbumBean> getAlbums(String startId) {
		List<AlbumBean> albums = null;
		String table = "album_db";
		String[] columns = { "album_id",
				"album_subject",
				"album_description",
				"album_create_time",
				"album_photonum",
				"album_cover",
				"album_cover_file", };
		// Strict less-than: passing the last id of one page yields the next page without repeating
		// that row.
		String selection = DynamicDataBase.DynamicColumns.ALBUM_ID + "<?";
		// A null or empty startId becomes Integer.MAX_VALUE, so the first page starts from the
		// largest ids.
		String[] selectionArgs = { UtilFuncs.isStrNullOrEmpty(startId) ? String
				.valueOf(Integer.MAX_VALUE) : startId };
		String groupBy = null;
		String having = null;
		String orderBy = "album_id" + " desc";
		String limit = String.valueOf(ONE_PAGE_SIZE);
		try {
			openDBOfRead();
			Cursor despCursor = null;
			despCursor = mSQLDb.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
			// Yields null rather than an empty list when no rows match or the query throws
			// SQLException.
			albums = getAlbumsFromCursor(despCursor);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeCWDB();
		}
		return albums;
	}

	private List<AlbumBean> getAlbumsFromCursor(Cursor cursor) {
		List<AlbumBean> albums = null;
		try {
			if (cursor == null || cursor == null) {
				return albums;
			}
			// A false moveToFirst means no rows, which leaves albums null.
			if (cursor.moveToFirst()) {
				albums = new ArrayList<AlbumBean>();
				String albumId, subject, cover, coverFile, description, createTime;
				int photoCount;
				// Column indexes are looked up once, before the row loop.
				int albumIdIndex = cursor
						.getColumnIndex("album_id");
				int subjectIndex = cursor
						.getColumnIndex("album_subject");
				int descriptionIndex = cursor
						.getColumnIndex("album_description");
				int createTimeIndex = cursor
						.getColumnIndex("album_create_time");
				int photoCountIndex = cursor
						.getColumnIndex("album_photonum");
				int coverIndex = cursor
						.getColumnIndex("album_cover");
				int coverFileIndex = cursor
						.getColumnIndex("album_cover_file");
				do {
					albumId = cursor.getString(albumIdIndex);
					subject = cursor.getString(subjectIndex);
					description = cursor.getString(descriptionIndex);
					createTime = cursor.getString(createTimeIndex);
					photoCount = cursor.getInt(photoCountIndex);
					cover = cursor.getString(coverIndex);
					coverFile = cursor.getString(coverFileIndex);
					// The last two constructor arguments are null for rows read from this table.
					AlbumBean a = new AlbumBean(albumId, subject, description,
							createTime, cover, coverFile, photoCount, null,
							null);
					CwLog.d(isLog, logTag, "read a album from db: ["
							+ a.toString() + "]");
					albums.add(a);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CwLog.e(e);
		} finally {
			// The cursor is closed here, so callers must not use it afterwards.
			cursor.close();
		}
		return albums;
	}

	public boolean insertAlbums(List mRemoteAlbums) {
		// Unchecked cast: elements must be AlbumBean, or the loop's it.next() assignment throws
		// ClassCastException.
		List<AlbumBean> albums = mRemoteAlbums;
		if (albums != null && albums.size() > 0) {
			Iterator<AlbumBean> it = albums.iterator();
			while (it.hasNext()) {
				AlbumBean album = it.next();
				try {
					// Deleting first makes the insert act as a replace, so syncing the same album
					// again does not duplicate its row.
					deleteAlbum(album.getmAlbumId());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The end id advances before the insert, so it moves even if that insert then
				// fails.
				updateStartAndEnd(album.getmAlbumId());// 更新结束id
				try {
					openDBOfWrite();
					ContentValues cv = new ContentValues();
					cv.put("album_id", album.getmAlbumId());
					cv.put("album_cover",
							album.getmCover());
					// The file name is the text after the last '/' of the cover URL, so
					// '.../img/abc.jpg' gives 'abc.jpg'. If that is empty or shorter than three
					// characters, a name is built from the current time. A null cover throws here
					// and ends the whole call with false.
					String file = album.getmCover().substring(album.getmCover().lastIndexOf("/") + 1);
					if(UtilFuncs.isStrNullOrEmpty(file) || file.length()<3){
						file = "cw_"+System.currentTimeMillis()+".jpg";
					}
					String d = SystemInfos.getInstance().getmLocalAlbumImages()
							+ File.separator + file;
					cv.put("album_cover_file", d);
					cv.put("album_create_time",
							album.getmCreatetime());
					cv.put("album_description",
							album.getmDescription());
					cv.put("album_photonum",
							album.getmPhotoCount());
					cv.put("album_subject",
							album.getmSubject());
					mSQLDb.insert("album_db", null, cv);
				} catch (Exception e) {
					e.printStackTrace();
					// One failure stops the loop; albums inserted before it stay in the table.
					return false;
				} finally {
					closeCWDB();
				}
			}
			return true;
		}
		// Null or empty input returns false.
		return false;
	}

	private void updateStartAndEnd(String remoteId) {
		try {
			// A non-numeric id throws NumberFormatException, which is logged and leaves the end id
			// unchanged.
			int remoteIdInt = Integer.parseInt(remoteId);

			// The value only ever increases: with an end id of 40, an incoming 35 keeps 40 and an
			// incoming 52 stores 52.
			if (remoteIdInt > mEndId) {
				mEndId = remoteIdInt;
				mLocalData.putInt("album_end_id", remoteIdInt);
				CwLog.d(isLog, logTag, "AlbumDB updateStartAndEnd endId:"
						+ mEndId);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void modifyAlbumName(String albId, String newName,
			IAlbumDetailTaskCallBack cb) throws RemoteException {
		try {
			openDBOfWrite();
			ContentValues values = new ContentValues();
			values.put("album_subject", newName);
			int updateCount = mSQLDb.update("album_db", values,
					"album_id" + "=?",
					new String[] { albId });
			// The callback gets the new name when at least one row matched, and null otherwise; a
			// SQLException also reports null.
			if (updateCount > 0) {
				cb.onPostExecute(newName);
			} else {
				cb.onPostExecute(null);
			}
		} catch (SQLException e) {
			CwLog.e(e);
			cb.onPostExecute(null);
		} finally {
			closeCWDB();
		}
	}

	public int deleteAlbum(String albId) throws RemoteException {
		int result = 0;
		try {
			openDBOfWrite();
			mSQLDb.delete("album_db", "album_id"
					+ "=?", new String[] { albId });
		} catch (SQLException e) {
			CwLog.e(e);
		} finally {
			closeCWDB();
		}
		return result;
	}

	public boolean updateAlbum(String albumId) {
		boolean success = true;
		try {
			openDBOfWrite();
			ContentValues values = new ContentValues();
			// Resets the album to a photo count of 0 and a blank cover; returns false when no row
			// has this id.
			values.put("album_photonum", "0");
			values.put("album_cover", "");
			int updateCount = mSQLDb.update("album_db", values,
					"album_id" + "=?",
					new String[] { albumId });
			if (updateCount <= 0) {
				success = false;
			}
		} catch (SQLException e) {
			success = false;
			CwLog.e(e);
		} finally {
			closeCWDB();
		}
		return success;
	}

	/**
	 * 查询相册表中最小的albumId，没有结果时返回-1
	 */
	public int queryMinAlbumId() {
		int id = -1;
		int albumId_index = -1;
		StringBuffer sbQueryMax = new StringBuffer(
				"select min(album_id) as minId from ");
		sbQueryMax.append("album_db");
		try {
			openDBOfRead();
			Cursor cursor = mSQLDb.rawQuery(sbQueryMax.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				albumId_index = cursor.getColumnIndex("minId");
				// MIN over an empty table returns one row holding NULL, which keeps the -1
				// default.
				if (!cursor.isNull(albumId_index)) {
					id = cursor.getInt(albumId_index);
				}
			}
			cursor.close();
			closeCWDB();
		} catch (SQLException e) {
			CwLog.e(e);
		}
		return id;
	}

	public boolean updateCountInAlbum(String albumId, int count) {
		boolean success = true;
		try {
			openDBOfWrite();
			ContentValues values = new ContentValues();
			values.put("album_photonum", count);
			// A count of zero also blanks the cover, as updateAlbum does.
			if (count == 0) {
				values.put("album_cover", "");
			}
			int updateCount = mSQLDb.update("album_db", values,
					"album_id" + "=?",
					new String[] { albumId });
			if (updateCount <= 0) {
				success = false;
			}
		} catch (Exception e) {
			CwLog.e(e);
			success = false;
		} finally {
			closeCWDB();
		}
		return success;
	}

	public void modifyAlbumCoverFilePath(String albId,
			String newcoverFile) {
		try {
			openDBOfWrite();
			ContentValues values = new ContentValues();
			values.put("album_cover_file",
					newcoverFile);
			// The affected-row count is not checked, so an unknown id changes nothing and reports
			// nothing.
			mSQLDb.update("album_db", values,
					"album_id" + "=?",
					new String[] { albId });
		} catch (SQLException e) {
			CwLog.e(e);
		} finally {
			closeCWDB();
		}
	}
}
