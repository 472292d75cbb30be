/*
 * Fetches one URL over HttpURLConnection and writes the body to mFilePath on an AsyncTask worker
 * thread, then passes that path to an optional ICallBack. Unlike DownloadAsyncTask, it streams the
 * bytes itself and publishes no progress.
 */
package com.meldeto.events;

import android.os.AsyncTask;

import com.meldeto.util.CwLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

	public class DownloadVoiceTask extends AsyncTask<String, Integer, Boolean>{
		public static int DOWNLOAD_START = 1;
		public static int DOWNLOAD_RUNNING = 2;
		public static int DOWNLOAD_COMPLETE = 100;
		public static String LOGTAG = "[DownloadAsyncTask]";
		protected String mFilePath = "";
		private ICallBack mCallBack;
		private File mFile = null;
		private final int BUFFER_SIZE = 200;
		public static enum EDOWNLOAD_TYPE{
			VOICE,
			THUMB_IMAGE,
			LARGE_IMAGE
		}
		public DownloadVoiceTask(String filePath){
			mFilePath = filePath;
			
		}
		public DownloadVoiceTask(String filePath,ICallBack callBack)
		{
			mFilePath = filePath;
			mCallBack = callBack;
		}
		/**
		 * Only urls[0] is used; a null array or an escaping exception gives null rather than a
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
		 * An empty URL string returns false without connecting. Any failure while connecting,
		 * reading or writing is logged and returns false, and the callback is then skipped.
		 */
		protected boolean downloadFile(String urlStr){
			if(!"".equals(urlStr)){
				
				
				int BUFFER_SIZE = 1024;
				try{
					byte[] buf = new byte[BUFFER_SIZE];
					URL url = new URL(urlStr);
					HttpURLConnection httpUrl = (HttpURLConnection) url.openConnection();
					try {
					httpUrl.connect();   
		            // 取得输入流
		            BufferedInputStream bis = new BufferedInputStream( httpUrl.getInputStream());   
		            try {
		            File file = new File(mFilePath);
		            // Any existing file is removed first, so a failed download leaves no old
		            // content at this path, though a partial new file may remain.
		            if(file.exists())
		            {
		                file.delete();   
		            }

		            FileOutputStream fos = new FileOutputStream(mFilePath);   
		            int size = 0; 
		            try {
		            while((size=bis.read(buf))!=-1)   
		            {     
		        		fos.write(buf,0,size);   
		            }
		            } finally {
		            fos.close();  
		            }
		            } finally {
					bis.close();   
		            }
					} finally {
		            httpUrl.disconnect();
					}
		            // Reached only after all streams are closed, so the callback sees a complete
		            // file; it runs on the worker thread.
		            if(mCallBack!=null){
						mCallBack.onPostExecute(mFilePath);
					}
		            return true;
				}catch(Exception e)
				{
					CwLog.e(e);
					return false;
				}
			}
			return false;
		}
	}
