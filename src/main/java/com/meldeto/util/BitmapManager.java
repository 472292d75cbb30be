/*
 * Keeps a cache of downscaled bitmaps keyed by photo id, filled by createThumBitmaps from each
 * DynamicItem's thumbnail file or, failing that, its large picture. getOnBitmap reports a missing,
 * null or recycled entry as absent, which is how createThumBitmaps decides what to rebuild.
 * clearImageViewData points the registered ImageViews at one bitmap and hands every cached bitmap
 * to recycleBitmap while leaving the map entries in place.
 */
package com.meldeto.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.meldeto.ui.Home.DynamicItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class BitmapManager extends ResourceManager{
	boolean isLog=true;
	String LOGTAG="[bitmapmanager]";
	private List<ImageView> mImageViews;
	private Map<Long,Bitmap> mThumBitmaps;
	Queue<String> mFilePaths = new LinkedList<String>();
	public static int maxSize=5;
	public BitmapManager(Resources resources) {
		super(resources);
	}
	
	/**
	 * Created on first use; createThumBitmaps relies on getOnBitmap having called this before it
	 * writes to mThumBitmaps directly.
	 */
	public Map<Long,Bitmap> getThumBitmaps(){
		if(mThumBitmaps==null){
			mThumBitmaps=new HashMap<Long,Bitmap>();
		}
		return mThumBitmaps;
	}
	
	public List<ImageView> getImageViews(){
		if(mImageViews==null){
			mImageViews=new ArrayList<ImageView>();
		}
		return mImageViews;
	}
	
	public Bitmap getOnBitmap(Long photoid){
		Bitmap thumbBitmap=null;
		if(getThumBitmaps().containsKey(photoid)){
			thumbBitmap=getThumBitmaps().get(photoid);
			if(thumbBitmap==null||thumbBitmap.isRecycled()){
				thumbBitmap=null;
			}
		}
		return thumbBitmap;
	}
	
	//所有创建的都是缩小的图片
	public void createThumBitmaps(List<DynamicItem> dynamicItems,final int mScreenW){
		
		for(DynamicItem dynamicItem:dynamicItems){
			long photoid=dynamicItem.getPhotoId();
			Bitmap bitmap=getOnBitmap(photoid);
			//thumbbitmap为null，重新创建
			if(getOnBitmap(photoid)==null||bitmap.isRecycled()){
				File file=new File(dynamicItem.getThumbPicFilePath());//加载缩略图
				if(!file.exists()||!file.isFile()||file.length()==0){//大图
					file=new File(dynamicItem.getLargePicFilePath());
				}
				if(file.exists()&&file.isFile()&&file.length()>0){
					// The sample size grows with the square root of the size in 50 KiB units: an
					// 800 KiB file gives sqrt(16) = 4, while a 100 KiB file gives sqrt(2),
					// truncated to 1.
					int scal = 1;
					if(file.length()>51200){
						scal=(int) Math.sqrt(file.length()/1024/50);
					}
					if(scal<1){
						scal=1;
					}
					bitmap=getBitmapByFile3(file, scal,mScreenW);
					if(bitmap!=null&&!bitmap.isRecycled()){
						mThumBitmaps.put(photoid,bitmap);
					}
				}
			}
		}
		
		CwLog.d(isLog, LOGTAG, "缩略图总数:"+getThumBitmaps().size());
	}
	
	/**
	 * Views are switched to loadBitmap before the cached bitmaps are recycled; the map keys stay,
	 * so lookups must go through getOnBitmap, which treats recycled entries as absent.
	 */
	public void clearImageViewData(Bitmap loadBitmap){
		for(ImageView imageView:getImageViews()){
				imageView.setImageBitmap(loadBitmap);
		}
		getImageViews().clear();
		Set<Map.Entry<Long, Bitmap>> entrys = getThumBitmaps().entrySet();
		Bitmap bitmap;
		for(Map.Entry<Long, Bitmap> entery:entrys){
			bitmap=entery.getValue();
			recycleBitmap(bitmap);
		}
	
	}
	
}
