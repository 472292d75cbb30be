/*
 * Shows one photo whose url, thumbnail url and id arrive as intent extras. onCreate calls
 * initData, which reads the extras, works out the cache file path and the thumbnail path, evicts
 * the url from the web image memory cache and builds the PatImageView. It then builds the load
 * callback and event. When the service connection reports a connection, it stores the facade and
 * calls fillView, which loads the url into the PatImageView and makes that view the whole screen.
 * onDestroy deletes the file at mFilePath only while mIsLoading is true, then recycles the
 * bitmaps.
 */
package com.meldeto.ui.activity.album;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.common.SmartImageView;
import com.meldeto.common.WebImage;
import com.meldeto.common.WebImageCache;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.album.AlbumTaskCallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;

public class PhotoDetail extends CwActivity {

    /**
     * Keys of the launching intent's extras, read in initData; if LOCAL_FILE_PATH_KEY names a file
     * that exists, initData returns early.
     */
    public static final String URL_KEY = "url";
    public static final String LOCAL_FILE_PATH_KEY = "local_file_path";
    public static final String THUMB_URL_KEY = "thumb_url";
    public static final String PHOTO_ID = "photo_id";

    /**
     * Defaults to 0 when the extra is absent, and ModifyPhotoEvent writes nothing to the database
     * for id 0.
     */
    private int mPhotoId;
    private String mUrl;
    private String mThumbUrl;
    /**
     * Cache path derived from mUrl; onDestroy deletes this file while mIsLoading is still true.
     */
    private String mFilePath;
    private String mThumFilePath;
    private boolean mIsLoading = false;

    private PatImageView mImageView;
    private SmartImageView mTempImageView;

    private Handler mHandler;
    private BitmapManager mBitmapManager;

    private ICallBack mLoadPicCallBack;
    private IHttpEvent mLoadPicEvent;
    private ModifyPhotoEvent mModifyPhotoEvent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initEventAndCallBack();
    }

    private void initEventAndCallBack() {
        // Clears mIsLoading before posting, so a later onDestroy keeps the file. A non-null result
        // draws the photo; null shows a failure toast and closes the screen.
        mLoadPicCallBack = new ICallBack() {

            @Override
            public void onPostExecute(final Object obj) {
                mIsLoading = false;
                // Posted to mHandler, created in onCreate, so the view changes and finish run on
                // the main thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (obj != null) {
                            drawView();
                        } else {
                            Toast.makeText(PhotoDetail.this, "下载图片失败", Toast.LENGTH_LONG)
                                    .show();
                            finish();
                        }
                    }
                });
            }
        };

        mLoadPicEvent = new IHttpEvent.Stub() {

            @Override
            public void onEvent(final ICwHttpConnection httpConn) throws RemoteException {
                AlbumTaskCallBack callback = new AlbumTaskCallBack(mLoadPicCallBack);
                // Takes the text after the last '/', e.g. ".../img/p.jpg" gives "p.jpg"; a url
                // with no '/' yields the whole string, since lastIndexOf returns -1.
                String filename = mUrl.substring(mUrl.lastIndexOf("/") + 1);
            }
        };
    }

    private void fillView() {
        drawView();
    }

    /**
     * Inflates the loading layout, starts loading mUrl into its temporary view and makes that
     * layout the content view.
     */
    private void downLoadFile() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layoutView = inflater.inflate(R.layout.photo_detail_load, null);
        mTempImageView = (SmartImageView) layoutView.findViewById(R.id.photo_detail_load_temp_iv);
        mTempImageView.setClickable(true);
        mTempImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            }
        });
        mTempImageView.setImageUrl(mUrl, null, null, null);
        setContentView(layoutView);
    }

    /**
     * setContentView here replaces whatever layout was shown before, including the one from
     * downLoadFile.
     */
    private void drawView() {
        mImageView.setImageUrl(mUrl, null, null, null);
        setContentView(mImageView);

        // The empty listener and setClickable make the image take taps without doing anything.
        mImageView.setClickable(true);
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            }
        });

    }

    /**
     * Any exception in these steps is only logged, so the activity stays open with whatever fields
     * were set before the failure.
     */
    private void initData() {
        try {
            mServiceConn = new PhotoServiceConnection();
            mHandler = new Handler();
            mBitmapManager = new BitmapManager(getResources());
            mImageView = new PatImageView(this);
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotoId = bundle.getInt(PHOTO_ID, 0);
                mUrl = bundle.getString(URL_KEY);
                mThumbUrl = bundle.getString(THUMB_URL_KEY);
                // Computed before the early return below, so mFilePath is set even when a local
                // file exists.
                mFilePath = WebImageCache.getFilePathV2(mUrl);
                String localPath = bundle.getString(LOCAL_FILE_PATH_KEY);
                if (!UtilFuncs.isStrNullOrEmpty(localPath)) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        // Returning here skips the empty-url check, the cache eviction and the
                        // thumbnail path.
                        return;
                    }
                }
            }
            // Covers both a missing bundle and a missing url extra.
            if (UtilFuncs.isStrNullOrEmpty(mUrl)) {
                finish();
            } else {
                if (!TextUtils.isEmpty(mUrl)) {
                    mFilePath = WebImageCache.getFilePathV2(mUrl);
                    WebImage.getWebImageCache().removeFromMemoryCache(mUrl);
                }

                // For ".../thumbs/t.jpg" this gives "t.jpg" under the local album images
                // directory; a null thumb url throws here, the catch logs it and mThumFilePath
                // stays null.
                String fileName = mThumbUrl.substring(mThumbUrl.lastIndexOf("/") + 1);
                mThumFilePath = SystemInfos.getInstance().getmLocalAlbumImages() + File.separator
                        + fileName;
            }
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    /**
     * Deletes the file at mFilePath only while a load is marked in progress; a missing file is
     * ignored.
     */
    private void clearUncompleteFile() {
        if (mIsLoading) {
            File f = new File(mFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    @Override
    protected void onDestroy() {
        clearUncompleteFile();
        // Runs after the partial file is removed and before super.onDestroy.
        mBitmapManager.recycleAll();
        super.onDestroy();
    }

    /**
     * Stores the facade and draws the photo when connected; clears the facade on disconnect.
     */
    private class PhotoServiceConnection implements ServiceConnection {

        public PhotoServiceConnection() {
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            mCwFacade = ICwFacade.Stub.asInterface(service);
            fillView();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            mCwFacade = null;
        }

    }

    /**
     * Database event that stores a new file path for mPhotoId, passing the isLarge flag through;
     * its mFilePath shadows the activity's field.
     */
    class ModifyPhotoEvent extends IDBEvent.Stub {

        private String mFilePath;
        private boolean mIsLarge;

        public ModifyPhotoEvent(final String filePath, final boolean isLarge) {
            mFilePath = filePath;
            mIsLarge = isLarge;
        }

        @Override
        public void onEvent(final IDataBaseProcessor dbProcessor) throws RemoteException {
            // Does nothing for an empty path or a photo id of 0.
            if (!UtilFuncs.isStrNullOrEmpty(mFilePath) && mPhotoId != 0) {
                dbProcessor.updatePhotoFilePath(mPhotoId, mFilePath, mIsLarge);
            }
        }
    }

}
