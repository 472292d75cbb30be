package com.meldeto.events.chat;

import com.meldeto.events.ICallBack;
import com.meldeto.events.ITask;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 异步下载网络文件并将文件保存到本地
 */
public class DownloadFileAsyncTask implements ITask{
	private String mFilePath;
	private ICallBack mCallBack;
	private final boolean isLog = true;
	private final String LOGTAG = "[DownloadFileAsyncTask]";
	
	/**
	 * @param filePath 本地存储的路径
	 * @param callBack 回调函数
	 */
	public DownloadFileAsyncTask(String filePath, ICallBack callBack) {
		mFilePath = filePath;
		mCallBack = callBack;
	}

	/**
	 * 下载通讯的实现
	 * @param params params[0]为下载文件的url地址
	 * @return 下载成功返回true，失败返回false
	 */
	protected Boolean doInBackground(String... params) {
		if (params != null) {
			try {
				String url = params[0];
				long mStartPos = 0;
				byte[] buf = new byte[200];
				URL mUrl = new URL(url);
				// The length comes from its own connection, separate from the download below. When
				// the server sends no length it is -1 and the loop reads until the stream ends.
				long fileSize = mUrl.openConnection().getContentLength();
				
				File mFile = new File(mFilePath);
				CwLog.d(isLog, LOGTAG, "[filePath=" + mFilePath + "]");
				// Any file already at the path is replaced, so every download starts from an empty
				// file at position 0.
				if (mFile.exists()) {
					mFile.delete();
				}
				mFile.createNewFile();
				
				long mEndPos = fileSize;
				if (mUrl != null) {
					BufferedInputStream bis = null;
					RandomAccessFile fos = null;
					try {
						URLConnection con = mUrl.openConnection();
						con.setAllowUserInteraction(true);
						// 设置下载的起点，终点
						if (mEndPos >= 0) {
							con.setRequestProperty("Range", "bytes=" + mStartPos
									+ "-" + mEndPos);
						}
						
						// 使用java中的RandomAccessFile 对文件进行随机读取操作
						bis = new BufferedInputStream(
								con.getInputStream());
						long curPos = mStartPos;
						long readByte = 0;
						fos = new RandomAccessFile(mFile, "rw");// 获取前面已创建的文件.
						fos.seek(mStartPos);
						int len = 0;
						// Stops at the expected size or when the stream ends early (read returns
						// -1).
						while (mEndPos < 0 || curPos < mEndPos) {
							len = bis.read(buf, 0, 200);
							if (len == -1) {
								break;
							}
							fos.write(buf, 0, len);
							curPos = curPos + len;
							if (curPos > mEndPos) {
								readByte = readByte + len - (curPos - mEndPos)+1;
							} else {
								readByte = readByte + len;
							}
							// Fraction of the expected size read so far; 500 of 1000 bytes gives
							// 0.5.
							float f = readByte*1.0f/mEndPos;
						}
						bis.close();
						fos.close();
						return true;
					} catch (Exception e) {
						CwLog.e(e);
					} finally {
						UtilFuncs.closeQuietly(bis);
						UtilFuncs.closeQuietly(fos);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		// The result is false when the download did not complete; failures are also logged.
		return false;
	}

	@Override
	public void run(Object object) {
		try {
			// Only a String argument, the url, starts a download; it runs on the caller's thread
			// before the callback.
			if (object instanceof String) {
				onPostExecute(doInBackground(String.valueOf(object)));
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 回调函数
	 * @param result 下载结果
	 */
	protected void onPostExecute(Boolean result) {
		mCallBack.onPostExecute(result);
	}
}
