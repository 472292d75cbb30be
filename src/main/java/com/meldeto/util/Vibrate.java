/*
 * Wraps the system Vibrator for pattern, timed and cancel calls. The static helpers each start a
 * thread that builds an instance and vibrates. The vibrator field is static, so each new instance
 * replaces the one every instance uses.
 */
package com.meldeto.util;

import android.content.Context;
import android.os.Vibrator;

public class Vibrate {
	final static String TAG = "GameEngine";
	static Vibrator vibrator;

	/**
	 * Per Vibrator.vibrate(long[], int), in ms: wait 600, vibrate 50, pause 1000, vibrate 30.
	 */
	long[] pattern = { 600, 50, 1000, 30 };

	public Vibrate(Context context) {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * flag is the index in pattern where repetition restarts; -1 plays it once.
	 */
	public void playVibrate(int flag) {
		vibrator.vibrate(pattern, flag);
	}

	public void Stop() {
		vibrator.cancel();
	}

	public void playVirateTime(long time) {
		vibrator.vibrate(time);
	}

	public static synchronized void playShortVibrate(final Context context) {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Vibrate v = new Vibrate(context);
					v.playVirateTime(500);
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
		});
		th.start();
	}

	/**
	 * The 4000 ms sleep outlasts one pass of the pattern (1680 ms). Stop then cancels any
	 * vibration still running.
	 */
	public static synchronized void playLongVibrate(final Context context) {
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				Vibrate v = new Vibrate(context);
				v.playVibrate(-1);// -1: no repeat
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				v.Stop();
			}
		});
		th.start();
	}
}
