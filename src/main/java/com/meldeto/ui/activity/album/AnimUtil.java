/*
 * Builds one animation manager per album id and fills each with that album's animations, fetched
 * through the remote service. initSource stores the albums and the main-thread callback, creates
 * the managers, then posts a QueryAnimEvent to the service's database event queue. When the
 * database side answers, the inner callback swaps in the returned id-to-animations map and hands
 * each list to the manager with the same id. It then passes the manager map to the main callback.
 * The managers must exist before the answer arrives, and initSource ensures this by filling them
 * before it posts the event.
 */
package com.meldeto.ui.activity.album;

import android.os.RemoteException;

import com.meldeto.events.ICallBack;
import com.meldeto.events.album.MapCallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.util.CwLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 动画的存在初始化，该类会与存在在主线程内，其会存放同一相册下的动画相关属性
 */
public class AnimUtil {
	/** 动画与相册id的映射集合 */
	private Map<String, List<AnimationBean>> mAnimSource;
	/** 动画管理器与相册id的映射集合 */
	private Map<String, AnimManager> mAnimManagers;
	/** 数据源 */
	private List<AlbumBean> mDataSource;
	/** cw 服务接口实现类 */
	private ICwFacade mCwFacade;
	/** 主线程的回调 */
	private ICallBack mMainCallBack;

	public AnimUtil(ICwFacade mICwFacade) {
		this.mCwFacade = mICwFacade;
	}

	/**
	 * 获取同一相册下的动画集合的映射
	 * 
	 * @return
	 */
	public Map<String, List<AnimationBean>> getSource() {
		// Created lazily so callers get a map before any query has answered; a later answer
		// replaces this instance rather than filling it.
		if (mAnimSource == null) {
			mAnimSource = new HashMap<String, List<AnimationBean>>();
		}
		return mAnimSource;
	}

	/**
	 * 获取动画管理器集合
	 * 
	 * @return
	 */
	public Map<String, AnimManager> getAnimManagers() {
		if (mAnimManagers == null) {
			mAnimManagers = new HashMap<String, AnimManager>();
		}
		return mAnimManagers;
	}

	/**
	 * 加入相册数据源
	 * 
	 * @param source
	 *            ，相册数据源
	 * @param mCallBack
	 *            ,封装本类中获取数据源后的数据与主线程的回调
	 * @return
	 */
	public boolean initSource(List<AlbumBean> source, ICallBack mCallBack) {
		this.mDataSource = source;
		this.mMainCallBack = mCallBack;
		if (mDataSource == null || mDataSource.size() == 0) {
			return false;
		} else {
			// A fresh map on every call drops managers from earlier sources; an album id listed
			// twice keeps only the last album's manager.
			mAnimManagers = new HashMap<String, AnimManager>();
			for (AlbumBean bean : mDataSource) {
				AnimManager mAnimManager = new AnimManager();
				mAnimManager.setmAlbum(bean);
				mAnimManagers.put(bean.getmAlbumId(), mAnimManager);
			}
			// 获取动画相关属性的事件
			IDBEvent mIDBEvent = new QueryAnimEvent(mDataSource);
			try {
				// 添加事件到事件队列中
				mCwFacade.addDBEvent(mIDBEvent);
				// True only means the event was queued; the animations arrive later through the
				// main callback.
				return true;
			} catch (RemoteException e) {
				CwLog.e(e);
			}
			return false;
		}
	}

	/**
	 * 
	 * 查询同一相册的动画的相关信息的事件，利用Aidl
	 * 
	 * 
	 */
	public class QueryAnimEvent extends IDBEvent.Stub {
		/** 数据源对象 */
		private List<AlbumBean> mAlbums;

		// 有参构造
		public QueryAnimEvent(List<AlbumBean> albums) {
			this.mAlbums = albums;
		}

		@Override
		public void onEvent(IDataBaseProcessor mIDataBaseProcessor)
				throws RemoteException {
			// 获取动画相关属性的业务层后的回调接口
			final ICallBack queryCallBack = new ICallBack() {

				@SuppressWarnings("unchecked")
				@Override
				public void onPostExecute(Object value) {
					// 封装到映射集合中
					if (value != null) {
						// The previous map is emptied before the reference is replaced, so anyone
						// still holding it sees it empty.
						if (mAnimSource != null) {
							mAnimSource.clear();
						}
						mAnimSource = ((Map<String, List<AnimationBean>>) value);
						// 若此时动画集合的映射为空，则立即返回空的事件给主线程中的Handler
						if (mAnimSource == null) {
							if (mMainCallBack != null) {
								mMainCallBack.onPostExecute(null);
							}
						}
						Set<Map.Entry<String, List<AnimationBean>>> entrys = mAnimSource
								.entrySet();
						for (Map.Entry<String, List<AnimationBean>> entry : entrys) {
							String id = entry.getKey();
							List<AnimationBean> mAnims = entry.getValue();
							// Ids in the answer with no matching album are skipped, and albums
							// missing from the answer get no animation list from this call.
							if (mAnimManagers.containsKey(id)) {
								AnimManager mAnimManager = mAnimManagers
										.get(id);
								mAnimManager.setmAnimationSource(mAnims);
							}
						}
						if (mMainCallBack != null) {
							// 此时返回的为动画相关属性的数据集映射
							mMainCallBack.onPostExecute(mAnimManagers);
						}
					}
				}
			};
			// 将回调封装为MapCallBack，用于从业务层到主线程之间的数据传递
			MapCallBack queryCallBack2 = new MapCallBack(queryCallBack);
			// 调用业务层的方法获取动画
			mIDataBaseProcessor.queryAnim(mAlbums, queryCallBack2);
		}
	}
}
