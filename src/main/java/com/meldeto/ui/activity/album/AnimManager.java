/*
 * Rotates through one album's list of animations. getExeAnimBean advances to the next entry, makes
 * the previous current entry the new previous one, and loads both images as bitmaps, scaled down
 * by file size. When no animation has been shown yet, the previous image falls back to the album
 * cover's local file. Each call changes the index, the previous and current entries, and the
 * album's animation file path.
 */
package com.meldeto.ui.activity.album;

import android.graphics.Bitmap;

import com.meldeto.data.SystemInfos;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 单个相册动画记录管理类
 *
 */
public class AnimManager {
	/**
	 * Starts at 0, but getmIndex increments before returning, so with two or more entries the
	 * first animation used is at index 1.
	 */
	private int mIndex=0;
	private AlbumBean mAlbum;
	private List<AnimationBean> mAnimationSource;	//保存动画对应照片
	private AnimationBean mPreAnim;	//上一个使用的动画
	private AnimationBean mCurrentAnim;	//当前正在使用的动画
	
	/**
	 * 取下一个动画的下标,超出范围后回到0
	 * @return
	 */
	public int getmIndex() {
		// Example with three entries: successive calls return 1, 2, 0, 1. With one entry, 1
		// exceeds 0 and resets, so the result is always 0.
		mIndex++;
		if(mAnimationSource != null && 
				mAnimationSource.size() > 0 && 
				mIndex > mAnimationSource.size() -1){
			mIndex = 0;
		}
		return mIndex;
	}

	public void setmIndex(int mIndex) {
		this.mIndex = mIndex;
	}

	/**
	 * 获取上一个使用的动画,没有时使用相册封面
	 * @return
	 */
	public AnimationBean getmPreAnim() {
		// With no previous animation, one is built from the cover: the part of the cover URL after
		// the last slash, inside the local album images directory.
		if(mPreAnim == null){
			if(mAlbum == null){
				return null;
			}
			mPreAnim = new AnimationBean();
			mPreAnim.setmThumFile(SystemInfos.getInstance().getmLocalAlbumImages()
					+File.separator+mAlbum.getmCover().substring(
							mAlbum.getmCover().lastIndexOf("/")+1));
		}
		return mPreAnim;
	}
	
	/**
	 * 将当前动画记为上一个动画
	 */
	public void clearCurrentAnim(){
		if(mCurrentAnim != null){
			// mCurrentAnim stays set; getCurrentAnim overwrites it right after this call.
			mPreAnim = mCurrentAnim;
		}
	}

	/**
	 * 获取当前要执行的动画
	 * @return 
	 */
	public AnimationBean getCurrentAnim() {
		clearCurrentAnim();
		// Fails on an empty or unset source; createAnimBean checks the size before calling.
		mCurrentAnim = mAnimationSource.get(getmIndex());
		return mCurrentAnim;
	}

	public AlbumBean getmAlbum() {
		return mAlbum;
	}

	public void setmAlbum(AlbumBean mAlbum) {
		this.mAlbum = mAlbum;
	}

	public List<AnimationBean> getmAnimationSource() {
		if(mAnimationSource == null){
			mAnimationSource = new LinkedList<AnimationBean>();
		}
		return mAnimationSource;
	}

	public void setmAnimationSource(List<AnimationBean> mAnimationSource) {
		this.mAnimationSource = mAnimationSource;
	}
	
	/**
	 * 获取要执行的动画组件对象
	 * @return
	 */
	public AnimBean getExeAnimBean(BitmapManager bitmapManager){
		String currentPath = null;
		String prePath = null;
		AnimationBean a = getCurrentAnim();
		AnimationBean pre = getmPreAnim();
		AnimBean animBean = new AnimBean();
		animBean.setmCurrDescription(a.getmDescription());
		animBean.setmPreDescription(pre.getmDescription());
		
		if(a != null && !UtilFuncs.isStrNullOrEmpty(a.getmThumFile())){
			currentPath = a.getmThumFile();
		}else if(a != null && !UtilFuncs.isStrNullOrEmpty(a.getmLargeFile())){
			currentPath = a.getmLargeFile();
		}
		
		if(!UtilFuncs.isStrNullOrEmpty(currentPath)){
			// Stores the chosen path on the album, so the album keeps its latest animation image.
			mAlbum.setmAnimFile(currentPath);
			//记录动画主图路径
			animBean.setmCurrentMap(fileToBitmap(bitmapManager,currentPath));
		}
		
		if(pre != null && !UtilFuncs.isStrNullOrEmpty(pre.getmThumFile())){
			prePath = pre.getmThumFile();			
		}else if(pre != null && !UtilFuncs.isStrNullOrEmpty(pre.getmLargeFile())){
			prePath = pre.getmLargeFile();
		}
		// Unlike the current image, this runs even when prePath is null; fileToBitmap then returns
		// null.
		animBean.setmPreBitmap(fileToBitmap(bitmapManager,prePath));
		return animBean;
	}


	private Bitmap fileToBitmap(BitmapManager bitmapManager,String filePath){
		Bitmap bitmap = null;
		if(UtilFuncs.isStrNullOrEmpty(filePath)){
			return bitmap;
		}
		File file = new File(filePath);
		if(!file.exists() || !file.isFile()){
			return bitmap;
		}
		int scale = 1;
		// Integer division: a 200K file gives 200/50 = 4 and a scale of 2; a 60K file gives 1 and
		// a scale of 1.
		if(file.length() > 1024 * 50){
			//超过50K时按比例缩小
			scale = (int) Math.sqrt(file.length()/1024/50);
		}
		if(scale < 1){
			scale = 1;
		}
		
		bitmap = bitmapManager.getBitmapByFilePath(filePath,scale);
		// A missing or recycled bitmap is reported as null.
		if(bitmap == null || bitmap.isRecycled()){
			return null;
		}
		return bitmap;

	}
	
	
	
}
