/*
 * Base activity that logs its lifecycle, reports resume to the analytics agent, and registers
 * itself with the screen manager: pushed on create, reported on resume, popped on destroy. Push
 * and resume reporting are skipped while SystemInfos.IS_CIPHER_RUNNING is set.
 */
package com.meldeto.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.meldeto.application.ScreenManager;
import com.meldeto.data.SystemInfos;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

/**
 *  所有Activity的父类
 *  
 *  1.完成 ScreenManager 对Activity的 Push() Pop() 操作
 *  2.完成 友盟 对界面统计需求
 */
public abstract class ICwActivity extends Activity {

    private final boolean isLog     = true;
    private final String  LOGTAG    = "[ICwActivity]";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CwLog.d(isLog, LOGTAG, "[onCreate]" + this.toString());
        
        if (!SystemInfos.IS_CIPHER_RUNNING)
            ScreenManager.getScreenManger().pushActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CwLog.d(isLog, LOGTAG, "[onResume]" + this.toString());
        MobclickAgent.onResume(this);
        
        if (!SystemInfos.IS_CIPHER_RUNNING)
            ScreenManager.getScreenManger().peekActivityOnResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CwLog.d(isLog, LOGTAG, "[onDestroy]" + this.toString());
        try {
            // Pop runs whatever the flag, even for an activity that was never pushed, so any
            // exception from the manager is logged and onDestroy still completes.
            ScreenManager.getScreenManger().popActivity(this);
        }catch (Exception e){
            CwLog.e(e,LOGTAG,"");
        }
    }
}
