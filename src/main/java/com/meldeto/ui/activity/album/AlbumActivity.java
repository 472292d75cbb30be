/*
 * Shows the user's albums two per row in a pull-to-refresh list, hosted as a page inside the
 * parent screen's workspace. Data flows through the facade: a pull on the list header fetches the
 * album list over HTTP, and the result is written to the database. After that write, the list is
 * rebuilt from the database in pages, and a footer pull loads the next page. Each cover is decoded
 * from its local file or downloaded first, and a per-view relation map makes sure a late download
 * only paints the row it was meant for. Animation rounds are chained through the handler's message
 * codes and stop when their flags are cleared.
 */
package com.meldeto.ui.activity.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.events.IBooleanCallBack;
import com.meldeto.events.ICallBack;
import com.meldeto.events.album.AlbumCallBack;
import com.meldeto.events.album.AlbumTaskCallBack;
import com.meldeto.events.album.CheckAlbumDataEvent;
import com.meldeto.events.album.DelLocalAlbumEvent;
import com.meldeto.events.album.DeleteAlbumRemoteEvent;
import com.meldeto.events.album.LoadPictureEvent;
import com.meldeto.events.album.ModifyLocalAlbumEvent;
import com.meldeto.events.album.UpdateAlbumEvent;
import com.meldeto.model.ugc.AlbumModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.IPage;
import com.meldeto.ui.WorkSpace;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.ui.activity.letter.PullRefreshListView;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the page callbacks the workspace calls on snap in and out, and handles clicks for the
 * back button and for both halves of every list row.
 */
public class AlbumActivity implements IPage, View.OnClickListener {

	/**
	 * Passed as the enable flag to every CwLog debug and error call in this class.
	 */
	private final boolean isLog = true;
	/**
	 * Plays two roles: it is passed with each server album-list request, and it caps how many
	 * albums mAlbums keeps after a local page arrives.
	 */
	private final static int ONE_PAGE_SIZE = 50;

	/**
	 * These four values are the what codes handled by mHandler; sendMsg(int, long) keeps at most
	 * one pending message per code.
	 */
	protected final static int FLAG_GET_ANIM = 1000;// 初始化动画资源
	protected final static int FLAG_EXE_ANIM = 2000;// 开始播放动画
	protected final static int FLAG_REQUEST_ANIM = 3000;// 重新获取动画资源
	protected final static int FLAG_DIALOG = 4000;// 弹出框提示信息

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public final static int OPEN_ALBUM = 5000;
	public final static int RESULT_FROM_ADD_ALBUM = 702;
	
	private MainScreen mParentCtx;// 管理父Activity
	private WorkSpace mLetterSpace;
	
	private ImageView mBackTv;
	private ImageView mAddBtn;
	private TextView mTitleTv; // 标题 Tv
	private PullRefreshListView mContentLv;
	private AlbumAdapter mAlbumAdapter;// 相册ListView适配器
	private IOnRefreshListener footerRefreshListener, refreshListener; // 底部刷新监听器;头部下拉刷新监听器
	private AlbumItemLongClickListener albumItemLongClickListener;

	/**
	 * Filled page by page from the database. The id of its last entry is the cursor for the next
	 * local read, and entries are dropped from the front when the cap is exceeded.
	 */
	private List<AlbumBean> mAlbums; // 相册集合
	/**
	 * Set by the remote-load callback and read by mInsertAlbumEvent when it writes to the
	 * database, so it must be assigned before that event runs.
	 */
	private List<AlbumBean> mRemoteAlbums; // 从服务器获取的相册集合
	private AlbumBean mChoosedAlbum;// 被选中待删除的相册
	private PhotoUtils photoUtils; // 相片工具类，实现常用图片操作
	/**
	 * Filled by getView with one two-slot array per row position: slot 0 holds the left album id
	 * and slot 1 the right album id. FLAG_EXE_ANIM waits until it has entries.
	 */
	private Map<Integer, String[]> mRelation; // 保存相册列表中child的索引和child的相册id对应关系
	private LayoutSettings mLayoutSetting;// 布局管家
	private ThemeResource mThemeResource;// 主题管家
	private BitmapManager mBitmapManager;// 图片缓存管理器

	/**
	 * These events are built once in initDBEvent and initHttpEvent and resubmitted for every load.
	 */
	private IDBEvent mLoadLocalAlbumEvent; // 从数据库读取相册
	private IDBEvent mInsertAlbumEvent;// 往数据库插入新从服务器读取的数据
	private IDBEvent mDelLocalAlbumEvent;
	private IHttpEvent mLoadRemoteAlbumEvent; // 从服务器读取相册

	private ICallBack mLoadLocalAlbumCallBack; // 从数据库读取事件回调
	private ICallBack mLoadRemoteAlbumCallBack; // 从服务器读取事件回调
	private ICallBack mInsertAlbumsCallBack;
	private ICallBack mDeleteAlbumRemoteCallBack;
	private ICallBack mDeleteAlbumLocalCallBack;
	private ICallBack mCheckAlbumDataCallBack;
	private ICallBack mInitAnimSource;

	/**
	 * Set in initData; until then getView hands back rows without binding any data.
	 */
	private boolean mIsInit;
	/**
	 * Taken from the parent on each snap in. Every database and HTTP request goes through it, and
	 * loads asked for before the first snap in are skipped while it is null.
	 */
	private ICwFacade mCwFacade;
	/**
	 * Created in initData. Every callback from a database or HTTP event posts its UI work here
	 * rather than touching views on the calling thread.
	 */
	private Handler mHandler;

	private String mChooseAlbumId;// 被选中的相册
	/**
	 * Created lazily on the first snap in; it runs the AlbumAnimEvent built for each animation
	 * round.
	 */
	private CwAlbumWorker mAlbumWorker;
	private AnimUtil mAnimUtil;
	/**
	 * Tracks cover downloads. Animation setup waits until it reports that no events are pending.
	 */
	private HttpeventUtil mHttpEventUtil;

	/**
	 * Replaced wholesale by the mInitAnimSource callback and passed to each AlbumAnimEvent;
	 * stopAndClearAnim empties it and sets it to null.
	 */
	private Map<String, AnimManager> mAnimManagers;
	/**
	 * Keyed by album id and replaced by the result of each animation round; getView shows
	 * descriptions from entries not yet played.
	 */
	private Map<String, AnimBean> mAnimSource;
	/**
	 * The loading flags are set inside the event bodies and cleared by the matching callback or on
	 * failure, so a new load is skipped while one is in flight.
	 */
	private boolean mLocalLoding = false;
	private boolean mSerLoding = false;
	private boolean mIsDeleting = false;

	/**
	 * mIsAnimMode gates cover binding and the animation loop. The loop continues only while both
	 * it and doAnim are true.
	 */
	boolean mIsAnimMode = true, mDoAnim = true;
	private AlertDialog.Builder mDelAlbDialogBuilder;
	private AlertDialog mDelAlbDialog;
	private AlertDialog mCreatAlbDialog;

	private final String LOGTAG = "[AlbumActivity]";

	@Override
	public void initOnSnapIn() {
		try {
			if (mAlbumWorker == null) {
				mAlbumWorker = new CwAlbumWorker("AlbumWork");
			}
			mCwFacade = mParentCtx.getCwFacade();
			loadLocalAlbum(false);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	@Override
	public void clearOnSnapOut() {
		try {
			mHttpEventUtil.clearAllHttpEvent();
			stopAndClearAnim();

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public void destroy() {
		try {
			mBitmapManager.recycleAll();

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Call order matters: initListener needs mBackTv from initUI, and configTheme needs
	 * mTitleBarRl from initUI and mThemeResource from initData. The adapter attached in initUI
	 * shows no rows while mAlbums is still null.
	 */
	public AlbumActivity(WorkSpace letterSpace, MainScreen parentCtx) {
		mLetterSpace = letterSpace;
		mParentCtx = parentCtx;
		initUI();
		initData();
		initListener();
		initCallBack();
		initDBEvent();
		initHttpEvent();
		configTheme();
	}

	private void configPage() {
		int TEXT_SIZE = mLayoutSetting.computeByScaleWidth(20);
		mTitleTv.setTextSize(TEXT_SIZE); 
	}

	private RelativeLayout mTitleBarRl;

	/**
	 * Called at construction and again from onResume, so a theme change shows when the page comes
	 * back.
	 */
	private void configTheme() {
		int barColor = mParentCtx.getResources().getColor(mThemeResource.getTitleBarColorId());
		mTitleBarRl.setBackgroundColor(barColor);

	}

	private void initUI() {
		mTitleBarRl = (RelativeLayout) mLetterSpace.findViewById(R.id.album_main_title_rl);
		mTitleTv = (TextView) mLetterSpace.findViewById(R.id.album_main_title_tv);
		mBackTv = (ImageView) mLetterSpace.findViewById(R.id.album_mian_title_back_tv);
		mAddBtn = (ImageView) mLetterSpace.findViewById(R.id.add_album_btn);
		// Opens the add-album screen. Its result comes back through onActivityResult with
		// RESULT_FROM_ADD_ALBUM.
		mAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mParentCtx, AddAlbumActivity.class);
				mParentCtx.startActivityForResult(intent, RESULT_FROM_ADD_ALBUM);		// 结果在onActivityResult中处理
			}
		});
		initListView();
	}

	/**
	 * The null check means the listeners and the adapter are created only once. The footer reads
	 * the next database page after the current last album, while the header pull goes to the
	 * server.
	 */
	private void initListView() {
		if (mContentLv == null) {
			mContentLv = (PullRefreshListView) mLetterSpace.findViewById(R.id.album_main_content_lv);
			// 设置底部动作
			footerRefreshListener = new IOnRefreshListener() {
				@Override
				public void onRefresh() {
					needReset = true;
					// Passes false so the list is kept and the read continues from its last album.
					loadLocalAlbum(false);	// 从数据库读取下一部分相册
				}
			};
			refreshListener = new IOnRefreshListener() {
				@Override
				public void onRefresh() {
					loadRemoteAlbum();
				}
			};
			mContentLv.setShowFooterView(true, footerRefreshListener);
			mContentLv.setOnRefreshListener(refreshListener);
			mAlbumAdapter = new AlbumAdapter();
			mContentLv.setAdapter(mAlbumAdapter);
		}
	}

	private int mScreenW;

	// 初始化数据
	private void initData() {
		photoUtils = new PhotoUtils();
		// Covers are decoded against a third of this width, for example 720 / 3 = 240 pixels.
		mScreenW = mParentCtx.getWindowManager().getDefaultDisplay().getWidth();
		mHttpEventUtil = new HttpeventUtil();
		mRelation = new HashMap<Integer, String[]>();
		mLayoutSetting = LayoutSettings.getInstance(mParentCtx);
		mThemeResource = ThemeResource.geThemeResource(mParentCtx);

		mAnimSource = new HashMap<String, AnimBean>();

		mIsInit = true;
		mBitmapManager = new BitmapManager(mParentCtx.getResources());
		// Bound to the thread that runs initData; every runnable posted by the callbacks below
		// runs on that thread.
		mHandler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Retries every 3 seconds until albums are loaded and no cover download is
				// pending. It then builds animation sources, and mInitAnimSource stores them and
				// fires FLAG_EXE_ANIM.
				case FLAG_GET_ANIM:
					if (mAlbums != null && mAlbums.size() > 0 && !mHttpEventUtil.hasMoreEvent()) {
						if (mAnimUtil == null) {
							mAnimUtil = new AnimUtil(mCwFacade);
						}
						mAnimUtil.initSource(mAlbums, mInitAnimSource);
					} else {
						sendMsg(FLAG_GET_ANIM, 3000L);
					}
					break;
				case FLAG_EXE_ANIM:
					// getView has not bound any row yet, so this checks again after one second.
					if (mRelation == null || mRelation.size() == 0) {
						sendMsg(FLAG_EXE_ANIM, 1000);
						break;
					}
					mIsAnimMode = true;// 开启动画模式
					mAnimSource.clear();// 清空资源
					// Runs on the worker's thread. A result is applied on the handler thread and
					// schedules the next round 3 seconds later; a null result only schedules the
					// next round.
					ICallBack callBack = new ICallBack() {
						@Override
						public void onPostExecute(final Object obj) {
							if (obj != null) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mAnimSource = (Map<String, AnimBean>) obj;
										notifyListViewChanged();
										mContentLv.postInvalidate();
										// The next round is scheduled only while both mIsAnimMode
										// and doAnim are still true; stopAnim clears both, which
										// ends the chain.
										if (!mIsAnimMode || !doAnim) {
											return;
										}
										sendMsg(FLAG_EXE_ANIM, 3000L);
									}
								});
							} else {
								sendMsg(FLAG_EXE_ANIM, 3000L);
							}
						}
					};
					// Only the rows currently on screen are handed to the worker, by first and
					// last visible position. With no list view, no event is queued and no further
					// round is scheduled.
					if (mContentLv != null) {
						int firstVisPosition = mContentLv.getFirstVisiblePosition();// 获取可视界面最上面一个item的位置
						int lastVisPosition = mContentLv.getLastVisiblePosition();
						AlbumAnimEvent event = new AlbumAnimEvent(firstVisPosition, lastVisPosition, mBitmapManager,
								mAnimManagers, mRelation, callBack);
						mAlbumWorker.addEvent(event);
					}
					break;
				case FLAG_REQUEST_ANIM:// 重新获取动画资源
					// Sets every animation flag back on and restarts the chain through
					// FLAG_GET_ANIM after 3 seconds.
					mDoAnim = true;
					doAnim = true;
					mIsAnimMode = true;
					sendMsg(FLAG_GET_ANIM, 3000L);
					break;
				case FLAG_DIALOG:// 弹出框提示信息
					// msg.obj carries the text given to sendMsg(int, String).
					showMyToast(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		};
	}

	private void showDelAlbumDialog() {
		try {
			if (mDelAlbDialog != null && mDelAlbDialog.isShowing()) {
				return;
			}
			if (mDelAlbDialogBuilder == null) {
				mDelAlbDialogBuilder = new AlertDialog.Builder(mParentCtx);
				mDelAlbDialogBuilder.setTitle(getStrFromResource(R.string.album_delete_album));
				mDelAlbDialogBuilder.setMessage(getStrFromResource(R.string.album_is_delete_album));
				mDelAlbDialogBuilder.setPositiveButton(getStrFromResource(R.string.global_sure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mChoosedAlbum == null || mIsDeleting) {
									sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_deleting_album));
									return;
								}
								AlbumTaskCallBack callBack = new AlbumTaskCallBack(mDeleteAlbumRemoteCallBack);
								mDeleteAlbumRemoteEvent = new DeleteAlbumRemoteEvent(mChoosedAlbum.getmAlbumId(),
										callBack);
								mIsDeleting = true;
								try {
									mCwFacade.addHttpEvent(mDeleteAlbumRemoteEvent);
								} catch (RemoteException e) {
									e.printStackTrace();
									mIsDeleting = false;
								}
							}
						});
				mDelAlbDialogBuilder.setNegativeButton(getStrFromResource(R.string.global_cancle),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDelAlbDialog.dismiss();
							}
						});
				mDelAlbDialog = mDelAlbDialogBuilder.create();
			}
			mDelAlbDialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private IHttpEvent mDeleteAlbumRemoteEvent;

	/**
	 * Removes every pending message with the same code before posting, so repeated calls restart
	 * the delay instead of stacking rounds. For example, two FLAG_GET_ANIM requests leave just the
	 * later one pending.
	 */
	private void sendMsg(int what, long time) {
		try {
			while (mHandler.hasMessages(what)) {
				mHandler.removeMessages(what);
			}
			Message message = new Message();
			message.what = what;
			mHandler.sendMessageDelayed(message, time);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Sent at once with no removal, so several toast texts can queue up; each one restarts the
	 * fade on the same view.
	 */
	private void sendMsg(int what, String text) {
		Message message = new Message();
		message.what = what;
		message.obj = text;
		mHandler.sendMessage(message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_create_dialog_cancle_btn:
			if (mCreatAlbDialog.isShowing()) {
				mCreatAlbDialog.dismiss();
			}
			break;
		case R.id.album_contain_left:
			handleListItemClick(v);
			break;
		case R.id.album_contain_right:
			handleListItemClick(v);
			break;
		case R.id.album_mian_title_back_tv:
			if (mLetterSpace != null) {
				mParentCtx.snapAlbumOut();
			}
			break;
		default:
			break;
		}

	}

	private void handleListItemClick(View v) {
		try {
			// When the parent reports that it handled the click, no album is opened.
			if (mParentCtx.snapCurrentSpaceInOnClick(3)) {
				return;
			}
			Object obj = v.getTag();
			if (obj == null)
				return;
			AlbumBean album = (AlbumBean) obj;
			CwLog.d(isLog, LOGTAG, "[打开相册" + album.getmAlbumId() + "]");
			gotoAlbumDetail(album, false);
			// Opening an album stops the animation chain without redrawing the list.
			needReset = true;
			stopAnim(false);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void gotoAlbumDetail(AlbumBean album, boolean showAdd) {
		// Stored so onActivityResult can read the boolean extra whose key is this album id.
		mChooseAlbumId = album.getmAlbumId();// 保存被选择的相册id
		Intent intent = new Intent();
		intent.setClass(mParentCtx, AlbumDetail.class);
		intent.putExtra("album", album);
		intent.putExtra("showAdd", showAdd);
		mParentCtx.startActivityForResult(intent, OPEN_ALBUM);
	}

	private void initListener() {
		mBackTv.setOnClickListener(this);
		albumItemLongClickListener = new AlbumItemLongClickListener();
	}

	/**
	 * 从数据库读取相册，needClear为真时先清空当前列表
	 */
	private void loadLocalAlbum(boolean needClear) {
		// The clear happens even when the load below is skipped; with an empty list, the next read
		// starts with a null cursor, from the beginning.
		if (needClear && mAlbums != null) {
			mAlbums.clear();
		}
		try {
			// Skipped while a local read is in flight or before the facade has been obtained.
			if (mCwFacade != null && mLoadLocalAlbumEvent != null && !mLocalLoding) {
				mCwFacade.addDBEvent(mLoadLocalAlbumEvent);
			} else {
				CwLog.d(isLog, LOGTAG, "loadLoaclAlbum mCwFacade is null");
			}
		} catch (RemoteException e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 从服务器取得相册列表
	 */
	private void loadRemoteAlbum() {
		try {
			// Skipped while a server load is in flight; mSerLoding is set when the event body
			// starts running.
			if (mCwFacade != null && mLoadRemoteAlbumEvent != null && !mSerLoding) {
				mCwFacade.addHttpEvent(mLoadRemoteAlbumEvent);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			CwLog.e(isLog, LOGTAG, "loadRemoteAlbum error");
		}
	}

	// 初始化事件
	private void initDBEvent() {
		mLoadLocalAlbumEvent = new IDBEvent.Stub() {
			@Override
			public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
				mLocalLoding = true;	// 正在从本地加载
				AlbumCallBack callBack = new AlbumCallBack(mLoadLocalAlbumCallBack);
				// Stays null when the list is empty, which asks the database for albums from the
				// start.
				String albumId = null;
				try {
					if (mAlbums != null && mAlbums.size() != 0) {
						// 从当前列表最后一个相册之后继续读取
						AlbumBean album = mAlbums.get(mAlbums.size() - 1);
						albumId = album.getmAlbumId();
					}
					dbProcessor.getAlbumsFromLocal(albumId, callBack);
				} catch (Exception e) {
					CwLog.e(isLog, LOGTAG, "[remoteError in albumActivity mLoadLocalAlbumEvent]");
					mLocalLoding = false;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mContentLv.onFooterRefreshComplete(true);
						}
					});
				}

			}

		};

		mInsertAlbumEvent = new IDBEvent.Stub() {
			@Override
			public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
				AlbumCallBack callBack = new AlbumCallBack(mInsertAlbumsCallBack);
				try {
					// Writes the batch held in mRemoteAlbums; success or failure is reported to
					// mInsertAlbumsCallBack.
					dbProcessor.insertAlbums(mRemoteAlbums, callBack);
				} catch (Exception e) {
					CwLog.e(isLog, LOGTAG, "[remoteError in albumActivity mLoadLocalAlbumEvent]");
					mLocalLoding = false;
				}

			}

		};

	}

	// 初始化事件
	private void initHttpEvent() {

		mLoadRemoteAlbumEvent = new IHttpEvent.Stub() {
			@Override
			public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
				// Marks a server load in progress; mLoadRemoteAlbumCallBack clears the flag again
				// on its calling thread.
				mSerLoding = true;
				try {
					if (mRemoteAlbums != null) {
						mRemoteAlbums.clear();
					}
					// Each header pull sends the same request, with arguments 0 and ONE_PAGE_SIZE,
					// and the reply is parsed as a JSON object.
					String result = httpConn.getAlbumList(0, ONE_PAGE_SIZE);
					JSONObject root = new JSONObject(result);
					if (root != null) {
						int flag = root.getInt("flag");
						// Only flag 0 with a non-empty data array reaches the early return; any
						// other answer reports null to the callback after the try block.
						if (flag == 0) {
							JSONArray data = root.getJSONArray("data");
							if (data != null) {
								int len = data.length();
								if (len > 0) {

									List<AlbumBean> albumList = new ArrayList<AlbumBean>();
									for (int i = 0; i < len; i++) {
										JSONObject obj = data.getJSONObject(i);
										if (obj != null) {
											// Each entry is converted through UgcModel into an
											// AlbumModel and copied into a new AlbumBean; an entry
											// that fails conversion ends the whole parse through
											// the catch.
											AlbumModel am = (AlbumModel) UgcModel.jsonToUgcModel(6,
													obj.toString());
											AlbumBean ab = new AlbumBean();
											am.toAlbumBean(ab);
											albumList.add(ab);
										}
									}
									// Called on the HTTP thread; the callback itself moves the UI
									// work to the handler.
									mLoadRemoteAlbumCallBack.onPostExecute(albumList);
									return;
								}
							}
						}
					}
				} catch (Exception e) {
					CwLog.e(isLog, LOGTAG, "[remoteError in albumActivity mLoadLocalAlbumEvent]");
					mSerLoding = false;
				}
				mLoadRemoteAlbumCallBack.onPostExecute(null);
			}

		};

	}

	/**
	 * Stops the footer spinner first, then asks the database whether albums exist after the
	 * current last one; mCheckAlbumDataCallBack hides the footer on a negative answer.
	 */
	private void checkHasMoreDate() {
		try {
			mContentLv.onFooterRefreshComplete(true);
			if (mAlbums == null || mAlbums.size() == 0)
				return;
			AlbumTaskCallBack callBack = new AlbumTaskCallBack(mCheckAlbumDataCallBack);
			AlbumBean album = mAlbums.get(mAlbums.size() - 1);
			CheckAlbumDataEvent event = new CheckAlbumDataEvent(album.getmAlbumId(), callBack);
			try {
				mCwFacade.addDBEvent(event);
			} catch (RemoteException e) {
				CwLog.e(e);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	// 初始化回调事件
	private void initCallBack() {
		// Applies a page from the database on the handler thread. An empty page means no more
		// data; a null result with an empty list shows the retry footer.
		mLoadLocalAlbumCallBack = new ICallBack() {
			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (obj != null) {
							// 执行更新逻辑，有没有更新数据获取到
							// 获取更新的数据列表
							int index = 0;
							boolean isRemove = false;
							@SuppressWarnings("unchecked")
							List<AlbumBean> tempSource = (List<AlbumBean>) obj;
							if (tempSource.size() > 0) {
								if (mAlbums == null) {
									mAlbums = new ArrayList<AlbumBean>();
								}
								// Worked example: with 40 albums shown and 20 arriving,
								// removeCount is 40 + 20 - 50 = 10 and index is 30. The ten oldest
								// albums are dropped and the 20 new ones are appended, giving 50.
								int removeCount = mAlbums.size() + tempSource.size() - ONE_PAGE_SIZE;
								if (removeCount > 0) {
									CwLog.e(isLog, LOGTAG, "照片数量超过               PAGE_SIZE值使用了分页效果");
									isRemove = true;
									index = mAlbums.size() - removeCount;
									while (removeCount > 0) {
										mAlbums.remove(0);
										removeCount--;
									}
								}
								mAlbums.addAll(tempSource);
								restartAnim();
								// Only done when albums were dropped. With index 30 it selects row
								// 30 / 2 - 1 = 14, one row above row 15, which holds the first new
								// album.
								fixPosition(index, isRemove);
								checkHasMoreDate();
								mAlbumAdapter.notifyDataSetChanged();// 更新列表
							} else {
								mContentLv.onFooterRefreshComplete(true);
								mContentLv.setShowFooterView(false, null);
								// 移除底部控件和监听器
							}
						} else if (mAlbums == null || mAlbums.size() == 0) {
							dataSourceIsNull();
						}
						// Cleared on every outcome that reaches this runnable, which lets the
						// footer load again.
						mLocalLoding = false;
					}

					private void fixPosition(int index, boolean isRemove) {
						if (isRemove) {
							mContentLv.setSelection(index / 2 - 1);// 定位
							mContentLv.fixHead();
						}
					}

					private void dataSourceIsNull() {
						notifyListViewChanged();
						mContentLv.setShowFooterView(true, footerRefreshListener);
						mContentLv.setFootText(getStrFromResource(R.string.album_refresh_list));
						mContentLv.postInvalidate();
					}
				});

			}
		};

		// The loading flag is cleared at once on the calling thread; the list updates run on the
		// handler thread.
		mLoadRemoteAlbumCallBack = new ICallBack() {
			@SuppressWarnings("unchecked")
			@Override
			public void onPostExecute(final Object obj) {
				mSerLoding = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mContentLv.setItemChecked(0, true);
						mContentLv.postInvalidate();
						mContentLv.onHeadRefreshComplete();
						if (obj != null) {
							mRemoteAlbums = (List<AlbumBean>) obj;
							// An empty server list keeps the current rows and only reads the next
							// database page.
							if (mRemoteAlbums.size() == 0) {
								loadLocalAlbum(false);
								return;
							}
							CwLog.d(isLog, LOGTAG, "[AlbumActivity mLoadRemoteAlbumCallBack从网络获取到新相册个数:"
									+ mRemoteAlbums.size() + "]");
							if (mRemoteAlbums.size() > 0) {
								try {
									// 将服务器获取的相册写入数据库
									mCwFacade.addDBEvent(mInsertAlbumEvent);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						} else {
							// 否则加载本地数据
							loadLocalAlbum(true);
							sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_no_more_data));
						}
						if (mAlbums == null || mAlbums.size() == 0) {
							mContentLv.setShowFooterView(true, footerRefreshListener);
							mContentLv.setFootText(getStrFromResource(R.string.album_refresh_list));
						}
					}
				});

			}
		};

		// Both outcomes reload the list from the start; only success puts the footer back so
		// paging can resume.
		mInsertAlbumsCallBack = new ICallBack() {

			@Override
			public void onPostExecute(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (obj == null) {
							// 操作失败
							loadLocalAlbum(true);
							sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_save_fail));
						} else {
							// 更新列表
							loadLocalAlbum(true);
							mContentLv.setShowFooterView(true, footerRefreshListener);
							sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_has_more_data));
						}
					}
				});

			}
		};

		mDeleteAlbumRemoteCallBack = new ICallBack() {

			@Override
			public void onPostExecute(Object obj) {
				mIsDeleting = false;
				if (obj != null) {// 删除成功
					AlbumTaskCallBack callBack = new AlbumTaskCallBack(mDeleteAlbumLocalCallBack);
					mDelLocalAlbumEvent = new DelLocalAlbumEvent(mChoosedAlbum.getmAlbumId(), callBack);
					try {
						mCwFacade.addDBEvent(mDelLocalAlbumEvent);
					} catch (RemoteException e) {
						sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_error_delete_album));
					}
				} else {
					// 删除相册失败
					sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_error_delete_album));
				}

			}

		};

		mCheckAlbumDataCallBack = new ICallBack() {

			@Override
			public void onPostExecute(Object obj) {
				// The answer is parsed as text, so only "true" in any letter case counts as more
				// data; any other text hides the footer.
				if (obj != null) {
					boolean result = Boolean.parseBoolean(obj.toString());
					if (!result) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								mContentLv.setShowFooterView(false, null);
							}
						});
					}
				}
			}

		};

		mInitAnimSource = new ICallBack() {

			@SuppressWarnings("unchecked")
			@Override
			public void onPostExecute(Object obj) {
				// A null result leaves the current managers and never fires FLAG_EXE_ANIM, so no
				// round starts.
				if (obj != null) {
					if (mAnimManagers != null) {
						mAnimManagers.clear();
					}
					mAnimManagers = (Map<String, AnimManager>) obj;
					// A delay of zero starts the first animation round right away, replacing any
					// round already pending.
					sendMsg(FLAG_EXE_ANIM, 0);
				}
			}
		};

	}

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	class AlbumItemLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View arg0) {
			return false;
		}
	}

	/**
	 * Cached as the row view's tag. Each half has a cover layer, an animation layer, description
	 * overlays, a spinner, a subject label and a count label.
	 */
	class Holder {
		LinearLayout containLeftLl;
		ImageView leftBar;
		TextView leftSubjectTv;
		TextView leftCountTv;

		LinearLayout containRightLl;
		ImageView rightBar;
		TextView rightSubjectTv;
		TextView rightCountTv;

		RelativeLayout leftShowRl;
		RelativeLayout rightShowRl;
		RelativeLayout leftAnimRl;
		RelativeLayout rightAnimRl;

		RelativeLayout leftShowDescRl;
		TextView leftShowDescTv;
		RelativeLayout leftAnimDescRl;
		TextView leftAnimDescTv;
		RelativeLayout rightShowDescRl;
		TextView rightShowDescTv;
		RelativeLayout rightAnimDescRl;
		TextView rightAnimDescTv;
	}

	/**
	 * Row p shows album 2p on the left and album 2p + 1 on the right.
	 */
	class AlbumAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public AlbumAdapter() {
			inflater = LayoutInflater.from(mParentCtx.getApplicationContext());
		}

		@Override
		public int getCount() {
			// 当mAlbums.size()为单数的时候，要加1
			return mAlbums == null ? 0 : (int) Math.ceil(mAlbums.size() / 2.0);// 向上取整

		}

		@Override
		public Object getItem(int position) {
			AlbumBean album = null;
			if (position * 2 < mAlbums.size()) {
				album = mAlbums.get(position * 2);
			}

			return album;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CwLog.d(isLog, LOGTAG, "getView:" + position);
			if (position >= getCount()) {
				return convertView;
			}
			// A fresh array is stored on each bind, so stale ids from the row's last binding are
			// dropped; the right slot stays null when the row has no right album.
			mRelation.put(position, new String[2]);
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.album_main_item, null);
				holder.containLeftLl = (LinearLayout) convertView.findViewById(R.id.album_contain_left);
				holder.containLeftLl.setOnLongClickListener(albumItemLongClickListener);
				holder.leftBar = (ImageView) convertView.findViewById(R.id.album_item_left_pd);
				holder.leftSubjectTv = (TextView) convertView.findViewById(R.id.album_item_left_subject);
				holder.leftCountTv = (TextView) convertView.findViewById(R.id.album_item_left_count);

				holder.containLeftLl.setOnClickListener(AlbumActivity.this);
				holder.leftShowRl = (RelativeLayout) convertView.findViewById(R.id.album_item_left_show_rl);
				holder.leftShowDescRl = (RelativeLayout) convertView.findViewById(R.id.album_item_left_show_desc_rl);
				holder.leftShowDescTv = (TextView) convertView.findViewById(R.id.album_item_left_show_desc_tv);
				holder.leftAnimRl = (RelativeLayout) convertView.findViewById(R.id.album_item_left_anim_rl);
				holder.leftAnimDescRl = (RelativeLayout) convertView.findViewById(R.id.album_item_left_anim_desc_rl);
				holder.leftAnimDescTv = (TextView) convertView.findViewById(R.id.album_item_left_anim_desc_tv);

				holder.containRightLl = (LinearLayout) convertView.findViewById(R.id.album_contain_right);
				holder.containRightLl.setOnLongClickListener(albumItemLongClickListener);
				holder.rightBar = (ImageView) convertView.findViewById(R.id.album_item_right_pd);
				holder.rightSubjectTv = (TextView) convertView.findViewById(R.id.album_item_right_subject);
				holder.rightCountTv = (TextView) convertView.findViewById(R.id.album_item_right_count);
				holder.containRightLl.setOnClickListener(AlbumActivity.this);
				holder.rightShowRl = (RelativeLayout) convertView.findViewById(R.id.album_item_right_show_rl);
				holder.rightShowDescRl = (RelativeLayout) convertView.findViewById(R.id.album_item_right_show_desc_rl);
				holder.rightShowDescTv = (TextView) convertView.findViewById(R.id.album_item_right_show_desc_tv);
				holder.rightAnimRl = (RelativeLayout) convertView.findViewById(R.id.album_item_right_anim_rl);
				holder.rightAnimDescRl = (RelativeLayout) convertView.findViewById(R.id.album_item_right_anim_desc_rl);
				holder.rightAnimDescTv = (TextView) convertView.findViewById(R.id.album_item_right_anim_desc_tv);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();// item 被重用，重置显示状态
				holder.leftAnimDescRl.setVisibility(View.GONE);
				holder.leftShowDescRl.setVisibility(View.GONE);
				holder.leftBar.setVisibility(View.GONE);
				holder.leftSubjectTv.setVisibility(View.GONE);
				holder.leftCountTv.setVisibility(View.GONE);
				holder.rightAnimDescRl.setVisibility(View.GONE);
				holder.rightShowDescRl.setVisibility(View.GONE);
				holder.rightBar.setVisibility(View.GONE);
				holder.rightSubjectTv.setVisibility(View.GONE);
				holder.rightCountTv.setVisibility(View.GONE);
				// A reused row may have had its right half hidden by an odd-length list, so it is
				// shown again before binding.
				holder.containRightLl.setVisibility(View.VISIBLE);
			}
			if (holder == null || !mIsInit) {// 表示还没有初始化数据
				return convertView;
			}
			try {
				Drawable noPhotoDrawable = mParentCtx.getResources().getDrawable(R.color.girl_bg_color);
				// For position 2, indext is 3, leftIndex is 4 and rightIndex is 5.
				int indext = position + 1;
				int leftIndex = indext * 2 - 2;
				int rightIndex = indext * 2 - 1;

				setLeftView(position, holder, leftIndex);
				setRightView(position, holder, indext, rightIndex);
			} catch (Exception e) {
				CwLog.e(e);
			}

			return convertView;
		}

		private void configView(Holder holder) {
			int TEXT_DESC_SIZE = mLayoutSetting.computeByScaleWidth(20);
			int TEXT_COUNT_SIZE = mLayoutSetting.computeByScaleWidth(14);

			holder.leftAnimDescTv.setTextSize(TEXT_DESC_SIZE);
			holder.leftCountTv.setTextSize(TEXT_COUNT_SIZE);
			holder.leftShowDescTv.setTextSize(TEXT_DESC_SIZE);
			holder.leftCountTv.setTextSize(TEXT_COUNT_SIZE);
			holder.leftSubjectTv.setTextSize(TEXT_DESC_SIZE);

			holder.rightAnimDescTv.setTextSize(TEXT_DESC_SIZE);
			holder.rightCountTv.setTextSize(TEXT_COUNT_SIZE);
			holder.rightShowDescTv.setTextSize(TEXT_DESC_SIZE);
			holder.rightCountTv.setTextSize(TEXT_COUNT_SIZE);
			holder.rightSubjectTv.setTextSize(TEXT_DESC_SIZE);

		}

		private void setRightView(int position, Holder holder, int indext, int rightIndex) throws Exception {
			try {
				// With 5 albums, row 2 has rightIndex 5, which is more than 4, so the right half
				// becomes INVISIBLE and keeps its space in the layout.
				if (rightIndex <= mAlbums.size() - 1) {
					holder.containRightLl.setVisibility(View.VISIBLE);
					AlbumBean albumRight = mAlbums.get(indext * 2 - 1);
					// 填入view的右部
					mRelation.get(position)[1] = albumRight.getmAlbumId();
					holder.containRightLl.setTag(albumRight);
					// The name is the text after the last slash of the cover URL. It is empty when
					// the URL ends with a slash and is the whole string when there is no slash.
					String fileName = albumRight.getmCover().substring(albumRight.getmCover().lastIndexOf("/") + 1);
					String filePath = albumRight.getmCoveFile();
					File coverFile = new File(filePath);
					// In animation mode, with a non-empty cover file on disk, an unplayed AnimBean
					// shows its descriptions; otherwise the file is decoded directly. Any other
					// case goes to showRightCover, which may download the cover.
					if (mIsAnimMode && coverFile.exists() && coverFile.length() > 0 && coverFile.isFile()) {
						AnimBean animBean = mAnimSource.get(albumRight.getmAlbumId());
						if (animBean != null && !animBean.isPalyed) {
							if (!UtilFuncs.isStrNullOrEmpty(animBean.getmCurrDescription())) {
								holder.rightShowDescRl.setVisibility(View.VISIBLE);
								holder.rightShowDescTv.setText(animBean.getmCurrDescription());
								if (!UtilFuncs.isStrNullOrEmpty(animBean.getmPreDescription())) {
									holder.rightAnimDescRl.setVisibility(View.VISIBLE);
									holder.rightAnimDescTv.setText(animBean.getmPreDescription());
								}
							}
						} else {
							setTextViewVisable(holder, false);
							if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
								Bitmap bitmap = mBitmapManager.getBitmapByFilePath(filePath, 1);

								if (bitmap != null && !bitmap.isRecycled()) {
									holder.rightShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(bitmap));
								} else {
									defaultCover(holder, false, filePath);// 设置缺省图片
								}

								showRightCover(holder, albumRight, fileName, filePath, true);
							} else {
								defaultCover(holder, false, filePath);// 设置缺省图片
							}

						}
					} else {
						if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
							showRightCover(holder, albumRight, fileName, filePath, true);
						} else {
							defaultCover(holder, false, filePath);// 设置缺省图片
						}
					}

					// A number from 0 to 9, so about three rebinds in ten show the subject overlay
					// instead of the date and count, when the album has photos. Each rebind rolls
					// again.
					int random = (int) (Math.random() * 10);
					holder.rightSubjectTv.setVisibility(View.VISIBLE);
					holder.rightCountTv.setVisibility(View.VISIBLE);
					holder.rightShowDescRl.setVisibility(View.GONE);

					holder.rightAnimRl.setVisibility(View.VISIBLE);
					if (random >= 7 && albumRight.getmPhotoCount() != 0) {
						holder.rightSubjectTv.setVisibility(View.GONE);
						holder.rightCountTv.setVisibility(View.GONE);
						holder.rightShowDescRl.setVisibility(View.VISIBLE);
						holder.rightShowDescTv.setText(albumRight.getmSubject());
						holder.rightAnimRl.setVisibility(View.GONE);
					} else {
						if (!UtilFuncs.isStrNullOrEmpty(albumRight.getmCreatetime())) {
							// Takes the first ten characters of the creation time. A shorter
							// string throws, and the catch below logs it, leaving the count label
							// unset.
							holder.rightSubjectTv.setText(albumRight.getmCreatetime().substring(0, 10) + "\r\n"
									+ albumRight.getmSubject());
						}
						holder.rightCountTv.setText(albumRight.getmPhotoCount()
								+ getStrFromResource(R.string.album_cell_zhang));
					}

				} else {
					holder.containRightLl.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Starts the spinner and then checks the file. An existing file is decoded against
		 * mScreenW / 3 and the spinner is stopped; a missing file is handled as the comment below
		 * says.
		 */
		private void showRightCover(Holder holder, AlbumBean albumRight, String fileName, String filePath,
				boolean isInit) throws Exception {
			try {
				setTextViewVisable(holder, false);
				if (isInit) {
					photoUtils.startRotateAnimation(mParentCtx, holder.rightBar);
					holder.rightBar.setVisibility(View.VISIBLE);
				}

				File rightFile = new File(filePath);
				if (rightFile.exists() && !rightFile.isDirectory()) {
					holder.rightBar.setAnimation(null);
					holder.rightBar.setVisibility(View.GONE);
					// The third argument is a third of the screen width, 240 on a 720-pixel-wide
					// display.
					Bitmap bitmap = mBitmapManager.getBitmapByFile3(rightFile, 1, mScreenW / 3);
					if (bitmap != null && !bitmap.isRecycled()) {
						holder.rightShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(bitmap));
					} else {
						holder.rightShowRl.setBackgroundDrawable(mParentCtx.getResources().getDrawable(
								R.color.girl_bg_color));
					}
				} else {
					// A missing file is downloaded, as for the left cover. Only in animation mode
					// with no cover name does it get the default cover.
					if (!mIsAnimMode || !UtilFuncs.isStrNullOrEmpty(fileName)) {
						holder.containRightLl.setVisibility(View.VISIBLE);
						holder.rightBar.setVisibility(View.VISIBLE);
						photoUtils.startRotateAnimation(mParentCtx, holder.rightBar);
						if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
							loadAlbumBg(albumRight, albumRight.getmCover(), filePath, holder, 1);
						} else {
							hiddenBar(holder, 1);
						}
					} else {
						defaultCover(holder, false, filePath);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		/**
		 * No bounds check is needed: getCount rounds up, so the left index of each row is always
		 * below the list size, for example 4 for row 2 of 5 albums.
		 */
		private void setLeftView(int position, Holder holder, int leftIndex) throws Exception {
			try {
				// 绑定左侧数据
				AlbumBean albumLeft = mAlbums.get(leftIndex);
				mRelation.get(position)[0] = albumLeft.getmAlbumId();
				holder.containLeftLl.setTag(albumLeft);
				String fileName = albumLeft.getmCover().substring(albumLeft.getmCover().lastIndexOf("/") + 1);
				String filePath = albumLeft.getmCoveFile();
				File coverFile = new File(filePath);
				// Same decision as the right half, but here a missing file always goes to
				// showLeftCover, which downloads it when a cover name exists.
				if (mIsAnimMode && coverFile.exists() && coverFile.length() > 0 && coverFile.isFile()) {
					AnimBean animBean = mAnimSource.get(albumLeft.getmAlbumId());
					if (animBean != null && !animBean.isPalyed) {
						if (animBean != null && !UtilFuncs.isStrNullOrEmpty(animBean.getmCurrDescription())) {
							holder.leftShowDescRl.setVisibility(View.VISIBLE);
							holder.leftShowDescTv.setText(animBean.getmCurrDescription());
							if (!UtilFuncs.isStrNullOrEmpty(animBean.getmPreDescription())) {
								holder.leftAnimDescRl.setVisibility(View.VISIBLE);
								holder.leftAnimDescTv.setText(animBean.getmPreDescription());
							}
						}
					} else {
						setTextViewVisable(holder, true);
						if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
							Bitmap bitmap = mBitmapManager.getBitmapByFilePath(filePath, 1);
							if (bitmap != null && !bitmap.isRecycled()) {
								holder.leftShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(bitmap));
							} else {
								defaultCover(holder, true, filePath);// 设置缺省图片
							}
						} else {
							defaultCover(holder, true, filePath);// 设置缺省图片
						}
					}
				} else {
					if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
						showLeftCover(holder, albumLeft, fileName, filePath, true);
					} else {
						defaultCover(holder, true, filePath);// 设置缺省图片
					}
				}

				// Same one-in-ten roll as the right half, drawn separately, so the two halves of a
				// row can differ.
				int random = (int) (Math.random() * 10);
				holder.leftSubjectTv.setVisibility(View.VISIBLE);
				holder.leftCountTv.setVisibility(View.VISIBLE);
				holder.leftShowDescRl.setVisibility(View.GONE);

				holder.leftAnimRl.setVisibility(View.VISIBLE);
				if (random >= 7 && albumLeft.getmPhotoCount() != 0) {
					holder.leftSubjectTv.setVisibility(View.GONE);
					holder.leftCountTv.setVisibility(View.GONE);
					holder.leftShowDescRl.setVisibility(View.VISIBLE);
					holder.leftShowDescTv.setText(albumLeft.getmSubject());
					holder.leftAnimRl.setVisibility(View.GONE);
				} else {
					if (!UtilFuncs.isStrNullOrEmpty(albumLeft.getmCreatetime())) {
						holder.leftSubjectTv.setText(albumLeft.getmCreatetime().substring(0, 10) + "\r\n"
								+ albumLeft.getmSubject());
					}
					holder.leftCountTv.setText(albumLeft.getmPhotoCount()
							+ getStrFromResource(R.string.album_cell_zhang));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Hides the spinner, then tries the cover file once more. It shows the dynamic_image_null
		 * placeholder when the file is missing or empty, or when decoding returns null or a
		 * recycled bitmap.
		 */
		private void defaultCover(Holder holder, boolean isLeft, String filePath) throws Exception {
			try {
				setTextViewVisable(holder, isLeft);

				File sourceFile = new File(filePath);
				boolean hasFile = false;
				Bitmap source = null;
				if (sourceFile.exists() && sourceFile.length() > 0 && sourceFile.isFile()) {
					hasFile = true;
					source = mBitmapManager.getBitmapByFile3(sourceFile, 4, mScreenW / 3);

					if (source == null || source.isRecycled()) {
						hasFile = false;
					}

				}

				if (isLeft) {
					holder.leftBar.setVisibility(View.GONE);
					if (hasFile) {
						holder.leftShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(source));
					} else {
						holder.leftShowRl.setBackgroundResource(R.drawable.dynamic_image_null);
					}
				} else {
					holder.rightBar.setVisibility(View.GONE);
					if (hasFile) {
						holder.rightShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(source));
					} else {
						holder.rightShowRl.setBackgroundResource(R.drawable.dynamic_image_null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Only turns views on; callers hide them again where needed.
		 */
		private void setTextViewVisable(Holder holder, boolean isLeft) {
			if (isLeft) {
				holder.leftSubjectTv.setVisibility(View.VISIBLE);
				holder.leftCountTv.setVisibility(View.VISIBLE);
				holder.leftShowRl.setVisibility(View.VISIBLE);
			} else {
				holder.rightSubjectTv.setVisibility(View.VISIBLE);
				holder.rightCountTv.setVisibility(View.VISIBLE);
				holder.rightShowRl.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Unlike the right half, a missing file here always goes to a download, or just hides the
		 * spinner when there is no cover name.
		 */
		private void showLeftCover(Holder holder, AlbumBean albumLeft, String fileName, String filePath, boolean isInit)
				throws Exception {
			try {
				if (isInit) {
					holder.leftBar.setVisibility(View.VISIBLE);
					photoUtils.startRotateAnimation(mParentCtx, holder.leftBar);
				}
				setTextViewVisable(holder, true);
				File leftFile = new File(filePath);
				if (leftFile.exists() && !leftFile.isDirectory()) {
					holder.leftBar.setAnimation(null);
					holder.leftBar.setVisibility(View.GONE);
					Bitmap bitmap = mBitmapManager.getBitmapByFile3(leftFile, 1, mScreenW / 3);
					if (bitmap != null && !bitmap.isRecycled()) {
						holder.leftShowRl.setBackgroundDrawable(UtilFuncs.bitmap2Drawable(bitmap));
					} else {
						holder.leftShowRl.setBackgroundDrawable(mParentCtx.getResources().getDrawable(
								R.color.girl_bg_color));
					}
				} else {
					holder.leftBar.setVisibility(View.VISIBLE);
					photoUtils.startRotateAnimation(mParentCtx, holder.leftBar);
					if (!UtilFuncs.isStrNullOrEmpty(fileName)) {
						loadAlbumBg(albumLeft, albumLeft.getmCover(), filePath, holder, 0);
					} else {
						hiddenBar(holder, 0);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}

		}

		@SuppressWarnings("unused")
		private void doTranslateAnim(Holder holder, AnimBean animBean, boolean isLeft, String filePath)
				throws Exception {
			animBean.isPalyed = true;
			Drawable currentBitmap = UtilFuncs.bitmap2Drawable(animBean.getmCurrentMap());
			Drawable preBitmap = UtilFuncs.bitmap2Drawable(animBean.getmPreBitmap());

			if (currentBitmap == null) {
				setTextViewVisable(holder, isLeft);
				defaultCover(holder, isLeft, filePath);// 设置缺省图片
			} else {
				RelativeLayout viewShowRl;
				RelativeLayout viewAnimRl;
				RelativeLayout descShowRl;
				TextView descShowTv;
				RelativeLayout descAnimRl;
				TextView descAnimTv;
				if (isLeft) {
					viewShowRl = holder.leftShowRl;
					viewAnimRl = holder.leftAnimRl;
					descShowRl = holder.leftShowDescRl;
					descShowTv = holder.leftShowDescTv;
					descAnimRl = holder.leftAnimDescRl;
					descAnimTv = holder.leftAnimDescTv;
				} else {
					viewShowRl = holder.rightShowRl;
					viewAnimRl = holder.rightAnimRl;
					descShowRl = holder.rightShowDescRl;
					descShowTv = holder.rightShowDescTv;
					descAnimRl = holder.rightAnimDescRl;
					descAnimTv = holder.rightAnimDescTv;
				}
				viewShowRl.setVisibility(View.VISIBLE);
				viewAnimRl.setVisibility(View.VISIBLE);

				viewShowRl.setBackgroundDrawable(currentBitmap);
				viewAnimRl.setBackgroundDrawable(preBitmap);

				if (!UtilFuncs.isStrNullOrEmpty(animBean.getmCurrDescription())) {
					descShowRl.setVisibility(View.VISIBLE);
					descShowTv.setText(animBean.getmCurrDescription());
				}
				if (!UtilFuncs.isStrNullOrEmpty(animBean.getmPreDescription())) {
					descAnimRl.setVisibility(View.VISIBLE);
					descAnimTv.setText(animBean.getmPreDescription());
				}

				int w = viewAnimRl.getWidth();
				int h = viewAnimRl.getHeight();

				// 随机选择平移方向
				int[] temp = new int[4];
				int randomNum = new Random().nextInt(4);
				switch (randomNum) {
				case 0:
					temp[0] = 0;
					temp[1] = w;
					temp[2] = 0;
					temp[3] = 0;
					break;
				case 1:
					temp[0] = 0;
					temp[1] = -w;
					temp[2] = 0;
					temp[3] = 0;
					break;
				case 2:
					temp[0] = 0;
					temp[1] = 0;
					temp[2] = 0;
					temp[3] = -h;
					break;
				case 3:
					temp[0] = 0;
					temp[1] = 0;
					temp[2] = 0;
					temp[3] = h;
					break;
				default:
					break;
				}

				AlphaAnimation alphanim = new AlphaAnimation(1, 0);
				alphanim.setDuration(600);
				TranslateAnimation anim = new TranslateAnimation(temp[0], temp[1], temp[2], temp[3]);
				anim.setDuration(600);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});

				AnimationSet animSet = new AnimationSet(true);
				animSet.addAnimation(anim);
				animSet.addAnimation(alphanim);

				animSet.setFillEnabled(true);
				animSet.setFillAfter(true);
				viewAnimRl.startAnimation(animSet);
			}

		}

		/**
		 * Downloads a cover through a LoadPictureEvent. On the handler thread it saves the new
		 * path to the bean and the database, then paints the bitmap. Painting happens only if the
		 * relation map still links this holder's layout to this file, because a recycled row may
		 * show another album by then.
		 */
		private void loadAlbumBg(final AlbumBean item, final String url, final String filePath, final Holder holder,
				final int locationFlag) {
			try {
				ICallBack callback = new ICallBack() {
					@Override
					public void onPostExecute(final Object obj) {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// Marks one tracked download as finished, which lets
									// FLAG_GET_ANIM go ahead once none are left.
									mHttpEventUtil.completeHttpEvent(mCwFacade);
									if (obj == null) {
										hiddenBar(holder, locationFlag);
									} else {
										String filePath = obj.toString();

										File file = new File(filePath);
										if (file.exists()) {
											if (!file.isDirectory()) {
												// 修改相册对象的相册封面状态
												item.setmCoveFile(filePath);
												try {
													// 更新数据库表
													mCwFacade.addDBEvent(new ModifyLocalAlbumEvent(item
															.getmAlbumId(), filePath, false, null));
												} catch (RemoteException e1) {
													CwLog.e(isLog, LOGTAG, "更改相册:" + item.getmSubject() + "封面文件路径失败");
												}
												// 直接设置图片
												Bitmap bitmap = BitmapFactory.decodeFile(filePath);

												if (bitmap != null) {
													if (locationFlag == 0) {
														if (photoUtils == null) {
															photoUtils = new PhotoUtils();
														}
														// The layout's hash must still map to this path's
														// hash. If the row was rebound to another album in
														// the meantime, the bitmap is not applied.
														if (photoUtils.getRelationMap().get(
																(long) holder.leftShowRl.hashCode()) != null)
															if (photoUtils.getRelationMap().get(
																	(long) holder.leftShowRl.hashCode()) == filePath
																	.hashCode()) {
																holder.leftShowRl.setBackgroundDrawable(UtilFuncs
																		.bitmap2Drawable(bitmap));
																holder.leftBar.setAnimation(null);// 停止动画
																holder.leftBar.setVisibility(View.GONE);
															}
													} else {
														if (photoUtils == null) {
															photoUtils = new PhotoUtils();
														}
														if (photoUtils.getRelationMap().get(
																(long) holder.rightShowRl.hashCode()) != null)
															if (photoUtils.getRelationMap().get(
																	(long) holder.rightShowRl.hashCode()) == filePath
																	.hashCode()) {
																holder.rightShowRl.setBackgroundDrawable(UtilFuncs
																		.bitmap2Drawable(bitmap));
																holder.rightBar.setAnimation(null);// 停止动画
																holder.rightBar.setVisibility(View.GONE);
															}

													}
												}
											}

										} else {
											sendMsg(FLAG_DIALOG, getStrFromResource(R.string.album_error_load_pic));
										}
									}
								} catch (Exception e) {
									CwLog.e(e);
								}
							}
						});
					}
				};
				IHttpEvent event = new LoadPictureEvent(url, filePath, callback);
				try {
					// Recorded before the request is queued, so the newest binding of a holder
					// wins when several downloads return.
					buildRelation(filePath, holder, locationFlag);
					mHttpEventUtil.addEvent(item, mCwFacade, event, false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		/**
		 * Keys are the hash of the half's cover layout and values are the hash of the path. A flag
		 * other than 0 or 1 records nothing.
		 */
		private void buildRelation(String fileName, Holder holder, final int locationFlag) {// 建立文件名和控件的关系
			switch (locationFlag) {
			case 0:
				photoUtils.getRelationMap().put((long) holder.leftShowRl.hashCode(), (long) fileName.hashCode());
				break;
			case 1:
				photoUtils.getRelationMap().put((long) holder.rightShowRl.hashCode(), (long) fileName.hashCode());
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 隐藏相应的进度条
	 * 
	 * @param locationFlag
	 *            控件在ListView子项中的位置标识。 “0” 左边，“1”右边
	 */
	private void hiddenBar(Holder holder, final int locationFlag) {
		if (locationFlag == 0) {
			holder.leftBar.setAnimation(null);// 停止动画
			holder.leftBar.setVisibility(View.GONE);
		} else {
			holder.rightBar.setAnimation(null);// 停止动画
			holder.rightBar.setVisibility(View.GONE);
		}
	}

	private RelativeLayout mToastRl;
	private TextView mToastTv;

	/**
	 * Finds the toast views on first use, fades the text in over 1.5 seconds, then fades it out
	 * over 1 second when the fade-in ends.
	 */
	public void showMyToast(String msg) {
		if (mToastTv == null) {
			mToastRl = (RelativeLayout) mLetterSpace.findViewById(R.id.ms_album_global_toast);
			mToastTv = (TextView) mToastRl.findViewById(R.id.global_toast_msg_tv);
		}
		mToastTv.setText(msg);

		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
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
				AlphaAnimation animationOut = new AlphaAnimation(1.0f, 0.0f);
				animationOut.setDuration(1000);
				mToastRl.startAnimation(animationOut);
			}
		});
		mToastRl.startAnimation(animation);
	}

	/**
	 * Creates and attaches an adapter if none exists yet, instead of just notifying.
	 */
	private void notifyListViewChanged() {
		if (mAlbumAdapter != null) {
			mAlbumAdapter.notifyDataSetChanged();
		} else {
			mAlbumAdapter = new AlbumAdapter();
			mContentLv.setAdapter(mAlbumAdapter);
		}
	}

	private boolean needReset = false;

	private boolean doAnim = true;
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == OPEN_ALBUM) {
				restartAnim();
			}
			// Any result for the add screen stops here. Only RESULT_OK with data refreshes from
			// the server and opens the new album with its add option on.
			if (requestCode == RESULT_FROM_ADD_ALBUM) {
				if (resultCode == Activity.RESULT_OK) {
					if (data == null) {
						return;
					}
					AlbumBean ab = (AlbumBean) data.getParcelableExtra("album");
					loadRemoteAlbum();
					gotoAlbumDetail(ab, true);
				}
				return;
			}
			if (data == null)
				return;
			// The detail screen marks a change with a boolean extra keyed by the album id; with no
			// such flag nothing is updated.
			boolean flag = data.getBooleanExtra(mChooseAlbumId, false);
			if (!flag)
				return;
			// Missing count extras default to 0, which is then written to the database and the
			// list.
			final int count = data.getIntExtra("count", 0);
			IBooleanCallBack callBack = new IBooleanCallBack.Stub() {

				@Override
				public void onPostExecute(boolean result) throws RemoteException {
					if (!result)
						return;
					// Runs only after the database update succeeds; it changes the first album
					// with a matching id in memory and redraws the list.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Iterator<AlbumBean> iterator = mAlbums.iterator();
							AlbumBean temp;
							while (iterator.hasNext()) {
								temp = iterator.next();
								if (temp.getmAlbumId().equals(mChooseAlbumId)) {
									// 更新相册的照片数
									temp.setmPhotoCount(count);
									break;
								}
							}
							notifyListViewChanged();
						}
					});
				}
			};
			IDBEvent event = new UpdateAlbumEvent(mChooseAlbumId, count, callBack);
			try {
				mCwFacade.addDBEvent(event);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public void restartAnim() {
	}

	/**
	 * Clears pending execution rounds and both loop flags; a pending FLAG_GET_ANIM is left in
	 * place. needNotify redraws rows with plain covers.
	 */
	public void stopAnim(boolean needNotify) {
		if (mHandler.hasMessages(FLAG_EXE_ANIM)) {
			mHandler.removeMessages(FLAG_EXE_ANIM);
		}
		mIsAnimMode = false;// 关闭动画
		doAnim = false;
		if (needNotify) {
			notifyListViewChanged();
		}

	}

	/**
	 * Also cancels pending source setup and drops the managers, but leaves doAnim as it was.
	 */
	public void stopAndClearAnim() {
		if (mHandler.hasMessages(FLAG_GET_ANIM)) {
			mHandler.removeMessages(FLAG_GET_ANIM);
		}
		if (mHandler.hasMessages(FLAG_EXE_ANIM)) {
			mHandler.removeMessages(FLAG_EXE_ANIM);
		}
		mIsAnimMode = false;// 关闭动画
		if (mAnimManagers != null) {
			mAnimManagers.clear();
			mAnimManagers = null;
		}
	}

	/**
	 * 重置动画资源，更新显示
	 */
	public void resetAnimSource() {
		if (mHandler.hasMessages(FLAG_GET_ANIM)) {
			mHandler.removeMessages(FLAG_GET_ANIM);
		}
		if (mHandler.hasMessages(FLAG_EXE_ANIM)) {
			mHandler.removeMessages(FLAG_EXE_ANIM);
		}
		mIsAnimMode = false;// 关闭动画
		notifyListViewChanged();
		sendMsg(FLAG_GET_ANIM, 1000);
	}

	@Override
	public void onResume() {
		try {
			configTheme();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	/**
	 * Looks up text through the parent's resources, so it follows the parent's current locale.
	 */
	private String getStrFromResource(int resId) {
		return mParentCtx.getResources().getString(resId);
	}
}
