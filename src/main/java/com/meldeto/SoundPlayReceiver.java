/*
 * Plays a notification sound and optional vibration when a broadcast arrives, or stops playback.
 * The action selects the behavior: the message action reads sound and vibration settings from
 * LocalData, the stop action stops the shared player, and any other non-empty action plays sound
 * with vibration off.
 */
package com.meldeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.meldeto.data.LocalData;
import com.meldeto.util.CwLog;

public class SoundPlayReceiver extends BroadcastReceiver {

	public static final String MESSAGE_ACTION = 		"message_action";
	public static final String MESSAGE_STOP 	= 		"message_stop";
	/**
	 * Static so a later stop broadcast, handled by a new receiver instance, reaches the player
	 * started earlier.
	 */
	private static MediaPlayer mMediaPlayer = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			CwLog.d(true, "SoundPlayReceiver", action);
			if (action == null || "".equals(action)) {
				return;
			}
			playNotification(context, action);
		} 
		catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void playNotification(Context context, String notifiName) {
		try {
			boolean isPlaySound = true;
			boolean isVibration = false;
			
			LocalData localData =LocalData.getLocalData(context);
			if (notifiName.equals(MESSAGE_ACTION)) {
				isPlaySound	= localData.getBoolean("message_sound", true);
				isVibration	= localData.getBoolean("message_vibration", false);
			}
			else if (notifiName.equals(MESSAGE_STOP)) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				return;
			}
			
			//震动
			if (isVibration) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				// Values are milliseconds, alternating off and on: wait 200, vibrate 200, wait
				// 200, vibrate 300; repeat index -1 plays it once.
				long[] pattern = {200,200,200,300}; 
				vibrator.vibrate(pattern,-1);
			}
			//播放铃声
			if (isPlaySound) {
				if (null == mMediaPlayer) {
					mMediaPlayer = new MediaPlayer();
				}
				
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				//设置音量
				int audioVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				// Gain is the ring stream's current level over its maximum, e.g. 5 of 7 gives
				// about 0.71; the float cast avoids integer division.
				float audioGain = (float) audioVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	            String uriStr = localData.getString("message_sound_path", "");
				
				{
					// reset returns the reused player to idle so setDataSource can be called again
					// after an earlier play.
					mMediaPlayer.reset();
					
					mMediaPlayer.setVolume(audioGain, audioGain);
					// An empty saved path falls back to the system default notification sound.
					if ("".equals(uriStr)) {
						mMediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
					else {
						Uri uri = Uri.parse(uriStr);
						mMediaPlayer.setDataSource(context, uri);
					}
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			}
			
		}
		catch (Exception e) {
			CwLog.e(e);
		}
	}
}
