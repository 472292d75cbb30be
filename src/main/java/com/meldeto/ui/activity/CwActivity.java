/*
 * Binds every subclass activity to the background service and exposes it as mCwFacade. onCreate
 * points SERVICE_INTENT at the service component and creates the connection without binding.
 * onStart binds only while not yet bound, and onDestroy unbinds and drops the connection, so the
 * binding lasts from the first successful onStart to onDestroy. The connection callbacks set and
 * clear mCwFacade asynchronously, so subclasses must check it for null before use.
 */
package com.meldeto.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

public abstract class CwActivity extends ICwActivity {

    protected ICwFacade  mCwFacade;      //后台服务接口
    protected boolean    mIsBinded;      //后台服务是否绑定
    protected ServiceConnection mServiceConn;   //后台服务连接回调
    private final boolean isLog = true; //是否允许日志打印
    private final String LOGTAG = "[CwActivity]";
    protected Intent SERVICE_INTENT = new Intent();
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     *  1.创建ServiceConn,但还未绑定.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CwLog.d(isLog, LOGTAG, "[onCreate]");

        mIsBinded = false;
        SERVICE_INTENT.setComponent(new ComponentName("com.meldeto", "com.meldeto.CwService"));
        mServiceConn = new CwServiceConnection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CwLog.d(isLog, LOGTAG, "[onDestroy]" + this.toString());
        // Unbind only what was really bound, because unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        if(mServiceConn != null && mIsBinded){
            unbindService(mServiceConn);
            mIsBinded = false;
        }
        // With the connection null, the check in onStart fails and no new binding can start after
        // destruction.
        mServiceConn = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CwLog.d(isLog, LOGTAG, "[onPause]" + this.toString());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CwLog.d(isLog, LOGTAG, "[onResume]" + this.toString());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CwLog.d(isLog, LOGTAG, "[onStart]" + this.toString());
        if(mServiceConn != null && !mIsBinded){
            // bindService returns false when the service cannot be found or bound, leaving
            // mIsBinded false so the next onStart tries again.
            mIsBinded = this.bindService(SERVICE_INTENT, mServiceConn, Context.BIND_AUTO_CREATE);
            if(!mIsBinded){
                CwLog.e(isLog, LOGTAG, "bind Service failed!");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        CwLog.d(isLog, LOGTAG, "[onStop]" + this.toString());
    }

    public class CwServiceConnection implements ServiceConnection {

        public CwServiceConnection(){
            CwLog.d(isLog, "CwServiceConnection", "new CwServiceConnection()");
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CwLog.d(isLog, LOGTAG, "[WeiboLoginServiceConnection][onServiceConnected]");
            // asInterface turns the raw binder into the facade interface, a local object in the
            // same process or a proxy across processes.
            mCwFacade = ICwFacade.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process dies; mIsBinded stays true because the binding
            // itself remains and the system may reconnect, calling onServiceConnected again.
            mCwFacade = null;
        }
    }
}
