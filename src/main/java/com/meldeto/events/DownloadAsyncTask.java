/*
 * Downloads one URL to a fixed file path in the background. A DLThread does the transfer while
 * this task polls it and publishes progress, and afterwards an optional ICallBack is given the
 * file path.
 */
package com.meldeto.events;

import android.os.AsyncTask;

import com.meldeto.util.CwLog;
import com.meldeto.util.DLThread;

	public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean>{
		public static int DOWNLOAD_START = 1;
		public static int DOWNLOAD_RUNNING = 2;
		public static int DOWNLOAD_COMPLETE = 100;
		public static String LOGTAG = "[DownloadAsyncTask]";
		protected String mFilePath = "";
		private ICallBack mCallBack;
		public static enum EDOWNLOAD_TYPE{
			VOICE,
			THUMB_IMAGE,
			LARGE_IMAGE
		}
		public DownloadAsyncTask(String filePath){
			mFilePath = filePath;
			
		}
		public DownloadAsyncTask(String filePath,ICallBack callBack)
		{
			mFilePath = filePath;
			mCallBack = callBack;
		}
		/**
		 * Only the first URL is used; a null array or an exception yields null instead of a
		 * Boolean.
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			try
			{
				if(urls!=null)
				{
					String url = urls[0];
					return downloadFile(url);
				}
			}
			catch(Exception e)
			{
				CwLog.e(e);
			}
			return null;
		}
		protected void setFilePath(String filePath){
			mFilePath = filePath;
		}
		/**
		 * Polls every 100 ms until the thread reports it has finished, publishing its rate as an
		 * int between the DOWNLOAD_START and DOWNLOAD_COMPLETE values. The callback runs on this
		 * worker thread, not the UI thread, and only when no exception occurred.
		 */
		protected boolean downloadFile(String url){
			if(!"".equals(url)){
				
				publishProgress(DOWNLOAD_START);
				
				int DOWNLOAD_SIZE = 100;
				try{
					DLThread lastth = new DLThread(url,mFilePath);
					lastth.start();
					
					while(!lastth.isFinished())
					{
						Thread.sleep(DOWNLOAD_SIZE);
						publishProgress((int)(lastth.getDownRate()));
					};
					
					publishProgress(DOWNLOAD_COMPLETE);
					if(mCallBack!=null){
						mCallBack.onPostExecute(mFilePath);
					}
				}catch(Exception e){
					CwLog.e(e);
					return false;
				}
				
					return true;
					
			}else{
				return false;
			}
			
		}
	}
