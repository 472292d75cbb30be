/*
 * Serves remote callers' database requests and runs chat-message writes on a dedicated worker
 * thread. Chat inserts and chat state or body updates become ChatDbEvent objects, and remote
 * IDBEvent callbacks are wrapped in IEvent objects. Both are posted as ADD_EVENT messages to a
 * DBHandler bound to the worker's looper. That handler appends each event to mEventList under LOCK
 * and then posts FIRE_EVENT, which runs and clears the whole list. All other methods call
 * CwDataBase directly on the caller's thread, so they are not ordered with the queued writes.
 */
package com.meldeto.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.meldeto.data.CwDataBase;
import com.meldeto.events.IBooleanCallBack;
import com.meldeto.events.IEvent;
import com.meldeto.events.album.IAlbumCallBack;
import com.meldeto.events.album.IAlbumDetailCallBack;
import com.meldeto.events.album.IAlbumDetailTaskCallBack;
import com.meldeto.events.album.IAlbumTaskCallBack;
import com.meldeto.events.album.IMapCallBack;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.CwWorker;
import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.ui.activity.calendar.AnniItem;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.util.ArrayList;
import java.util.List;

public class CwDataBaseProcessor extends IDataBaseProcessor.Stub {

	/**
	 * One-element array that serves as both monitor and busy flag: LOCK[0] is true while a thread
	 * is appending to or draining mEventList, and a waiter is woken with notify when the flag
	 * drops.
	 */
	private static boolean[] LOCK = new boolean[1];

	private CwWorker mWorker;
	private Handler mHandler;

	private List<IEvent> mEventList;
	/**
	 * Static, so every instance shares it. Queued events read it when they run, not when they are
	 * created, so events still queued when destroy nulls it do nothing.
	 */
	private static CwDataBase mDataBase = null;

	private final boolean isLog = true;
	private final String LOGTAG = "[CwDataBaseProcessor]";

	/**
	 * ChatDbEvent.process acts only on insert and update; every other action falls to its default
	 * case and writes nothing.
	 */
	public enum DbAction {
		insert, update, delete, read, insertDraft, updateDraft, deleteDraft, queryBG, saveBG
	}

	/**
	 * Any failure is logged and swallowed, and the fields assigned after the failing step stay
	 * null; for example, if CwDataBase throws, there is no handler or event list.
	 */
	public CwDataBaseProcessor(Context context) {
		try {
			mDataBase = new CwDataBase(context);
			mEventList = new ArrayList<IEvent>();
			mWorker = new CwWorker("DataBaseWorker");
			// Binding the handler to the worker's looper makes handleMessage, and therefore every
			// queued event, run on that thread rather than the caller's.
			mHandler = new DBHandler(mWorker.getLooper());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Quits the worker, then empties the queue under LOCK so it cannot race a drain, then closes
	 * the database. Nulling the static field is seen by every instance.
	 */
	public void destroy() {
		mWorker.quit();
		synchronized (LOCK) {
			mEventList.clear();
		}
		mDataBase.destroy();
		mDataBase = null;
	}

	/**
	 * Closes only the database and leaves the worker and queue in place. Failures, such as a
	 * database that is already null, are logged rather than thrown.
	 */
	public void destory() {
		try {
			mDataBase.destroy();
			mDataBase = null;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void resetChatDb() {
		if (mDataBase != null) {
			mDataBase.resetChatDb();
		} else {
			CwLog.d(isLog, LOGTAG, "mDataBase is null");
		}
	}

	/**
	 * Runs synchronously on the caller's thread, unlike the state and body updates, which are
	 * queued.
	 */
	public boolean updateMsgKeyValue(String key, String value, String msgId) {
		return mDataBase.updateMsgKeyValue(key, value, msgId);
	}

	/**
	 * 修改消息发送状态
	 */
	public boolean updateChatMsgState(String msgId, int status) {
		boolean bret = false;
		// Null or empty ids are turned away here because process treats "" as meaning no id was
		// given.
		if (null == msgId || "".equals(msgId))
			return bret;
		try {
			if (mDataBase != null) {
				// The (id, status) constructor sets mState, so process takes the state branch. The
				// write happens later on the worker thread.
				IEvent event = new ChatDbEvent(DbAction.update, msgId, status);
				addDbEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return bret;
	}

	/**
	 * 插入聊天信息
	 */
	public boolean insertChatMsg(CwMessage cwMsg) {

		boolean bret = false;
		if (cwMsg == null)
			return bret;
		try {
			if (mDataBase != null) {
				IEvent event = new ChatDbEvent(DbAction.insert, cwMsg);
				addDbEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return bret;
	}

	private final int ADD_EVENT = 101;
	private final int FIRE_EVENT = 102;
	private final int READ = 1;

	/**
	 * Only posts the event; the append to mEventList happens on the worker thread, so the caller
	 * returns at once.
	 */
	private void addDbEvent(IEvent event) {
		if (event != null) {
			try {
				Message msg = mHandler.obtainMessage();
				msg.what = ADD_EVENT;
				msg.obj = event;
				msg.sendToTarget();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	// 数据库事件对象
	class ChatDbEvent implements IEvent {
		/**
		 * mMsgId "" and mState -1 are the "unset" markers; process picks its update branch from
		 * the markers that remain.
		 */
		private DbAction mAction;
		private CwMessage mMsg = null;
		private String mMsgId = "";
		private int mState = -1;
		private String mMsgBody;

		ChatDbEvent(DbAction action, CwMessage cwMsg) {
			mAction = action;
			mMsg = cwMsg;
		}

		ChatDbEvent(DbAction action, String msgId, int status) {
			mAction = action;
			mMsgId = msgId;
			mState = status;
		}

		/**
		 * Leaves mState at -1, so process skips the state branch and writes the body instead.
		 */
		ChatDbEvent(DbAction action, String msgId, String msgBody){
			mAction = action;
			mMsgId = msgId;
			mMsgBody = msgBody;
		}
		
		@Override
		public void process() {
			// mDataBase is checked at run time because destroy may have nulled it after this event
			// was queued.
			if (mDataBase == null)
				return;
			try {
				switch (mAction) {
				case insert:
					if (null == mMsg || null == mDataBase)
						return;
					mDataBase.insertChatMessage(mMsg);
					break;
				case update:
					// For example, id "m1" with state 2 calls updateChatMsgState("m1", 2). Id "m1"
					// with body "hi" and state -1 calls updateChatMsgBody("m1", "hi").
					if (!"".equals(mMsgId)
							&& mState != -1) {
						mDataBase.updateChatMsgState(mMsgId, mState);
					}else if(!"".equals(mMsgId) && !"".equals(mMsgBody)){
						mDataBase.updateChatMsgBody(mMsgId, mMsgBody);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

	}

	/**
	 * Synchronous. Returns false for a null event, a null database or a thrown exception;
	 * otherwise it returns CwDataBase's result.
	 */
	@Override
	public boolean insertPlan(EventItem event) {
		boolean bret = false;
		if (event == null) {
			return bret;
		}
		try {
			if (mDataBase != null) {
				bret = mDataBase.insertPlan(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return bret;
	}

	/**
	 * 初始化聊天记录
	 */
	@Override
	public List<CwMessage> initChatHistory() {
		// resetChatDb runs before the first read, so paging starts from the position CwDataBase
		// resets to.
		resetChatDb();
		return getChatMsgPreviousPage();
	}

	/**
	 * 取前一页的聊天消息
	 */
	@Override
	public List<CwMessage> getChatMsgPreviousPage() {
		// Keeps reading pages until at least 30 messages are gathered or hasReadToFirstMsg is
		// true. Each further page is inserted at index 0, ahead of those already gathered. With
		// pages of 12 the count goes 12, 24, 36, then stops, so more than 30 can be returned. The
		// result is null if no page returned anything.
		List<CwMessage> result = mDataBase.getChatMsgCurrentPage();
		while (!mDataBase.hasReadToFirstMsg()
				&& (result == null || result.size() < 30)) {
			List<CwMessage> previous = mDataBase.getChatMsgCurrentPage();
			if (previous != null) {
				if (result == null) {
					result = previous;
				} else {
					result.addAll(0, previous);
				}
			}
		}
		return result;
	}

	/**
	 * 查询日程
	 */
	@Override
	public EventItem getEventById(String id) {
		EventItem result = null;
		try {
			if (mDataBase != null) {
				result = mDataBase.getEventById(id);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	@Override
	public List<EventItem> getAllEvents(long rightnow) {
		// Starts as an empty list, so a null database or an exception yields an empty list.
		List<EventItem> result = new ArrayList<EventItem>();
		try {
			if (mDataBase != null) {
				result = mDataBase.getAllEvents(rightnow);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	/**
	 * Runs on the worker looper. ADD_EVENT appends an event and then posts FIRE_EVENT; FIRE_EVENT
	 * drains the list.
	 */
	class DBHandler extends Handler {
		public DBHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				int what = msg.what;
				switch (what) {
				case ADD_EVENT:
					processAddEvent(msg);
					break;
				case FIRE_EVENT:
					processFireEvent();
					break;
				}
			}
			super.handleMessage(msg);
		}

		/**
		 * Several ADD_EVENT messages can be handled before their FIRE_EVENTs, so one drain may run
		 * several events and the later FIRE_EVENTs may find the list empty.
		 */
		private void processAddEvent(Message msg) {
			IEvent event = (IEvent) msg.obj;
			if (event != null) {
				synchronized (LOCK) {
					try {
						if (LOCK[0])
							LOCK.wait();
						LOCK[0] = true;
						mEventList.add(event);
						LOCK[0] = false;
						LOCK.notify();
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
				// Posted only after the append, so the event is already in the list when this
				// FIRE_EVENT is handled.
				Message fireMsg = mHandler.obtainMessage();
				fireMsg.what = FIRE_EVENT;
				fireMsg.sendToTarget();
			}
		}

		/**
		 * Runs the queued events in the order they were added, then clears the list, all while
		 * holding LOCK.
		 */
		private void processFireEvent() {
			synchronized (LOCK) {
				if (LOCK[0]) {
					try {
						LOCK.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				LOCK[0] = true;
				// Each event's failure is logged separately, so one throwing event does not stop
				// the rest of the batch.
				for (IEvent event : mEventList) {
					try {
						event.process();
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
				// Clearing after the loop means each event in this batch runs once; destroy's
				// clear waits on LOCK until the batch ends.
				mEventList.clear();
				LOCK[0] = false;
				LOCK.notify();
			}
		}

	}

	public void resetLetterDb() {
		mDataBase.resetLetterDb();
	}

	/**
	 * Wraps the remote event so that its onEvent receives this processor and runs on the worker
	 * thread, in queue order with the chat writes. A RemoteException is printed, not rethrown, so
	 * the rest of the batch still runs.
	 */
	public void addDBEvent(final IDBEvent event) {
		try {
			Message msg = mHandler.obtainMessage();
			msg.what = ADD_EVENT;
			IEvent dataBaseEvent = new IEvent() {
				@Override
				public void process() {
					try {
						event.onEvent(CwDataBaseProcessor.this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			msg.obj = dataBaseEvent;
			msg.sendToTarget();

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public boolean deleteChatMsg(String msgid) throws RemoteException {
		// The deletes run directly, not through the queue, so they are not ordered with chat
		// writes that are still queued.
		return mDataBase.delteChatMsg(msgid);
	}

	@Override
	public boolean deleteAllChatMsg() throws RemoteException {
		return mDataBase.deleteAllChatMsg();
	}

	@Override
	public boolean deleteChatMsgList(List<String> msgIds)
			throws RemoteException {
		return mDataBase.delteChatMsgList(msgIds);
	}

	// 查看相册
	@Override
	public void getAlbumsFromLocal(String ownerid, IAlbumCallBack albumBack)
			throws RemoteException {
		// The album methods pass the callback on to CwDataBase, which delivers the results itself.
		mDataBase.getAlbums(ownerid, albumBack);
	}

	// 插入相册信息
	@Override
	public void insertAlbums(List<AlbumBean> mRemoteAlbums,
			IAlbumCallBack albumCallBack) throws RemoteException {
		mDataBase.insertAlbums(mRemoteAlbums, albumCallBack);
	}

	// 查看相册detail
	@Override
	public void getPhotosFromLocal(IAlbumDetailCallBack albDetailCallBack,
			int albumId, long startId, int limit) throws RemoteException {

		// Reads up to limit photo items of albumId starting from startId. If the callback is null,
		// the result is discarded.
		List<DynamicItem> result = mDataBase.getDynamicDataBase()
				.readPhotoDynamicItems(startId, limit, albumId);

		if (albDetailCallBack != null) {
			albDetailCallBack.onPostExecute(result);
		}
	}

	// 插入照片
	@Override
	public void insertPhotos(List<DynamicItem> photos,
			final IAlbumDetailCallBack callBack) throws RemoteException {
		// The callback receives the same list that was passed in, whatever insertDynamicList
		// returned.
		insertDynamicList(photos);
		callBack.onPostExecute(photos);
	}

	// 删除照片
	@Override
	public void delPhoto(String photoId, IAlbumDetailTaskCallBack callBack)
			throws RemoteException {
		mDataBase.deletePhoto(photoId, callBack);
	}

	@Override
	public void modifyAlbumName(String ownerid, String newAlbum,
			IAlbumDetailTaskCallBack callBack) throws RemoteException {
		mDataBase.modifyAlbumName(ownerid, newAlbum, callBack);
	}

	@Override
	public void deleteAlbum(String ownerid, IAlbumTaskCallBack callBack)
			throws RemoteException {
		mDataBase.deleteAlbum(ownerid, callBack);
	}

	// 修改聊天信息内容
	public void updateChatMsgBody(String msgId, String str) {
		// Empty ids and bodies are turned away here; process checks the body against "" again
		// before it writes.
		if(null == msgId || "".equals(msgId) || "".equals(str)){
			return;
		}
		
		try {
			if (mDataBase != null) {
				// The (id, body) constructor leaves mState at -1, so process takes the body
				// branch.
				IEvent event = new ChatDbEvent(DbAction.update, msgId, str);
				addDbEvent(event);
			}
 		} catch (Exception ex) {
			CwLog.e(ex);
		}
	}

	@Override
	public void checkHasMoreAlbumData(String orgStr,
			IAlbumTaskCallBack albumCallBack) throws RemoteException {
		String result = mDataBase.checkHasMoreAlbumData(orgStr);
		CwLog.d(isLog, LOGTAG, "checkHasMoreAlbumData result:" + result);
		albumCallBack.onPostExecute(result);
	}

	@Override
	public void updateCountInAlbum(String albumId, int count,
			IBooleanCallBack callBack) throws RemoteException {
		// An empty album id reports false through the callback without reaching the database.
		if (UtilFuncs.isStrNullOrEmpty(albumId)) {
			callBack.onPostExecute(false);
			return;
		}
		boolean result = mDataBase.updateCountInAlbum(albumId, count);
		CwLog.d(isLog, LOGTAG, "updateCountInAlbum result:" + result);
		callBack.onPostExecute(result);
	}

	@Override
	public List<DynamicItem> getDynamicList() {

		List<DynamicItem> result = new ArrayList<DynamicItem>();
		// The paging position lives in the dynamic database: resetDynamicReadState rewinds it and
		// hasMoreDynamic reports whether more remain.
		result = mDataBase.getDynamicDataBase().readCurrentPageDynamics();

		return result;
	}

	@Override
	public DynamicItem getDynamicItemByID(String dynamicId) {
		DynamicItem item = mDataBase.getDynamicDataBase().getDynamicItemByID(
				dynamicId);
		return item;
	}

	@Override
	public boolean updateDynamicItem(DynamicItem item) {
		boolean result = false;
		if (item != null) {
			if (mDataBase != null) {
				result = mDataBase.getDynamicDataBase().updateDynamic(item);
			}
		}
		return result;
	}

	@Override
	public boolean insertDynamicList(List<DynamicItem> dynamicList) {

		boolean result = false;
		// Stops at the first failed insert, and items inserted before it stay stored. With three
		// items where the second fails, the first is kept, the third is skipped and the method
		// returns false. A null or empty list returns false.
		if (dynamicList != null && dynamicList.size() > 0) {
			result = true;
			for (DynamicItem item : dynamicList) {
				if (result) {
					result = mDataBase.getDynamicDataBase().insertDynamic(item);
				} else
					break;
			}
		}
		return result;
	}

	@Override
	public boolean hasMoreDynamic() {
		return mDataBase.getDynamicDataBase().hasMore();
	}

	@Override
	public void resetDynamicReadState() {
		mDataBase.getDynamicDataBase().reset();
	}

	@Override
	public boolean insertDynamic(DynamicItem item) {
		boolean result = false;
		if (item != null) {
			result = mDataBase.getDynamicDataBase().insertDynamic(item);
		}
		return result;
	}

	@Override
	public boolean checkHasMorePhotoData(String orgStr) throws RemoteException {

		return mDataBase.checkHasMorePhotoData(orgStr);
	}

	@Override
	public void queryFirAndLastComment(int photoId, IAlbumCallBack albumCallBack)
			throws RemoteException {
	}

	@Override
	public List<DynamicComment> getCommentsOfDynamic(String dynamicId,
			String startId, String pageSize) {

		return mDataBase.getDynamicDataBase().getCommentsOfDynamic(dynamicId,
				startId, pageSize);
	}

	@Override
	public boolean insertDynamicComment(DynamicComment comment) {

		return mDataBase.getDynamicDataBase().insertComment(comment);

	}

	@Override
	public boolean insertCommentList(List<DynamicComment> commentList) {
		return mDataBase.getDynamicDataBase().insertCommentList(commentList);
	}

	@Override
	public List<EventItem> getDateDynamic(long time) {
		// Each dynamic is converted with ConvertDynamicToDate, and items it returns null for are
		// dropped. A null list from the database yields null, not an empty list.
		List<DynamicItem> dynamicList = mDataBase.getDynamicDataBase()
				.getDateDynamic(time);
		if (dynamicList != null) {
			List<EventItem> items = new ArrayList<EventItem>();
			for (int i = 0; i < dynamicList.size(); ++i) {
				EventItem item = EventItem.ConvertDynamicToDate(dynamicList
						.get(i));
				if (item != null) {
					items.add(item);
				}
			}

			return items;
		}
		return null;
	}

	@Override
	public void queryAnim(List<AlbumBean> albums, IMapCallBack callback)
			throws RemoteException {
		mDataBase.queryAnim(albums, callback);
	}

	@Override
	public void updatePhotoFilePath(int dbid, String file_path, boolean isLarge)
			throws RemoteException {
		mDataBase.updatePhotoFilePath(dbid, file_path, isLarge);
	}

	@Override
	public void modifyAlbumCoverFilePath(String stringId, String file_path)
			throws RemoteException {
		mDataBase.modifyAlbumCoverFilePath(stringId, file_path);
	}

	@Override
	public void resetPhotoDb(int uid) throws RemoteException {

		mDataBase.resetPhotoDataBase(uid);
	}

	@Override
	public boolean hasMorePhotoGroup(int uid) throws RemoteException {

		return mDataBase.hasMorePhotoGroup(uid);
	}

	// 同步组信息
	@Override
	public boolean synchroPhotoGroupId(int uid, int user_id, int group_id)
			throws RemoteException {

		return mDataBase.synchroPhotoGroupId(uid, user_id, group_id);
	}

	// 插入相片数据
	@Override
	public void insertPhotosForFix(List<DynamicItem> photos)
			throws RemoteException {
		mDataBase.insertPhotosForFix(photos);
	}

	@Override
	public void resetLetterDb(int user_id) throws RemoteException {

		mDataBase.resetLetterDb();
	}

	@Override
	public List<DynamicItem> getLetters() throws RemoteException {
		return mDataBase.getCurrentPageLetter();
	}

	/**
	 * 插入提醒
	 */
	@Override
	public boolean insertLetters(List<DynamicItem> items)
			throws RemoteException {
		// Goes through insertDynamicList, so the same stop-at-first-failure rule applies.
		return insertDynamicList(items);
	}

	/**
	 * 插入提醒
	 */
	@Override
	public boolean insertOneLetter(DynamicItem item, boolean isUnread)
			throws RemoteException {
		// Stored through the dynamic database, the same way insertDynamic stores an item.
		return mDataBase.getDynamicDataBase().insertDynamic(item);
	}

	/**
	 * 删除提醒
	 * 
	 * @throws RemoteException
	 */
	@Override
	public boolean deleteOneLetter(String id) throws RemoteException {
		return mDataBase.deleteOneLetter(id);
	}

	/**
	 * 是否有更多
	 * 
	 * @throws RemoteException
	 */
	@Override
	public boolean hasMoreLetterGroup() throws RemoteException {
		return mDataBase.hasMoreLetterGroup();
	}

	/**
	 * 同步GID
	 * 
	 * @throws RemoteException
	 */
	@Override
	public boolean synchroLetterGroupId(int user_id, int group_id)
			throws RemoteException {
		return mDataBase.synchroLetterGroupId(user_id, group_id);
	}

	@Override
	public List<DynamicItem> readDynamicItems(long beforeId, int count, String type) {
	
		return mDataBase.readDynamicItems(beforeId, count, type);
	}

	/**
	 * 查询是否有更多提醒数据
	 */
	@Override
	public boolean checkHasMoreLetterData() throws RemoteException {

		return mDataBase.checkHasMoreLetterData();

	}

	// 查询日期信息
	@Override
	public DynamicItem queryDateInfo(String dateey) throws RemoteException {

		return mDataBase.queryDateInfo(dateey);
	}

	@Override
	public boolean deleteDynamicItem(long dynamicID) throws RemoteException {
		return mDataBase.deleteDynamicItem(dynamicID);
	}

	@Override
	public boolean insertAnniItem(AnniItem item) {
		return mDataBase.insertAnniItem(item);
	}

	@Override
	public List<AnniItem> getAnniOnDay(String today) {
		return mDataBase.getAnniOnDay(today);
	}

	@Override
	public long getMaxDynamicId() {
		return mDataBase.getDynamicDataBase().getMaxDynamicId();
	}

	@Override
	public int getUnreadMessageCount() {
		return mDataBase.getUnreadMessageCount();
	}

}
