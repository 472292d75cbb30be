/*
 * Downloads one URL into one file on its own thread. The constructor opens a first connection only
 * to read the content length into mEndPos, then deletes and recreates the target file; run opens a
 * second connection, copies the body in 200-byte chunks while updating mDownRate, then sets
 * mIsFinished and reports the result through the optional ICallBack. Other threads can poll
 * isFinished and getDownRate because both fields are volatile, and setCallBack must be called
 * before start for the callback to fire.
 */
package com.meldeto.util;

import com.meldeto.events.ICallBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * 下载线程
 */
public class DLThread extends Thread {
    // URL
    private URL mUrl;

    // 开始位置 结束位置
    private long mStartPos;
    /**
     * Holds the content length from the first connection, -1 when the server sends none, or 0 if
     * the constructor failed before setting it.
     */
    private long mEndPos;

    //是否下载完成
    private volatile boolean mIsFinished;

    //下载的文件
    private File mFile;

    //缓存大小
    private final int BUFFER_SIZE = 200;

    //日志信息
    private final boolean isLog = true;
    private final String LOGTAG = "[DLThread]";

    //下载进度
    private volatile float mDownRate = 0;

    private ICallBack mCallBack;

    /**
     * Any failure is logged, not thrown; with a malformed URL mUrl stays null and run reports
     * false without touching the network.
     */
    public DLThread(String url, String path) {
        try {
            mIsFinished = false;
            mFile = null;
            mUrl = new URL(url);
            CwLog.d(isLog, LOGTAG, "开始下载url=" + url + ",path=" + path);
            mStartPos = 0;
            URLConnection conn = mUrl.openConnection();
            List<String> list = conn.getHeaderFields().get("content-Length");
            String sLength = null;
            if (list == null || list.isEmpty()) {
            } else {
                sLength = list.get(0);
            }
            long fileSize = conn.getContentLength();
            mFile = new File(path);
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
            mEndPos = fileSize;
        } catch (MalformedURLException e) {
            CwLog.e(e);
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    @Override
    public void run() {
        byte[] buf = new byte[BUFFER_SIZE];
        boolean success = false;
        if (mUrl != null) {
            BufferedInputStream bis = null;
            RandomAccessFile fos = null;
            try {
                URLConnection con = mUrl.openConnection();
                con.setAllowUserInteraction(true);
                // When the length is known, requests the range from mStartPos to mEndPos. The file
                // is written starting at mStartPos.
                if (mEndPos >= 0) {
                    // The header reads "bytes=0-N" where N is the content length; a length of 0
                    // sends "bytes=0-0", and the loop below then copies nothing yet reports
                    // success.
                    con.setRequestProperty("Range", "bytes=" + mStartPos + "-" + mEndPos);
                }
                bis = new BufferedInputStream(con.getInputStream());
                long curPos = mStartPos;
                long readByte = 0;
                fos = new RandomAccessFile(mFile, "rw");
                fos.seek(mStartPos);
                // Stops at mEndPos or at end of stream. With an unknown length (-1) it reads until
                // end of stream.
                while (mEndPos < 0 || curPos < mEndPos) {
                    int len = bis.read(buf, 0, BUFFER_SIZE);
                    if (len == -1)
                        break;
                    fos.write(buf, 0, len);
                    curPos = curPos + len;
                    // Counts only the bytes up to mEndPos: with mEndPos 1000, curPos 900 and len
                    // 200, curPos becomes 1100 and readByte grows by 200 - 100 + 1 = 101.
                    if (mEndPos >= 0 && curPos > mEndPos) {
                        readByte += len - (curPos - mEndPos) + 1;
                    } else {
                        readByte += len;
                    }
                    if (mEndPos > 0) {
                        mDownRate = 1.0f * readByte / mEndPos;
                    }
                    CwLog.d(isLog, LOGTAG, "readByte=" + readByte);
                }
                bis.close();
                fos.close();
                success = true;
            } catch (Exception e) {
                CwLog.e(e);
            } finally {
                // These run on every path, including an exception that skips the closes above.
                UtilFuncs.closeQuietly(bis);
                UtilFuncs.closeQuietly(fos);
            }
        }
        // The thread is marked finished; the callback gets true only when the download completed.
        mIsFinished = true;
        if (mCallBack != null) {
            mCallBack.onPostExecute(success);
        }
        CwLog.d(isLog, LOGTAG, "下载完成");
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void setCallBack(ICallBack callBack) {
        this.mCallBack = callBack;
    }

    public float getDownRate() {
        // Turns the 0..1 fraction into a percentage truncated to two decimals: 0.123456 becomes
        // 1234, then 12.34.
        return 1.0f * (int) (mDownRate * 10000) / 100;
    }
}
