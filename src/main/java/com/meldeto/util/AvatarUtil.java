/*
 * Supplies avatar bitmaps for the user from getUserMe or for the one from getUserTa, reading a
 * file named from the head URL inside SystemInfos' local folder. When no decodable file exists,
 * getHeadViewBmp starts a DownloadAsyncTask aimed at that same path and returns a gender
 * placeholder meanwhile, so a later call can find the file. needUpdateAvatar compares a file's
 * modification time with the stored last avatar time, and the private updateAvatar starts a
 * DLThread only when that check asks for a download.
 */
package com.meldeto.util;

import android.graphics.Bitmap;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.ui.activity.AvatarCallBack;

import java.io.File;

public class AvatarUtil {
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static AvatarUtil mAvatarUtil;
    private static boolean isLog = true;
    private static String LOGTAG = AvatarUtil.class.getSimpleName();

    private  AvatarUtil() {
    }

    public static AvatarUtil getInstance() {
        if (mAvatarUtil == null) {
            mAvatarUtil = new AvatarUtil();
        }
        return mAvatarUtil;
    }

    /**
     * Both ids are read from SystemInfos once, when the single instance is constructed, and are
     * not refreshed afterwards.
     */
    private String mMyId = SystemInfos.getInstance().getMyId();
    private String mTaId = SystemInfos.getInstance().getTaId();

    /**
     * Returns at once: the decoded local file when it exists and decodes, otherwise a placeholder
     * while the download runs, and null when isMine is false and getUserTa is null.
     */
    public Bitmap getHeadViewBmp(boolean isMine, ResourceManager resourceManager, AvatarCallBack callBack) {
        Bitmap bitmap = null;
        SystemInfos systemInfos = SystemInfos.getInstance();
        String avatarUrl;
        String avatarFileName;
        String avatarFilePath;
        File avatarFile;
        if (isMine) { // 獲取用户自己的头像
            avatarUrl = systemInfos.getUserMe().getHeadUrl();
            avatarFileName = UtilFuncs.getFileNameFromUrl(avatarUrl);
            // The download task is handed this same path, so the exists check on a later call
            // looks where the task writes.
            avatarFilePath = systemInfos.getLocalFilePath() + File.separator + avatarFileName;
             avatarFile = new File(avatarFilePath);
            if (avatarFile.exists()) {
                bitmap = resourceManager.getBitmapByFile(avatarFile, 1);
            }
            if (bitmap == null) { // 等待时显示的图片
                // A task is started on every call that finds no decodable file, so repeated calls
                // before it finishes each start their own task.
                DownloadAsyncTask task = new DownloadAsyncTask(avatarFilePath, callBack);
                task.execute(avatarUrl);
                boolean isMeBoy = systemInfos.isMeBoy();
                if (isMeBoy) {
                    bitmap = resourceManager.getBitmapByResId(R.drawable.avatar_boy);
                } else {
                    bitmap = resourceManager.getBitmapByResId(R.drawable.avatar_girl);
                }
            }
        } else { // 获取他人的头像
            // With no such user, nothing is downloaded and the caller gets null.
            if (systemInfos.getUserTa() == null) {
                bitmap = null;
            } else {
                avatarUrl = systemInfos.getUserTa().getHeadUrl();
                avatarFileName = UtilFuncs.getFileNameFromUrl(avatarUrl);
                avatarFilePath = systemInfos.getLocalFilePath() + File.separator + avatarFileName;
                avatarFile = new File(avatarFilePath);
                if (avatarFile.exists()) {
                    bitmap = resourceManager.getBitmapByFile(avatarFile, 1);
                }
                if (bitmap == null) {// 等待时显示的图片
                    boolean isMeBoy = systemInfos.isMeBoy();
                    DownloadAsyncTask task = new DownloadAsyncTask(avatarFilePath, callBack);
                    task.execute(avatarUrl);
                    // The other user's placeholder is chosen from the current user's gender:
                    // avatar_girl when isMeBoy is true, avatar_boy otherwise.
                    if (isMeBoy) {
                        bitmap = resourceManager.getBitmapByResId(R.drawable.avatar_girl);
                    } else {
                        bitmap = resourceManager.getBitmapByResId(R.drawable.avatar_boy);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Builds the URL and path from take_id through UtilFuncs, downloads on a background DLThread
     * only when needUpdateAvatar says so, and logs any exception instead of throwing it.
     */
    private void updateAvatar(String take_id, ICallBack callBack) {
        try {
            CwLog.d(isLog, LOGTAG, "updateAvatar");
            boolean needDownload = needUpdateAvatar(take_id);
            if (needDownload) {
                DLThread dlThread = new DLThread(UtilFuncs.encodeAvatarUrl(take_id), UtilFuncs.encodeAvatarPath(take_id));
                if (callBack != null) {
                    dlThread.setCallBack(callBack);
                }
                dlThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the file at the encoded path is missing or empty, or when the stored time
     * is newer; a stored time of -1 never triggers a download for an existing non-empty file.
     */
    public static boolean needUpdateAvatar(String take_id) {
        File avatarFile = new File(UtilFuncs.encodeAvatarPath(take_id));
        boolean need = false;
        if (!avatarFile.exists() || avatarFile.length() == 0) { //没有头像文件
            need = true;
        } else {  //有头像文件
            // lastModified is in milliseconds, 0 when unknown, and is divided by 1000 below so it
            // is compared with the stored time in seconds.
            long localTime = avatarFile.lastModified();
            long lastUpdateTime =  SystemInfos.getInstance().getMyLastAvatarTime();
            CwLog.d(isLog, LOGTAG, "updateAvatar::lastUpdateTime=" + lastUpdateTime);
            if (lastUpdateTime != -1) {
                boolean isServerNewer;
                // Example: a file modified at 1,700,000,000,500 ms gives 1,700,000,000 s; a stored
                // time of 1,700,000,100 is larger, so a download is needed. A stored time of 0
                // also counts as newer.
                if (lastUpdateTime > localTime / 1000 || SystemInfos.getInstance().getMyLastAvatarTime() == 0) {
                    isServerNewer = true;
                } else {
                    isServerNewer = false;
                }
                if (localTime == 0 || isServerNewer) { //服务器版本较新
                    need = true;
                }
            }
        }
        return need;
    }
}
