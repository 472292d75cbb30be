/*
 * Shows one album's photos in a pull-to-refresh list and lets the user add, upload, delete and
 * rename. Work goes to a remote service facade as queued DB or HTTP events. Their results come
 * back through ICallBack objects, which mostly hand UI changes to the main-thread mHandler. A
 * local load fills mPhotos page by page through LOAD_LOCAL_COMPLETE. A header pull fetches photos
 * over HTTP into mRemotePhotos, inserts them into the database and reloads locally; deletes and
 * renames run on the server first and then locally. Images decode on worker queues, with
 * mImageViewToDynamicMap tying each reused view to its latest item.
 */
package com.meldeto.ui.activity.album;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.events.album.AlbumDetailCallBack;
import com.meldeto.events.album.AlbumDetailTaskCallBack;
import com.meldeto.events.album.DecodeBitmapCallBack;
import com.meldeto.events.album.DelLocalPhotoEvent;
import com.meldeto.events.album.DelRemotoPhotoEvent;
import com.meldeto.events.album.DynamicItemCallBack;
import com.meldeto.events.album.IAlbumDetailCallBack;
import com.meldeto.events.album.LoadPictureEvent;
import com.meldeto.events.album.ModifyAlbNameEvent;
import com.meldeto.events.album.ModifyLocalAlbumEvent;
import com.meldeto.events.album.ModifyLocalPhotoEvent;
import com.meldeto.events.album.UploadPhotoEvent;
import com.meldeto.model.ugc.PicModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicDetailActivity;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.Home.HomeAddShareActivity;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.ui.activity.letter.PullRefreshListView;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册
 * 
 */
public class AlbumDetail extends CwActivity implements View.OnClickListener {

	/**
	 * Handler code for a user message: its obj must be a string, which mHandler shows through
	 * showMyToast. The sendMsg(int, int) overload turns a string resource id into that text before
	 * sending.
	 */
	private static final int FLAG_DIALOG = 1;

	/**
	 * 如果是新增照片的工作则通知到上一个界面刷新相册列表要用到的
	 */
	private final int RESULT_FROM_ADD_PHOTO = 2 * 166;

	/**
	 * Root layout, used as the anchor when the picture chooser popup is shown at the bottom of the
	 * screen.
	 */
	private RelativeLayout mAlbumRootRl;
	/**
	 * 照片列表展示的ListView
	 */
	private PullRefreshListView mAlbDetailContentLv;
	/**
	 * 顶部菜单-回退按钮
	 */
	private ImageView mMenuBack;
	/**
	 * 顶部菜单-修改任务栏名称
	 */
	private ImageView mMenuModelCell;
	/**
	 * 顶部菜单-增加新的照片
	 */
	private ImageView mMenuAdd;
	/**
	 * 顶部菜单栏父布局--添加该此布局是为了将修改框也盖住上述菜单
	 */
	private RelativeLayout mMenuRl;

	/**
	 * 修改任务的对话框中“提交”按钮
	 */
	private TextView mModifyCommit;
	/**
	 * 修改任务的对话框中“取消”按钮
	 */
	private TextView mModifyCancle;
	/**
	 * 修改任务的对话框中编辑框
	 */
	private EditText mModifyContentEt;
	/**
	 * 修改话题的对话框
	 */
	private PopupWindow mModifyDialog;
	/**
	 * 修改任务对话框布局
	 */
	private View mModifyDialogView;
	/**
	 * 相册的显示列表adapter
	 */
	private DynamicListAdapter mAdapter;
	/**
	 * 拍照或选取的图片路径
	 */
	private String mLastCaptureImagePath;

	/**
	 * 当前进来的相册组件
	 */
	private AlbumBean mAlbum;
	/**
	 * 显示的照片的索引index
	 */
	private LinkedList<DynamicItem> mPhotos;
	/**
	 * 从网络抓取的照片
	 */
	private LinkedList<DynamicItem> mRemotePhotos;

	/**
	 * Placeholder decoded once in initData and shown while a row's picture is being fetched;
	 * onDestroy recycles it, so nothing may draw it after that.
	 */
	private Bitmap mLoadBitMap;
	/**
	 * 正在下载的图片地址
	 */
	private List<String> mUrlsToDownload;
	/**
	 * 显示出错时的提示
	 */
	private TextView mToastTv;
	/**
	 * 显示信息的布局
	 */
	private RelativeLayout mToastRl;
	/**
	 * 是否正在删除照片
	 */
	private boolean mIsDeletingPhoto;

	/**
	 * Bottom popup offering camera, gallery and cancel; its buttons are handled in onClick, and
	 * the chosen picture returns through onActivityResult with request code 8 or 9.
	 */
	private PopupWindow mGetImgDialog;
	/**
	 * 对话框布局文件
	 */
	private View mAvatarDialog;

	/**
	 * 屏幕的宽度
	 */
	int mScreenW = 0;

	/**
	 * Result handlers built in initCallBack and passed to the DB and HTTP events below; most of
	 * them route their UI work through mHandler rather than touching views directly.
	 */
	private ICallBack mLoadLocalPhotosCallBack;
	private ICallBack mLoadRemotePhotosCallBack;
	private ICallBack mInserPhotosCallBack;
	private ICallBack mDelRemotePhotoCallBack;
	private ICallBack mDelLocalPhotoCallBack;
	private ICallBack mUploadPhotoCallBack;
	private ICallBack mModifyLocalAlbCallBack;
	private ICallBack mModifyRemoteAlbCallBack;

	/**
	 * The insert event reads mRemotePhotos when it runs, not when it is queued, so callers fill
	 * mRemotePhotos before handing it to the facade.
	 */
	private IDBEvent mInsertPhotosEvent;
	private IDBEvent mLoadLocalPhotosEvent;
	private IDBEvent mModifyLocalAlbNameEvent;
	private IHttpEvent mUploadPhotoEvent;
	private IHttpEvent mLoadRemotePhotosEvent;
	private IHttpEvent mModifyRemoteAlbNameEvent;

	/**
	 * Set to true after a local delete succeeds and sent back in the result intent under the album
	 * id as key.
	 */
	private boolean mIsDoDelete = false;
	private boolean isLog = true;

	/**
	 * mPhotoWorker runs the File-based decode in setImageBitmapForView, and mWorker runs the
	 * path-based decode used by DynamicListAdapter.
	 */
	private CwPhotoWorker mPhotoWorker;
	private EventProcessor mWorker;

	private LayoutSettings mLayoutSetting;

	/**
	 * 本次上传的结果。true则代表是上传的一张照片
	 */
	private boolean mUpLoadResult = false;
	/** 记录是否分页了 */
	private boolean mIsRemove = false;
	/** 页面标题-相册名称 */
	private TextView mAlbumNameTv;

	/** 页面OnCreat中调用 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initUI must run first, because initData, initListener, configPage and configTheme all
		// use the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list);
		initUI();
		initData();
		initListener();
		initCallBack();
		initDBEvent();
		initHttpEvent();
		configPage();
		configTheme();
		// These are created after the adapter is attached. Rows only appear after a load result is
		// delivered through mHandler, and any message posted to the main looper runs after
		// onCreate returns.
		mWorker = new EventProcessor("AlbumDetail");

		mUrlsToDownload = new ArrayList<String>();
		mResourceManager = new ResourceManager(AlbumDetail.this.getResources());

		// With the "showAdd" extra set, the add-photo screen opens straight away on top of this
		// one.
		boolean isShowAdd = getIntent().getBooleanExtra("showAdd", false);
		if(isShowAdd){
			onClickAdd();
		}

	}

	/** 页面字体大小 */
	private void configPage() {
		// The title size comes from the layout scale applied to a base of 20.
		mLayoutSetting = LayoutSettings.getInstance(this);
		final int TITLE_TEXT_SIZE = mLayoutSetting.computeByScaleWidth(20);
		mAlbumNameTv.setTextSize(TITLE_TEXT_SIZE);
	}

	/** 页面背景 */
	private int theme_color;
	private ThemeResource mThemeResource;

	private void configTheme() {
		// The theme's title-bar colour paints the menu bar and is kept in theme_color.
		mThemeResource = ThemeResource.geThemeResource(this);
		int barColor = AlbumDetail.this.getResources().getColor(
				mThemeResource.getTitleBarColorId());
		theme_color = barColor;
		mMenuRl.setBackgroundColor(barColor);

	}

	/**
	 * Queues the HTTP fetch whose result reaches mLoadRemotePhotosCallBack. Without a facade the
	 * header refresh is closed at once, so the pull indicator is not left spinning.
	 */
	private void loadRemotePhotos() {
		if (mCwFacade != null) {
			try {
				mCwFacade.addHttpEvent(mLoadRemotePhotosEvent);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendMsg(FLAG_DIALOG, R.string.album_error_load_local_data);
			}
		} else {
			// Nothing was queued, so the header must be closed here instead of in the callback.
			mAlbDetailContentLv.onHeadRefreshComplete();
			CwLog.e(isLog, LOGTAG,
					"mCwFacade is null or loading already wait please!");
		}
	}

	/**
	 * 加载本地照片
	 */
	private void loadLocalPhotos(final Boolean needReset) {
		// needReset true reloads from the start: it clears the list on the main thread and queries
		// from startId 0. With false, the next page is requested from the last shown item's
		// dynamic id. Each query asks for ONE_PAGE_SIZE rows, and the result goes to
		// mLoadLocalPhotosCallBack.
		if (mCwFacade != null) {

			mLoadLocalPhotosEvent = new IDBEvent.Stub() {

				@Override
				public void onEvent(IDataBaseProcessor dbProcessor)
						throws RemoteException {
					// Written when the event runs, not when it is queued; loadLocalPhotoComplete
					// reads it to choose prepend or append and then clears it.
					mNeedReset = needReset;
					long startId = 0;
					if (!needReset) {
						if (mPhotos != null && mPhotos.size() > 0) {
							startId = mPhotos.get(mPhotos.size() - 1)
									.getDynamicId();
						}
					} else {
						if (mPhotos != null) {
							// The clear is posted before the query is issued, so on the main queue
							// it runs ahead of the result message that refills the list.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mPhotos.clear();
									notifyDataSetChanged();
								}
							});
						}
					}
					// If the album id does not parse, the error is logged, albumId stays 0 and the
					// query is still issued, with a null callback. Any pending remote batch in
					// mRemotePhotos is dropped here as well.
					int albumId = 0;
					IAlbumDetailCallBack callBack = null;
					try {
						albumId = Integer.parseInt(mAlbum.getmAlbumId());
						if (mRemotePhotos != null) {
							mRemotePhotos.clear();
						}
						callBack = new AlbumDetailCallBack(
								mLoadLocalPhotosCallBack);
					} catch (Exception e) {
						CwLog.e(e);
					}
					dbProcessor.getPhotosFromLocal(callBack, albumId, startId,
							ONE_PAGE_SIZE);
				}
			};
			try {
				mCwFacade.addDBEvent(mLoadLocalPhotosEvent);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendMsg(FLAG_DIALOG, R.string.album_error_load_local_data);
			}
		} else {
			CwLog.e(isLog, LOGTAG,
					"mCwFacade is null or loading already wait please!");
		}
	}

	/**
	 * 设定页面各个布局对象
	 */
	private void initUI() {
		mAlbumRootRl = (RelativeLayout) findViewById(R.id.album_list_root_rl);
		mAlbDetailContentLv = (PullRefreshListView) findViewById(R.id.album_list_ls);
		mMenuBack = (ImageView) findViewById(R.id.album_menu_btn);
		mMenuModelCell = (ImageView) findViewById(R.id.album_list_modelcell_tv);
		mMenuAdd = (ImageView) findViewById(R.id.album_list_add_iv);
		mMenuRl = (RelativeLayout) findViewById(R.id.album_list_menu_rl);
		mAlbumNameTv = (TextView) findViewById(R.id.album_name_tv);
		// A tap on the footer loads the next local page, while pulling the header fetches from the
		// server.
		footerRefreshListener = new IOnRefreshListener() {

			@Override
			public void onRefresh() {
				CwLog.d(isLog, LOGTAG,
						"调用了loadLocalPhotos false -->on footView click");
				loadLocalPhotos(false);
			}
		};
		refreshListener = new IOnRefreshListener() {

			@Override
			public void onRefresh() {
				loadRemotePhotos();
			}
		};
		// 默认支持分页
		mAlbDetailContentLv.setShowFooterView(true, footerRefreshListener);
		mAlbDetailContentLv.setOnRefreshListener(refreshListener);
		mAdapter = new DynamicListAdapter();
		mAlbDetailContentLv.setAdapter(mAdapter);
	}

	/**
	 * 初始化对话框
	 */
	private void initModifyDialog() {
		// Builds the rename popup once. Its commit and cancel buttons share this activity's
		// onClick, which routes them to modifyAlbumName and dismissModifyDialog.
		mModifyDialogView = LayoutInflater.from(this).inflate(
				R.layout.album_list_modify_dialog, null);
		mModifyDialog = new PopupWindow(mModifyDialogView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mModifyCommit = ((TextView) mModifyDialogView
				.findViewById(R.id.album_list_comment_dialog_commit_tv));
		mModifyCancle = ((TextView) mModifyDialogView
				.findViewById(R.id.album_list_comment_dialog_cancle_tv));
		mModifyContentEt = ((EditText) mModifyDialogView
				.findViewById(R.id.album_list_modify_dialog_content_et));
		mModifyCommit.setOnClickListener(this);
		mModifyCancle.setOnClickListener(this);
	}

	/**
	 * 显示修改任务栏名称的对话框
	 */
	private void showModifyDialog() {
		// Highlights the title and drops the popup below mMenuRl, so the menu bar stays visible
		// above it. update() applies the focus and outside-touch settings made after it is shown.
		if (!mModifyDialog.isShowing()) {
			mAlbumNameTv
					.setBackgroundColor(getResources().getColor(R.color.album_name_bg_modify));
			mModifyDialog.setAnimationStyle(R.style.PopupAnimation);
			mModifyDialogView.requestFocus();
			mModifyDialog.showAsDropDown(mMenuRl, 0, 0);
			mModifyDialog.setFocusable(true);
			mModifyDialog.setOutsideTouchable(true);
			mModifyDialog.update();
		} else {
			CwLog.e(isLog, LOGTAG, "method showModifyDialog : "
					+ "mModifyDialog is showing");
		}
	}

	/**
	 * 隐藏修改任务栏名称的对话框
	 */
	private void dismissModifyDialog() {
		// Clears the title highlight set by showModifyDialog; if the popup is not showing, nothing
		// changes.
		if (mModifyDialog.isShowing()) {
			mAlbumNameTv.setBackgroundDrawable(null);
			mAlbumNameTv.postInvalidate();
			mModifyDialog.dismiss();
		}
	}

	private void initListener() {
		mMenuBack.setOnClickListener(this);
		mMenuModelCell.setOnClickListener(this);
		mMenuAdd.setOnClickListener(this);
		mAlbumNameTv.setOnClickListener(this);
	}

	/**
	 * 照片分页前重新调整显示的策略
	 * 
	 * @param index
	 * @param photos
	 * @return
	 */
	private int doPaging(int index, List<DynamicItem> photos) {
		// Trims the oldest rows so the list stays near ONE_PAGE_SIZE. With 180 shown, 50 incoming
		// and a page of 200, removeCount is 30 and the index becomes 180 - 30 - 1 = 149. The 30
		// head rows are then removed, each one's pending picture event cleared. If removeCount is
		// 0 or less, index comes back unchanged.
		int removeCount = mPhotos.size() + photos.size() - ONE_PAGE_SIZE;
		if (removeCount > 0) {
			CwLog.e(isLog, LOGTAG,
					"照片数量超过               PAGE_SIZE值使用了分页效果");
			mIsRemove = true;
			index = mPhotos.size() - removeCount - 1;
			for (int i = removeCount; i > 0; i--) {
				mHttpeventUtil.clearEvent(mPhotos.removeFirst());
			}
			return index;
		}
		return index;
	}

	/**
	 * 分页修正位置
	 * 
	 * @param pos
	 *            要显示的位置索引
	 */
	private void fixPosition(int pos) {
		// Only moves the list when the current batch dropped rows; mIsRemove is reset at the start
		// of each local result.
		if (mIsRemove) {
			mAlbDetailContentLv.setSelection(pos);
			mAlbDetailContentLv.fixHead();
		}
	}

	/**
	 * Returns null, so afterCheckGroup always ends up hiding the footer.
	 */
	private List<DynamicItem> checkHasLostData(DynamicItem mSynEndItem) {
		return null;
	}

	private boolean isScrolling = false;
	/**
	 * Tracks one picture HTTP event per item. clearEvent drops an item's event when the row is
	 * removed or its download finishes, and completeHttpEvent is called after each result.
	 */
	private HttpeventUtil mHttpeventUtil = new HttpeventUtil();
	private IOnRefreshListener footerRefreshListener;
	private IOnRefreshListener refreshListener;
	/**
	 * Handler消息类型
	 */
	private final int DO_FIX_DATA = 10 * 1001;
	/**
	 * Message codes handled by mHandler; the values only need to differ from each other and from
	 * FLAG_DIALOG.
	 */
	private final int LOAD_LOCAL_COMPLETE = 10 * 1002;
	private final int NOTIFY_DATA_SET_CHANGE = 10 * 1003;
	private final int CHANGE_VIEW_FOOT_STATU = 10 * 1004;
	private final int CHECK_SERVER = 10 * 1005;
	/**
	 * Endpoints of a group-id sync: mStartItem is the last shown row when DO_FIX_DATA starts, and
	 * mEndItem is the first row of the page loaded after it.
	 */
	private DynamicItem mStartItem;
	private DynamicItem mEndItem;
	/**
	 * True while a fix load is in flight. DO_FIX_DATA sets it, and mLoadLocalPhotosCallBack flips
	 * it back when that page arrives.
	 */
	private boolean mFixModel = false;
	/** 每次从本地获取多少条图片的数据来展示 */
	private int ONE_PAGE_SIZE = 200;
	/**
	 * Carries the needReset flag of the last queued local load across to loadLocalPhotoComplete.
	 */
	private boolean mNeedReset = false;

	private void initCallBack() {
		// An empty result in normal mode with rows already shown asks whether another photo group
		// exists; otherwise it leaves fix mode and refreshes. A non-empty page is shown directly
		// unless fix mode is on and the network is up, and in that case the group sync runs first.
		mLoadLocalPhotosCallBack = new ICallBack() {
			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						List<DynamicItem> photos;
						try {
							// Reset for each batch, so that fixPosition reacts only to rows that
							// doPaging drops for this batch.
							mIsRemove = false;
							mAlbDetailContentLv
									.onFooterRefreshComplete(false);
							if (obj == null) {
								// 数据为空的处理
								if (!mFixModel
										&& (mPhotos != null && mPhotos.size() != 0)) {
									checkHasNextGroup();
									return;
								}
								mFixModel = false;
								sendMsg(NOTIFY_DATA_SET_CHANGE);
								return;
							} // 批量加载的
							photos = (List<DynamicItem>) obj;
							final boolean netStatu = UtilFuncs
									.checkNetWorkStatus(AlbumDetail.this);
							// Offline, or outside fix mode, the page is shown as is, with no sync.
							if (!mFixModel || !netStatu) {
								sendMsg(LOAD_LOCAL_COMPLETE, photos);
								return;
							}
						} catch (Exception e) {
							CwLog.e(e);
							return;
						}
						try {
							// Turns fix mode off, so the reload queued below is handled as a
							// normal page.
							mFixModel = (!mFixModel);
							mEndItem = photos.get(0);
							final List<DynamicItem> serverData = checkHasLostData(
									mStartItem, mEndItem);
							if (serverData == null
									|| serverData.size() == 0) {
								// With no server rows to add, the groups between the sync point
								// and the new page are merged, and the page is shown.
								synchroGroupId(mStartItem.getmGroupId(),
										mEndItem.getmGroupId());
								sendMsg(LOAD_LOCAL_COMPLETE, photos);
								return;
							}
							// Otherwise the server rows are inserted, the groups are merged and
							// the next page is loaded again inside one DB event.
							IDBEvent dbEvent = new IDBEvent.Stub() {

								@Override
								public void onEvent(
										IDataBaseProcessor dbProcessor)
										throws RemoteException {
									dbProcessor
											.insertPhotosForFix(serverData);
									final int startGroupId = mStartItem
											.getmGroupId();
									final int endGroupId = mEndItem
											.getmGroupId();
									synchroGroupId(startGroupId, endGroupId);
									CwLog.d(isLog, LOGTAG,
											"调用了loadLocalPhotos false -->server data is not null");
									loadLocalPhotos(false);
								}
							};
							mCwFacade.addDBEvent(dbEvent);
						} catch (Exception e) {
							// A failed sync still shows the page that was loaded.
							try {
								CwLog.e(isLog, LOGTAG, "同步过程出错"
										+ e.getMessage());
								sendMsg(LOAD_LOCAL_COMPLETE, photos);
							} catch (Exception e2) {
								CwLog.e(e2);
							}
						}

					}

					// After the database reports a merge, rows are walked from the end and given
					// startGroupId until one already has it. With groups [7,7,5,5] and start 7,
					// indexes 3 and 2 become 7, and the walk stops at index 1.
					private void synchroGroupId(final int startGroupId,
							final int endGroupId) {
						IDBEvent dbEvent = new IDBEvent.Stub() {

							@Override
							public void onEvent(IDataBaseProcessor dbProcessor)
									throws RemoteException {
								int albumId = Integer.parseInt(mAlbum
										.getmAlbumId());
								if (dbProcessor.synchroPhotoGroupId(albumId,
										startGroupId, endGroupId)) {
									for (int i = mPhotos.size() - 1; i >= 0; i--) {
										DynamicItem dItem = mPhotos.get(i);
										int gId = dItem.getmGroupId();
										if (gId == startGroupId) {
											break; //因为倒序排列，所以从gId=startGroupId后数据不用修改了
										}
										dItem.setmGroupId(startGroupId);
									}
								} else {
									CwLog.d(isLog, LOGTAG,
											"没有要同步的组");
								}
							}
						};
						try {
							mCwFacade.addDBEvent(dbEvent);
						} catch (RemoteException e) {
							CwLog.e(e);
						}
					}

					// If the database has another photo group, DO_FIX_DATA starts a fix load.
					// Otherwise the footer is hidden and the list refreshed.
					private void checkHasNextGroup() {
						IDBEvent dbEvent = new IDBEvent.Stub() {

							@Override
							public void onEvent(IDataBaseProcessor dbProcessor)
									throws RemoteException {
								// 检测是否还有下一组
								int albumId = Integer.parseInt(mAlbum
										.getmAlbumId());
								if (dbProcessor.hasMorePhotoGroup(albumId)) {
									sendMsg(DO_FIX_DATA);
								} else {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mAlbDetailContentLv.setShowFooterView(
													false, null);
										}
									});
									sendMsg(NOTIFY_DATA_SET_CHANGE, false);
								}
							}
						};
						try {
							mCwFacade.addDBEvent(dbEvent);
						} catch (RemoteException e) {
							CwLog.e(e);
						}
					}

					// Returns null, so the fix path always takes the no-server-data branch above.
					private List<DynamicItem> checkHasLostData(
							DynamicItem mSynStartItem, final DynamicItem mSynEndItem) {
						return null;
					}
				});
			}

		};

		// Closes the header refresh first. A non-null list is copied into mRemotePhotos. If it is
		// empty, a no-more-data message is shown; if not, the database insert is queued. A null
		// result means the fetch failed or found nothing, and the list is reloaded locally from
		// the start.
		mLoadRemotePhotosCallBack = new ICallBack() {
			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mAlbDetailContentLv.setItemChecked(0, true);
							mAlbDetailContentLv.postInvalidate();
							mAlbDetailContentLv.onHeadRefreshComplete();
							if (obj != null) {
								sendMsg(FLAG_DIALOG,
										R.string.album_loding_data);
								// A fresh list replaces any earlier one, because
								// mInsertPhotosEvent reads this field when it runs.
								mRemotePhotos = new LinkedList<DynamicItem>();
								mRemotePhotos.addAll((ArrayList<DynamicItem>) obj);

								int size = mRemotePhotos.size();
								if (size == 0) {
									sendMsg(FLAG_DIALOG,
											R.string.album_no_more_data);
								} else {
									CwLog.d(isLog,
											LOGTAG,
											"[AlbumActivity mLoadRemotePhotosCallBack从网络获取到新照片个数:"
													+ size + "]");

									try {
										mCwFacade.addDBEvent(mInsertPhotosEvent);
									} catch (RemoteException e) {
										CwLog.e(e);
										sendMsg(FLAG_DIALOG,
												R.string.album_save_fail);
									}
								}
							} else {
								// Marks the HTTP work finished before the local reload.
								mHttpeventUtil.completeHttpEvent(mCwFacade);
								CwLog.d(isLog, LOGTAG,
										"调用了loadLocalPhotos true -->Remote is null");
								loadLocalPhotos(true);
							}

						} catch (Exception e) {
							CwLog.e(e);
							mHttpeventUtil.completeHttpEvent(mCwFacade);
						}

					}
				});
			}
		};
		// Marks the HTTP work finished, then handles the insert result on the main thread. After a
		// single upload it shows the success message. After a remote batch it clears the list and
		// reloads everything from the database.
		mInserPhotosCallBack = new ICallBack() {
			@Override
			public void onPostExecute(final Object obj) {
				mHttpeventUtil.completeHttpEvent(mCwFacade);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (obj == null) {
								sendMsg(FLAG_DIALOG, R.string.album_save_fail);
							} else {
								if (mUpLoadResult) { // 如果是上传一张照片
									// In this branch the flag is true, so this always sets it back
									// to false, and the next insert is treated as a batch again.
									mUpLoadResult = (mUpLoadResult) ? false
											: true;
									sendMsg(FLAG_DIALOG,
											getString(R.string.album_upload_success));
								} else {
									mPhotos.clear();
									loadLocalPhotos(true);
								}
							}
						} catch (Exception e) {
							CwLog.e(e);
							mHttpeventUtil.completeHttpEvent(mCwFacade);
						}
					}

				});

			}
		};

		// A result containing the fixed success marker removes each row whose dynamic id matches
		// mDeletePhotoId and then queues the local delete. A null result shows the delete error. A
		// non-null result without the marker shows nothing. Every path clears mIsDeletingPhoto,
		// which allows the next delete.
		mDelRemotePhotoCallBack = new ICallBack() {

			@Override
			public void onPostExecute(Object obj) {
				try {
					String result = (String) obj;
					if (result != null) {
						if (result.contains("成功")) {
							Toast.makeText(
									AlbumDetail.this,
									AlbumDetail.this
											.getResources()
											.getString(
													R.string.album_delete_photo_success),
									Toast.LENGTH_LONG).show();

							if (mPhotos != null) {

								for (int i = 0; i < mPhotos.size(); i++) {
									if (String
											.valueOf(mPhotos.get(i)
													.getDynamicId())
											.equals(mDeletePhotoId)) {
										mPhotos.remove(i);

										mHandler.post(new Runnable() {

											@Override
											public void run() {
												mAdapter.notifyDataSetChanged();
											}
										});
									}
								}
							}
							CwLog.e(isLog, LOGTAG, "服务端删除了照片:"
									+ mDeletePhotoId);

							AlbumDetailTaskCallBack callBack = new AlbumDetailTaskCallBack(
									mDelLocalPhotoCallBack);
							DelLocalPhotoEvent event = new DelLocalPhotoEvent(
									mDeletePhotoId, callBack);
							try {
								mCwFacade.addDBEvent(event);
							} catch (RemoteException e) {
								CwLog.e(e);
								sendMsg(FLAG_DIALOG,
										R.string.album_error_delete_photo);
							}
						}
					} else {
						CwLog.e(isLog, LOGTAG, "服务端删除照片失败");
						sendMsg(FLAG_DIALOG, R.string.album_error_delete_photo);
					}
					mIsDeletingPhoto = false;
				} catch (Exception e) {
					CwLog.e(e);
					mIsDeletingPhoto = false;
				}
			}
		};

		// Handles the local delete result. The returned id is matched against each row's dynamic
		// id. A matching row still present is removed, and the result for the previous screen is
		// set with this album's id and the new count.
		mDelLocalPhotoCallBack = new ICallBack() {

			@Override
			public void onPostExecute(Object obj) {
				try {
					if (obj != null) {
						final String photoId = obj.toString();
						for (DynamicItem photo : mPhotos) {
							if (photoId.equals(String.valueOf(photo
									.getDynamicId()))) {
								mPhotos.remove(photo);
								// Stops right after the removal, so the for-each loop does not
								// continue over a list it has modified.
								break;
							}
						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								notifyDataSetChanged();
								mAlbDetailContentLv.setItemChecked(0,
										true);
								mAlbDetailContentLv.postInvalidate();

								// Result code 5000 carries the album id as key with value true,
								// plus the remaining row count; with 12 rows before and one
								// removed, "count" is 11.
								mIsDoDelete = true;
								Intent intent = new Intent();
								intent.putExtra(mAlbum.getmAlbumId(),
										mIsDoDelete);
								intent.putExtra("count", mPhotos.size());
								setResult(5000, intent);
								sendMsg(FLAG_DIALOG,
										R.string.album_delete_one_photo);
							}
						});
						return;
					}
					sendMsg(FLAG_DIALOG, R.string.album_error_delete_photo);
				} catch (Exception e) {
					CwLog.e(e);
				}

			}
		};
		// A non-null result is taken as the new name and written to the local album record. The
		// local result then reaches mModifyLocalAlbCallBack.
		mModifyRemoteAlbCallBack = new ICallBack() {

			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						if (obj != null) {

							AlbumDetailTaskCallBack callBack = new AlbumDetailTaskCallBack(
									mModifyLocalAlbCallBack);

							mModifyLocalAlbNameEvent = new ModifyLocalAlbumEvent(
									mAlbum.getmAlbumId(), obj.toString(), true,
									callBack);
							try {
								mCwFacade.addDBEvent(mModifyLocalAlbNameEvent);
							} catch (RemoteException e) {
								CwLog.e(e);
							}
						} else {
							sendMsg(FLAG_DIALOG,
									R.string.album_error_update_albname);
						}
					}
				});
			}
		};

		// On success, the title shows the new name, the popup closes and a message reports the
		// name.
		mModifyLocalAlbCallBack = new ICallBack() {

			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (obj != null) {
								mAlbumNameTv.setText(obj.toString());
								dismissModifyDialog();
								sendMsg(FLAG_DIALOG,
										getString(R.string.album_modify_name)
												+ obj.toString());
							} else {
								sendMsg(FLAG_DIALOG,
										R.string.album_error_update_albname);
							}
						} catch (Exception e) {
							CwLog.e(e);
							sendMsg(FLAG_DIALOG, R.string.album_error_modify_name);
						}
					}
				});

			}
		};

		// On success, obj is the uploaded item. It becomes the only entry of mRemotePhotos and
		// mUpLoadResult is set, so the insert callback reports success instead of reloading the
		// list.
		mUploadPhotoCallBack = new ICallBack() {
			@Override
			public void onPostExecute(Object obj) {
				if (obj == null) {
					sendMsg(FLAG_DIALOG, R.string.album_error_upload_pic);
				} else {
					try {
						sendMsg(FLAG_DIALOG, R.string.album_upload_and_save);
						DynamicItem photo = (DynamicItem) obj;
						if (mRemotePhotos == null) {
							mRemotePhotos = new LinkedList<DynamicItem>();
						} else {
							mRemotePhotos.clear();
						}
						mRemotePhotos.add(photo);
						mUpLoadResult = true;
						mCwFacade.addDBEvent(mInsertPhotosEvent);
					} catch (RemoteException e) {
						CwLog.e(e);
						sendMsg(FLAG_DIALOG, R.string.album_error_get_pic_info);
					}
				}
			}
		};
	}

	private void initDBEvent() {
		// Inserts whatever mRemotePhotos holds when the event runs. With an empty list it only
		// shows a message, and the insert callback is not called.
		mInsertPhotosEvent = new IDBEvent.Stub() {

			@Override
			public void onEvent(IDataBaseProcessor dbProcessor)
					throws RemoteException {
				IAlbumDetailCallBack callBack = new AlbumDetailCallBack(
						mInserPhotosCallBack);
				CwLog.d(isLog, LOGTAG,
						"mInsertPhotosEvent mRemotePhotos size:"
								+ mRemotePhotos.size());
				if (mRemotePhotos == null || mRemotePhotos.size() == 0) {
					sendMsg(FLAG_DIALOG, getString(R.string.album_nodata_save));
				} else {
					dbProcessor.insertPhotos(mRemotePhotos, callBack);
				}
			}
		};
	}

	private void initHttpEvent() {
		// Fetches the album with arguments 0 and 50 and parses the reply. Each entry of "data"
		// becomes a PicModel, which is turned into a DynamicItem of type "type_photo". An empty
		// "data" array reports null.
		mLoadRemotePhotosEvent = new IHttpEvent.Stub() {

			@Override
			public void onEvent(ICwHttpConnection httpConn)
					throws RemoteException {
				try {
					
					long albumId = Long.parseLong(mAlbum.getmAlbumId());
					String result = httpConn.getPhotos(albumId, 0, 50);
					if (!UtilFuncs.isStrNullOrEmpty(result)) {
						JSONObject root = new JSONObject(result);
						// Only a flag of 0 counts as success. A nonzero flag, an empty reply or a
						// reply that fails to parse also reports null to the callback.
						if (root != null && root.getInt("flag") == 0) {
							JSONArray data = root
									.getJSONArray("data");
							if (data != null && data.length() > 0) {
								int len = data.length();
								List<DynamicItem> retList = new ArrayList<DynamicItem>();
								for (int i = 0; i < len; i++) {
									JSONObject obj = data.getJSONObject(i);
									if (obj != null) {
										// Entries that do not convert to a PicModel are skipped.
										// If every entry is skipped, the callback gets an empty
										// list and shows the no-more-data message.
										PicModel pm = (PicModel) UgcModel
												.jsonToUgcModel(
														1,
														obj.toString());
										if (pm != null) {
											DynamicItem dItem = new DynamicItem();
											pm.toDynamicItem(dItem);
											dItem.setDynamicType("type_photo");
											retList.add(dItem);
										} 
									}
								}
								mLoadRemotePhotosCallBack.onPostExecute(retList);
								return;
							}
							mLoadRemotePhotosCallBack.onPostExecute(null);
							return;
						} 
					}
					mLoadRemotePhotosCallBack.onPostExecute(null);
				} catch (Exception e) {
					e.printStackTrace();
					mLoadRemotePhotosCallBack.onPostExecute(null);
				}
			}
		};
	}

	/**
	 * 初始化本页用到的数据内容
	 */
	private void initData() {
		
		// photoUtils and the view map must exist before any row is bound, since fillData and
		// setImageBitmapForView use them.
		photoUtils = new PhotoUtils();
		
		mPhotos = new LinkedList<DynamicItem>();

		mImageViewToDynamicMap = new HashMap<ImageView, DynamicItem>();
		// The album comes from the "album" extra; every later load and rename reads its id from
		// it.
		mAlbum = getIntent().getParcelableExtra("album");
		if (mAlbum != null) {
			mAlbumNameTv.setText(mAlbum.getmSubject());
		}
		mServiceConn = new AlbumServiceConnection();
		// Screen width in pixels, passed as the target width when album pictures are decoded.
		mScreenW = getWindowManager().getDefaultDisplay().getWidth();
		mBitmapManager = new BitmapManager(getResources());
		mLoadBitMap = BitmapFactory.decodeResource(getResources(),
				R.drawable.photo_loading_temp);
		mPhotoWorker = new CwPhotoWorker("CwAlbume");

		initChoseImageDialog();

		// 给修改相册名添加对话框
		initModifyDialog();

	}

	/**
	 * 显示选择图片弹出菜单
	 */
	private void showChoosePicPopupWindow() {
		if (!mGetImgDialog.isShowing()) {
			mGetImgDialog.setAnimationStyle(R.style.PopupAnimation);
			mGetImgDialog.update();
			mGetImgDialog.showAtLocation(mAlbumRootRl,
					Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Returns false when it closed the popup and true when there was nothing to close.
	 */
	private boolean dismissPopupwindow() {
		if (mGetImgDialog != null) {
			if (mGetImgDialog.isShowing()) {
				mGetImgDialog.dismiss();									
				return false;
			}
		}
		return true;  //不需要关闭对话框
	}

	/**
	 * 初始化图片获取对话框
	 */
	private void initChoseImageDialog() {
		mAvatarDialog = LayoutInflater.from(this).inflate(
				R.layout.letter_dialog_background, null);
		// Width -1 is MATCH_PARENT, so the chooser spans the screen.
		mGetImgDialog = new PopupWindow(mAvatarDialog, -1,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		View takePhotoBtn = mAvatarDialog.findViewById(R.id.avatar_take_photo);
		View checkPhotoBtn = mAvatarDialog.findViewById(R.id.avatar_album);
		View cancelBtn = mAvatarDialog.findViewById(R.id.letter_dialog_cancle);
		takePhotoBtn.setOnClickListener(this);
		checkPhotoBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * 绘制UI部件的通用方法，为了适应分页效果
	 */
	private void notifyDataSetChanged() {
		// Builds the adapter on first use; after that it only asks the existing one to redraw.
		if (mAdapter == null) {
			mAdapter = new DynamicListAdapter();
			mAlbDetailContentLv.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 填充的数据
	 */
	private void fillData(Holder holder, int position) {
		// Binds one row for AlbumDetailAdapter. The share view is tagged with the large URL, the
		// delete view with the photo id, and the like and picture views with the item. A position
		// past the end is logged and skipped.
		try {
			if(position > mPhotos.size() - 1){
				CwLog.e(isLog,LOGTAG,"fillData : position > mPhotos.size");
				return;
			}
 			DynamicItem photo = mPhotos.get(position);
			holder.shareIv.setTag(photo.getLargePicUrl());
			holder.delTv.setTag(photo.getPhotoId());
			holder.likeIv.setTag(photo);
			holder.backgroundIv.setTag(photo);
			String description = photo.getDynamicText();
			// Both values are in seconds: created at 940 and now at 1000 gives a gap of 60.
			final long currentTime = (new Date()).getTime() / 1000;
			long gap = currentTime - photo.getmCreateTime();
			holder.timeTv.setText(UtilFuncs.computeFromNowStr(this, gap));
			if (UtilFuncs.isStrNullOrEmpty(photo.getDynamicText())) {
				holder.descRl.setVisibility(View.GONE);
			} else {
				holder.descRl.setVisibility(View.VISIBLE);
				holder.descTv.setText(description);
			}
			holder.countTv.setText(String.valueOf(photo.getCommentNum()));
			loadCommentInfo(photo, holder);
			loadBackGround(photo, holder,position);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Records which photo id this row's picture view now shows, then uses the local file for the
	 * photo.
	 */
	private void loadBackGround(DynamicItem dItem, Holder holder,int position)
			throws Exception {
		photoUtils.getRelationMap().put((long) holder.backgroundIv.hashCode(),dItem.getPhotoId());
		if (dItem == null || holder == null) {
			return;
		}
		File pic = getPicFromItem(dItem);
		if (pic != null) {
			setImageBitmapForView(holder.backgroundIv, pic, dItem, holder);
			return;
		}
		holder.backgroundIv.setImageBitmap(mLoadBitMap);
		String url = dItem.getLargePicUrl();
		// Runs when a picture download finishes. It releases the item's HTTP slot and saves the
		// downloaded path to the photo's database row, then shows the file if the row still holds
		// this photo.
		ICallBack callback = new ICallBack() {

			@Override
			public void onPostExecute(Object obj) {
				mHttpeventUtil.clearEvent(dItem);
				mHttpeventUtil.completeHttpEvent(mCwFacade);
				if(obj == null){
					CwLog.e(isLog, LOGTAG, "holder 对应的显示数据发生了改变");
					return;
				} else {
					updateCoverInfo(dItem,obj);
					updateMemoryAndView(dItem,holder,obj);
				}
			}


			private void updateCoverInfo(DynamicItem dItem, Object obj) {
				String coverFile = obj.toString();
				try {
					File file = new File(coverFile);
					if (file.exists() && file.length() > 0 && file.isFile()) {
						dItem.setLargePicFilePath(coverFile);
						mCwFacade.addDBEvent(new ModifyLocalPhotoEvent(dItem,false));
					}
				} catch (RemoteException e) {
					CwLog.e(e);
				}
			}

			private void updateMemoryAndView(final DynamicItem dItem, final Holder holder,final Object obj) {
				// Compares the photo id recorded for this view with this item's before posting the
				// decode, since the row may have been rebound to another photo during the
				// download.
				Long key = photoUtils.getRelationMap().get(holder.backgroundIv.hashCode());
				if(key == dItem.getPhotoId()){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							File pic = new File(obj.toString());
							if (pic.exists() && pic.length() > 0 && pic.isFile()) {
								setImageBitmapForView(holder.backgroundIv, pic, dItem, holder);
							} else {
								sendMsg(FLAG_DIALOG, R.string.album_error_load_one_photo);
							}
						}
					});
					
				}
			}

		};
		// The load is registered in mHttpeventUtil under the item, so it can be cleared when
		// doPaging drops that row.
		try {
			String filePath = UtilFuncs.getLocalFilePathByUrl(url);
			IHttpEvent event = new LoadPictureEvent(url, filePath, callback);
			mHttpeventUtil.addEvent(dItem, mCwFacade, event,false);
		} catch (Exception e) {
			CwLog.e(e);
			mHttpeventUtil.setIsWorking(false);
		}

	}

	/**
	 * Always stores the URL-derived path on the item and returns a File for it, whether or not
	 * that file exists yet.
	 */
	private File getPicFromItem(DynamicItem dItem) {
		String url = dItem.getLargePicUrl();
		String filepath = UtilFuncs.getLocalFilePathByUrl(url);
		File pic = new File(filepath);
		dItem.setLargePicFilePath(filepath);
		return pic;
	}

	/**
	 * 将itemView 与其对应的DynamicItem 建立起关系，便于在异步中对请求进行区分处理 及便于使用SoftReference
	 * 添加的类成员变量
	 */
	private PhotoUtils photoUtils;
	private HashMap<ImageView, DynamicItem> mImageViewToDynamicMap;

	/**
	 * 为View绑定图片对象
	 * 
	 * @param imageView
	 * @param pic
	 * @param dynamicItem
	 * @param holder
	 */
	private void setImageBitmapForView(final ImageView imageView,
			final File pic, final DynamicItem dynamicItem, final Holder holder) {
		// Replaces the view's entry, so a reused view points only at its newest item.
		// DecodeBitmapCallBack receives this map.
		if (mImageViewToDynamicMap.containsKey(imageView)) {
			mImageViewToDynamicMap.remove(imageView);
		}
		mImageViewToDynamicMap.put(imageView, dynamicItem);

		// Decodes on mPhotoWorker. Files over 50 KB are shrunk by floor(sqrt(size / 51200)): an
		// 819200-byte file gives 16 and a factor of 4, while a 122880-byte file gives 2 and a
		// factor of 1.
		IEvent event = new IEvent() {

			@Override
			public void process() {
				try {
					// 相册显示的时候都做了压缩
					 int scal = 1;
					 if(pic.length() > 50 * 1024 ) {
						 scal = (int) Math.sqrt(pic.length()/(50 * 1024));
					 }
					 if(scal < 1) {
						 scal = 1;
					 }
					Bitmap bitmap = mBitmapManager.getBitmapByFile3(pic,scal,mScreenW);
					DecodeBitmapCallBack callBack = new DecodeBitmapCallBack(
							dynamicItem, imageView, mImageViewToDynamicMap,
							mHandler);
					if (bitmap == null || bitmap.isRecycled()) {
						return;
					}

					callBack.onPostExecute(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mPhotoWorker.addEvent(event);
	}

	/**
	 * True only for a non-empty id that equals the signed-in user's id.
	 */
	private boolean isMine(String postId) {
		return !(UtilFuncs.isStrNullOrEmpty(postId) || !postId
				.equals(SystemInfos.getInstance().getMyId()));
	}

	/**
	 * 加载评论的通用方法
	 * 
	 * @param photo
	 * @param holder
	 */

	private void loadCommentInfo(DynamicItem photo, final Holder holder) {
		// A comment counts only when it is present, its id is positive and its content is not
		// empty. The area is shown only when the first comment counts, and with a count of 0 it
		// stays hidden.
		long now = (new Date()).getTime();
		holder.commentAreaLl.setVisibility(View.GONE);
		int commentCount = 0;
		DynamicComment firstComment = null;
		DynamicComment lastComment = null;
		if (photo.getFirstComment() != null
				&& photo.getFirstComment().getCommentId() > 0
				&& !UtilFuncs.isStrNullOrEmpty(photo.getFirstComment()
						.getContent())) {
			holder.commentAreaLl.setVisibility(View.VISIBLE);
			commentCount++;
			firstComment = photo.getFirstComment();
		}
		if (photo.getLastComment() != null
				&& photo.getLastComment().getCommentId() > 0
				&& !UtilFuncs.isStrNullOrEmpty(photo.getLastComment()
						.getContent())) {
			commentCount++;
			lastComment = photo.getLastComment();
		}
		// One comment fills the first slot and hides the second; two fill both.
		if (commentCount == 1) {
			holder.lastCommentLl.setVisibility(View.GONE);
			holder.firstCommentLl.setVisibility(View.VISIBLE);
			holder.firstCommentTextTv.setText(firstComment.getContent());
			holder.firstHeadIv.setImageBitmap(AvatarUtil.getInstance()
					.getHeadViewBmp(isMine(firstComment.getPostId()),
							mBitmapManager, mUpdateAvatarCallBack));
			long gap = now / 1000 - firstComment.getUpdateTime();
			holder.firstCommentTimeTv.setText(UtilFuncs.computeFromNowStr(this,
					gap));
			photo.setFirstComment(firstComment);
			holder.seeMoreTv
					.setText(getString(R.string.album_query_all)
							+ photo.getCommentNum()
							+ getString(R.string.album_query_cell));
		}
		if (commentCount == 2) {
			holder.lastCommentLl.setVisibility(View.VISIBLE);
			holder.firstCommentLl.setVisibility(View.VISIBLE);
			holder.firstCommentTextTv.setText(firstComment.getContent());
			holder.firstHeadIv.setImageBitmap(AvatarUtil.getInstance()
					.getHeadViewBmp(isMine(firstComment.getPostId()),
							mBitmapManager, mUpdateAvatarCallBack));
			long gap = now / 1000 - firstComment.getUpdateTime();
			holder.firstCommentTimeTv.setText(UtilFuncs.computeFromNowStr(this,
					gap));
			holder.lastCommentTextTv.setText(lastComment.getContent());
			holder.lastHeadIv.setImageBitmap(AvatarUtil.getInstance()
					.getHeadViewBmp(isMine(lastComment.getPostId()),
							mBitmapManager, mUpdateAvatarCallBack));
			gap = now / 1000 - lastComment.getUpdateTime();
			holder.lastCommentTimeTv.setText(UtilFuncs.computeFromNowStr(this,
					gap));
			holder.seeMoreTv
					.setText(getString(R.string.album_query_all)
							+ photo.getCommentNum()
							+ getString(R.string.album_query_cell));
		}
		// Tagging both views with the item lets onClick pass it to goToCommentList.
		holder.commentAreaLl.setTag(photo);
		holder.commentIv.setTag(photo);
		holder.commentAreaLl.setOnClickListener(this);
		holder.commentIv.setOnClickListener(this);
	}

	/**
	 * Opens the share screen in mode 3102, passing the album id as a long. A RESULT_OK return to
	 * request 332 reloads the list from the start.
	 */
	private void onClickAdd() {
		Intent intent = new Intent(this, HomeAddShareActivity.class);
		intent.putExtra("share_mode", 3102);
		if (mAlbum != null) {
			intent.putExtra("albumID",
					Long.parseLong(mAlbum.getmAlbumId()));
		}
		startActivityForResult(intent, RESULT_FROM_ADD_PHOTO);
	}

	/**
	 * The views are looked up once. The message fades in over 1.5 s, and when that ends a 1 s
	 * fade-out starts.
	 */
	public void showMyToast(String msg) {
		if (mToastTv == null) {
			mToastRl = (RelativeLayout) findViewById(R.id.ms_albumdetail_global_toast);
			mToastTv = (TextView) mToastRl
					.findViewById(R.id.global_toast_msg_tv);
		}
		mToastTv.setText(msg);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
				animationOut.setDuration(1000);
				mToastRl.startAnimation(animationOut);
			}
		});

		mToastRl.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		// Repeated fast taps are ignored for every button handled here.
		if (UtilFuncs.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.album_menu_btn:
			finish();
			break;
		case R.id.album_list_add_iv: // 增加新的照片
			onClickAdd();
			break;
		case R.id.album_item_comment_area:
		case R.id.album_list_item_comment_tv:
			goToCommentList(v);
			break;
		case R.id.album_list_item_del_tv:
			doDeletePhoto(v);
			break;
		case R.id.album_list_item_oncomm_fir_add_iv:
			showChoosePicPopupWindow();
			break;
		case R.id.album_list_item_oncomm_sen_add_iv:
			showChoosePicPopupWindow();
			break;
		case R.id.album_list_item_oncomm_thi_add_iv:
			showChoosePicPopupWindow();
			break;
		case R.id.album_list_item_iv:
			watchDetail(v);
			break;
		case R.id.album_list_comment_dialog_commit_tv:
			modifyAlbumName();
			break;
		case R.id.album_list_comment_dialog_cancle_tv:
			dismissModifyDialog();
			break;
		case R.id.album_list_modelcell_tv:
		case R.id.album_name_tv:
			controlDialog();
			break;
		case R.id.avatar_take_photo: {
			dismissPopupwindow();
			// The capture path is kept so that request 8 in onActivityResult can check and upload
			// the file.
			mLastCaptureImagePath = UtilFuncs.startCaptureImage(this, 8);
		}
		break;
		case R.id.avatar_album: {
			dismissPopupwindow();
			  // Gallery pick of any image type, returned as request 9.
			  Intent intent2 = new Intent();  
		      intent2.setType("image/*");  
		      intent2.setAction(Intent.ACTION_GET_CONTENT); 
		      startActivityForResult(intent2, 9);  
		}
		break;
		case R.id.letter_dialog_cancle: {
			dismissPopupwindow();
		}
		break;
		}
	}


	/**
	 * Asks for confirmation before doDelPhoto sends anything.
	 */
	private void doDeletePhoto(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.global_prompt));
		builder.setMessage(getString(R.string.album_prompt_delete_pic));
		builder.setPositiveButton(getString(R.string.global_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDelPhoto(v);
					}
				});
		builder.setNegativeButton(getString(R.string.global_cancle),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void goToCommentList(View v) {
		// The view's tag must be the DynamicItem set in loadCommentInfo.
		DynamicItem photo = (DynamicItem) v.getTag();
		Intent data = new Intent();
		data.putExtra("dynamic_item", photo);
		data.putExtra("only_show_comment", false);
		data.setClass(this, DynamicDetailActivity.class);
		startActivity(data);
	}

	/**
	 * The tag is the item set on the picture view in fillData; its id and both URLs go to the
	 * photo screen.
	 */
	private void watchDetail(View v) {
		if (v.getTag() == null) {
			CwLog.e(isLog, LOGTAG, "watchDetail error v.getTag is null");
		} else {
			Intent data = new Intent();
			data.setClass(this, PhotoDetail.class);
			DynamicItem photo = (DynamicItem) v.getTag();
			data.putExtra("photo_id", photo.getPhotoId());
			data.putExtra("url", photo.getLargePicUrl());
			data.putExtra("thumb_url", photo.getThumbPicUrl());
			startActivity(data);
		}
	}

	/**
	 * An empty trimmed name, or one equal to the album's subject, is refused with a message.
	 * Otherwise the server rename is queued, and its result reaches mModifyRemoteAlbCallBack.
	 */
	private void modifyAlbumName() {
		try {
			String albName = mModifyContentEt.getText().toString().trim();
			if (UtilFuncs.isStrNullOrEmpty(albName)) {
				sendMsg(FLAG_DIALOG, R.string.album_fill_in_album_name);
			} else if (albName.equals(mAlbum.getmSubject())) {
				sendMsg(FLAG_DIALOG, R.string.album_album_name_no_change);
			} else {
				AlbumDetailTaskCallBack callBack = new AlbumDetailTaskCallBack(
						mModifyRemoteAlbCallBack);
				mModifyRemoteAlbNameEvent = new ModifyAlbNameEvent(mAlbum.getmAlbumId(), albName, callBack);
				mCwFacade.addHttpEvent(mModifyRemoteAlbNameEvent);
			}
		} catch (Exception e) {
			CwLog.e(e);
			sendMsg(FLAG_DIALOG, R.string.album_error_update_albname);
		}
	}

	/**
	 * Toggles the rename popup from the menu button or the title.
	 */
	private void controlDialog() {
		if (mModifyDialog != null) {
			if (mModifyDialog.isShowing()) {
				dismissModifyDialog();
			} else {
				showModifyDialog();
			}
		}
	}

	private String LOGTAG = "[albumdetail]";

	/**
	 * 执行删除照片操作
	 * 
	 * @param v
	 */
	private void doDelPhoto(View v) {
		// mIsDeletingPhoto blocks a second delete until the remote result arrives. mDeletePhotoId
		// holds the id for the result handlers to match.
		Object obj = v.getTag();
		if (obj == null || mIsDeletingPhoto) {
			return;
		}
		mIsDeletingPhoto = true;
		final String photoId = obj.toString();
		mDeletePhotoId = photoId;

		AlbumDetailTaskCallBack callBack = new AlbumDetailTaskCallBack(
				mDelRemotePhotoCallBack);

		DelRemotoPhotoEvent event = new DelRemotoPhotoEvent(photoId, callBack);
		try {
			mCwFacade.addHttpEvent(event);
		} catch (RemoteException e) {
			CwLog.e(e);
			mIsDeletingPhoto = false;
			sendMsg(FLAG_DIALOG, R.string.album_error_delete_photo);
		}

	}

	/**
	 * Receives the service facade. On connect it starts the first load from the start, and on
	 * disconnect it nulls the facade, which several methods check before queuing work.
	 */
	private class AlbumServiceConnection implements ServiceConnection {
		public AlbumServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName component, IBinder service) {
			mCwFacade = ICwFacade.Stub.asInterface(service);
			if (mCwFacade != null) {
				CwLog.d(isLog, LOGTAG, "调用了loadLocalPhotos true -->server connected");
				loadLocalPhotos(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mCwFacade = null;
		}
	}

	private String mDeletePhotoId = "";

	/**
	 * activity页面回传onActivityResult事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 8 checks the camera file: an empty capture file is deleted and reported as
		// nothing chosen. Request 9 resolves the gallery URI to a file path. Both upload through
		// uploadPic.
		switch (requestCode) {
		case 8: { //相机
			try {
				File file = new File(mLastCaptureImagePath);
				if (UtilFuncs.isStrNullOrEmpty(mLastCaptureImagePath)
						|| !file.exists() || file.length() == 0) {
					if(file.exists()){
						file.delete();
					}
					sendMsg(FLAG_DIALOG, R.string.album_choose_nothing);
					return;
				}
				uploadPic();
			} catch (Exception ex) {
				CwLog.e(ex);
				sendMsg(FLAG_DIALOG, R.string.album_error_upload_pic);
			}
		}
		break;
		case 9:  //从照片 获得图片
			try {
				if (data == null) {
					mLastCaptureImagePath = null;
					sendMsg(FLAG_DIALOG, R.string.album_choose_nothing);
					return;
				}
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Asks the media store for the DATA column of the picked URI, then reads it from
				// the first row.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				mLastCaptureImagePath = cursor.getString(column_index);
				if (UtilFuncs.isStrNullOrEmpty(mLastCaptureImagePath)
						|| !(new File(mLastCaptureImagePath)).exists()) {
					sendMsg(FLAG_DIALOG, R.string.album_choose_nothing);
					return;
				} else {
					uploadPic();
				}
			} catch (Exception e) {
				CwLog.e(e);
				sendMsg(FLAG_DIALOG, R.string.album_error_upload_pic);
			}
			break;
		case RESULT_FROM_ADD_PHOTO: // 新增照片：当从增加照片页面返回的时候强制刷新一下列表
			// Only a confirmed add triggers the reload.
			if (resultCode == RESULT_OK) {
				loadLocalPhotos(true);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads mLastCaptureImagePath to this album, and the result reaches mUploadPhotoCallBack. A
	 * bad album id is only logged. A RemoteException goes up to onActivityResult, which shows the
	 * upload error.
	 */
	private void uploadPic() throws RemoteException {
		try {
			DynamicItemCallBack callBack = new DynamicItemCallBack(
					mUploadPhotoCallBack);
			int albumId = Integer.parseInt(mAlbum.getmAlbumId());
			mUploadPhotoEvent = new UploadPhotoEvent(albumId,
					mLastCaptureImagePath, callBack);
			mCwFacade.addHttpEvent(mUploadPhotoEvent);
		} catch (NumberFormatException e) {
			CwLog.e(e);
		}

	}

	/**
	 * Clears the maps and pending picture events before the bitmaps are recycled; any failure is
	 * logged and super still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			mImageViewToDynamicMap.clear();
			mHttpeventUtil.clearAllHttpEvent();
			photoUtils.getRelationMap().clear();
			// Sets the shared BitmapManager limit to 10 for whatever uses it after this screen.
			BitmapManager.maxSize = 10;
			if (mLoadBitMap != null && !mLoadBitMap.isRecycled()) {
				mLoadBitMap.recycle();
			}
			
			if(mResourceManager != null) {
				mResourceManager.recycleAll();
				
			}
			mBitmapManager.recycleAll();
			if(mPhotoWorker != null) {
			 mPhotoWorker.destroy();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		super.onDestroy();
	}
	
	/**
	 * 填充数据的Holder
	 */
	public class Holder {
		/** 页面布局说明：最外层是相册中单个照片的Item的布局，由下部分说明 */
		public ImageView backgroundIv;
		/**
		 * Comment count text, filled from getCommentNum in fillData.
		 */
		public TextView countTv;

		/** 在最外层布局添加的R.id.album_list_content_rl的根布局 */
		public RelativeLayout firstRl;
		public RelativeLayout secondRl;
		public RelativeLayout thirdRl;

		public TextView descTv;
		public RelativeLayout descRl;
		public TextView likeIv;
		public TextView shareIv;
		public ImageView firstAddIv;
		public ImageView secondAddIv;
		public ImageView thirdAddIv;
		public ImageView firstIv;
		public ImageView secondIv;
		public ImageView thirdIv;
		public ImageView firstLoadIv;
		public ImageView secondLoadIv;
		public ImageView thirdLoadIv;
		public TextView delTv;
		public LinearLayout commList;

		/** 评论的部分 */
		public TextView commentIv;
		public TextView timeTv;
		public LinearLayout commentAreaLl;
		public LinearLayout firstCommentLl;
		public LinearLayout lastCommentLl;
		public ImageView firstHeadIv;
		public LinearLayout firstCommentTextAreaLl;
		public TextView firstCommentTextTv;
		public TextView firstCommentTimeTv;
		public ImageView lastHeadIv;
		public LinearLayout lastCommentTextAreaLl;
		public TextView lastCommentTextTv;
		public TextView lastCommentTimeTv;
		public TextView seeMoreTv;
	}

	/**
	 * 获取用户头像
	 */
	class UpdateAvatarCallBack extends AvatarCallBack {

		@Override
		public void onPostExe(Object obj) {
			// Refreshes the list only when the update succeeded, the id is not empty and
			// AvatarUtil reports no further update needed.
			Boolean result = (Boolean) obj;
			if (result) {
				if (mHandler != null) {
					if (UtilFuncs.isStrNullOrEmpty(getmId())
							|| AvatarUtil.needUpdateAvatar(getmId())) {
						CwLog.d(isLog, LOGTAG,
								"UpdateAvatarCallBack error:UpdateAvatar fail");
						return;
					}
					mHandler.post(new Runnable() { // 头像更新后刷新列表
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
				}

			}
		}
	}

	private UpdateAvatarCallBack mUpdateAvatarCallBack = new UpdateAvatarCallBack();

	private BitmapManager mBitmapManager;
	/**
	 * Supplies inline images for setTextView from assets, each sized 40 by 40.
	 */
	private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable d = mResourceManager.getDrawableFromAssets(source);
			d.setBounds(0, 0, 40, 40);
			return d;
		}
	};

	/**
	 * Handles a download finished by downloadPicture. The soft reference keeps a pending download
	 * from holding on to the view.
	 */
	private class HomeHttpEventCallBack implements ICallBack {

		private SoftReference<ImageView> mImageViewReference;
		/**
		 * 说说
		 */
		private DynamicItem mDynamicItem;

		HomeHttpEventCallBack(DynamicItem dynamicItem, ImageView imageView) {
			mDynamicItem = dynamicItem;
			mImageViewReference = new SoftReference<ImageView>(imageView);
		}

		@Override
		public void onPostExecute(Object obj) {
			String result = String.valueOf(obj);
			String thumbUrl = mDynamicItem.getLargePicUrl();
			// The item's large picture URL is taken off the in-flight list whatever the result.
			if (mUrlsToDownload.contains(thumbUrl)) {
				mUrlsToDownload.remove(thumbUrl);
			}
			CwLog.d(isLog, LOGTAG, "下载图片完成::" + result);
			if (UtilFuncs.isStrNullOrEmpty(result)) {
				CwLog.e(new Exception("下载图片完成，但结果为空：" + result + ",url="
						+ thumbUrl));
			} else {
				File file = new File(result);
				if (file.exists() && mDynamicItem != null) {
					mDynamicItem.setThumbPicFilePath(result);

					// The picture is applied only if the view still maps to an item with the same
					// dynamic id; after that, both references are dropped.
					ImageView imageView = mImageViewReference.get();
					if (imageView != null
							&& mImageViewToDynamicMap.containsKey(imageView)) {
						DynamicItem dynamicItem = mImageViewToDynamicMap
								.get(imageView);
						if (dynamicItem != null
								&& dynamicItem.getDynamicId() == mDynamicItem
										.getDynamicId()) {
							setImageBitmapForView(dynamicItem, imageView,
									result, false);
						}
					}
				}
			}

			mDynamicItem = null;
			mImageViewReference.clear();
		}
	}

	private ResourceManager mResourceManager;

	/**
	 * 设置图片Bitmap for View
	 * 
	 * @param dynamicItem
	 * @param imageView
	 * @param filePath
	 * @param isLarge
	 */
	private void setImageBitmapForView(final DynamicItem dynamicItem,
			final ImageView imageView, final String filePath,
			final boolean isLarge) {
		// Decodes on mWorker and hands the bitmap to DecodeBitmapCallBack, which gets the view
		// map. A null bitmap is dropped.
		if (mImageViewToDynamicMap.containsKey(imageView)) {
			mImageViewToDynamicMap.remove(imageView);
		}
		mImageViewToDynamicMap.put(imageView, dynamicItem);

		IEvent event = new IEvent() {

			@Override
			public void process() {
				File pic = new File(filePath);
				Bitmap bmp = null;
				// Large pictures decode with arguments 3 and 312; others use getBitmapByFile at 1.
				if (isLarge) {
					bmp = mResourceManager
							.getBitmapByFile3(pic, 3, 312.00f);
				} else {
					bmp = mResourceManager.getBitmapByFile(pic, 1);
				}
				DecodeBitmapCallBack callBack = new DecodeBitmapCallBack(
						dynamicItem, imageView, mImageViewToDynamicMap,
						mHandler);
				if (bmp != null) {
					callBack.onPostExecute(bmp);
				}
			}
		};
		mWorker.addEvent(event);
	}

	/**
	 * 
	 * 下载图片
	 * 
	 * @param picUrl
	 * @param dynamicItem
	 * @param imageView
	 */
	private void downloadPicture(String picUrl, DynamicItem dynamicItem,
			ImageView imageView) {
		// Skips empty URLs and ones already in flight; mUrlsToDownload is emptied entry by entry
		// in HomeHttpEventCallBack.
		if (UtilFuncs.isStrNullOrEmpty(picUrl)
				|| mUrlsToDownload.contains(picUrl)) {
			return;
		}

		if (mImageViewToDynamicMap.containsKey(imageView)) {
			mImageViewToDynamicMap.remove(imageView);
		}
		mImageViewToDynamicMap.put(imageView, dynamicItem);
		HomeHttpEventCallBack callBack = new HomeHttpEventCallBack(
				dynamicItem, imageView);
		if (!mUrlsToDownload.contains(picUrl)) {
			mUrlsToDownload.add(picUrl);
		}
		String filePath = UtilFuncs.getLocalFilePathByUrl(picUrl);
		DownloadAsyncTask downloadTask = new DownloadAsyncTask(filePath, callBack);

		downloadTask.execute(picUrl);

	}

	private String getStrFromResource(int id) {
		return getResources().getString(id);
	}

	/**
	 * Text containing both "[" and "]" is converted to HTML and rendered with mImageGetter; other
	 * text is set as is. Empty text or a null view is ignored.
	 */
	private void setTextView(final TextView textView, final String content) {
		if (UtilFuncs.isStrNullOrEmpty(content)) {
			return;
		}
		if (textView == null) {
			return;
		}
		if (content.contains("[") && content.contains("]")) {
			textView.setText(Html.fromHtml(
					UtilFuncs.convertToHtml(content), mImageGetter,
					null));
		} else {
			textView.setText(content);
		}
	}

	/**
	 * 查看说说详情
	 * 
	 * @param dItem
	 */
	private void showDynamicDetail(DynamicItem dItem, boolean onlyShowComments) {
		// Items of type "type_date" are converted to an EventItem; others pass the item and the
		// onlyShowComments flag. Any failure is logged.
		try {
			Intent intent = new Intent();
			intent.setClass(this, DynamicDetailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (dItem.getDynamicType().equals("type_date")) {
				intent.putExtra("dynamic_date", true);
				EventItem eItem = EventItem.ConvertDynamicToDate(dItem);
				intent.putExtra("event_item", eItem);
			} else {
				intent.putExtra("dynamic_item", dItem);
				intent.putExtra("only_show_comment", onlyShowComments);
			}
			startActivity(intent);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 使用外层Holder的照片列表适配器
	 */
	class AlbumDetailAdapter extends BaseAdapter {

		/**
		 * Row adapter that uses the outer Holder and binds each row through fillData.
		 */
		LayoutInflater inflater = LayoutInflater.from(AlbumDetail.this);

		public AlbumDetailAdapter() {
		}

		@Override
		public int getCount() {
			return mPhotos == null ? 0 : mPhotos.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CwLog.d(isLog, "[getView]", "getView position" + position);
			Holder holder;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.album_list_item, null);
				holder.backgroundIv = (ImageView) convertView
						.findViewById(R.id.album_list_item_iv);
				holder.likeIv = (TextView) convertView
						.findViewById(R.id.album_list_item_like_tv);
				holder.likeIv.setOnClickListener(AlbumDetail.this);
				holder.shareIv = (TextView) convertView
						.findViewById(R.id.album_list_item_share_tv);
				holder.shareIv.setOnClickListener(AlbumDetail.this);
				holder.commentIv = (TextView) convertView
						.findViewById(R.id.album_list_item_comment_tv);
				holder.countTv = (TextView) convertView
						.findViewById(R.id.album_list_item_count_tv);
				holder.descRl = (RelativeLayout) convertView
						.findViewById(R.id.album_list_item_desc_rl);
				holder.descTv = (TextView) convertView
						.findViewById(R.id.album_list_item_desc_tv);
				holder.commList = (LinearLayout) convertView
						.findViewById(R.id.album_item_comment_area);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.album_list_item_time_tv);
				holder.delTv = (TextView) convertView
						.findViewById(R.id.album_list_item_del_tv);
				holder.delTv.setOnClickListener(AlbumDetail.this);
				holder.backgroundIv.setOnClickListener(AlbumDetail.this);
				holder.commentAreaLl = (LinearLayout) convertView
						.findViewById(R.id.album_item_comment_area);
				holder.firstCommentLl = (LinearLayout) holder.commentAreaLl
						.findViewById(R.id.album_item_comment_first_comment);
				holder.lastCommentLl = (LinearLayout) holder.commentAreaLl
						.findViewById(R.id.album_item_comment_last_comment);
				holder.firstHeadIv = (ImageView) holder.firstCommentLl
						.findViewById(R.id.dynamic_item_comment_head_iv);
				holder.firstCommentTextTv = (TextView) holder.firstCommentLl
						.findViewById(R.id.dynamic_item_comment_text_tv);
				holder.firstCommentTimeTv = (TextView) holder.firstCommentLl
						.findViewById(R.id.dynamic_item_comment_time_tv);
				holder.lastHeadIv = (ImageView) holder.lastCommentLl
						.findViewById(R.id.dynamic_item_comment_head_iv);
				holder.lastCommentTextTv = (TextView) holder.lastCommentLl
						.findViewById(R.id.dynamic_item_comment_text_tv);
				holder.lastCommentTimeTv = (TextView) holder.lastCommentLl
						.findViewById(R.id.dynamic_item_comment_time_tv);
				holder.seeMoreTv = (TextView) convertView
						.findViewById(R.id.dynamic_item_comment_see_more);
				convertView.setTag(holder);
			}
			fillData(holder, position);
			return convertView;
		}
	}

	/**
	 * 相册详情中的数据适配器类
	 */
	class DynamicListAdapter extends BaseAdapter {

		/**
		 * The adapter set on the list in initUI and notifyDataSetChanged. Its own Holder class
		 * shadows the outer Holder.
		 */
		DynamicListAdapter() {
			initLayoutParams();
		}

		private void initLayoutParams() {

		}

		@Override
		public int getCount() {
			return mPhotos == null ? 0 : mPhotos.size();
		}

		@Override
		public Object getItem(int position) {

			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			Holder holder;
			// A new row's views are looked up once and kept as its tag; a reused row takes its
			// holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumDetail.this).inflate(
						R.layout.album_list_item, null);
				holder = new Holder();
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.album_list_item_time_tv);
				holder.delTv = (TextView) convertView
						.findViewById(R.id.album_list_item_del_tv);
				holder.delTv.setOnClickListener(AlbumDetail.this);
				holder.contentAreaLL = (ViewGroup) convertView
						.findViewById(R.id.dynamic_item_content_ll);
				holder.dynamicPhotoContentIv = (ImageView) convertView
						.findViewById(R.id.dynamic_item_photo_iv);
				holder.descriptionTv = (TextView) convertView
						.findViewById(R.id.album_list_item_desc_tv);
				holder.descriptionLayout = (RelativeLayout) convertView
						.findViewById(R.id.album_list_item_desc_rl);
				holder.commentNumTv2 = (TextView) convertView
						.findViewById(R.id.dynamic_item_comment_num_tv_2);
				holder.commentNumTv = (TextView) convertView
						.findViewById(R.id.dynamic_item_comment_num_tv);
				holder.commentGroup = (ViewGroup) convertView
						.findViewById(R.id.dynamic_item_comment_area);
				holder.firstCommentGroup = (ViewGroup) convertView
						.findViewById(R.id.dynamic_item_comment_first_comment);
				holder.commentSeeMoreTv = (TextView) convertView
						.findViewById(R.id.album_item_comment_see_more);
				holder.lastCommentGroup = (ViewGroup) convertView
						.findViewById(R.id.dynamic_item_comment_last_comment);
				holder.firstCommentHolder = new CommentHolder();
				holder.firstCommentHolder.commentHeadIv = (ImageView) holder.firstCommentGroup
						.findViewById(R.id.dynamic_item_comment_head_iv);
				holder.firstCommentHolder.commentContentTv = (TextView) holder.firstCommentGroup
						.findViewById(R.id.dynamic_item_comment_text_tv);
				holder.firstCommentHolder.commentTimeTv = (TextView) holder.firstCommentGroup
						.findViewById(R.id.dynamic_item_comment_time_tv);
				holder.lastCommentHolder = new CommentHolder();
				holder.lastCommentHolder.commentHeadIv = (ImageView) holder.lastCommentGroup
						.findViewById(R.id.dynamic_item_comment_head_iv);
				holder.lastCommentHolder.commentContentTv = (TextView) holder.lastCommentGroup
						.findViewById(R.id.dynamic_item_comment_text_tv);
				holder.lastCommentHolder.commentTimeTv = (TextView) holder.lastCommentGroup
						.findViewById(R.id.dynamic_item_comment_time_tv);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if(holder != null) {
				initView(position,holder);
			}
			return convertView;
		}

		/**
		 * postId must not be null here.
		 */
		private boolean isSend(String postId) {
			return postId.equals(SystemInfos.getInstance().getMyId());
		}

		/**
		 * Shows the comment count and opens the full detail when the count view is tapped.
		 */
		private void initLoveThis(final DynamicItem dItem, Holder holder) {
			if (dItem == null || holder == null) {
				return;
			}
			holder.commentNumTv2.setText(String.valueOf(dItem
							.getCommentNum()));
			holder.commentNumTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDynamicDetail(dItem, false);
				}
			});
		}

		/**
		 * Only "type_photo" items open the photo screen; the extras are both URLs and the local
		 * path.
		 */
		private void onClickPicDynamic(final DynamicItem dynamicItem) {
			if (dynamicItem == null) {
				return;
			}
			if (!dynamicItem.getDynamicType().equals(
					"type_photo")) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(AlbumDetail.this, PhotoDetail.class);
			intent.putExtra("thumb_url", dynamicItem.getThumbPicUrl()); // 缩略图
			intent.putExtra("url", dynamicItem.getLargePicUrl()); // 原图
			intent.putExtra("local_file_path",
					dynamicItem.getLargePicFilePath());
			intent.setFlags(541065216);
			startActivity(intent);
		}

		/**
		 * 加载图片内容
		 * 
		 * @param dItem
		 * @param holder
		 */
		@SuppressWarnings({ "deprecation" })
		private void initContent(DynamicItem dItem, Holder holder) {
			// Before a reused view is bound, its old bitmap is detached and recycled through
			// mResourceManager, so it cannot be drawn again.
			BitmapDrawable bDrawable = (BitmapDrawable) holder.dynamicPhotoContentIv
					.getDrawable();
			if (bDrawable != null && bDrawable.getBitmap() != null
					&& bDrawable.getBitmap().isRecycled() == false) {
				holder.dynamicPhotoContentIv.setImageBitmap(null);
				mResourceManager.recycleBitmap(bDrawable.getBitmap());
			}
			holder.dynamicPhotoContentIv.setVisibility(View.GONE);

			// 加载图片
			if (dItem == null || holder == null) {
				return;
			}
			// A picture is shown for "type_photo" items, or for any item with a non-empty large
			// URL that is not "type_letter".
			if ("type_photo".equals(dItem.getDynamicType())
					|| (!"".equals(dItem.getLargePicUrl()) && !"type_letter"
							.equals(dItem.getDynamicType()))) {
				holder.dynamicPhotoContentIv.setVisibility(View.VISIBLE);
				boolean needDownload = true;
				String url = dItem.getLargePicUrl();
				String filePath = UtilFuncs.getLocalFilePathByUrl(url);
				// A non-empty file at the path derived from the URL counts as already downloaded.
				// It is decoded from that path at scale 3, with no network request.
				if (!UtilFuncs.isStrNullOrEmpty(filePath)) {
					File pic = new File(filePath);
					if (pic.exists() && pic.length() > 0) {
						needDownload = false;
						setImageBitmapForView(dItem,
								holder.dynamicPhotoContentIv,
								filePath, true);
					}
				}
				// Only when no local copy was found is a download started.
				if (needDownload && !UtilFuncs.isStrNullOrEmpty(url)) {
					downloadPicture(url, dItem, holder.dynamicPhotoContentIv);
				}

				holder.dynamicPhotoContentIv
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickPicDynamic(dItem);
							}
						});
			}

			// An empty description hides its area.
			if (!"".equals(dItem.getDynamicText())) {
				holder.descriptionLayout.setVisibility(View.VISIBLE);
				holder.descriptionTv.setText(dItem.getDynamicText());
			} else {
				holder.descriptionLayout.setVisibility(View.GONE);
			}

			// Create time is in seconds: it is turned into milliseconds for the date format, and
			// the gap goes back to seconds.
			long time = dItem.getmCreateTime() * 1000;
			long now = (new Date()).getTime();
			long gap = (now - time) / 1000;
			String dateStr = computeFromNowStr(gap, time);
			holder.timeTv.setText(dateStr);
			holder.delTv.setTag(dItem.getDynamicId());
		}
		
		/**
		 * A negative gap counts as 0. The gap moves up to minutes, hours and days while each
		 * threshold is reached. 7500 s becomes 125 minutes and then 2, with the hour unit.
		 */
		private String computeFromNowStr(long gap,long time) {
			if(gap < 0) {
				gap = 0;
			}
			final int[] danweis = { R.string.home_time_second_ago,
					R.string.home_time_minute_ago, R.string.home_time_hour_ago,
					R.string.home_time_day_ago, R.string.home_time_month_ago,
					R.string.home_time_year_ago };
			String danwei = getStrFromResource(danweis[0]);
			if (gap >= 60) {
				gap = gap / 60;
				danwei = getStrFromResource(danweis[1]);
				if (gap >= 60) {
					gap = gap / 60;
					danwei = getStrFromResource(danweis[2]);
					if (gap >= 24) {
						gap = gap / 24;
						danwei = getStrFromResource(danweis[3]);
						// Past 3 days the date is shown as month-day instead. A 5-day gap gives
						// that format; exactly 3 days gives 3 with the day unit.
						if (gap > 3) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"MM-dd");
							return sdf.format(time);
						}
					}
				}
			}
			return  new StringBuilder().append(gap).append(danwei)
					.toString();
		}

		/**
		 * Sets the text, the author's avatar and the relative time of one comment slot; a null
		 * comment or holder is skipped.
		 */
		private void initComment(DynamicComment comment,
				CommentHolder commentHolder) {
			if (comment == null || commentHolder == null) {
				return;
			}
			setTextView(commentHolder.commentContentTv,
					comment.getContent());
			boolean isMePost = isSend(comment.getPostId());
			Bitmap bmp = null;
			bmp = AvatarUtil.getInstance().getHeadViewBmp(isMePost, mResourceManager,
					mUpdateAvatarCallBack);
			if (bmp != null) {
				commentHolder.commentHeadIv.setImageBitmap(bmp);
			}

			long commentTime = comment.getUpdateTime() * 1000;
			long now = (new Date()).getTime();
			long gap = (now - commentTime) / 1000;
			String fromNow = computeFromNowStr(gap,commentTime);
			commentHolder.commentTimeTv.setText(fromNow);
		}

		/**
		 * Without a valid first comment, every comment view is hidden and its listener removed.
		 * Without a valid last comment, the last slot is hidden and the first slot gets the
		 * rounded background.
		 */
		private void initCommentArea(final DynamicItem dItem, Holder holder) {
			if (dItem == null || holder == null) {
				return;
			}
			if (dItem.getFirstComment() == null
					|| dItem.getFirstComment().getCommentId() <= 0) {
				holder.firstCommentGroup.setVisibility(View.GONE);
				holder.commentSeeMoreTv.setVisibility(View.GONE);
				holder.commentSeeMoreTv.setOnClickListener(null);
				holder.lastCommentGroup.setVisibility(View.GONE);
				return;
			}

			holder.firstCommentGroup.setVisibility(View.VISIBLE);

			DynamicComment comment = dItem.getFirstComment();
			if (comment == null) {
				return;
			}
			initComment(comment, holder.firstCommentHolder);
			comment = dItem.getLastComment();
			if (comment == null || comment.getCommentId() <= 0) {
				holder.lastCommentGroup.setVisibility(View.GONE);
				holder.firstCommentGroup
						.setBackgroundResource(R.drawable.dynamic_item_bg_2_round);
			} else {
				initComment(comment, holder.lastCommentHolder);
				holder.lastCommentGroup.setVisibility(View.VISIBLE);
			}
			// "See all" shows only above 2 comments; each "%" in the string becomes the count.
			if (dItem.getCommentNum() > 2) {
				String text = getStrFromResource(R.string.dynamic_comment_view_all);
				text = text.replace("%", "" + dItem.getCommentNum());
				holder.commentSeeMoreTv.setText(text);
				holder.commentSeeMoreTv.setVisibility(View.VISIBLE);
				holder.commentSeeMoreTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDynamicDetail(dItem, true);
					}
				});
			} else {
				holder.commentSeeMoreTv.setVisibility(View.GONE);
				holder.commentSeeMoreTv.setOnClickListener(null);
			}

		}

		/**
		 * Positions outside mPhotos are ignored, and any binding error is logged so one bad row
		 * cannot stop the list.
		 */
		private void initView(int position,Holder holder) {
			try {
				if(position >= mPhotos.size() || position < 0) {
					return;
				}
				DynamicItem dItem = mPhotos.get(position);
				if (dItem == null) {
					return;
				}
				initContent(dItem, holder);
				initLoveThis(dItem, holder);
				initCommentArea(dItem, holder);
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		class CommentHolder {
			ImageView commentHeadIv;
			TextView commentContentTv;
			TextView commentTimeTv;
		}

		class Holder {
			ViewGroup contentAreaLL;
			ImageView dynamicPhotoContentIv;
			TextView descriptionTv;
			RelativeLayout descriptionLayout;
			TextView commentNumTv2;
			TextView commentNumTv;
			ViewGroup commentGroup;
			ViewGroup firstCommentGroup;
			TextView commentSeeMoreTv;
			ViewGroup lastCommentGroup;
			TextView timeTv;
			TextView delTv;
			CommentHolder firstCommentHolder;
			CommentHolder lastCommentHolder;
		}
	}

	/**
	 * 回消息
	 * 
	 * @param what
	 *            消息类型
	 */
	private void sendMsg(int what) {
		// Overloads: an int argument is read as a string resource, a String is sent as is, and any
		// other object, such as a boxed boolean, goes through the Object version.
		Message message = new Message();
		message.what = what;
		mHandler.sendMessage(message);
	}

	/**
	 * 回消息
	 * 
	 * @param what
	 *            消息类型
	 * @param str
	 *            文字内容
	 */
	private void sendMsg(int what, String str) {
		Message message = new Message();
		message.what = what;
		message.obj = str;
		mHandler.sendMessage(message);
	}

	/**
	 * 回消息
	 * 
	 * @param what
	 *            消息类型
	 * @param resource
	 *            文字内容对应的资源ID
	 */
	private void sendMsg(int what, int resource) {
		// The resource is resolved on the calling thread before the message is queued.
		sendMsg(what, getResources().getString(resource));
	}

	/**
	 * 回消息
	 * 
	 * @param what
	 *            消息类型
	 */
	private void sendMsg(int what, Object obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	/** 系统的消息Handler */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main looper. FLAG_DIALOG messages must carry non-null text.
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case FLAG_DIALOG:
				final String mes = msg.obj.toString();
				showMyToast(mes);
				break;
			// With rows shown, the last one becomes the sync point, and the next page is loaded in
			// fix mode; with none, the list only redraws.
			case DO_FIX_DATA:
				//数据为空的处理
				if (mPhotos == null || mPhotos.size() == 0) {
					notifyDataSetChanged();
					return;
				}			
				mStartItem = mPhotos.get(mPhotos.size() - 1); // 查找最后的同步点
				mFixModel = true;
				CwLog.d(isLog, LOGTAG, "调用了loadLocalPhotos false -->DO_FIX_DATA");
				loadLocalPhotos(false);
				break;
			case LOAD_LOCAL_COMPLETE:
				loadLocalPhotoComplete(msg);
				break;
			case NOTIFY_DATA_SET_CHANGE:
				checkHasMoreData();
				notifyDataSetChanged();
				break;
			// obj is the Boolean from checkHasMorePhotoData. An empty list always shows the footer
			// with the refresh text, so a tap can start another load.
			case CHANGE_VIEW_FOOT_STATU:
				// 修改分页支持footview的显示状态
				if (msg.obj != null) {
					boolean isShow = (Boolean) msg.obj;
					mAlbDetailContentLv.setShowFooterView(isShow,
							footerRefreshListener);
				}

				
				// 当说说列表没有数据的时候，设置加载更多（点击显示数据使它能自动去加载）
				if (mPhotos == null || mPhotos.size() == 0) {
					mAlbDetailContentLv
							.setShowFooterView(true, footerRefreshListener);
					mAlbDetailContentLv.setFootText(getString(R.string.album_refresh_list));
					mAlbDetailContentLv.postInvalidate();
				}
				break;
			case CHECK_SERVER:
				afterCheckGroup();
				break;
			default:
				break;
			}
		}

		// Runs only with rows shown and the network up: it looks for rows missing after the last
		// one, inserts them and loads the next page. Otherwise the footer is hidden.
		private void afterCheckGroup() {
			if(mPhotos != null && mPhotos.size() > 0 && UtilFuncs.checkNetWorkStatus(AlbumDetail.this)) {
			
				mEndItem = mPhotos.get(mPhotos.size() - 1);
				final List<DynamicItem> serverData = checkHasLostData(mEndItem);
				if(serverData != null && serverData.size() > 0) {
					
					IDBEvent dbEvent = new IDBEvent.Stub() {
						
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							dbProcessor.insertPhotosForFix(serverData);
							loadLocalPhotos(false);
						}
					};
					try {
						mCwFacade.addDBEvent(dbEvent);
					} catch (RemoteException e) {
					}
				} else {
					mAlbDetailContentLv.setShowFooterView(false, null);
				}
				
				
			} else {
				mAlbDetailContentLv.setShowFooterView(false, null);
			}
		}

		// doPaging runs against the rows shown before the merge. Then the page is prepended after
		// a reset or appended otherwise, the view redraws, the footer state is checked, the
		// position is fixed and the reset flag is cleared.
		private void loadLocalPhotoComplete(Message msg) {
			if (msg.obj == null) {
				notifyDataSetChanged();
				return;
			}
			List<DynamicItem> photos = (List<DynamicItem>) msg.obj;
			int index = 0;
			index = doPaging(index, photos);
			if (mPhotos == null) {
				mPhotos = new LinkedList<DynamicItem>();
			}
			// After a reset, the list was already cleared by the posted runnable, so prepending
			// fills it in query order.
			if(mNeedReset) {
				mPhotos.addAll(0,photos);
			} else{
			mPhotos.addAll(photos);
			}
			notifyDataSetChanged();
			checkHasMoreData();
			fixPosition(index);
			mNeedReset = false;
		}


		// Asks the database whether this album has more photo data and posts the answer as
		// CHANGE_VIEW_FOOT_STATU.
		private void checkHasMoreData() {
			IDBEvent dbEvent = new IDBEvent.Stub() {

				@Override
				public void onEvent(IDataBaseProcessor dbProcessor)
						throws RemoteException {
					sendMsg(CHANGE_VIEW_FOOT_STATU, dbProcessor.checkHasMorePhotoData(mAlbum.getmAlbumId()));
				}
			};
			try {
				mCwFacade.addDBEvent(dbEvent);
			} catch (RemoteException e) {
				CwLog.e(e);
			}
		}
	};
}
