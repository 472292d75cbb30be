/*
 * Records microphone audio to AMR files and plays voice files back, doing the slow work on a
 * background worker thread. Public calls such as startRecord, stopRecord and playAudio only queue
 * a Message. RecordHandler then handles it on the worker's looper and reports back through the
 * caller's ICallBack. The recorder and player are static, so every instance shares them. Playback
 * setup and stopAudio lock on the class so they don't touch the player at the same time.
 */
package com.meldeto.ui.activity.chat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.ui.CwWorker;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class CwChatWorker {
	private static final String LOGTAG = "[CwAudioRecorder]";
	/**
	 * Created lazily on first use and reused after that; a reset before each use clears the
	 * previous session.
	 */
	private static MediaRecorder mMediaRecorder = null;
	private static MediaPlayer mMediaPlayer = null;
	private File mRecAudioPath;
	private File mRecAudioFile;
	private final String tempFilePrefix = "/recaudio_";
	/**
	 * Guards start and stop: initRecroder clears it, start sets it, and stop clears it again.
	 */
	private boolean mIsRecording;
	private long mStartTime;
	private long mStopTime;
	private boolean isLog = true;

	private final int START_RECORD = 1;
	private final int STOP_RECORD = 0;
	private final int PLAY_AUDIO = 2;
	private final int STOP_AUDIO = 3;
	private final int ADD_CHAT_EVENT = 4;

	private CwWorker mWorker;
	private RecordHandler mRecordHandler;
	
	//最后播放的语音
	private VoicePlayCallBack mLastVoiceCallBack;

	/**
	 * If the worker fails to start, mRecordHandler stays null, so the public record and play calls
	 * do nothing.
	 */
	public CwChatWorker() {
		try {
			mWorker = new CwWorker("RecordWorker");
			mRecordHandler = new RecordHandler(mWorker.getLooper());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	public void quit(){
		if(mLastVoiceCallBack != null && mLastVoiceCallBack.isPlaying()){
			stopAudio(mLastVoiceCallBack);
		}
		mWorker.quit();
	}

	/**
	 * Each setter runs in the order MediaRecorder needs before prepare: reset, source, format,
	 * encoder, then output file. The cap is 121 * 1000 = 121000 ms. Any exception is only logged,
	 * so a later start() may fail in prepare and report false.
	 */
	private void initRecroder() {
		try {
			mRecAudioPath = new File(SystemInfos.getInstance().getLocalVoiceFilePath());
			if (!mRecAudioPath.exists())
				mRecAudioPath.mkdir();
			if (mMediaRecorder == null) {
				CwLog.d(isLog, LOGTAG, "mMediaRecorder is null,new one");
				mMediaRecorder = new MediaRecorder();
			}
			mIsRecording = false;
			mMediaRecorder.reset();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setMaxDuration(121 * 1000);
			mRecAudioFile = File.createTempFile(tempFilePrefix, ".amr", mRecAudioPath);
			mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 
	 * 播放音频
	 * */
	private boolean playAudio(Message msg){
		boolean result = false;
		try {
			
			if(msg == null)
				return false;
			
			if(msg.what == PLAY_AUDIO){
				final VoicePlayCallBack callBack = (VoicePlayCallBack)msg.obj;
				String filePath = callBack.getAudioFile();
				File audioFile = new File(filePath);
				// Nothing happens for an empty or missing path, and the result stays false, so
				// onStart is not called.
				if (!"".equals(filePath) && audioFile.exists()) {
					synchronized (CwChatWorker.class) {
					if (null == mMediaPlayer) {
						mMediaPlayer = new MediaPlayer();
					}
					if (mMediaPlayer.isPlaying())
						mMediaPlayer.reset();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					File file = new File(filePath);
					if (file.exists()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							// The stream can be closed in finally because MediaPlayer lets the
							// caller close the descriptor once setDataSource returns.
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(fis.getFD());
							mMediaPlayer.prepare();
						} catch (Exception e) {
							CwLog.e(e);
							// If preparing fails, the callback gets false and onStart is skipped.
							callBack.onPostExecute(false);
							return false;
						} finally {
							UtilFuncs.closeQuietly(fis);
						}
						mMediaPlayer.start();
						// When playback ends, the player is reset and the callback gets true.
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.reset();
								callBack.onPostExecute(true);
							}
						});
						result = true;
					}  else {
						result = false;
					}
					}
					if (result)
						callBack.onStart();
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return result;
	}

	private boolean start() {
		try {
			// Does nothing while a recording is running, so a second start request returns false.
			if (mMediaRecorder != null && !mIsRecording) {
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				mStartTime = new Date().getTime();
				mIsRecording = true;
				CwLog.d(isLog, LOGTAG, "start()");
				return true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return false;
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	/**
	 * For example, a start at 1000 and a stop at 4500 give 3500 ms. Before the first stop,
	 * mStopTime is still 0.
	 */
	public long getRecordTime(){
		return mStopTime - mStartTime;
	}

	private String stop() {
		try {
			if (mIsRecording && mMediaRecorder != null) {
				// The recorder is ended with reset, not stop, so it can be set up again by
				// initRecroder.
				mMediaRecorder.reset();
				mIsRecording = false;
				mStopTime = new Date().getTime();
				return mRecAudioFile.getAbsolutePath();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		// An empty string means nothing was being recorded or an error was logged.
		return "";
	}

	/**
	 * The callback gets a boolean from start(). It must not be null, because handleMessage calls
	 * it directly.
	 */
	public void startRecord(ICallBack callBack) {
		if (mRecordHandler != null) {
			Message msg = mRecordHandler.obtainMessage();
			msg.what = START_RECORD;
			msg.obj = callBack;
			msg.sendToTarget();
		}
	}

	/**
	 * The callback gets the recorded file path, or "" if nothing was being recorded.
	 */
	public void stopRecord(ICallBack callBack) {
		if (mRecordHandler != null) {
			Message msg = mRecordHandler.obtainMessage();
			msg.what = STOP_RECORD;
			msg.obj = callBack;
			msg.sendToTarget();
		}
	}

	/**
	 * The callback must be a VoicePlayCallBack or the cast throws. The previous callback is told
	 * onPostExecute(true) on the caller's thread before the new message is queued.
	 */
	public void playAudio(ICallBack callBack) {
		CwLog.d(isLog, LOGTAG, "playAudio()");
		if (mRecordHandler != null) {
			Message msg = mRecordHandler.obtainMessage();
			msg.what = PLAY_AUDIO;
			msg.obj = callBack;
			
			VoicePlayCallBack vCallBack = (VoicePlayCallBack)callBack;
			if(mLastVoiceCallBack == null){
				mLastVoiceCallBack = vCallBack;
			}else if(mLastVoiceCallBack != null){
				mLastVoiceCallBack.onPostExecute(true);
				mLastVoiceCallBack = vCallBack;
			}
			
			msg.sendToTarget();
		}
	}
	
	/**
	 * Runs on the caller's thread, not the worker. The callback gets false only if audio was
	 * actually playing.
	 */
	public void stopAudio(ICallBack callBack) {
		CwLog.d(isLog, LOGTAG, "stopAudio()");
		try {
			synchronized (CwChatWorker.class) {
			if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
				mMediaPlayer.reset();
				if(callBack != null)
					callBack.onPostExecute(false);
			}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Handles messages one at a time on the worker looper, so recorder calls never overlap each
	 * other.
	 */
	class RecordHandler extends Handler {
		public RecordHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case START_RECORD:
					initRecroder();
					boolean result = start();
					ICallBack callBack = (ICallBack) msg.obj;
					callBack.onPostExecute(result);
					break;
				case STOP_RECORD:
					String fileName = stop();
					ICallBack callBack1 = (ICallBack) msg.obj;
					callBack1.onPostExecute(fileName);
					break;
				case PLAY_AUDIO:
					playAudio(msg);
					break;
				}
			}
		}
	}

}
