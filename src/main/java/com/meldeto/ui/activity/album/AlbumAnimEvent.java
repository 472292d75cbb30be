/*
 * Gathers the next animation frame for every album in a range of visible rows and hands the
 * results to a callback. process walks the rows. It reads the two album ids stored for each row
 * and, for each album that has animations, asks its AnimManager for an AnimBean. The beans are
 * collected in a map keyed by album id. Each run moves every manager it touches to its next
 * animation.
 */
package com.meldeto.ui.activity.album;

import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专辑动画数据获取任务
 *
 */
public class AlbumAnimEvent implements IEvent {
	/**
	 * Rows scanned by process: mFirstVisPosition is included, mLastVisPosition is not.
	 */
	int mFirstVisPosition;
	int mLastVisPosition;
	BitmapManager mBitmapManager;
	Map<String, AnimManager> mAnimManagers;
	/**
	 * Maps a row position to album ids; process reads elements 0 and 1, so each array needs at
	 * least two entries.
	 */
	Map<Integer, String[]> mRelation;
	List<AlbumBean> mAlbums;
	int mScreenW;
	ICallBack mCallBack;
	/**
	 * Result map filled by createAnimBean and passed whole to the callback.
	 */
	private Map<String, AnimBean> mAnimSource;
	
	public AlbumAnimEvent(int mFirstVisPosition,int mLastVisPosition,
			BitmapManager bitmapManager,Map<String,AnimManager> animManagers,
			Map<Integer,String[]> relation,ICallBack callBack) {
		super();
		this.mFirstVisPosition = mFirstVisPosition;
		this.mLastVisPosition = mLastVisPosition;
		this.mBitmapManager = bitmapManager;
		this.mAnimManagers = animManagers;
		this.mRelation = relation;
		this.mCallBack = callBack;
		mAnimSource = new HashMap<String, AnimBean>();
	}

	@Override
	public void process() {	
		// Example: first 2 and last 5 handle rows 2, 3 and 4; rows with no entry in mRelation are
		// skipped.
		for(int i=mFirstVisPosition;i<mLastVisPosition;i++){
			CwLog.d(true, "[获取数据ing]", "正在获取第"+(i+1)+"行数据");
			String[] datas = mRelation.get(i);
			if(datas == null){
				continue;
			}
			createAnimBean(datas[0]);
			createAnimBean(datas[1]);
		}
		
		// The callback receives the map even when it is empty, on the thread running process.
		mCallBack.onPostExecute(mAnimSource);

	}
	private void createAnimBean(String albumId){
		// Skips empty ids and albums whose manager is missing or has no animations, so
		// getExeAnimBean is only reached with a non-empty source.
		if(UtilFuncs.isStrNullOrEmpty(albumId) || mAnimManagers == null){
			return;
		}
		AnimManager am = mAnimManagers.get(albumId);
		if (am == null || am.getmAnimationSource() == null ||
				am.getmAnimationSource().size() == 0) {
			return;
		}
		if (am != null) {
			CwLog.d(true, "[获取数据ing]", "相册:"+albumId+"正在准备数据");
			AnimBean animBean = am.getExeAnimBean(mBitmapManager);
			
			if(animBean.getmCurrentMap() == null){
				CwLog.d(true, "[获取数据ing]", "相册:"+albumId+
						"获取到数据current Bitmap:null");
			}else{
				CwLog.d(true, "[获取数据ing]", "相册:"+albumId+
						"获取到数据current Bitmap:"+animBean.getmCurrentMap().toString());
			}
			if(animBean.getmPreBitmap() == null){
				CwLog.d(true, "[获取数据ing]", "相册:"+albumId+
						"获取到数据pre Bitmap:null");
			}else{
				CwLog.d(true, "[获取数据ing]", "相册:"+albumId+
						"获取到数据pre Bitmap:"+animBean.getmPreBitmap().toString());
			}
			
			// A repeated album id replaces its earlier entry.
			mAnimSource.put(albumId, animBean);
		}
	}

	/**
	 * 图片url转文件路径
	 * 
	 * @param url
	 * @return
	 */
	private String url2FilePath(String url) {
		if (url == null)
			return null;
		// Keeps only the text after the last slash, so a URL ending in /photo.jpg maps to
		// photo.jpg inside the local album images directory.
		return SystemInfos.getInstance().getmLocalAlbumImages() + File.separator
				+ url.substring(url.lastIndexOf("/") + 1);
	}




}
