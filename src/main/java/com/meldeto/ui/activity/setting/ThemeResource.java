/*
 * Holds the app's theme choices in one process-wide instance: title bar color and text color
 * resource ids, and file paths for several background images. The values are loaded once from
 * LocalData when the first instance is built. Setters change them in memory only. The home, letter
 * and title bar setters also raise "update" flags, which callers can poll and then reset with
 * clearUpdate.
 */
package com.meldeto.ui.activity.setting;

import android.content.Context;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.util.CwLog;

public class ThemeResource {

    /**
     * This is built lazily by geThemeResource and shared by every caller from then on.
     */
    private static ThemeResource mThemeResource;

    private LocalData mLocalData;

    private boolean mIsTitleBarUpdate = false;

    private boolean mIsHomeBgUpdate = false;

    private boolean mIsLetterBgUpdate = false;

    private int mTitleBarColorId;

    private int mTitleBarTextColorId;

    private String mHomeBgFilePathStr;

    private String mChatBgFilePathStr;

    private String mLetterBgFilePath;

    private String mNoteBgFilePath;

    /**
     * If the context is null, nothing is loaded and the fields keep their Java defaults: ids 0,
     * paths null.
     */
    private ThemeResource(Context context) {
        if (context == null) {
            CwLog.e(new Exception(
                    "context is null when init ThemeResource"));
        } else {
            mLocalData = LocalData.getLocalData(context);
            try {
                String themeColor = mLocalData.getString("theme_color", "pink");
                // Any stored value other than "pink", including an unknown one, selects the boy
                // colors. A missing key defaults to "pink" and gives the girl colors.
                if (!"pink".equals(themeColor)) {
                    mTitleBarColorId = R.color.boy_bg_color;
                    mTitleBarTextColorId = R.color.letter_title_text_bg_boy;
                } else {
                    mTitleBarColorId = R.color.girl_bg_color;
                    mTitleBarTextColorId = R.color.letter_title_text_bg_girl;
                }

                // home bg
                mHomeBgFilePathStr = mLocalData.getString("dongtai_background",
                        "");
                // 聊天室背景
                mChatBgFilePathStr = mLocalData.getString("chat_background", "");
                // 写信背景
                mLetterBgFilePath = mLocalData.getString("letter_background", "");
                // 这个记事背景
                mNoteBgFilePath = mLocalData.getString("memorial_background", "");
            } catch (Exception e) {
                CwLog.e(e);
            }
        }
    }

    /**
     * Only the context from the first call is used, and later contexts are ignored. An instance
     * built with a null context stays cached with its defaults.
     */
    public static ThemeResource geThemeResource(Context context) {
        if (mThemeResource == null) {
            mThemeResource = new ThemeResource(context);
        }
        return mThemeResource;
    }

    public int getTitleBarColorId() {
        return mTitleBarColorId;
    }

    public int getTitleBarTextColorId() {
        return mTitleBarTextColorId;
    }

    /**
     * Uses the same color pairs as the constructor, but nothing is written back to LocalData.
     */
    public void setTitleBarColor(boolean isGirl) {
        if (!isGirl) {
            mTitleBarColorId = R.color.boy_bg_color;
            mTitleBarTextColorId = R.color.letter_title_text_bg_boy;
        } else {
            mTitleBarColorId = R.color.girl_bg_color;
            mTitleBarTextColorId = R.color.letter_title_text_bg_girl;
        }
        mIsTitleBarUpdate = true;
    }

    public boolean isTitleBarUpdate() {
        return mIsTitleBarUpdate;
    }

    public String getHomeBgFilePath() {
        return mHomeBgFilePathStr;
    }

    public boolean isHomeBgUpdate() {
        return mIsHomeBgUpdate;
    }

    /**
     * Resets the three flags together. The chat and note backgrounds have no flag, so their
     * setters signal nothing.
     */
    public void clearUpdate() {
        mIsHomeBgUpdate = false;
        mIsLetterBgUpdate = false;
        mIsTitleBarUpdate = false;
    }

    public void setHomeBgFilePath(String filePath) {
        this.mHomeBgFilePathStr = filePath;
        mIsHomeBgUpdate = true;
    }

    /**
     * 聊天室背景
     */
    public String getChatBgFilePath() {
        return mChatBgFilePathStr;
    }

    /**
     * Unlike setHomeBgFilePath, this sets no update flag.
     */
    public void setChatBgFilePath(String filePath) {
        this.mChatBgFilePathStr = filePath;
    }

    /**
     * 写信背景图片
     */
    public String getLetterBgFilePath() {
        return mLetterBgFilePath;
    }

    public void setLetterBgFilePath(String filePath) {
        mLetterBgFilePath = filePath;
        mIsLetterBgUpdate = true;
    }

    public boolean isLetterBgUpdate() {
        return mIsLetterBgUpdate;
    }
    
    /**
     * 记事背景
     */
    public String getNoteBgFilePath() {
    	return mNoteBgFilePath;
    }
    
    public void setNoteBgFilePath(String filePath) {
    	mNoteBgFilePath = filePath;
    }
}
