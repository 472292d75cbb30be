/*
 * Shows the state of one voice message in a chat row while it plays. onStart swaps the play icon,
 * starts the volume animation and counts the remaining seconds down in a text view. onPostExecute
 * runs when playback finishes: it restores both images, resets the text to the full duration and
 * sets the audio mode back to normal. Views are held only through soft references and can be
 * replaced by the setters, and every view change is posted to the main-thread handler. mIsPlaying
 * is the flag shared between the countdown loop and onStop.
 */
package com.meldeto.ui.activity.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.events.ICallBack;
import com.meldeto.util.CwLog;

import java.lang.ref.SoftReference;

public class VoicePlayCallBack implements ICallBack {
	private final String LOGTAG = "[VoicePlayCallBack]";
	private boolean isLog = true;
	/**
	 * Soft references let the views be reclaimed, so each use calls get() and skips the update
	 * when it returns null.
	 */
	private SoftReference<ImageView> mPlayImg; 
	private SoftReference<ImageView> mVolumeImg;
	private SoftReference<TextView> mVoiceTimeTv;
	private String mAudioFilePath;
	private int mVoiceTime;
	private boolean mIsPlaying;
	private Handler mHandler;
	private Runnable mTask = null;
	private boolean mIsReceive;
	Context mContext;
	
	public VoicePlayCallBack(Context context, String audioFilePath, ImageView playVoiceImg,
			ImageView volumeImg, TextView voiceTimeTv, int voiceTime, boolean isReceive) {
		mContext = context;
		mAudioFilePath = audioFilePath;
		mPlayImg = new SoftReference<ImageView>(playVoiceImg);
		mVolumeImg = new SoftReference<ImageView>(volumeImg);
		mVoiceTimeTv = new SoftReference<TextView>(voiceTimeTv);
		mVoiceTime = voiceTime;
		mIsPlaying = false;
		// Bound to the main looper so view updates posted from any thread run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		mIsReceive = isReceive;
	}
	
	public void setPlayImage(ImageView playVoiceImg) {
		mPlayImg = new SoftReference<ImageView>(playVoiceImg);
	}
	
	public void setVolumeImg(ImageView volumeImg) {
		mVolumeImg = new SoftReference<ImageView>(volumeImg);
	}
	
	public void setVoiceTimeTv(TextView voiceTimeTv) {
		mVoiceTimeTv = new SoftReference<TextView>(voiceTimeTv);
	}
	
	public String getAudioFile() {
		return mAudioFilePath;
	}
	
	public void setAudioFile(String filePath) {
		mAudioFilePath = filePath;
	}
	
	public void onStart() {
		try {
			final ImageView playImg = mPlayImg.get();
			CwLog.d(isLog, LOGTAG, "[onStart]");
			mIsPlaying = true;
			if(playImg != null){
				mHandler.post(new Runnable(){
					public void run() {
						playImg.setBackgroundResource(ChatListViewAdapter.getVoiceImgResId(mIsReceive, false));
						
					}});
			}
			
			final ImageView volumeImg = mVolumeImg.get();
			if(volumeImg != null){
				mHandler.post(new Runnable(){
					public void run() {
						// Assumes the volume image's background is an AnimationDrawable.
						AnimationDrawable anim = (AnimationDrawable)volumeImg.getBackground();
						anim.start();
					}});
				
			}
			
			// No countdown runs for a zero or negative duration.
			if(mVoiceTime > 0){
				// The runnable is created once and reused on later onStart calls.
				if(mTask == null){
					// Counts the remaining seconds down once per second while playing
					mTask = new Runnable() {
						
						public void run() {
							int voiceTime = mVoiceTime;
							// Counts down from the full duration, so with mVoiceTime 3 the label
							// shows 3, 2, 1 and 0 about a second apart, unless onStop clears
							// mIsPlaying first.
							while((voiceTime ) >=0 && mIsPlaying){
								final TextView voiceTimeTv = mVoiceTimeTv.get(); 
								final String voiceStr = voiceTime + " \"";
								if(voiceTimeTv != null){
									mHandler.post(new Runnable() {
										public void run() {
											voiceTimeTv.setText(voiceStr);
										}
									});
								}
								voiceTime--;
								try{
									Thread.sleep(1000);
								}catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					};
				}
				
				// Runs the countdown on the thread that called onStart, not through the handler,
				// so onStart returns only after the count passes zero or playback is stopped.
				mTask.run();
				
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public boolean isPlaying(){
		return mIsPlaying;
	}
	
	protected void onStop(boolean result) {
		try {
		    mIsPlaying = false;
		    CwLog.d(isLog, LOGTAG, "[onStop]");
		    final ImageView playImg = mPlayImg.get();
			if(playImg != null){
				mHandler.post(new Runnable(){
					public void run() {
						playImg.setBackgroundResource(ChatListViewAdapter.getVoiceImgResId(mIsReceive, true));
					}
				});
			}
			
			final ImageView volumeImg = mVolumeImg.get();
			if(volumeImg != null){
				mHandler.post(new Runnable(){
					public void run() {
						AnimationDrawable anim = (AnimationDrawable)volumeImg.getBackground();
						if(anim != null)
							anim.stop();
					}});
			}
			
			// Puts the full duration back in the label, replacing whatever value the countdown
			// last showed.
			if(mVoiceTime > 0){
				final TextView voiceTimeTv = mVoiceTimeTv.get(); 
				final String voiceStr = mVoiceTime + " \"";
				if(voiceTimeTv != null){
					mHandler.post(new Runnable() {
						public void run() {
							voiceTimeTv.setText(voiceStr);
						}
					});
					
				}
			}
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public void onPostExecute(Object obj) {
		// The result object must be a Boolean.
		boolean result = (Boolean)obj;
		this.onStop(result);
        // Resets the audio mode to MODE_NORMAL once the views have been updated for the end of
        // playback.
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
}
