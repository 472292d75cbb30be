/*
 * Drives the home page of the app: a pull-to-refresh list of dynamic items (letters, photos,
 * dates, locations, states and more) under a header that shows both users' avatars, a care level
 * and a themable background picture. Data reaches the list in two ways. loadLocalDynamicList reads
 * pages from the database through the service facade and hands them to HomeHandler on the main
 * looper, which sorts, filters and merges them into mDynamicList for DynamicListAdapter;
 * loadServerDynamicData refreshes from the server, replaces the rows and saves them back to the
 * database. Work that leaves the UI thread goes through MainScreen.addEvent or the facade's DB,
 * HTTP and XMPP event queues, and results come back through mHomeHandler. Construction finds and
 * wires the views, onServiceConnected runs initOnSnapIn once the facade exists, and clearOnSnapOut
 * and destroy release list data and bitmaps.
 */
package com.meldeto.ui.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.CwService;
import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.application.ImageResources;
import com.meldeto.common.DeferredBinder;
import com.meldeto.common.SmartImageView;
import com.meldeto.data.ConstansCode;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.events.MTEventControler;
import com.meldeto.events.album.DecodeBitmapCallBack;
import com.meldeto.model.ugc.DateModel;
import com.meldeto.model.ugc.LocationModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.cwhttp.result.User;
import com.meldeto.ui.HomeSpace;
import com.meldeto.ui.IPage;
import com.meldeto.ui.Panel;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.Login.MatchActivity;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.album.PhotoDetail;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.ui.activity.date.EditDateActivity;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.ui.activity.letter.LetterContent;
import com.meldeto.ui.activity.map.MapPage;
import com.meldeto.ui.activity.note.NoteActivity;
import com.meldeto.ui.activity.setting.CipherActivity;
import com.meldeto.ui.activity.setting.SettingPrivacy;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.StateReport;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home implements IPage {
	/**
	 * Starts at 300 and is replaced in initListView by the header group's measured height; being
	 * static, the value is shared by every Home instance.
	 */
	public static int HeadViewBgHeight = 300;
	/**
	 * Page size for each local database read in loadLocalDynamicList and for the server refresh,
	 * and also the number of rows dropped from the front when mDynamicList grows past MAX_SIZE.
	 */
	public static final int ONE_PAGE_SIZE = 20;
	/**
	 * Request codes passed to startActivityForResult by the Home popups; onActivityResult switches
	 * on the same values, so they must stay distinct from each other and from
	 * ConstansCode.HOME_REQUEST_FOR_DYNAMIC_DETAIL.
	 */
	public static final int HOME_REQUEST_FOR_ALBUM = 1001;
	public static final int HOME_REQUEST_FOR_PHOTO = 1002;
	/**
	 * Used as the request code when opening MapPage and as the matching case in onActivityResult;
	 * RESULT_FROM_NEW_DYNAMIC is the request code given to the activities that create new items.
	 */
	public static final int RESULT_FROM_MAP = 2002;
	public static final int RESULT_FROM_NEW_DYNAMIC = 2102;
	
	private View mHomeMenuBtn;
	private View mChatBtn;
	private View mNoteBtn;
	private View mLockBtn;

	private View mHomeTaInfoOnline;
	private View mHomeTaInfoLoginFrom;
	private TextView mHomeTaInfoGuanhuai;
	private ImageView mHomeTaInfoLevel1;
	private ImageView mHomeTaInfoLevel2;
	private ImageView mHomeTaInfoLevel3;
	private ImageView mHomeTaInfoLevel4;
	private ImageView mHomeTaInfoLevel5;
	public TextView mHomeTaInfoTaSayingTv;
	public TextView mHasDateTipsTv;
	/**
	 * The five level icons in order; initTainfoArea shows the first lessNum of them and hides the
	 * rest.
	 */
	private ImageView[] mLevelViews;
	
	//列表头部信息
	private ViewGroup mPullHeadViewArea;
	private ViewGroup mTaInfoArea;
	private TextView mMoodTv;
	private ViewGroup mDatingTipArea;
	private TextView mDatingContentTv;
	private TextView mDatingTimeTv;
	
	private PopupWindow mGetPhotoPopupWindow;
	
	//可滚动列表Listview
	private Panel mPanel;
	private DynamicListView mDynamicListView;
	/**
	 * Backing list of DynamicListAdapter; the service callbacks read its last item for paging, but
	 * they hand their results to the main looper to change it.
	 */
	private List<DynamicItem> mDynamicList;
	private List<DynamicItem> mCacheDynamicList;
	/**
	 * Maps each row image view to the item it currently shows; download and decode callbacks check
	 * this map so that a recycled view is not filled with the picture of an item it no longer
	 * shows.
	 */
	private HashMap<ImageView, DynamicItem> mImageViewToDynamicMap;
	/**
	 * URLs with a download in flight, used by downloadPicture to avoid starting the same download
	 * twice; HomeHttpEventCallBack removes a URL when its download finishes.
	 */
	private List<String> mUrlsToDownload;
	private ICallBack updateAvatarCallBack;
	/**
	 * Circular versions of the two avatars made by getRoundedCornerBitmap; they are shown in the
	 * header and as the type icon of state items, and destroy recycles them.
	 */
	public Bitmap mTaRoundAvatar;
	public Bitmap mMyRoundAvatar;
	private HomeControlAnimArea mHomeControlAnimArea;
	private ViewGroup mHomeControlBar;
	private ViewGroup mTitleBarGroup;
	private ViewGroup mHomeTaInfoRL;
	private ViewGroup mHomeTaInfoTongZhi;
	private ViewGroup mHomeTaInfoTaSayingLL;
	private ImageView mTaAvatarIv;
	private ImageView mMyAvatarIv;
	private Bitmap mTaAvatarBmp;
	private Bitmap mMyAvatarBmp;
	
	private TextView mNewDynamicCount;
	private TextView mNewDynamicResult;
	
	private ViewGroup mHeadViewGroup;
	
	private MTEventControler mMTEventControler;
	private DynamicListAdapter mDynamicListAdapter;
	private PopupWindow mMeDialog;
	private View mMeGroup;
	private PopupWindow mTaDialog;
	private View mTaGroup;
	private PopupWindow mCallDialog;
	private View mNewPhotoView;
	private View mNewSayingView;
	private View mNewShareView;
	private View mNewLocationView;
	private View mNewDatingView;
	private View mCallGroup;
	
	private ImageView mHomeBarPull;
	private View mHomeNewSaying;
	private View mHomeNewShare;
	private View mHomeNewPhoto;//隐藏的3图标
	private View mGetPhotoGroup;
	
	private Bitmap mBgBitmap;
	
	/**我的资源管理器 */
	private ResourceManager mResourceManager;
	
	/**
	 * Message codes for HomeHandler. The two list codes carry a page of items in obj, with arg1 =
	 * 1 when more pages remain and arg2 = 1 when the current rows must be cleared first;
	 * HANDLE_UPDATE_BACKGROUND carries the new header bitmap.
	 */
	private final int HANDLE_ADD_DYNAMIC_LIST_FRONT = 1101;
	private final int HANDLE_ADD_DYNAMIC_LIST_BEHIND = 1100;
	private final int HANDLE_UPDATE_BACKGROUND = 1102;
	private final int HANDLE_UPDATE_DYNAMIC_LIST = 1103;
	
	/**
	 * Bound to the main looper, so every message and runnable posted here runs on the UI thread
	 * even when it is posted from a service callback.
	 */
	private HomeHandler mHomeHandler = new HomeHandler(Looper.getMainLooper());
	/**
	 * Set by initOnSnapIn; the first list message after that schedules the first server count
	 * check and then resets this flag.
	 */
	private boolean mIsFirstTimeLoadLocal = false;
	/**log控制开关 */
	private final boolean isLog = true;
	/**
	 * Replaced by onColorThemeUpdate with the resolved title bar color and read by the adapter for
	 * the comment count color and to pick the add-comment button drawable.
	 */
	private int theme_color = 0xff679a;
	
	/**
	 * Last non-zero count of newer server items from loadServerDynamicCount; loadServerDynamicData
	 * resets it to 0 when it refreshes.
	 */
	public int mNewDynamicNum = 0;
	
	private final String LOGTAG = "[Home]";
	
	/**
	 * Upper bound on rows kept in mDynamicList when pages are appended; see the BEHIND case in
	 * HomeHandler for how the front page is trimmed.
	 */
	private final int MAX_SIZE = 500;
	/**
	 * Updated by mOnScrollListener.onScroll and used to keep the same rows on screen after rows
	 * are trimmed from the front.
	 */
	private int mFirstVisibleIndex = 0;
	private int mLastVisibleIndex = 0;
	
	/**本地数据库的读取*/
	private LocalData mLocalData;
	
	/**所在工作区间 */
	private HomeSpace mParentSpace;
	
	/**label:是否已经向上抽出判断*/
	private boolean mIsControlBarPullOut = false;

	/**此页所在主Activity */
	private MainScreen mMainScreen;
	/**我自己的id */
	private String mMyId;
	/**另外一个人的id */
	private String mTaId;
	
	/**
	 * Applies results of background work on the UI thread: it merges pages of items into the list,
	 * swaps the header background and refreshes the adapter.
	 */
	private class HomeHandler extends Handler{

		HomeHandler(Looper looper) {
			super(looper);
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
		        // Both list codes share this branch. arg1 tells the footer whether another page
		        // can be loaded, and arg2 = 1 clears the current rows before the page is merged.
		        case HANDLE_ADD_DYNAMIC_LIST_BEHIND:
		        case HANDLE_ADD_DYNAMIC_LIST_FRONT: {
		        	if(msg.arg1 == 1){
						mDynamicListView.onFooterRefreshComplete(true);
						CwLog.d(isLog, LOGTAG, "mDynamicListView.onFooterRefreshComplete(true)");
					}else{
						mDynamicListView.onFooterRefreshComplete(false);
						CwLog.d(isLog, LOGTAG, "mDynamicListView.onFooterRefreshComplete(false)");
					}
		        	if(msg.arg2 == 1 && mDynamicList.size() > 0){
		        		mDynamicList.clear();
		        	}
		        	int select = 0;
		        	if(msg.obj != null){
		        		@SuppressWarnings("unchecked")
						List<DynamicItem> dynamicList = (List<DynamicItem>) msg.obj;
						if(dynamicList != null && dynamicList.size() > 0){
							// Sorts the incoming page by update time, newest first, before it is
							// merged.
							DynamicComparator comparator = new DynamicComparator();
							Collections.sort(dynamicList, comparator);
							// Removes letters whose state has bit 0x100 or 0x20 set. The index
							// steps back after each removal so that the item which slid into that
							// place is checked too; loadLocalDynamicList already drops the 0x20
							// letters, so this pass also covers 0x100.
							for(int i =0;i<dynamicList.size();i++){
								DynamicItem di = dynamicList.get(i);
								if(di.getDynamicType().equals("type_letter") && 
										((di.getState()&0x100) == 0x100 ||
										(di.getState()&0x20) == 0x20)){
										dynamicList.remove(i);
										i--;
								}
							}
							// FRONT inserts the page at index 0 and scrolls to the top. select
							// stays 0, and the selection runs in a post, after this message, so it
							// applies once notifyDataSetChanged below has run.
							if(msg.what == HANDLE_ADD_DYNAMIC_LIST_FRONT){
								mDynamicList.addAll(0, dynamicList);
								final int selection = select;
								mDynamicListView.post(new Runnable() {
									@Override
									public void run() {
										mDynamicListView.setSelection(selection);
										mDynamicListView.setSelected(true);
									}
								});
								mDynamicListAdapter.notifyDataSetChanged();
							}else if(msg.what == HANDLE_ADD_DYNAMIC_LIST_BEHIND){
								// BEHIND appends. Worked example: 500 rows with the first visible
								// at 490 and a page of 20 arriving give 520 rows; the first 20 are
								// dropped and the selection moves to 470, so the same items stay
								// on screen.
								int select1 = mFirstVisibleIndex;
								mDynamicList.addAll(dynamicList);
								//超出上限时移除最前面的一页
								if(mDynamicList.size() > MAX_SIZE){
									final int selection = select1 - ONE_PAGE_SIZE;
									for(int i=0;i<ONE_PAGE_SIZE;i++){
										mDynamicList.remove(0);
									}
									mDynamicListView.post(new Runnable() {
										@Override
										public void run() {
											mDynamicListView.setSelection(selection);
											mDynamicListView.setSelected(true);
										}
									});
									mDynamicListAdapter.notifyDataSetChanged();
								}
							}
						}else{
							// An empty page, or a null obj below, tells the footer that there is
							// nothing more to load.
							mDynamicListView.onFooterRefreshComplete(false);
						}
		        	}else{
		        		mDynamicListView.onFooterRefreshComplete(false);
		        	}
					// Only the first load after initOnSnapIn starts the server count check, 6 s
					// later; loadServerDynamicCount then schedules itself every 120 s.
					if(mIsFirstTimeLoadLocal){
						//本地数据加载完毕后，网络上请求数据
						mHomeHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadServerDynamicCount();
							}
						}, 6000);
						
						mIsFirstTimeLoadLocal = false;
					}
					// Runs for every list message, empty pages included, so the adapter also
					// reflects a list that was just cleared.
					mDynamicListAdapter.notifyDataSetChanged();
					break;
		        }
		        // The old background goes through the resource manager first; a non-zero return
		        // counts as failure, and the bitmap is then recycled directly before the new one
		        // from msg.obj is installed.
		        case HANDLE_UPDATE_BACKGROUND:{
					//若原有图片不为空，则回收
					if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
						int recycle_ret = mResourceManager.recycleBitmap(mBgBitmap);
						if( recycle_ret != 0 ){
							//回收失败
							if( !mBgBitmap.isRecycled() ){
								mBgBitmap.recycle();
							}
						}
						mBgBitmap=null;
					}
	        		mBgBitmap = (Bitmap) msg.obj;
	        		if (mBgBitmap != null) {
	        			mHeadViewGroup.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
						mDynamicListAdapter.notifyDataSetChanged();
					}
	        		break;
	        	}
		        case HANDLE_UPDATE_DYNAMIC_LIST: {
		        	mDynamicListAdapter.notifyDataSetChanged();
		        	break;
		        }
	           default:
	        	   break;
	        }
	    }
	}
	
	/**
	 * Queues a database update of one item: the outer IEvent runs through MainScreen.addEvent and
	 * hands an IDBEvent to the service facade, whose processor performs the update. A false result
	 * is logged as an exception, and a null item does nothing.
	 */
	private void updateDynamicItemToDB(final DynamicItem dItem){
		if(dItem!=null){
			IEvent event = new IEvent() {
				@Override
				public void process() {
					IDBEvent dbEvent = new IDBEvent.Stub() {
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							if(dbProcessor != null){
								boolean updateRet = dbProcessor.updateDynamicItem(dItem);
								if(!updateRet){
									CwLog.e(new Exception("[Home],updateDynamicItemToDB::更新动态到数据库失败!"));
								}
							}
						}
					};
					try {
						ICwFacade cwFacade = mMainScreen.getCwFacade();
						if(cwFacade != null){
							cwFacade.addDBEvent(dbEvent);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			addEvent(event);
		}
	}
	
	/**
	 * Records imageView to dynamicItem before decoding so the later callback can tell whether the
	 * view still shows this item. The file is decoded off the UI thread, large pictures through
	 * getBitmapByFile3 and others through getBitmapByFile, and a non-null result goes to
	 * DecodeBitmapCallBack with the map and handler for placement; a failed decode leaves the view
	 * as it was.
	 */
	private void setImageBitmapForView(final DynamicItem dynamicItem, final ImageView imageView, final String filePath, final boolean isLarge){
		if(mImageViewToDynamicMap.containsKey(imageView)){
			mImageViewToDynamicMap.remove(imageView);
		}
		mImageViewToDynamicMap.put(imageView, dynamicItem);
		IEvent event = new IEvent() {//第一遍异步加载
			@Override
			public void process() {
				File pic = new File(filePath);
				Bitmap bmp;
				if(isLarge){
					bmp = mResourceManager.getBitmapByFile3(pic, 2, 312);
				}else{
					bmp = mResourceManager.getBitmapByFile(pic, 1);
				}
				DecodeBitmapCallBack callBack = new DecodeBitmapCallBack(dynamicItem, imageView, mImageViewToDynamicMap, mHomeHandler);//通过call back第二遍异步加载，放到imageview中
				if(bmp != null){
					callBack.onPostExecute(bmp);
				}
			}
		};
		addEvent(event);
	}
	
	/**
	 * Completion callback for a thumbnail download started by downloadPicture; it holds the view
	 * through a SoftReference so a pending download does not keep a discarded row alive.
	 */
	private class HomeHttpEventCallBack implements ICallBack{
		private DynamicItem mDynamicItem;
		private SoftReference<ImageView> mImageViewReference;
		HomeHttpEventCallBack(DynamicItem dynamicItem, ImageView imageView){
			mDynamicItem = dynamicItem;
			mImageViewReference = new SoftReference<ImageView>(imageView);
		}
		
		/**
		 * obj is the downloaded file path as a string. The URL leaves the pending list first so it
		 * can be requested again; the file is shown only if it exists and the view is still mapped
		 * to an item with the same dynamic id, which protects recycled rows. Both references are
		 * dropped at the end, so the callback serves one completion.
		 */
		@Override
		public void onPostExecute(Object obj) {
			String result = String.valueOf(obj);
			String thumbUrl = mDynamicItem.getThumbPicUrl();
			if(mUrlsToDownload.contains(thumbUrl)){
				mUrlsToDownload.remove(thumbUrl);
			}
			CwLog.d(isLog, LOGTAG, "下载图片完成::"+result);
			if(!UtilFuncs.isStrNullOrEmpty(result)){
				File file = new File(result);
				if(file.exists() && mDynamicItem != null){
					mDynamicItem.setThumbPicFilePath(result);
					ImageView imageView = mImageViewReference.get();
					if(imageView != null && mImageViewToDynamicMap.containsKey(imageView)){
						DynamicItem dynamicItem = mImageViewToDynamicMap.get(imageView);
						if(dynamicItem != null && (dynamicItem.getDynamicId() == mDynamicItem.getDynamicId())){
							setImageBitmapForView(dynamicItem, imageView, result, false);//先显示小图照片
						}
					}
				}
			}else{
				CwLog.e(new Exception("下载图片完成，但结果为空："+result+",url="+thumbUrl));
			}
			mDynamicItem = null;
			mImageViewReference.clear();
		}
	}
	
	/**
	 * Creates the shared collections used by image loading and clearOnSnapOut; it runs last in the
	 * constructor, so none of the earlier init steps may touch these maps.
	 */
	private void initHttpEvents(){
		mMTEventControler = new MTEventControler();
		mUrlsToDownload = new ArrayList<String>();
		mImageViewToDynamicMap = new HashMap<ImageView, DynamicItem>();
	}
	
	/**
	 * Order matters: local data, the ids and ResourceManager come first because initListView,
	 * through initTainfoArea, loads avatar bitmaps with them, and initTitleBar and initControlBar
	 * find the bars that initTheme later colors. An exception outside the init methods' own
	 * handlers is logged and the later steps are skipped.
	 */
	public Home(HomeSpace workSpace, MainScreen context) {
		try {
			mParentSpace = workSpace;
			mMainScreen = context;
			mLocalData = LocalData.getLocalData(context);
			mResourceManager = new ResourceManager(context.getResources());
			mMyId = mLocalData.getMyId();
			mTaId = mLocalData.getTaId();
			initListView();
			initTitleBar();
			initControlBar();
			initLeftPanel();
			initHttpEvents();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	

	//赋值头像 如果本地有取头像，如果没有下载，无则默认首页头像 
	private void setTaAvatarView(ImageView view){
		// Fills view with the partner's avatar. The file named after the last part of the head URL
		// in the local folder is decoded with UtilFuncs.compression(file, 2) and rounded; if that
		// yields nothing, a DownloadAsyncTask saves the URL to that same path so a later call
		// finds it. The round version also goes to the header's partner view. Without a bitmap,
		// the header partner view is left untouched and any other view gets avatar_boy when the
		// user is not a boy, avatar_girl otherwise.
		if(view != null){
			User ta = SystemInfos.getInstance().getUserTa();
			if(ta != null){
				String taUrl = ta.getHeadUrl();
				if(!UtilFuncs.isStrNullOrEmpty(taUrl)){
					String fileName = UtilFuncs.getFileNameFromUrl(taUrl);
					String filePath = SystemInfos.getInstance().getLocalFilePath()+File.separator+fileName;
					File file = new File(filePath);
					if(file!=null && file.exists() && file.length() > 0){
						mTaAvatarBmp = UtilFuncs.compression(file, 2);
						mTaRoundAvatar = getRoundedCornerBitmap(mTaAvatarBmp);
					}
					if(mTaAvatarBmp == null){
						DownloadAsyncTask task = new DownloadAsyncTask(filePath);
						task.execute(taUrl);
					}
				}
			}
			if(mTaAvatarBmp != null){
				view.setImageBitmap(mTaAvatarBmp);
				if(mTaRoundAvatar != null){
					mTaAvatarIv.setImageBitmap(mTaRoundAvatar);
				}else{
					mTaRoundAvatar = getRoundedCornerBitmap(mTaAvatarBmp);
					mTaAvatarIv.setImageBitmap(mTaRoundAvatar);
				}
			}else{
				if(view.getId() == R.id.dynamic_head_ta_avatar_iv){
					return;
				}
				Bitmap bitmap;
				SystemInfos systemInfos = SystemInfos.getInstance();
				boolean isMeBoy = systemInfos.isMeBoy();
				if(!isMeBoy){
					bitmap = mResourceManager.getBitmapByResId(R.drawable.avatar_boy);
				}else{
					bitmap = mResourceManager.getBitmapByResId(R.drawable.avatar_girl);
				}
				view.setImageBitmap(bitmap);
			}
			view.postInvalidate();
		}
	}
	
	/**
	 * Same flow for the user's own avatar, with one extra source tried first: the path from
	 * UtilFuncs.encodeAvatarPath for the user's id. The head URL's file, and then a download, are
	 * tried only while mMyAvatarBmp is still null, which includes a bitmap kept from an earlier
	 * call. The header's own view gets the round version; any other view gets the full bitmap and
	 * refreshes the header's round one too.
	 */
	private void setMyAvatarView(ImageView view){
		if(view != null){
			User me = SystemInfos.getInstance().getUserMe();
			String mPath_avatar = UtilFuncs.encodeAvatarPath(SystemInfos.getInstance().getMyId());
			File avatarFile = new File(mPath_avatar);
			if(avatarFile.exists() && avatarFile.length() > 0){
				mMyAvatarBmp = UtilFuncs.compression(avatarFile, 2);
				mMyRoundAvatar = getRoundedCornerBitmap(mMyAvatarBmp);
			}
			
			if(me != null && mMyAvatarBmp == null){
				String myUrl = me.getHeadUrl();
				if(!UtilFuncs.isStrNullOrEmpty(myUrl)){
					String fileName = UtilFuncs.getFileNameFromUrl(myUrl);
					String filePath = SystemInfos.getInstance().getLocalFilePath()+File.separator+fileName;
					File file = new File(filePath);
					if(file!=null && file.exists() && file.length() > 0){
						mMyAvatarBmp = UtilFuncs.compression(file, 2);
						mMyRoundAvatar = getRoundedCornerBitmap(mMyAvatarBmp);
					}
					if(mMyAvatarBmp == null){
						DownloadAsyncTask task = new DownloadAsyncTask(filePath);
						task.execute(myUrl);
					}
				}
			}
			if(mMyAvatarBmp != null){
				if(view.getId() == R.id.dynamic_head_me_avatar_iv){
					view.setImageBitmap(mMyRoundAvatar);
				}else{
					view.setImageBitmap(mMyAvatarBmp);
					mMyAvatarIv.setImageBitmap(mMyRoundAvatar);
				}
			}else{
				if(view.getId() == R.id.dynamic_head_me_avatar_iv){
					return;
				}
				Bitmap bitmap;
				SystemInfos systemInfos = SystemInfos.getInstance();
				boolean isMeBoy = systemInfos.isMeBoy();
				if(isMeBoy){
					bitmap = mResourceManager.getBitmapByResId(R.drawable.avatar_boy);
				}else{
					bitmap = mResourceManager.getBitmapByResId(R.drawable.avatar_girl);
				}
				view.setImageBitmap(bitmap);
			}
			view.postInvalidate();
		}
	}
	
	
	/**
	 * Looks up the header's info views, fills both avatars, wires the partner-saying text and
	 * shows the care level; it runs from initListView after the list header exists. Everything
	 * sits in one try, so a missing view stops the remaining steps and is logged.
	 */
	private void initTainfoArea(){
		try {
		mHomeTaInfoRL = (ViewGroup) mParentSpace.findViewById(R.id.home_tainfo_rl);
		mHomeTaInfoTongZhi = (ViewGroup) mParentSpace.findViewById(R.id.home_tainfo_tongzhi);
		
		mTaAvatarIv = (ImageView) mParentSpace.findViewById(R.id.dynamic_head_ta_avatar_iv);
		mMyAvatarIv = (ImageView) mParentSpace.findViewById(R.id.dynamic_head_me_avatar_iv);
		setTaAvatarView(mTaAvatarIv);
		setMyAvatarView(mMyAvatarIv);
		//登录来源
		mHomeTaInfoLoginFrom = mParentSpace.findViewById(R.id.home_tainfo_state_loginfrom);
		//关怀等级
		mHomeTaInfoLevel1 = (ImageView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_level1);
		mHomeTaInfoLevel2 = (ImageView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_level2);
		mHomeTaInfoLevel3 = (ImageView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_level3);
		mHomeTaInfoLevel4 = (ImageView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_level4);
		mHomeTaInfoLevel5 = (ImageView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_level5);
		mLevelViews = new ImageView[]{mHomeTaInfoLevel1, mHomeTaInfoLevel2, mHomeTaInfoLevel3, mHomeTaInfoLevel4, mHomeTaInfoLevel5};
		//关怀度数字
		mHomeTaInfoGuanhuai = (TextView) mParentSpace.findViewById(R.id.home_tainfo_state_guanhuai_number);
		//TA心情
		mHomeTaInfoTaSayingLL = (ViewGroup) mParentSpace.findViewById(R.id.home_tainfo_tasaying_ll);
		mHomeTaInfoTaSayingTv = (TextView) mParentSpace.findViewById(R.id.home_tainfo_tasaying_tv);
		mHasDateTipsTv = (TextView) mParentSpace.findViewById(R.id.home_has_date_tips);

		// This text view acts on its current text: one fixed phrase opens the calendar, another
		// opens MatchActivity when there is still no partner and otherwise replaces the text.
		// updateTaSayingTv installs the same listener again.
		mHomeTaInfoTaSayingTv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mHomeTaInfoTaSayingTv.getText().toString().contains("在一起")) {
					mMainScreen.snapCalendarIn();
				} else if (mHomeTaInfoTaSayingTv.getText().toString().contains("另一半")) {
					if (SystemInfos.getInstance().getUserTa() == null) {
						Intent intent = new Intent(mMainScreen,MatchActivity.class);
						mMainScreen.startActivity(intent);
					} else {
						mHomeTaInfoTaSayingTv.setText("欢迎进入二人世界");
					}
				}
			}
		});
		
		mHomeTaInfoTongZhi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		mHomeTaInfoTaSayingLL.setVisibility(View.VISIBLE);
		LocalData.getInstance().getTaSaying();
		if (SystemInfos.getInstance().getUserTa() == null) {
			mHomeTaInfoTaSayingTv.setText("点击查找另一半");
		} else {
			mHomeTaInfoTaSayingTv.setText("");
		}
		
		//更新关怀等级
		int level = mLocalData.getTaLevel();
		if(level <= 0){
			level = 1;
		}
		if(level >= 1){
			int score = mLocalData.getTaGuanhuaiNum();
			int num = level / 5;//表示级别数
			int lessNum = level % 5;//表示小级别数
			if(num >= 6){//等级越界
				num = 5;
				lessNum = 5;
			}
			if(lessNum == 0){
				num = num - 1;
				lessNum = 5;
			}
			Drawable drawable = mResourceManager.getDrawableFromAssets(ImageResources.guanhuai_image_path[num]);
			for(int i=0;i<mLevelViews.length;i++){
				if(i < lessNum){
					mLevelViews[i].setVisibility(View.VISIBLE);
					mLevelViews[i].setImageDrawable(drawable);
				}else{
					mLevelViews[i].setVisibility(View.GONE);
					mLevelViews[i].setImageDrawable(null);
				}
			}
			// Points needed for the next level are ((L+1)^2 + 2(L+1)) * 100 for level L, shown as
			// score/next; level 1 gives (4 + 4) * 100 = 800, and level 7 gives (64 + 16) * 100 =
			// 8000.
			int upgrade_score = ((level+1)*(level+1)+2*(level+1))*100;
			mHomeTaInfoGuanhuai.setText(score+"/"+upgrade_score);
		}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Applies the current theme's bar color and header background; called from initOnSnapIn, after
	 * construction has found the bars and the header.
	 */
	private void initTheme(){
		onColorThemeUpdate();
	    onHeadViewBgUpdate();
	}
	
	/**
	 * Reloads the header picture from the path the theme holds; an empty path falls back to the
	 * built-in home_top_bg image in setHeadViewBg.
	 */
	private void onHeadViewBgUpdate(){
		//-----更新主页背景图片-----
		ThemeResource themeResource = ThemeResource.geThemeResource(mMainScreen);
	    String bgPath= themeResource.getHomeBgFilePath();
	    setHeadViewBg(bgPath);
	}

	/**
	 * Reads the theme's color resource, keeps the resolved color in theme_color for the adapter,
	 * and paints the title bar and control bar with it.
	 */
	private void onColorThemeUpdate() {
		//-----更新标题栏颜色-----
		int bgColor = ThemeResource.geThemeResource(mMainScreen).getTitleBarColorId();
		int color = mMainScreen.getResources().getColor(bgColor);
		theme_color = color;
		mTitleBarGroup.setBackgroundColor(color);
		mHomeControlBar.setBackgroundColor(color);
	}
	
	/**
	 * Connects the five panel buttons to mControlBarClickListener, which switches on the view id;
	 * a click with an id the switch does not list does nothing.
	 */
	private void initLeftPanel(){
		try {
			mNewSayingView = mParentSpace.findViewById(R.id.home_control_add_xinqing);
			mNewPhotoView = mParentSpace.findViewById(R.id.home_control_new_photo);
			mNewShareView = mParentSpace.findViewById(R.id.home_control_new_share);
			mNewDatingView = mParentSpace.findViewById(R.id.home_control_new_dating);
			mNewLocationView = mParentSpace.findViewById(R.id.home_control_new_location);
			
			mNewSayingView.setOnClickListener(mControlBarClickListener);
			mNewPhotoView.setOnClickListener(mControlBarClickListener);
			mNewShareView.setOnClickListener(mControlBarClickListener);
			mNewDatingView.setOnClickListener(mControlBarClickListener);
			mNewLocationView.setOnClickListener(mControlBarClickListener);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Wires the bottom control bar: the two visible buttons, the photo button and the pull toggle
	 * all share mControlBarClickListener, and HomeControlAnimArea takes over the animated area
	 * that closePanel and the scroll listener close.
	 */
	private void initControlBar(){
		try {
			mHomeControlBar = (ViewGroup) mParentSpace.findViewById(R.id.ms_home_control_bar);
			mHomeNewSaying = mParentSpace.findViewById(R.id.ms_home_control_bar_new_saying);
			mHomeNewShare = mParentSpace.findViewById(R.id.ms_home_control_bar_new_share);
			mHomeNewSaying.setOnClickListener(mControlBarClickListener);
			mHomeNewShare.setOnClickListener(mControlBarClickListener);
			
			mHomeNewPhoto = mParentSpace.findViewById(R.id.ms_home_control_bar_new_photo);
			mHomeNewPhoto.setOnClickListener(mControlBarClickListener);
			
			mHomeBarPull = (ImageView) mParentSpace.findViewById(R.id.ms_home_control_bar_pull);
			mHomeBarPull.setOnClickListener(mControlBarClickListener);
			
			ViewGroup controlAreaGroup = (ViewGroup) mParentSpace.findViewById(R.id.home_control_anim_area);
			mHomeControlAnimArea = new HomeControlAnimArea(this,mMainScreen,controlAreaGroup);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Wires the title bar. Menu slides the page out; lock opens the cipher screen when the
	 * "is_open_privacy" flag is set and the privacy settings otherwise; chat opens only after
	 * checkSigalState finds a partner; note opens NoteActivity. The chat and note intents reuse an
	 * instance already on top or bring an existing one to the front instead of stacking new ones.
	 */
	private void initTitleBar(){
		try {
			mHomeMenuBtn = mParentSpace.findViewById(R.id.home_titlebar_menu);
			mHomeMenuBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePanel();
					snapOut();
				}
			});
			mLockBtn = mParentSpace.findViewById(R.id.home_titlebar_lock);
			mLockBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean isLockSet = LocalData.getInstance().getBoolean("is_open_privacy", false);
					if(isLockSet){
						Intent intent = new Intent(mMainScreen, CipherActivity.class);
						mMainScreen.startActivity(intent);
					}else{
						Intent intent = new Intent(mMainScreen, SettingPrivacy.class);
						mMainScreen.startActivity(intent);
					}
				}
			});
			mChatBtn = mParentSpace.findViewById(R.id.home_titlebar_chat);
			mChatBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePanel();
					if(!checkSigalState()){
						Intent chatIntent = new Intent();
						chatIntent.setClass(mMainScreen, CwChat.class);
						chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						mMainScreen.startActivity(chatIntent);
						mMainScreen.overridePendingTransition(R.anim.chat_enter, R.anim.home_exit_chat_enter);
					}
				}
			});
			mNoteBtn = mParentSpace.findViewById(R.id.home_titlebar_note);
			mNoteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePanel();
					Intent noteIntent = new Intent();
					noteIntent.setClass(mMainScreen, NoteActivity.class);
					noteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mMainScreen.startActivity(noteIntent);
					mMainScreen.overridePendingTransition(R.anim.chat_enter, 0);
				}
			});
			mTitleBarGroup = (ViewGroup) mParentSpace.findViewById(R.id.home_titlebar);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Releases image memory: every bitmap held by the resource manager, then the header background
	 * and the four avatar bitmaps while they are still alive; each isRecycled check avoids
	 * recycling the same bitmap twice.
	 */
	@Override
	public void destroy() {
		try {
			mImageViewToDynamicMap.clear();
			mResourceManager.recycleAll();
			if(mBgBitmap != null && !mBgBitmap.isRecycled()){
				mBgBitmap.recycle();
			}
			if(mTaAvatarBmp != null && !mTaAvatarBmp.isRecycled()){
				mTaAvatarBmp.recycle();
			}
			if(mMyAvatarBmp != null && !mMyAvatarBmp.isRecycled()){
				mMyAvatarBmp.recycle();
			}
			if(mTaRoundAvatar != null && !mTaRoundAvatar.isRecycled()){
				mTaRoundAvatar.recycle();
			}
			if(mMyRoundAvatar != null && !mMyRoundAvatar.isRecycled()){
				mMyRoundAvatar.recycle();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private void dismissGetPhotoPopupWindow(){
		if(mGetPhotoPopupWindow!=null && mGetPhotoPopupWindow.isShowing()){
			mGetPhotoPopupWindow.dismiss();
		}
	}
	
	/**
	 * Hides the photo chooser first so it is not left showing while MainScreen slides the home
	 * page out.
	 */
	private void snapOut(){
		try {
			dismissGetPhotoPopupWindow();
			mMainScreen.snapHomeOut();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setHeadViewBg(String filePath){
		if(!UtilFuncs.isStrNullOrEmpty(filePath)){
			File file = new File(filePath);
			if(file.exists()){
				mBgBitmap = mResourceManager.getBitmapByFile(file, 1);
				mHeadViewGroup.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
				mHeadViewGroup.postInvalidate();
			}else{
				mBgBitmap = mResourceManager.getBitmapByResId(R.drawable.home_top_bg);
				mHeadViewGroup.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
				mHeadViewGroup.postInvalidate();
			}
		}else{
			mBgBitmap = mResourceManager.getBitmapByResId(R.drawable.home_top_bg);
			mHeadViewGroup.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
			mHeadViewGroup.postInvalidate();
		}
	}
	
	/**
	 * Sets up the list view, its adapter, listeners and header areas, then fills the header info
	 * through initTainfoArea. The adapter is bound to mDynamicList here, so the list exists before
	 * any data message can arrive.
	 */
	private void initListView(){
		try {
			mPanel = (Panel) mParentSpace.findViewById(R.id.leftPanel1);
			mDynamicListView = (DynamicListView) mParentSpace.findViewById(R.id.home_dongtai_lv);
			mDynamicListView.setOnRefreshListener(mOnHeadRefreshListener);
			mDynamicList = new ArrayList<DynamicItem>();
			mDynamicListAdapter = new DynamicListAdapter();
			mDynamicListView.setAdapter(mDynamicListAdapter);
			// While the list is moving mIsFling is true and rows pass mBinder to
			// SmartImageView.setImageUrl; when it stops, mBinder.bind() is called and rows built
			// afterwards pass null instead.
			mDynamicListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
						mBinder.bind();
						mIsFling = false;
					}else{
						mIsFling = true;
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			mDynamicListView.setItemsCanFocus(true);
			mDynamicListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					System.out.println("dfafsfasdfasfas");
					return false;
				}
			});
			// The header, pull area, info area and dating tip area all belong to the list view's
			// header; a click on the header itself opens the background picture chooser.
			mHeadViewGroup = mDynamicListView.getHeadView();
			mHeadViewGroup.setOnClickListener(mHeadViewClickListener);
			
			mPullHeadViewArea = mDynamicListView.getPullHeadArea();
			mTaInfoArea = mDynamicListView.getTaInfoArea();
			mMoodTv = (TextView)mTaInfoArea.findViewById(R.id.home_tainfo_tasaying_tv);
			mDatingTipArea = mDynamicListView.getDatingTipsArea();
			mDatingContentTv = (TextView)mDatingTipArea.findViewById(R.id.home_dating_content_tv);
			mDatingTimeTv = (TextView)mDatingTipArea.findViewById(R.id.home_dating_time_tv);
			mDatingTimeTv.setOnClickListener(mDateViewClickListener);
			mDatingContentTv.setOnClickListener(mDateViewClickListener);
			// The header height is read once here; the cropping code measures the header on its
			// own through bgWidth and bgHeight.
			HeadViewBgHeight = mHeadViewGroup.getMeasuredHeight();
			
			// The footer calls mFootRefreshListener to load the next local page, and
			// mOnScrollListener is added as a second scroll listener through
			// DynamicListView.addOnScrollListener.
			mDynamicListView.setShowFooterView(true, mFootRefreshListener);
			mDynamicListView.addOnScrollListener(mOnScrollListener);
			initTainfoArea();
			
			mNewDynamicCount = (TextView) mParentSpace.findViewById(R.id.home_new_dynamic_count);
			mNewDynamicResult = (TextView) mParentSpace.findViewById(R.id.home_new_dynamic_result);
			CwLog.d(isLog,LOGTAG, "initListView");
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * The row's dynamic id comes from the tag that getView stores under R.id.dynamic_id. Menu item
	 * 0 deletes the item locally and on the server when the id is positive; every item is then
	 * passed on to the parent activity, whose result is returned.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		long id = (Long) info.targetView.getTag(R.id.dynamic_id);
	    switch (item.getItemId()) {
	    case 0: {
	    	if(id > 0){
	    		deleteDynamicItem(id);
	    	}
	    	break;
	    }
	    default:
	    	break;
	    }
	    return mMainScreen.getParent().onContextItemSelected(item);
	}
	
	/**
	 * Runs on the main looper; when there is no partner it resets the prompt text and reinstalls
	 * the click listener from initTainfoArea, and in either case shows the saying row.
	 */
	private void updateTaSayingTv() {
		mHomeHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
				if (SystemInfos.getInstance().getUserTa() == null) {
					mHomeTaInfoTaSayingTv.setText("点击查找另一半");
					mHomeTaInfoTaSayingTv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (mHomeTaInfoTaSayingTv.getText().toString().contains("在一起")) {
								mMainScreen.snapCalendarIn();
							} else if (mHomeTaInfoTaSayingTv.getText().toString().contains("另一半")) {
								if (SystemInfos.getInstance().getUserTa() == null) {
									Intent intent = new Intent(mMainScreen,MatchActivity.class);
									mMainScreen.startActivity(intent);
								} else {
									mHomeTaInfoTaSayingTv.setText("欢迎进入二人世界");
								}
							}
						}
					});
				}
				mHomeTaInfoTaSayingLL.setVisibility(View.VISIBLE);
				mHomeTaInfoTaSayingLL.invalidate();
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
		});
	}
	
	/**
	 * Shows the upcoming-date hint and fetches the matching item for mDateViewClickListener. The
	 * DB lookup runs later on the facade, so mLatestDateItem stays null until it completes and a
	 * click before then does nothing. The hint is visible only when the latest date lies in the
	 * future, and the dating tip area is hidden on every call.
	 */
	private void updateLatestDating(){
		mHomeHandler.post(new Runnable(){
			@Override
			public void run() {
				DateModel dating =  SystemInfos.getInstance().getLatestDating();
				final DateModel tdating = dating;
				IDBEvent dbEvent = new IDBEvent.Stub() {
					@Override
					public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
						// A gid of 0 is looked up too; only the log line is skipped for it.
						if (dbProcessor != null && tdating != null) {
							if(tdating.getGid() != 0){
								CwLog.d(true, "latest_date_id", "latest_date_id: "+tdating.getGid());
							}
							mLatestDateItem = dbProcessor.getDynamicItemByID(String.valueOf(tdating.getGid()));//数据库中查询
						}
					}
				};
				try {
					if(mMainScreen.getCwFacade() != null){
						mMainScreen.getCwFacade().addDBEvent(dbEvent);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				mDatingTipArea.setVisibility(View.GONE);
				if(dating != null){
					if((dating.getDateTime().after(new Date()))){//和当前时间比较
						mHasDateTipsTv.setVisibility(View.VISIBLE);
					}else{
						mHasDateTipsTv.setVisibility(View.GONE);
					}
					mHasDateTipsTv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mMainScreen.snapCalendarIn();
						}
					});
				}else{
					mHasDateTipsTv.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Orders by update time descending, so the newest item comes first; if either side is null the
	 * pair counts as equal.
	 */
	private class DynamicComparator implements Comparator<DynamicItem>{

		@Override
		public int compare(DynamicItem arg0, DynamicItem arg1) {
			if(arg0 == null | arg1 == null){
				return 0;
			}else{
				if(arg0.getUpdateTime() > arg1.getUpdateTime()){
					return -1;
				}else if(arg0.getUpdateTime() < arg1.getUpdateTime()){
					return 1;
				}else{
					return 0;
				}
			}
		}
		
	}
	
	/**
	 * Closes every Home popup that is showing; the popup buttons call it first so a new action
	 * does not open over an old window.
	 */
	private void dismissPopupwindow(){
		try {
			if(mGetPhotoPopupWindow!=null && mGetPhotoPopupWindow.isShowing()){
				mGetPhotoPopupWindow.dismiss();
			}
			if(mTaDialog !=null && mTaDialog.isShowing()){
				mTaDialog.dismiss();
			}
			if(mMeDialog !=null && mMeDialog.isShowing()){
				mMeDialog.dismiss();
			}
			if(mCallDialog !=null && mCallDialog.isShowing()){
				mCallDialog.dismiss();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * The camera writes into temp_background.png in the local folder, given as EXTRA_OUTPUT, and
	 * any old file of that name is deleted first; onActivityResultForPhoto reads the same path
	 * when HOME_REQUEST_FOR_PHOTO returns OK.
	 */
	private void startCaptureImage(){
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo = new File(SystemInfos.getInstance().getLocalFilePath() + "/temp_background.png");
			if(photo.exists()){
				photo.delete();
			}
			photo.createNewFile();
			Uri uri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			mMainScreen.startActivityForResult(intent, HOME_REQUEST_FOR_PHOTO);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * The window is inflated once and reused. isForShare = true sets mIsJumpToShare so the camera
	 * and album buttons open HomeAddShareActivity, and hides the remove-background button; false
	 * keeps that button for changing the header background. The flag is set before showing, so the
	 * buttons act on the mode of the last call.
	 */
	private void showGetPhotoPopUpWindow(boolean isForShare){
		try {
			if (mGetPhotoPopupWindow == null || mGetPhotoGroup==null) {
				mGetPhotoGroup = LayoutInflater.from(mMainScreen).inflate(R.layout.letter_dialog_background, null);

				View photoBtn = mGetPhotoGroup.findViewById(R.id.avatar_take_photo);
				View albumBtn = mGetPhotoGroup.findViewById(R.id.avatar_album);
				View cancelBtn = mGetPhotoGroup.findViewById(R.id.letter_dialog_cancle);
				View nullBtn = mGetPhotoGroup.findViewById(R.id.avatar_null);
				mGetPhotoPopupWindow = new PopupWindow(mGetPhotoGroup, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				photoBtn.setOnClickListener(mGetPicClickListener);
				albumBtn.setOnClickListener(mGetPicClickListener);
				cancelBtn.setOnClickListener(mGetPicClickListener);
				nullBtn.setOnClickListener(mGetPicClickListener);
			}
			if(isForShare) {
				mIsJumpToShare = true;
				mGetPhotoGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
				mGetPhotoGroup.findViewById(R.id.avatar_null).setVisibility(View.GONE);
				((TextView)mGetPhotoGroup.findViewById(R.id.title)).setText("记录爱情瞬间，分享爱人的眼睛");
			} else {
				((TextView)mGetPhotoGroup.findViewById(R.id.title)).setText("请选择二人世界合影封面");
				mIsJumpToShare = false;
				mGetPhotoGroup.findViewById(R.id.title).setVisibility(View.VISIBLE);
				mGetPhotoGroup.findViewById(R.id.avatar_null).setVisibility(View.VISIBLE);
			}
			if(mGetPhotoPopupWindow != null && !mGetPhotoPopupWindow.isShowing()){
				mGetPhotoPopupWindow.setAnimationStyle(R.style.PopupAnimation);
				mGetPhotoPopupWindow.update();
				mGetPhotoPopupWindow.showAtLocation(mParentSpace, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Built once and reused; each action first dismisses all popups and then stops when
	 * checkSigalState reports no partner.
	 */
	public void showTaPopUpWindow() {
		try {
			if (mTaDialog == null || mTaGroup == null) {
				mTaGroup = LayoutInflater.from(mMainScreen).inflate(R.layout.home_ta_dialog, null);
				View stateReportBtn = mTaGroup.findViewById(R.id.home_ta_state_report);
				View callBtn = mTaGroup.findViewById(R.id.home_ta_call);
				View locationBtn = mTaGroup.findViewById(R.id.home_ta_location);
				View cancelBtn = mTaGroup.findViewById(R.id.home_ta_cancel);
				mTaDialog = new PopupWindow(mTaGroup, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				stateReportBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						if(checkSigalState()){
							return;
						}
						sendRequestForState();
						sendIosPush(SystemInfos.getInstance().getMyNickName() + "请你汇报状态");
					}
				});
				callBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						if(checkSigalState()){
							return;
						}
						showCallPopUpWindow();
					}
				});
				locationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						if(checkSigalState()){
							return;
						}
						// The partner's location grant ends at the stored time. With no stored
						// time (0) or one already passed, a new request, a push and a toast are
						// sent; otherwise MapPage opens at once with start_location set. Example:
						// a stored time of 1000 and a current time of 2000 mean the grant has
						// ended, so a request is sent.
						long expiredTime = LocalData.getLocalData(mMainScreen).getLong("location_expired_time_ta",0);
						long timeNow = System.currentTimeMillis();
						if(expiredTime==0 || expiredTime<=timeNow ){
							sendStartLocation();
							sendIosPush(SystemInfos.getInstance().getMyNickName() + "请求定位您的位置");
							Toast.makeText(mMainScreen,"已发送定位请求，请等待对方同意",Toast.LENGTH_LONG).show();
						}else{
							CwLog.d(isLog, "[automatic_location]", timeNow+"<"+expiredTime);
							Toast.makeText(mMainScreen,"仍在对方的定位授权期内，可以直接查看对方的位置",Toast.LENGTH_LONG).show();
							Intent intent = new Intent();
							intent.setClass(mMainScreen, MapPage.class);
							intent.putExtra("start_location", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							mMainScreen.startActivityForResult(intent, RESULT_FROM_MAP);
						}
						
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
					}
				});
			}
			if (mTaDialog != null && !mTaDialog.isShowing()) {
				mTaDialog.setAnimationStyle(R.style.PopupAnimation);
				mTaDialog.update();
				mTaDialog.showAtLocation(mParentSpace, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Returns true, after showing a dialog that offers MatchActivity, when there is no partner id;
	 * callers stop on true. Any exception reports false, so the caller goes on.
	 */
	private boolean checkSigalState(){
		boolean failed = false;
		try {
		    if(UtilFuncs.isStrNullOrEmpty(SystemInfos.getInstance().getTaId()) ){
		    	failed = true;
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mMainScreen);
				builder.setCancelable(true).setNegativeButton("知道了", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).setPositiveButton("立即配对", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(mMainScreen,MatchActivity.class);
							mMainScreen.startActivity(intent);
						}
					});
				builder.setMessage("你还没有配对哦，“聊天”、“请求对方发送状态”、“呼叫对方”、“请求地理位置”等功能暂时无法使用，赶紧配对吧");
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			CwLog.e(e);
			failed = false;
		}
		return failed;
	}
	
	/**
	 * Built once and reused; state and share open their activities with RESULT_FROM_NEW_DYNAMIC,
	 * and the letter button opens LetterContent in create mode without waiting for a result.
	 */
	public void showMePopUpWindow() {
		try {
			if (mMeDialog == null || mMeGroup == null) {
				mMeGroup = LayoutInflater.from(mMainScreen).inflate(R.layout.home_me_dialog, null);
				View sendStateBtn = mMeGroup.findViewById(R.id.home_me_send_state);
				View tellHerBtn = mMeGroup.findViewById(R.id.home_me_tell_her);
				View sendLetterBtn = mMeGroup.findViewById(R.id.home_me_send_letter);
				View cancelBtn = mMeGroup.findViewById(R.id.home_me_cancel);
				mMeDialog = new PopupWindow(mMeGroup, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

				sendStateBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						Intent intent = new Intent();
						intent.setClass(mMainScreen, SendStateActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
						
					}
				});
				tellHerBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						Intent intent = new Intent();
						intent.setClass(mMainScreen, HomeAddShareActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
					}
				});
				sendLetterBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
						Intent intent = new Intent();
						intent.setClass(mMainScreen, LetterContent.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("isCreate", true);
						mMainScreen.startActivity(intent);
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopupwindow();
					}
				});
			}
			if (mMeDialog != null && !mMeDialog.isShowing()) {
				mMeDialog.setAnimationStyle(R.style.PopupAnimation);
				mMeDialog.update();
				mMeDialog.showAtLocation(mParentSpace, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Rebuilt on every call so its texts and confirm action follow CwService.isCalling: while a
	 * call is active, confirm clears the flag; otherwise confirm sends a push and a call request,
	 * and sendCallRequest sets the flag.
	 */
	public void showCallPopUpWindow() {
		try {
			dismissPopupwindow();
			mCallGroup = LayoutInflater.from(mMainScreen).inflate(R.layout.home_call_dialog, null);
			TextView title = (TextView) mCallGroup.findViewById(R.id.title);
			TextView description = (TextView) mCallGroup.findViewById(R.id.description);
			TextView confirmText = (TextView) mCallGroup.findViewById(R.id.home_call_confirm_text);
			TextView cancelText = (TextView) mCallGroup.findViewById(R.id.home_call_cancel_text);
			View confirmBtn = mCallGroup.findViewById(R.id.home_call_btn_1);
			View cancelBtn = mCallGroup.findViewById(R.id.home_call_cancel);
			
			mCallDialog = new PopupWindow(mCallGroup, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if(CwService.isCalling){
				title.setText("已经在呼叫对方，需要取消呼叫吗？");
				description.setVisibility(View.GONE);
				confirmText.setText("取消呼叫");
				cancelText.setText("暂不");
				confirmBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CwService.isCalling=false;
						dismissPopupwindow();
					}
				});
			}else{
				title.setText("建议您在非常想念时再呼叫对方进入？");
				description.setText("呼叫每隔十分钟自动发送，直到对方登录。再次进入可以点击取消，对方登录状态可以在点滴中看到。");
				confirmText.setText("确定");
				cancelText.setText("取消");
				confirmBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendIosPush(SystemInfos.getInstance().getMyNickName() + "呼叫您进入二人世界");
						sendCallRequest();
						dismissPopupwindow();
					}
				});
			}
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopupwindow();
				}
			});
			if (mCallDialog != null && !mCallDialog.isShowing()) {
				mCallDialog.setAnimationStyle(R.style.PopupAnimation);
				mCallDialog.update();
				mCallDialog.showAtLocation(mParentSpace, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Handles the photo chooser buttons. mIsJumpToShare, set by showGetPhotoPopUpWindow, decides
	 * whether camera and album open HomeAddShareActivity with capture_or_album true or false, or
	 * take a header background through the system camera and image picker.
	 */
	private OnClickListener mGetPicClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			closePanel();
			switch (view.getId()) {
			//-----拍照------
			case R.id.avatar_take_photo:
				dismissPopupwindow();
				if(mIsJumpToShare)
				{
					Intent intent = new Intent();
					intent.setClass(mMainScreen, HomeAddShareActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("share_mode", 3102);
					intent.putExtra("capture_or_album", true);
					mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
				} else {
					startCaptureImage();
				}
				break;

			//-----打开相册-----
			case R.id.avatar_album:
				dismissPopupwindow();
				if(mIsJumpToShare)
				{
					Intent intent = new Intent();
					intent.setClass(mMainScreen, HomeAddShareActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("share_mode", 3102);
					intent.putExtra("capture_or_album", false);
					mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					mMainScreen.startActivityForResult(intent, HOME_REQUEST_FOR_ALBUM);
				}
				break;
			// Clearing the stored path in both LocalData and ThemeResource and then calling
			// onHeadViewBgUpdate puts the built-in header image back; the old bitmap is recycled
			// before that.
			case R.id.avatar_null:
				//删除背景图面
				mLocalData.putString("dongtai_background", "");
				ThemeResource.geThemeResource(mMainScreen).setHomeBgFilePath("");
				//若原有图片不为空，则回收
				if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
					mBgBitmap.recycle();
				}
				onHeadViewBgUpdate();
				dismissPopupwindow();
				break;
			case R.id.letter_dialog_cancle:
				dismissPopupwindow();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shared by the panel and control bar buttons. A click acts only when
	 * snapCurrentSpaceInOnClick(0) returns false; on true the click ends there.
	 */
	private OnClickListener mControlBarClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			closePanel();
		    if(!mMainScreen.snapCurrentSpaceInOnClick(0)){
		    	switch(v.getId()){
		    		case R.id.home_control_add_xinqing: {
		    			Intent intent = new Intent();
		    			intent.setClass(mMainScreen, EditDateActivity.class);
		    			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		    			mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
		    			break;
		    		}
		    		case R.id.home_control_new_share: {
		    			showMePopUpWindow();
		    			break;
		    		}
		    		case R.id.home_control_new_photo: {//拍照
		    			openAddPhoto();
		    			break;
		    		}
					case R.id.home_control_new_dating:{
						Intent intent = new Intent();
		    			intent.setClass(mMainScreen, EditDateActivity.class);
		    			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		    			mMainScreen.startActivityForResult(intent,RESULT_FROM_NEW_DYNAMIC);
		    			break;
					}
					case R.id.home_control_new_location: {
						showTaPopUpWindow();
		    			break;
					}
		    		case R.id.ms_home_control_bar_new_saying:
		    			showMePopUpWindow();
		    			break;
		    		case R.id.ms_home_control_bar_new_share:
		    			showMePopUpWindow();
		    			break;
		    		case R.id.ms_home_control_bar_new_photo:
		    			openAddPhoto();
		    			break;
		    		// The pull button toggles three extra buttons; mIsControlBarPullOut records
		    		// which state is showing, and the arrow image changes with it.
		    		case R.id.ms_home_control_bar_pull:
		    			if(!mIsControlBarPullOut){
		    				mHomeNewSaying.setVisibility(View.VISIBLE);
		    				mHomeNewShare.setVisibility(View.VISIBLE);
		    				mHomeNewPhoto.setVisibility(View.VISIBLE);
		    				mHomeBarPull.setImageResource(R.drawable.letter_content_pull_selector);
		    				mIsControlBarPullOut = true;
		    			}else{
		    				mHomeNewSaying.setVisibility(View.GONE);
		    				mHomeNewShare.setVisibility(View.GONE);
		    				mHomeNewPhoto.setVisibility(View.GONE);
		    				mHomeBarPull.setImageResource(R.drawable.letter_content_push_selector);
		    				mIsControlBarPullOut = false;
		    			}
		    			break;
		    		default:
		    			break;
		    	}
		    }
		}
	};
	
	/**
	 * Header clicks open the chooser in background mode; the id check ignores any other view this
	 * listener might be attached to.
	 */
	private View.OnClickListener mHeadViewClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			closePanel();
			if(!mMainScreen.snapCurrentSpaceInOnClick(0)
					&& view.getId() == mHeadViewGroup.getId()){
				showGetPhotoPopUpWindow(false);
			}
		}
	};
	
	/**
	 * Mode of the last photo chooser opening; true means the chosen picture goes to a new share
	 * rather than to the header background.
	 */
	private boolean mIsJumpToShare = false;
	
	/**
	 * Opens the detail of the latest dating item as an EventItem; nothing happens while
	 * mLatestDateItem is null, before updateLatestDating's lookup has filled it.
	 */
	private View.OnClickListener mDateViewClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			closePanel();
			if(!mMainScreen.snapCurrentSpaceInOnClick(0) 
					&& mLatestDateItem != null){
				Intent intent = new Intent();
				intent.setClass(mMainScreen, DynamicDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("dynamic_date", true);
				intent.putExtra("event_item", EventItem.ConvertDynamicToDate(mLatestDateItem));
				mMainScreen.startActivityForResult(intent, ConstansCode.HOME_REQUEST_FOR_DYNAMIC_DETAIL);//DynamicDetailActivity
			}
		}
	};
	
	/**
	 * Closes the control animation area on any scroll state change. At rest with the last row,
	 * index getCount() - 1, visible, refreshFooter is called on the list view.
	 */
	private OnScrollListener mOnScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			try {
				mHomeControlAnimArea.close();
				switch(scrollState){
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						CwLog.d(isLog, "Home", "scroll_state: idle lastPosition: "+view.getLastVisiblePosition());
						if(view.getLastVisiblePosition() == view.getCount()-1){
							((DynamicListView)view).refreshFooter();
						}
					    break;
					default:
						break;
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mFirstVisibleIndex = firstVisibleItem;
		}};
	
	/**
	 * Highest dynamic id in the database, refreshed by loadLocalDynamicList and
	 * saveDynamicItemListToDb; loadLocalDynamicList treats 1 as an empty database, and
	 * loadServerDynamicCount sends this value to the server.
	 */
	private long mMaxId = 1;
	/**
	 * Database item for the latest dating, filled asynchronously by updateLatestDating.
	 */
	private DynamicItem mLatestDateItem = null;
	private boolean mIsFling = false;

	/**
	 * Adapter over mDynamicList; each row is filled by initView in a fixed order: type icon,
	 * avatar, content, comment count, comments.
	 */
	class DynamicListAdapter extends BaseAdapter {
		/**
		 * View lookups made once per inflated row and kept in the row's tag, so a reused row skips
		 * findViewById.
		 */
		class Holder {
			RelativeLayout contentLayout;
			RelativeLayout timeLayout;
			ImageView dynamicTypeIv;
			LinearLayout stateContent;//心情日记
			TextView dynamicSubjectTv;
			ViewGroup contentAreaLL;
			TextView dynamicTextContentTv;
			SmartImageView dynamicPhotoContentIv;//显示图片日记
			ImageView dynamicHeadIv;
			//评论
			TextView dynamicTimeTv;
			LinearLayout commentNumArea;
			ImageView addCommentIv;
			TextView commentNumTv;
			ViewGroup commentGroup;
			ViewGroup firstCommentGroup;
			CommentHolder firstCommentHolder;
			ViewGroup lastCommentGroup;
			CommentHolder lastCommentHolder;
			TextView commentSeeMoreTv;
		}
		
		class CommentHolder {
			ImageView commentHeadIv;
			TextView commentContentTv;
			TextView commentTimeTv;
		}

		DynamicListAdapter() {
			initLayoutParams();
		}
		
		private void initLayoutParams(){
		}
		
		@Override
		public int getCount() {
			return mDynamicList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mDynamicList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are positions; the item's own id travels in the R.id.dynamic_id tag instead.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parentView) {
			// Rows at or beyond the list size are returned unchanged. A new row builds its Holder
			// once; a reused row takes it from the tag and is filled again.
			if(position < getCount()){
				Holder holder;
				if(convertView == null){
					convertView = LayoutInflater.from(mMainScreen).inflate(R.layout.home_dynamic_list_item, null);
					holder = new Holder();
					//主目录的RelativeLayout
					holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.dynamic_item_main_content_rl);
					holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.dynamic_item_time_and_like_area);
					holder.stateContent = (LinearLayout) convertView.findViewById(R.id.state_cotent);
					//头像
					holder.dynamicHeadIv = (ImageView) convertView.findViewById(R.id.dynamic_item_head_iv);
					holder.dynamicTypeIv = (ImageView) convertView.findViewById(R.id.dynamic_item_type_iv);
					//文字日记
					holder.dynamicSubjectTv = (TextView) convertView.findViewById(R.id.dynamic_item_text_subject);
					holder.contentAreaLL = (ViewGroup) convertView.findViewById(R.id.dynamic_item_content_ll);
					holder.dynamicTextContentTv = (TextView) convertView.findViewById(R.id.dynamic_item_text_content);
					holder.dynamicPhotoContentIv = (SmartImageView) convertView.findViewById(R.id.dynamic_item_photo_iv);
					//时间
					holder.dynamicTimeTv = (TextView) convertView.findViewById(R.id.dynamic_item_time_tv);
					//评论
					holder.commentNumArea = (LinearLayout) convertView.findViewById(R.id.layout_like_area);
					holder.addCommentIv = (ImageView) convertView.findViewById(R.id.dynamic_item_add_comment_iv);
					holder.commentNumTv = (TextView) convertView.findViewById(R.id.dynamic_item_comment_num_tv);
					holder.commentGroup = (ViewGroup) convertView.findViewById(R.id.dynamic_item_comment_area);
					holder.firstCommentGroup = (ViewGroup) convertView.findViewById(R.id.dynamic_item_comment_first_comment);
					holder.commentSeeMoreTv = (TextView) convertView.findViewById(R.id.dynamic_item_comment_see_more);
					holder.lastCommentGroup = (ViewGroup) convertView.findViewById(R.id.dynamic_item_comment_last_comment);
					//第一条评论
					holder.firstCommentHolder = new CommentHolder();
					holder.firstCommentHolder.commentHeadIv = (ImageView) holder.firstCommentGroup.findViewById(R.id.dynamic_item_comment_head_iv);
					holder.firstCommentHolder.commentContentTv = (TextView) holder.firstCommentGroup.findViewById(R.id.dynamic_item_comment_text_tv);
					holder.firstCommentHolder.commentTimeTv = (TextView) holder.firstCommentGroup.findViewById(R.id.dynamic_item_comment_time_tv);
					//第二条评论
					holder.lastCommentHolder = new CommentHolder();
					holder.lastCommentHolder.commentHeadIv = (ImageView) holder.lastCommentGroup.findViewById(R.id.dynamic_item_comment_head_iv);
					holder.lastCommentHolder.commentContentTv = (TextView) holder.lastCommentGroup.findViewById(R.id.dynamic_item_comment_text_tv);
					holder.lastCommentHolder.commentTimeTv = (TextView) holder.lastCommentGroup.findViewById(R.id.dynamic_item_comment_time_tv);
					
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}
				if(holder != null){
					initView(position, holder);
				}
				if(position < mDynamicList.size() && position >= 0){
					final DynamicItem dItem = mDynamicList.get(position);
					if(convertView != null && dItem != null){
						// Tagged with the item id for onContextItemSelected. The click listener is
						// replaced on every bind, so it refers to the item now in this row.
						convertView.setTag(R.id.dynamic_id, dItem.getDynamicId());
						convertView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								closePanel();
							    if(!mMainScreen.snapCurrentSpaceInOnClick(0)){
								    	// An unread received letter is reported to the server as
								    	// opened and, on the UI thread, gets bit 0x40 set in its
								    	// state before the detail opens; the adapter refresh then
								    	// redraws the row.
								    	if("type_letter".equals(dItem.getDynamicType()) && !dItem.isRead() && dItem.isReceive()){
							    			setLetterOpen(String.valueOf(dItem.getDynamicId()),dItem);
							    			
										    mMainScreen.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
									    			dItem.setState(dItem.getState() | 0x40);

									    			mDynamicList.get(position).setState(mDynamicList.get(position).getState() | 0x40);
									    			mDynamicListAdapter.notifyDataSetChanged();
												}
											});
							    		}
										showDynamicDetail(dItem,false);
							    }
							}});
						}
					}
				}
			return convertView;
		}
		
		/**
		 * True when postId equals the user's own id; posts from anyone else count as the
		 * partner's.
		 */
		private boolean isSend(String postId){
			return postId.equals(SystemInfos.getInstance().getMyId());
		}
		
		/**
		 * Picks the top-left icon by type; letters and dates also show the subject line. State
		 * items use the poster's round avatar with a placeholder drawable as fallback, and unknown
		 * types share the saying icon.
		 */
		private void initTypeView(DynamicItem dItem, Holder holder){
			if(dItem != null){
				if("type_letter".equals(dItem.getDynamicType())){
					holder.dynamicSubjectTv.setVisibility(View.VISIBLE);
					holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_letter);
				} else {
					holder.dynamicSubjectTv.setVisibility(View.GONE);
					if("type_location".equals(dItem.getDynamicType())){
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_location);
					} else if("type_date".equals(dItem.getDynamicType())){
						holder.dynamicSubjectTv.setVisibility(View.VISIBLE);
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_dating);
					} else if("type_photo".equals(dItem.getDynamicType())){
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_photo);
					} else if("type_share".equals(dItem.getDynamicType())){
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_saying);
					} else if("type_state".equals(dItem.getDynamicType())){
						boolean isMe = isSend(dItem.getPostId());
						if(isMe){
							if(mMyRoundAvatar != null){
								holder.dynamicTypeIv.setImageBitmap(mMyRoundAvatar);
							} else {
								holder.dynamicTypeIv.setImageResource(R.drawable.register_head_bg);
							}
						} else {
							if(mTaRoundAvatar != null){
								holder.dynamicTypeIv.setImageBitmap(mTaRoundAvatar);
							} else {
								holder.dynamicTypeIv.setImageResource(R.drawable.match_head_bg);
							}
						}
					} else if("type_text".equals(dItem.getDynamicType())){
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_heart);
					} else if("type_welcome".equals(dItem.getDynamicType())){
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_welcome);
					} else {
						holder.dynamicTypeIv.setImageResource(R.drawable.dynamic_type_saying);
					}
				}
			}
		}
		
		/**
		 * Fills the row avatar for the poster; when a bitmap is available, the avatar setters also
		 * refresh the header's round avatars.
		 */
		private void initHeadView(int position, Holder holder){
			DynamicItem dItem = mDynamicList.get(position);
			if(dItem != null && holder!=null){
				boolean isMe = isSend(dItem.getPostId());//这里是发送者ID
				if(isMe){
					setMyAvatarView(holder.dynamicHeadIv);
				} else {
					setTaAvatarView(holder.dynamicHeadIv);
				}
			}
		}
		
		/**
		 * Boy-styled images go with posts by a male user and, for a female user, with her
		 * partner's posts; the same rule as isBoyStyle.
		 */
		private Bitmap getLoveThisBmp(Boolean isMe, boolean isLike){
			Bitmap bmp;
			boolean isMeBoy = SystemInfos.getInstance().isMeBoy();
			if((isMe && isMeBoy) || (!isMe && !isMeBoy)){
				if(isLike){
					bmp = mResourceManager.getBitmapByResId(R.drawable.dynamic_boy_like_checked);
				}else{
					bmp = mResourceManager.getBitmapByResId(R.drawable.dynamic_boy_like_unchecked);
				}
			}else{
				if(isLike){
					bmp = mResourceManager.getBitmapByResId(R.drawable.dynamic_girl_like_checked);
				}else{
					bmp = mResourceManager.getBitmapByResId(R.drawable.dynamic_girl_like_unchecked);
				}
			}
			return bmp;
		}
		
		/**
		 * Letters hide the comment count area with INVISIBLE, which keeps its space; other items
		 * show the count in theme_color, and the add-comment icon opens the detail screen.
		 */
		private void initLoveThis(final DynamicItem dItem, final Holder holder){
			if(dItem != null && holder != null){
				if(dItem.getDynamicType().equals("type_letter")){
					holder.commentNumArea.setVisibility(View.INVISIBLE);
				}else{
					holder.commentNumArea.setVisibility(View.VISIBLE);
					holder.commentNumTv.setTextColor(theme_color);
					holder.commentNumTv.setText(String.valueOf(dItem.getCommentNum()));
					holder.addCommentIv.setImageResource(getAddShareDrawableId(dItem.getPostId()));
					holder.addCommentIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closePanel();
							if(!mMainScreen.snapCurrentSpaceInOnClick(0)){
								showDynamicDetail(dItem,false);
							}
				       }});
				}
			}
		}
		
		private int getCommentNumTextColor(String postId){
			boolean isBoyStyle = isBoyStyle(postId);
			if(isBoyStyle){
				return getColorByColorId(R.color.boy_bg_color);
			}else{
				return getColorByColorId(R.color.girl_bg_color);
			}
		}
		
		/**
		 * Worked example: for a male user his own post gives true and his partner's post false;
		 * for a female user the results flip.
		 */
		private boolean isBoyStyle(String postId){
			boolean isSend = isSend(postId);
			boolean isMeBoy = SystemInfos.getInstance().isMeBoy();
			if((isSend && isMeBoy) || (!isSend && !isMeBoy)){
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Chooses by the current theme color: the boy button when theme_color equals the boy
		 * background color, the girl button for every other color.
		 */
		private int getAddShareDrawableId(String postId){
			if(theme_color == mMainScreen.getResources().getColor(R.color.boy_bg_color)){
				return R.drawable.dynamic_add_comment_boy_btn;
			}else{
				return R.drawable.dynamic_add_comment_girl_btn;
			}
		}
		
		/**
		 * Opens PhotoDetail for photo items with the thumbnail URL, full URL and local file path;
		 * other types do nothing.
		 */
		private void onClickPicDynamic(DynamicItem dynamicItem){
			if(dynamicItem != null && dynamicItem.getDynamicType().equals("type_photo")){
				Intent intent = new Intent();
				intent.setClass(mMainScreen, PhotoDetail.class);
				intent.putExtra("thumb_url",dynamicItem.getThumbPicUrl());
				intent.putExtra("url",dynamicItem.getLargePicUrl());
				intent.putExtra("local_file_path", dynamicItem.getLargePicFilePath());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mMainScreen.startActivity(intent);
			}
		}
		
		/**
		 * Opens MapPage at the given point; is_my_location and description are passed through as
		 * extras.
		 */
		private void onClickLocationIv(double longitude, double latitude, boolean isMe, String description){
			Intent intent = new Intent();
			intent.setClass(mMainScreen, MapPage.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("latitude", latitude);
			intent.putExtra("is_my_location", isMe);
			intent.putExtra("description",description);
			mMainScreen.startActivity(intent);
		}
		
		private void initLocation(DynamicItem dynamicItem, final Holder holder){
		}
		
		/**
		 * Starts by resetting what an earlier item may have changed in a reused row: state rows
		 * removed, photo hidden, text cleared, and backgrounds, padding and the avatar restored.
		 * Then it shows a photo, the text for the item's type and the relative time.
		 */
		private void initContent(final DynamicItem dItem,Holder holder){
			holder.stateContent.removeAllViews();
			holder.dynamicPhotoContentIv.setVisibility(View.GONE);
			holder.dynamicTextContentTv.setText("");
			holder.contentLayout.setBackgroundResource(R.drawable.dynamic_item_bg_1);
			holder.contentLayout.setPadding(25, 15, 0, 15);
			holder.timeLayout.setBackgroundResource(R.drawable.dynamic_item_bg);
			holder.dynamicHeadIv.setVisibility(View.VISIBLE);
			if(dItem != null && holder != null){
				// A picture is shown for photo items and for any other non-letter item with a
				// non-empty large picture URL. It begins with the empty placeholder, and mBinder
				// is passed to setImageUrl only while the list is flinging.
				if("type_photo".equals(dItem.getDynamicType()) ||								//照片日记
						(!"".equals(dItem.getLargePicUrl()) && !"type_letter".equals(dItem.getDynamicType()))){//带图片的非信件动态
					holder.dynamicPhotoContentIv.setVisibility(View.VISIBLE);
					holder.dynamicPhotoContentIv.setImageDrawable(mMainScreen.getResources().getDrawable(R.drawable.dynamic_image_null));
					
					String url = dItem.getLargePicUrl();
					holder.dynamicPhotoContentIv.isThumb = true;
					if(mIsFling){
						holder.dynamicPhotoContentIv.setImageUrl(url,null,null,mBinder);
					}else{
						holder.dynamicPhotoContentIv.setImageUrl(url,null,null,null);
					}
					holder.dynamicPhotoContentIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							closePanel();
							if(!mMainScreen.snapCurrentSpaceInOnClick(0)){
								onClickPicDynamic(dItem);
							}
				       }});
				}else if("type_saying".equals(dItem.getDynamicType())){
					holder.dynamicPhotoContentIv.setVisibility(View.GONE);
				}
				
				String dynamicTextString = dItem.getDynamicText();
				if(!UtilFuncs.isStrNullOrEmpty(dynamicTextString)){
					if(dItem.getDynamicType().equals("type_date")){
						EventItem ei = EventItem.ConvertDynamicToDate(dItem);
						if(ei != null){
							// Date text is the event title and time on two lines. A location
							// string without '{' is read as a comma list with each entry in
							// brackets, so "a,b" becomes "[a] [b] ", and mImageGetter2 draws any
							// images in that HTML at 1.5 times size.
							dynamicTextString = ei.getTitle() +"\n"+ei.getTimeStr();
						}
						setTextView(holder.dynamicTextContentTv, dynamicTextString);
						String type = ei.getLocation();
						if(!type.contains("{")){
							String[] array = type.split(",");
							String typeStr = "";
							for(int i=0;i<array.length;i++){
								typeStr += "["+array[i]+"] ";
							}
							String subjectTempStr = UtilFuncs.convertToHtml("提出约会计划：<br>"+typeStr);
							holder.dynamicSubjectTv.setText(Html.fromHtml(subjectTempStr,mImageGetter2,null));
							holder.dynamicTextContentTv.setVisibility(View.VISIBLE);
						}
					}else if(dItem.getDynamicType().equals("type_letter")){
						// An unread received letter hides its content behind a fixed string with
						// each 'p' replaced by the user's nickname; otherwise the title and at
						// most 20 characters of the content are shown, with "..." after a cut.
						if(!(dItem.isRead()) && dItem.isReceive()){
							String temp = mMainScreen.getResources().getString(R.string.home_unread_letter);
							holder.dynamicSubjectTv.setText(temp.replace("p", SystemInfos.getInstance().getMyNickName()));
						}else{
							holder.dynamicSubjectTv.setText(dItem.getLetterTitle());
							String tempStr = dItem.getLetterContent();
							if(tempStr.length()>20){
								setTextView(holder.dynamicTextContentTv, tempStr.substring(0, 20)+"...");
							}else{
								setTextView(holder.dynamicTextContentTv, tempStr);
							}
							holder.dynamicTextContentTv.setVisibility(View.VISIBLE);
						}
					}else if(dItem.getDynamicType().equals("type_location")){
						Spanned tips;
						// The subject names the other person: the partner when the user posted
						// this location, the user when the partner did.
						if(dItem.getPostId().equals(SystemInfos.getInstance().getMyId())){
							tips = Html.fromHtml(mMainScreen.getResources().getString(R.string.home_location_title_1)+ "<font color='#FF5A8A'> "+SystemInfos.getInstance().getUserTa().getName()+" </font>"+
									mMainScreen.getResources().getString(R.string.home_location_title_2));
							holder.dynamicSubjectTv.setText(tips);
						}else{
							tips = Html.fromHtml(mMainScreen.getResources().getString(R.string.home_location_title_1)+ "<font color='#FF5A8A'> "+SystemInfos.getInstance().getUserMe().getName()+" </font>"+
									mMainScreen.getResources().getString(R.string.home_location_title_2));
							holder.dynamicSubjectTv.setText(tips);
						}
						
						setTextView(holder.dynamicTextContentTv, dItem.getDynamicText());
						holder.dynamicTextContentTv.setVisibility(View.VISIBLE);
						holder.dynamicSubjectTv.setVisibility(View.VISIBLE);
					}else if(dItem.getDynamicType().equals("type_state")){
						//心情日记
						String contents = dItem.getDynamicText();
						String [] array = contents.split(",");
						holder.contentLayout.setBackgroundResource(0);
						holder.contentLayout.setPadding(5, 15, 0, 15);
						holder.timeLayout.setBackgroundResource(0);
						holder.dynamicHeadIv.setVisibility(View.GONE);

						if(array.length > 0){
							for(int i = 0;i<array.length;i++){
								LayoutInflater inflater = LayoutInflater.from(mMainScreen);
								View view = inflater.inflate(R.layout.home_state_item, null);
								TextView text = (TextView)view.findViewById(R.id.ItemText);
								ImageView image = (ImageView)view.findViewById(R.id.ItemImage);
								text.setText(StateReport.getInstance().getContent(array[i]));
								image.setImageBitmap(mResourceManager.getBitmapByResId(StateReport.getInstance().getPic(array[i])));
								image.setBackgroundResource(StateReport.getInstance().getBackground(array[i]));
								holder.stateContent.addView(view);
							}
						}
					}else{
						setTextView(holder.dynamicTextContentTv, dynamicTextString);
						holder.dynamicTextContentTv.setVisibility(View.VISIBLE);
					}
				}else{
					holder.dynamicTextContentTv.setVisibility(View.GONE);
				}
				//底部时间栏
				long time = dItem.getmCreateTime()*1000L;
				long gap = (new Date().getTime() - time)/1000;
				String source = dItem.mSource;
				if("".equals(source)){
					holder.dynamicTimeTv.setText(computeFromNowStr(gap, time));
				}else{
					holder.dynamicTimeTv.setText(computeFromNowStr(gap, time));
				}
			}
		}
		
		/**
		 * Steps the gap through seconds, minutes, hours and days, dividing as it goes, and beyond
		 * three days returns the date as MM-dd. Worked example: 90 s gives 1 with the minute unit,
		 * 7200 s gives 2 hours, 3 days gives 3 with the day unit, and 4 days returns month and
		 * day. A negative gap, from a time in the future, counts as 0 seconds.
		 */
		private String computeFromNowStr(long gap, long time){
			if(gap < 0) gap = 0;
			int [] danweis = {R.string.home_time_second_ago,R.string.home_time_minute_ago,
				R.string.home_time_hour_ago,R.string.home_time_day_ago,R.string.home_time_month_ago,R.string.home_time_year_ago};
			String danwei = getStrFromResource(danweis[0]);
			if(gap >= 60){
				gap = gap / 60;
				danwei = getStrFromResource(danweis[1]);
				if(gap >= 60){
					gap = gap / 60;
					danwei = getStrFromResource(danweis[2]);
					if(gap >=24){
						gap = gap / 24;
						danwei = getStrFromResource(danweis[3]);
						if(gap > 3){
							SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
							return sdf.format(time);
						}
					}
				}
			}
			return gap + danwei;
		}
		
		/**
		 * Fills one comment row: text, the poster's avatar from AvatarUtil (left as it was when
		 * that returns null) and the relative time from the comment's update time in seconds.
		 */
		private void initComment(DynamicComment comment, CommentHolder commentHolder){
			if(comment!=null && commentHolder!=null){
				setTextView(commentHolder.commentContentTv, comment.getContent());
				boolean isMePost = isSend(comment.getPostId());//发送此动态的id
				Bitmap bmp = AvatarUtil.getInstance().getHeadViewBmp(isMePost, mResourceManager, mUpdateAvatarCallBack);
				if(bmp!=null){
					commentHolder.commentHeadIv.setImageBitmap(bmp);
				}
				long commentTime = comment.getUpdateTime() * 1000L;
				long now = new Date().getTime();
				long gap = (now-commentTime)/1000;
				String fromNow = computeFromNowStr(gap, commentTime);
				commentHolder.commentTimeTv.setText(fromNow);
			}
		}
		
		/**
		 * A first comment with id > 0 opens the comment area; a last comment with id > 0 adds a
		 * second row, otherwise the first row takes the rounded background. With more than two
		 * comments the view-all text has '%' replaced by the count, so 5 comments put 5 there, and
		 * it opens the detail in comments-only mode.
		 */
		private void initCommentArea(final DynamicItem dItem, Holder holder){
			if(dItem!=null && holder!=null){
				if(dItem.getFirstComment() != null && dItem.getFirstComment().getCommentId() > 0){
					holder.firstCommentGroup.setVisibility(View.VISIBLE);
					DynamicComment comment = dItem.getFirstComment();
					if(comment!=null){
						initComment(comment, holder.firstCommentHolder);
						comment = dItem.getLastComment();
						if(comment!=null && comment.getCommentId() > 0){
							initComment(comment, holder.lastCommentHolder);
							holder.lastCommentGroup.setVisibility(View.VISIBLE);
						}else{
							holder.lastCommentGroup.setVisibility(View.GONE);
							holder.firstCommentGroup.setBackgroundResource(R.drawable.dynamic_item_bg_2_round);
						}
						if(dItem.getCommentNum() > 2){
							String text = getStrFromResource(R.string.dynamic_comment_view_all);
							text = text.replace("%", String.valueOf(dItem.getCommentNum()));
							holder.commentSeeMoreTv.setText(text);
							holder.commentSeeMoreTv.setVisibility(View.VISIBLE);
							holder.commentSeeMoreTv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									closePanel();
									showDynamicDetail(dItem,true);
								}
							});
						}else{
							holder.commentSeeMoreTv.setVisibility(View.GONE);
							holder.commentSeeMoreTv.setOnClickListener(null);
						}
					}
				}else{
					holder.firstCommentGroup.setVisibility(View.GONE);
				    holder.commentSeeMoreTv.setVisibility(View.GONE);
				    holder.lastCommentGroup.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Fills a row in a fixed order; an exception is logged and getView still returns the row.
		 */
		private void initView(int position, Holder holder){
			try {
				if(position < mDynamicList.size() && position >= 0){
					DynamicItem dItem = mDynamicList.get(position);
					if(dItem != null){
						initTypeView(dItem, holder);//左上角icon和日记类型（文字、日记、照片）
						initHeadView(position, holder);
						initContent(dItem, holder);
						initLoveThis(dItem, holder);
						initCommentArea(dItem, holder);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	/**
	 * Text containing both '[' and ']' is converted by UtilFuncs.convertToHtml and rendered with
	 * mImageGetter; other text is set as it is. Null or empty text leaves the view unchanged, so
	 * callers clear it beforehand.
	 */
	private void setTextView(TextView textView,String string){
		if(!UtilFuncs.isStrNullOrEmpty(string) && textView != null){
			if(string.contains("[") && string.contains("]")){
				string = UtilFuncs.convertToHtml(string);
				textView.setText(Html.fromHtml(string,mImageGetter,null));
			}else{
				textView.setText(string);
			}
		}
	}
	
	/**
	 * Loads inline images from the assets and draws them at a fixed 25 by 25 pixels.
	 */
	private Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = mResourceManager.getDrawableFromAssets(source);
			d.setBounds(0,0,25,25);
			return d;
		}
	};
	
	/**
	 * Keeps the asset's shape at 1.5 times its intrinsic size, so a 40 by 40 drawable is drawn 60
	 * by 60.
	 */
	private Html.ImageGetter mImageGetter2 = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = mResourceManager.getDrawableFromAssets(source);
			d.setBounds(0, 0, (int)(d.getIntrinsicWidth()*1.5), (int)(d.getIntrinsicHeight()*1.5));
			return d;
		}
	};
	
	private String getStrFromResource(int resId){
		return mMainScreen.getResources().getString(resId);
	}
	
	private int getColorByColorId(int colorId){
		return mMainScreen.getResources().getColor(colorId);
	}
	
	/**
	 * Letters open LetterContent. Dates open the detail as an EventItem, and other items open it
	 * as the item itself. Request code HOME_REQUEST_FOR_DYNAMIC_DETAIL is answered in onActivityResult.
	 */
	private void showDynamicDetail(DynamicItem dItem, boolean onlyShowComments){
		try {
			Intent intent = new Intent();
			if("type_letter".equals(dItem.getDynamicType())){
				intent.setClass(mMainScreen, LetterContent.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("isCreate", false);
				intent.putExtra("letter", dItem);
			}else{
				intent.setClass(mMainScreen, DynamicDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if(dItem.getDynamicType().equals("type_date")){
					intent.putExtra("dynamic_date", true);
					intent.putExtra("event_item", EventItem.ConvertDynamicToDate(dItem));
				}else{
					intent.putExtra("dynamic_item", dItem);
					intent.putExtra("only_show_comment", onlyShowComments);
				}
			}
			mMainScreen.startActivityForResult(intent, ConstansCode.HOME_REQUEST_FOR_DYNAMIC_DETAIL);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Starts a download only for a non-empty URL that is not already pending. The view is mapped
	 * to the item and the URL recorded before the task runs, and HomeHttpEventCallBack clears the
	 * URL when it finishes; the file goes to the local path UtilFuncs derives from the URL.
	 */
	private void downloadPicture(String picUrl, DynamicItem dynamicItem, ImageView imageView){
		if(!UtilFuncs.isStrNullOrEmpty(picUrl) && !mUrlsToDownload.contains(picUrl)){
			if(mImageViewToDynamicMap.containsKey(imageView)) mImageViewToDynamicMap.remove(imageView);
			mImageViewToDynamicMap.put(imageView, dynamicItem);
			HomeHttpEventCallBack callBack = new HomeHttpEventCallBack(dynamicItem, imageView);
			if(!mUrlsToDownload.contains(picUrl)){
				mUrlsToDownload.add(picUrl);
			}
			
			String filePath = UtilFuncs.getLocalFilePathByUrl(picUrl);
			DownloadAsyncTask downloadTask = new DownloadAsyncTask(filePath,callBack);
			downloadTask.execute(picUrl);
		}
	}
	
	/**
	 * Runs off the UI thread through MainScreen.addEvent: writes the bitmap as a JPEG at quality
	 * 100 to a new file named with the current time, stores the path in LocalData and
	 * ThemeResource, updates the menu background and sends the bitmap to HomeHandler, which swaps
	 * it in. A null bitmap stops at once.
	 */
	private void saveAndSetBgBmp(final Bitmap bmp){
		IEvent event = new IEvent() {
				@Override
				public void process() {
					try {
						if(bmp == null){
							return;
						}
						//保存背景图片
						String path  = SystemInfos.getInstance().getLocalFilePath()+"/"+System.currentTimeMillis()+"_background.jpg";
					    File file = new File(path);
					    if(file.exists()){
					    	file.delete();
					    }
					    try {
							file.createNewFile();
						} catch (IOException e) {
							CwLog.e(e,LOGTAG,"[onActivityResult:avatar]");
						}
					    FileOutputStream out = null;
						try {
							out = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							CwLog.e(e,LOGTAG,"[onActivityResult:out]");
						}
					    // If compress throws, the stream is closed, the partial file deleted and
					    // the exception passed to the outer catch, which logs it; the path is then
					    // not stored.
					    try {
					    	bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					    } catch (RuntimeException e) {
					    	UtilFuncs.closeQuietly(out);
					    	file.delete();
					    	throw e;
					    }
					    try {
							out.flush();
						} catch (IOException e) {
							CwLog.e(e,LOGTAG,"[onActivityResult:out.flush]");
						}
					    try {
							out.close();
						} catch (IOException e) {
							CwLog.e(e,LOGTAG,"[onActivityResult:out.close]");
						}
					    mLocalData.putString("dongtai_background",path);
					    ThemeResource.geThemeResource(mMainScreen).setHomeBgFilePath(path);
					    mMainScreen.updateMenuItemBg();
					    
					    // HomeHandler takes over this bitmap as the new background and recycles
					    // the previous one.
					    Message msg = mHomeHandler.obtainMessage(HANDLE_UPDATE_BACKGROUND);
					    msg.obj = bmp;
					    msg.sendToTarget();
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			};
		mMainScreen.addEvent(event);	
	}
	
	
	/**
	 * Two passes over the file: the first reads only the bounds, the second decodes with
	 * inSampleSize = outHeight / bgHeight, or 1 when the picture is shorter than the header.
	 * Example: a 2000 px tall photo and a 300 px header give 2000 / 300 = 6. The result is cropped
	 * to the header's aspect ratio and saved; an exception or running out of memory ends the
	 * attempt.
	 */
	private void startCrop(File file){
			try {
				InputStream is = new FileInputStream(file);
				// The list width and header height are measured on first use and kept in bgWidth
				// and bgHeight for later pictures.
				if(bgWidth == 0){
					bgWidth = mDynamicListView.getMeasuredWidth();
					bgHeight = mHeadViewGroup.getMeasuredHeight();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.outHeight = bgHeight;
				options.inJustDecodeBounds = true;
				try {
					BitmapFactory.decodeStream(is, null, options);
				} finally {
					UtilFuncs.closeQuietly(is);
				}
				options.inJustDecodeBounds = false;
				int be=0;
				if (options.outHeight < bgHeight) {
					be = 1;
				} else {
					be = options.outHeight / bgHeight;
				}
				
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = be;
				InputStream is2 = new FileInputStream(file);
				Bitmap bm;
				try {
					bm = BitmapFactory.decodeStream(is2, null, options2);
				} finally {
					UtilFuncs.closeQuietly(is2);
				}
				bm = cropBitmap(bm);
				saveAndSetBgBmp(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}catch (OutOfMemoryError e) {
			}
	}
	
	/**
	 * Only a successful camera result is processed; the decode runs off the UI thread on the file
	 * that startCaptureImage set up.
	 */
	private void onActivityResultForPhoto(int requestCode,int resultCode, Intent data){
		if(requestCode == HOME_REQUEST_FOR_PHOTO && resultCode == Activity.RESULT_OK){
			IEvent event = new IEvent() {
				@Override
				public void process() {
					CwLog.d(isLog,LOGTAG, "[home::onActivityResultForPhoto]");
					File photo = new File(SystemInfos.getInstance().getLocalFilePath() , "temp_background.png");
					startCrop(photo);
				}
			};
			mMainScreen.addEvent(event);
		}
	}
	/**
	 * Target size for cropped backgrounds, measured on first use from the list width and the
	 * header height.
	 */
	int bgWidth = 0;
	int bgHeight = 0;
	
	/**
	 * Same sampling and cropping as startCrop, reading the picked content Uri twice through the
	 * ContentResolver; a null data only logs.
	 */
	private void onActivityResultForAlbum(int requestCode,int resultCode, final Intent data){
		if(data != null && requestCode == HOME_REQUEST_FOR_ALBUM){
			IEvent event = new IEvent() {
				@Override
				public void process() {
					ContentResolver resolver = mMainScreen.getContentResolver();
					Uri uri = data.getData();
					try {
						InputStream is = resolver.openInputStream(uri);
						if(bgWidth == 0){
							bgWidth = mDynamicListView.getMeasuredWidth();
							bgHeight = mHeadViewGroup.getMeasuredHeight();
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.outHeight = bgHeight;
						options.inJustDecodeBounds = true;
						try {
							BitmapFactory.decodeStream(is, null, options);
						} finally {
							UtilFuncs.closeQuietly(is);
						}
						options.inJustDecodeBounds = false;
						int be=0;
						if (options.outHeight < bgHeight) {
							be = 1;
						} else {
							be = options.outHeight / bgHeight;
						}
						
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						options2.inSampleSize = be;
						InputStream is2 = resolver.openInputStream(uri);
						Bitmap bm;
						try {
							bm = BitmapFactory.decodeStream(is2, null, options2);
						} finally {
							UtilFuncs.closeQuietly(is2);
						}
						bm = cropBitmap(bm);
						saveAndSetBgBmp(bm);
					} catch (Exception e) {
						e.printStackTrace();
                    }catch (OutOfMemoryError e) {
					}
				}
			};
			mMainScreen.addEvent(event);
		}else{
			CwLog.e(true, LOGTAG, "[Home:RESULT_FROM_ALBUM:data is null]");
		}
	}
	
	/**
	 * Cuts the largest centered region with the header's aspect ratio. Worked example with a 480
	 * by 300 header (ratio 1.6): a 1000 by 500 source (2.0) keeps its height, takes width 800 at x
	 * = 100; a 600 by 800 source (0.75) keeps its width, takes height 375 at y = 212.
	 */
	private Bitmap cropBitmap(Bitmap bitmap){
		Bitmap newBmp = null;
		if(bitmap == null){
			return null;
		}
		try {
			if(bgWidth == 0){
				bgWidth = mDynamicListView.getMeasuredWidth();
				bgHeight = mHeadViewGroup.getMeasuredHeight();
			}
			CwLog.d(true, "cropBitmap", "cropBitmap: "+bgWidth+" "+bgHeight);
			int x_width,y_height;
			int x=0, y=0;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			double temp1 = width*1f/height;
			double temp2 = bgWidth*1f/bgHeight;
			if(temp1 > temp2){  //保持y轴不变
				y_height = height;
				x_width = (int)(y_height * temp2);
				x = (width - x_width)/2;
			}else{  //保持x轴不变
				x_width = width;
				y_height = (int)(x_width / temp2);
				y = (height - y_height)/2;
			}
			newBmp = Bitmap.createBitmap(bitmap,x ,y ,x_width,y_height,null,false);
			CwLog.d(isLog, LOGTAG, "bitmap="+bitmap.hashCode()+",newBmp="+newBmp.getHeight()+"  "+newBmp.getWidth());
			// The source bitmap is recycled once the crop exists, unless it is itself returned, so
			// callers must use only the returned bitmap. Null is returned on a null input, on an
			// exception, or when memory runs out.
			if(newBmp == bitmap){
				CwLog.d(isLog, LOGTAG, "cropBitmap kept the source bitmap");
			}else if(newBmp != null && !newBmp.isRecycled()){
				bitmap.recycle();
				CwLog.d(isLog, LOGTAG, "bitmap.isRecycled="+bitmap.isRecycled()+"newBmp.isRecycled="+newBmp.isRecycled());
			}else{
				CwLog.e(true, LOGTAG, "cropBitmap failed!");
			}
		} catch (Exception e) {
			CwLog.e(e);
			newBmp = null;
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			newBmp = null;
		}
		return newBmp;
	}
	
	/**
	 * Routes results by request code. Album and photo results go to their handlers; a detail
	 * result carrying an "id" extra deletes that item from the database and removes the first
	 * matching row; a map result carrying "poi" posts a location item and reloads the list from
	 * the start.
	 */
	public void onActivityResult(int requestCode,int resultCode, final Intent data){
		switch(requestCode){
			case HOME_REQUEST_FOR_ALBUM:{
				onActivityResultForAlbum(requestCode,resultCode, data);
				break;
			}
			case HOME_REQUEST_FOR_PHOTO:{
				onActivityResultForPhoto(requestCode,resultCode, data);
				break;
			}
			case ConstansCode.HOME_REQUEST_FOR_DYNAMIC_DETAIL:{//DynamicDetailActivity
				if(resultCode == Activity.RESULT_OK && data!=null && data.hasExtra("id")){
					final long id = data.getLongExtra("id", 0);
					IDBEvent dbEvent = new IDBEvent.Stub() {
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							dbProcessor.deleteDynamicItem(id);
						}
					};
					if(mMainScreen.getCwFacade() != null){
						try {
							mMainScreen.getCwFacade().addDBEvent(dbEvent);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// An id of 0 skips the list search; only the database delete was queued for
					// it.
					if(id != 0){
						for(int i=0;i<mDynamicList.size();i++){
							if(id == mDynamicList.get(i).getDynamicId()){
								mDynamicList.remove(i);
								mDynamicListAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			}
			break;
			case RESULT_FROM_MAP:{
				if(data != null && data.hasExtra("poi")){
					postLocationDynamic(data.getStringExtra("poi"));
					loadLocalDynamicList(true);
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Sends the place to the server; when the reply contains the fixed marker text, its data node
	 * becomes a LocationModel and then a DynamicItem that is inserted into the database, with a
	 * toast for success or failure.
	 */
	private void postLocationDynamic(final String poi){
		try {
			IHttpEvent httpEvent = new IHttpEvent.Stub(){
				@Override
				public void onEvent(ICwHttpConnection httpConn)
						throws RemoteException {
					if (httpConn != null) {
						String result = httpConn.updateLocation("", poi);
						if(result != null && result.contains("成功")){
							try {
								String data =  new JSONObject(result).getString("data");
								LocationModel lm = LocationModel.buildFromJson(data);
								DynamicItem dItem = new DynamicItem();
								lm.toDynamicItem(dItem);
								if (dItem != null) {
									final DynamicItem dynamicItem = dItem;
									IDBEvent dbEvent = new IDBEvent.Stub() {
										@Override
										public void onEvent(
												IDataBaseProcessor dbProcessor)
												throws RemoteException {

											if (dbProcessor != null) {
												boolean updateRet = dbProcessor.insertDynamic(dynamicItem);
												if (updateRet) {
													String tips = mMainScreen.getResources().getString(R.string.home_add_share_success);
													UtilFunc.getInstance().showToastTip(mMainScreen,tips);
												} else {
													String tips = mMainScreen.getResources().getString(R.string.home_add_share_failed);
													UtilFunc.getInstance().showToastTip(mMainScreen,tips);
												}
											}
										}
									};
									if(mMainScreen.getCwFacade() != null){
										try {
											mMainScreen.getCwFacade().addDBEvent(dbEvent);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					}
				}
				
			};
			if(mMainScreen.getCwFacade() != null){
				mMainScreen.getCwFacade().addHttpEvent(httpEvent);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reapplies only the parts the theme marks as changed: the bar color and the header
	 * background.
	 */
	@Override
	public void onResume() {
		ThemeResource themeResource = ThemeResource.geThemeResource(mMainScreen);
		if(themeResource.isTitleBarUpdate()){
			onColorThemeUpdate();
		}
		if(themeResource.isHomeBgUpdate()){
			onHeadViewBgUpdate();
		}
	}
	@Override
	public void onPause() {
	}
	/**
	 * Asks AvatarUtil for the partner's head bitmap (false meaning not the user's own, as in
	 * initComment) with mUpdateAvatarCallBack; the returned bitmap is not used here.
	 */
	@Override
	public void onStart() {
		try {
			AvatarUtil.getInstance().getHeadViewBmp(false, mResourceManager, mUpdateAvatarCallBack);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Guards onServiceConnected so the first load runs once per instance.
	 */
	private boolean mHasInitDynamicList = false;
	
	/**
	 * The first load needs the service facade, so it waits for this call instead of running in the
	 * constructor; later connections do nothing.
	 */
	public void onServiceConnected(){
		if(!mHasInitDynamicList){
			CwLog.d(isLog,LOGTAG, "onStart");
			initOnSnapIn();
			updateLatestDating();
			mHasInitDynamicList = true;
		}
	}
	
	@Override
	public void onStop() {
	}
	
	@Override
	public void initOnSnapIn() {//Home初始化
		mIsFirstTimeLoadLocal = true;
		loadLocalDynamicList(true);
		initTheme();//设置背景
		loadCalendarData();
		loadOnlineTime();
		if(SystemInfos.getInstance().getUserTa()!=null){
			// A stored love_count of 0, or none at all, leaves the text unchanged.
			int totalday = LocalData.getInstance().getInt("love_count",0);
			if(totalday!=0){//已经配对，在一起时间
				mHomeTaInfoTaSayingTv.setText("在一起"+totalday+"天");
			}
		}
		if(mMyRoundAvatar != null){
			mMyAvatarIv.setImageBitmap(mMyRoundAvatar);
		}
		if(mTaRoundAvatar != null){
			mTaAvatarIv.setImageBitmap(mTaRoundAvatar);
		}
	}

	/**
	 * Fetches the calendar counters off the UI thread and saves signup_count, plus love_count when
	 * present or signup_count again under love_count otherwise. initOnSnapIn reads love_count
	 * right after starting this, so it shows the value saved by an earlier fetch.
	 */
	private void loadCalendarData() {
		try {
		final ICwFacade cwFacade = mMainScreen.getCwFacade();
		if (cwFacade != null) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							if (httpConn != null) {
								String result = httpConn.getCalendarCount();
								if (result != null) {
									try {
										if (result.contains("成功")) {
											JSONObject dataNode = new JSONObject(result).getJSONObject("data");
											LocalData.getInstance().putInt("signup_count", dataNode.getInt("signup_count"));
											if(dataNode.has("love_count")){
												LocalData.getInstance().putInt("love_count", dataNode.getInt("love_count"));
											} else{
												LocalData.getInstance().putInt("love_count", dataNode.getInt("signup_count"));
											}
										}
									} catch (Exception e) {
										if (e != null) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					};
					try {
						cwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			addEvent(event);
		}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Stores my_duration and match_duration from the server when the reply carries them; absent
	 * keys keep the old stored values.
	 */
	private void loadOnlineTime(){
		try {
		final ICwFacade cwFacade = mMainScreen.getCwFacade();
		if (cwFacade != null) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)throws RemoteException {
							if(httpConn != null){
								String result = httpConn.getOnlineTime();
								CwLog.d(true, "online_time", result);
								if(result != null){
									try {
										if(result.contains("成功")){
											JSONObject dataNode = new JSONObject(result).getJSONObject("data");
											if(dataNode.has("my_duration")){
												LocalData.getInstance().putInt("my_duration", dataNode.getInt("my_duration"));
											}
											if(dataNode.has("match_duration")){
												LocalData.getInstance().putInt("match_duration", dataNode.getInt("match_duration"));
											}
										}
									} catch (Exception e) {
										if (e != null) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					};
					try {
						cwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			addEvent(event);
		}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	public void clearOnSnapOut() {
		mDynamicList.clear();
		mDynamicListAdapter.notifyDataSetChanged();
		mUrlsToDownload.clear();
		mMTEventControler.clear();
		mImageViewToDynamicMap.clear();
	}
	
	private void addEvent(IEvent event){
		mMainScreen.addEvent(event);
	}
	
	/**
	 * Builds models only from entries with a "ugcType", drops those UgcModel.jsonToUgcModel cannot
	 * build, and copies "source" when present. Returns null for a null array or on any error, so
	 * callers check for null as well as for empty.
	 */
	private List<UgcModel> jsonObjToUgcList(JSONArray jArray) {
		try {
			if(jArray != null){
				int len = jArray.length();
				List<UgcModel> list = new ArrayList<UgcModel>();
				for (int index = 0; index < len; index++) {
					JSONObject ugcobj = jArray.getJSONObject(index);
					if (ugcobj != null && ugcobj.has("ugcType")) {
						String jsonStr = ugcobj.toString();
						int ugcType = ugcobj.getInt("ugcType");
						UgcModel model = UgcModel.jsonToUgcModel(ugcType, jsonStr);
						if (model != null) {
							if(ugcobj.has("source")){
								model.source = ugcobj.getString("source");
							}
							list.add(model);
						}
					}
				}
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
		
	/**
	 * Inserts the server page into the database, then refreshes mMaxId from it so
	 * loadServerDynamicCount sends the new highest id, and ends the header refresh on the UI
	 * thread. A null list does nothing.
	 */
	private void saveDynamicItemListToDb(final List<DynamicItem> resultList){
		if (resultList != null) {
			try {
				IDBEvent dbEvent = new IDBEvent.Stub() {
					@Override
					public void onEvent(IDataBaseProcessor dbProcessor)
							throws RemoteException {
						if (dbProcessor != null) {
							dbProcessor.insertDynamicList(resultList);
							mMaxId = dbProcessor.getMaxDynamicId();
							if (mHomeHandler != null) {
								mHomeHandler.post(new Runnable() {
									@Override
									public void run() {
										mDynamicListView.onHeadRefreshComplete();
									}
								});
							}
						}
					}
				};

				try {
					mMainScreen.getCwFacade().addDBEvent(dbEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
	
	/**
	 * Asks the server with mMaxId and, when the reply's length is non-zero, stores it in
	 * mNewDynamicNum and shows the banner on the UI thread. Each call schedules the next one 120 s
	 * later while the activity is not finishing; a null facade stops the cycle.
	 */
	private void loadServerDynamicCount(){
		final ICwFacade cwFacade = mMainScreen.getCwFacade();
		if (cwFacade != null) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
							if (httpConn != null) {
								String result = httpConn.getUgcById(mMaxId, 0);
								if (result != null) {
									try {
										if (result.contains("成功")) {
											JSONObject dataNode = new JSONObject(result).optJSONObject("data");
											if (dataNode != null) {
												final int countInt = dataNode.optInt("length");
												if (countInt != 0) {
													mNewDynamicNum = countInt;
													mHomeHandler.post(new Runnable() {
														@Override
														public void run() {
															CwLog.d(true,"Home","setNewDynamicCount: "+countInt);
															setNewDynamicCount(countInt);
														}
													});
												}
											}
										}
									} catch (Exception e) {
										if (e != null) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					};
					try {
						cwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			addEvent(event);
			mHomeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mMainScreen != null && !mMainScreen.isFinishing()){
						loadServerDynamicCount();
					}
				}
			}, 120*1000);
		}
	}
	
	/**
	 * Shows the count banner; a tap hides it, scrolls to the top, sets the header state and calls
	 * onHeadRefresh on the list view.
	 */
	private void setNewDynamicCount(int count){
		try {
			mNewDynamicCount.setText(count+" "+mMainScreen.getResources().getString(R.string.home_new_activity_alert));
			mNewDynamicCount.setVisibility(View.VISIBLE);
			mNewDynamicCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closePanel();
					
					mDynamicListView.setHeadStatus(2);
					mDynamicListView.changeHeaderViewByState();
					mDynamicListView.scrollTo(0, 0);
					mDynamicListView.invalidate();
					mDynamicListView.onHeadRefresh();
					
					mNewDynamicCount.setVisibility(View.GONE);
				}});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Fetches one page of ONE_PAGE_SIZE items together with the user records, the partner's mood
	 * and the latest date. flag 0 means success; any other flag with a msg shows that in a toast.
	 * The page replaces the visible rows on the UI thread and is saved to the database, and once
	 * the connection exists the header refresh is ended whatever the outcome.
	 */
	private void loadServerDynamicData(){
		final ICwFacade cwFacade = mMainScreen.getCwFacade();
		if (cwFacade != null) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
							if (httpConn != null) {
								String result = httpConn.refreshHome(ONE_PAGE_SIZE);
								// The new-item count is reset as soon as a refresh is attempted,
								// before the reply is checked.
								mNewDynamicNum = 0;
								if (result != null) {
									try {
										JSONObject jObject = new JSONObject(result);
										if (jObject != null) {
											int flag = jObject.getInt("flag");
											if (flag == 0) {
												if(jObject.has("data")){
													JSONObject data = jObject.getJSONObject("data");
													if(data != null){
														if(data.has("ugc")){
															JSONArray ugcJa = data.getJSONArray("ugc");
															List<UgcModel> ugcList = jsonObjToUgcList(ugcJa);
															if(ugcList != null && ugcList.size() > 0){
																final List<DynamicItem> dynamicItemList = new ArrayList<DynamicItem>();
																
																for (UgcModel model : ugcList) {
																	DynamicItem dynamicItem = new DynamicItem();
																	model.toDynamicItem(dynamicItem);
																		dynamicItemList.add(dynamicItem);
																}
																mHomeHandler.post(new Runnable() {
																	@Override
																	public void run() {
																		mDynamicList.clear();
																		mDynamicList.addAll(dynamicItemList);
																		mDynamicListAdapter.notifyDataSetChanged();
																	}
																});
																saveDynamicItemListToDb(dynamicItemList);
															}
														}
														// mUser is the partner's record: it is saved under
														// the partner keys and the partner avatar is redrawn
														// on the UI thread; user is the own record.
														if(data.has("mUser")){
															JSONObject taUser = data.getJSONObject("mUser");
															mLocalData.putString(Constants.KEY_USER_TA, taUser.toString());
															mLocalData.putLong(Constants.KEY_TA_ID,taUser.getLong("uid"));
															SystemInfos.getInstance().setUserTa(taUser.toString());
															mHomeHandler.post(new Runnable() {
																@Override
																public void run() {
																	setTaAvatarView(mTaAvatarIv);
																}
															});
														}
														if(data.has("user")){
															JSONObject user = data.getJSONObject("user");
															mLocalData.putString(Constants.KEY_USER_ME, user.toString());
															mLocalData.putLong(Constants.KEY_MY_ID,user.getLong("uid"));
															SystemInfos.getInstance().setUserMe(user.toString());
														} 
														if(data.has("mood")){
															String mood = data.getString("mood");
															SystemInfos.getInstance().setTaSaying(mood);
														}
														// The date node is stored as JSON and, when it
														// parses to a DateModel, becomes the latest dating
														// that updateLatestDating shows.
														if(data.has("date")){
															JSONObject date = data.getJSONObject("date");
															if(date != null){
																String json = date.toString();
																mLocalData.putString(Constants.KEY_LATEST_DATING,json);
																UgcModel dateModel = UgcModel.jsonToUgcModel(date.getInt("ugcType"), json);
																if(dateModel != null && dateModel instanceof DateModel){
																	SystemInfos.getInstance().setLatestDating((DateModel)dateModel);
																	updateLatestDating();
																}
															}
														}
													}
												}
											} else {
												if(jObject.has("msg")){
													String msg = jObject.getString("msg");
													UtilFunc.getInstance().showToastTip(mMainScreen,"faild:"+msg);
												}
											}
										}
									} catch (JSONException e) {
										if (e != null) {
											e.printStackTrace();
										}
									}
								}
								
								mHomeHandler.post(new Runnable() {
									@Override
									public void run() {
										mDynamicListView.onHeadRefreshComplete();
									}
								});
							}
						}
					};
					try {
						cwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			addEvent(event);
		}
	}
	
	/**
	 * needReset true reads the newest page, starting at Long.MAX_VALUE, and replaces the rows;
	 * false reads the page below the last loaded row, so a last row id of 120 gives a start id of
	 * 119. When the database's highest id is 1, the list is treated as empty and a header refresh
	 * is started instead, with no message sent.
	 */
	private void loadLocalDynamicList(final boolean needReset){
		IEvent event = new IEvent() {
			@Override
			public void process() {
				ICwFacade facade = mMainScreen.getCwFacade();
				if (facade != null) {
					IDBEvent dbEvent = new IDBEvent.Stub() {
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							if (dbProcessor != null) {
								Long tempId = Long.MAX_VALUE;
								if (needReset == false) {
									if(mDynamicList != null && mDynamicList.size() > 0){
										tempId = mDynamicList.get(mDynamicList.size()-1).getDynamicId()-1;
									}
								}
								mMaxId = dbProcessor.getMaxDynamicId();//为了第一次加载数据
								if(mMaxId == 1){
									mHomeHandler.post(new Runnable() {
										@Override
										public void run() {
											mDynamicListView.setHeadStatus(2);
											mDynamicListView.changeHeaderViewByState();
											mDynamicListView.scrollTo(0, 0);
											mDynamicListView.invalidate();
											mDynamicListView.onHeadRefresh();
											mNewDynamicCount.setVisibility(View.GONE);
										}
									});
								}else{
									List<DynamicItem> list = dbProcessor.readDynamicItems(tempId, ONE_PAGE_SIZE, "");
									if(list != null && list.size()>0){
										for(int i=0;i<list.size();i++){
											DynamicItem item = list.get(i);
											if(item.getDynamicType().equals("type_letter") && 
													(item.getState()&0x20) == 0x20){
													list.remove(i);
													i--;
											}
										}
									}
									// arg1 = 1 only when the processor reports more items and this
									// page has some, which lets the footer offer another load.
									Message msg = mHomeHandler.obtainMessage();
									msg.obj = list;
									if(dbProcessor.hasMoreDynamic() && (list != null && list.size() > 0)){
										msg.arg1 = 1;
									}else{
										msg.arg1 = 0;
									}
									if(needReset){
										msg.arg2 = 1;
									}else{
										msg.arg2 = 0;
									}
									if (needReset) {
										msg.what = HANDLE_ADD_DYNAMIC_LIST_FRONT;
									} else {
										msg.what = HANDLE_ADD_DYNAMIC_LIST_BEHIND;
									}
									msg.sendToTarget();
								}
							}
						}
					};
					try {
						facade.addDBEvent(dbEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		addEvent(event);
	}
	
	/**
	 * Shared by all rows: passed to SmartImageView while flinging and bound when the list comes to
	 * rest.
	 */
	private DeferredBinder mBinder = new DeferredBinder();
	
	private UpdateAvatarCallBack mUpdateAvatarCallBack = new UpdateAvatarCallBack();
	
	/**
	 * Passed to AvatarUtil in onStart and for comment avatars; it reads obj as a Boolean result.
	 */
	public class UpdateAvatarCallBack extends AvatarCallBack{
		@Override
		public void onPostExe(Object obj) {
			Boolean result = (Boolean)obj;
			if(result){
				if(mHomeHandler!=null && !UtilFuncs.isStrNullOrEmpty(getmId())){
					if(!AvatarUtil.needUpdateAvatar(getmId())){
						mHomeHandler.post(new Runnable(){
							@Override
							public void run() {
							}});
					}
				}
			}
		}
	}
	/**
	 * A header refresh loads the newest page from the server.
	 */
	private IOnRefreshListener mOnHeadRefreshListener = new IOnRefreshListener() {
		@Override
		public void onRefresh() {//点击刷新时调用
			loadServerDynamicData();
		}};
		
	/**
	 * A footer refresh appends the next page from the local database.
	 */
	private IOnRefreshListener mFootRefreshListener = new IOnRefreshListener() {
		@Override
		public void onRefresh() {
			//加载更多
			loadLocalDynamicList(false);
		}
	};
	
	/**
	 * Called first in most click handlers so the animated control area is closed before another
	 * action; failures are only logged.
	 */
	private void closePanel(){
		try {
			mHomeControlAnimArea.close();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Public entry that opens the photo chooser in share mode.
	 */
	public void openAddPhoto(){
		try {
		    showGetPhotoPopUpWindow(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Works only with a network connection: tells the server the letter was opened and, when the
	 * reply contains the marker text, writes the letter item back to the database with
	 * insertDynamicList.
	 */
	private void setLetterOpen(final String gid, final DynamicItem letter) {
		try {
			if(UtilFuncs.checkNetWorkStatus(mMainScreen)){
				IHttpEvent httpEvent = new IHttpEvent.Stub() {
					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						Log.i("lgs","resultgid========================================="+gid);
						String result = httpConn.setLetterOpened(gid);
						Log.i("lgs", "resultresult================================="+result);
						if(result != null&& result.contains("成功")){
							try {
								IDBEvent updateLetterEvent = new IDBEvent.Stub() {
									@Override
									public void onEvent(
											IDataBaseProcessor dbProcessor)
											throws RemoteException {
										ArrayList<DynamicItem> temp = new ArrayList<DynamicItem>();
										temp.add(letter);
										dbProcessor.insertDynamicList(temp);
									}};
								try {
									mMainScreen.getCwFacade().addDBEvent(updateLetterEvent);
								} catch (Exception e) {
									CwLog.e(e);
								}
								} catch (Exception e) {
									CwLog.e(e);
								}
							}
						}
				};
					try {
						mMainScreen.getCwFacade().addHttpEvent(httpEvent);
					} catch (Exception e) {
						CwLog.e(e);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when the page info reports status 1; otherwise shows a dialog that back cannot
	 * cancel and returns true. An exception returns false.
	 */
	public boolean isSingleState(){
		try {
			if(SystemInfos.getInstance().getPageInfo()!=null && SystemInfos.getInstance().getPageInfo().getStatus() == 1){
				return false;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainScreen);
			builder.setCancelable(false).setPositiveButton(mMainScreen.getResources().getString(R.string.home_1), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			builder.setMessage(mMainScreen.getResources().getString(R.string.home_2));
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		} catch(Exception ex ) {
			CwLog.e(ex);
		}
		return false;
	}
	
	/**
	 * Queues an XMPP event; the chat adapter sends the request and a toast confirms it, both
	 * skipped when the adapter is null.
	 */
	private void sendRequestForState(){
		try {
			if (mMainScreen.getCwFacade() != null) {
				IXmppEvent event = new IXmppEvent.Stub() {
					@Override
					public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
						IChatAdapter mChat = xmppConn.getChatAdapter();
						if (mChat != null) {
							mChat.sendRequestForState();
							Toast.makeText(mMainScreen, "已经发出请求要求对方汇报状态", Toast.LENGTH_LONG).show();
						}
					}
				};
				mMainScreen.getCwFacade().addXmppEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Sets CwService.isCalling before queueing, so the next showCallPopUpWindow offers cancelling
	 * even before the send has run.
	 */
	private void sendCallRequest(){
		try {
			CwService.isCalling=true;
			if (mMainScreen.getCwFacade() != null) {
				IXmppEvent event = new IXmppEvent.Stub() {
					@Override
					public void onEvent(ICwXmppConnection xmppConn)
							throws RemoteException {
						IChatAdapter mChat = xmppConn.getChatAdapter();
						if (mChat != null) {
							mChat.sendCallRequest(0);
						}
					}
				};
				mMainScreen.getCwFacade().addXmppEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Queues the location command for the chat adapter; a failure inside the callback is logged
	 * there and not passed back.
	 */
	private void sendStartLocation(){
		try {
			IXmppEvent event = new IXmppEvent.Stub() {
				@Override
				public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
					try {
							xmppConn.getChatAdapter().sendLocationCommand(true, true);
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			};
			if(mMainScreen != null){
				mMainScreen.getCwFacade().addXmppEvent(event);
			}else{
				CwLog.d(true,LOGTAG,"map.onstop: mCwFacade == null");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Deletes locally and on the server as two separate queued events; the database callback
	 * reloads the list from the top after its delete, and the server reply is only logged.
	 */
	private void deleteDynamicItem(final long id){
		try {
			IDBEvent dbEvent = new IDBEvent.Stub() {
				@Override
				public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
					dbProcessor.deleteDynamicItem(id);
					loadLocalDynamicList(true);
				}
			};
			if(mMainScreen.getCwFacade() != null){
				mMainScreen.getCwFacade().addDBEvent(dbEvent);
			}
			
			IHttpEvent httpEvent = new IHttpEvent.Stub() {
				@Override
				public void onEvent(ICwHttpConnection httpConn)
						throws RemoteException {
					if (httpConn != null) {
						String result = httpConn.deleteDynamic(id);
						CwLog.d(true, "[deleteDynamic]", result);
					}
				}
			};
			if(mMainScreen.getCwFacade() != null){
				mMainScreen.getCwFacade().addHttpEvent(httpEvent);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	//将图片裁剪为圆形
	public static Bitmap getRoundedCornerBitmap(Bitmap sourceBitmap){
        // Makes a target 10 px smaller on each axis, clips it to a circle of diameter min(w, h)
        // centered at ((w - 1) / 2, (h - 1) / 2), and scales the whole source into it. Example: a
        // 110 by 110 source gives 100 by 100 with center 49.5 and radius 50. A null source, or one
        // 10 px or smaller, throws inside the try and yields null.
        Bitmap mBitmap = null;
		try {
			int w = sourceBitmap.getWidth() - 10;
			int h = sourceBitmap.getHeight() - 10;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(mBitmap);
	        Path path = new Path();
	        path.addCircle((w - 1) / 2f, (h - 1) / 2f, Math.min(w, h) / 2f,
	                Path.Direction.CCW);
	        canvas.clipPath(path);
	        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, w,
					h), null);
		} catch (Exception e) {
			CwLog.e(e);
			mBitmap = null;
		}
        return mBitmap;
    }
	
	/**
	 * Queues an HTTP IOSPush call carrying the alert text; nothing is sent without a facade or
	 * connection.
	 */
	private void sendIosPush(final String alert){
		try {
			if(mMainScreen.getCwFacade() != null){
				IHttpEvent httpEvent = new IHttpEvent.Stub() {
					@Override
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
						if(httpConn!=null){
							httpConn.IOSPush(alert);
						}
					}
				};
				try {
					mMainScreen.getCwFacade().addHttpEvent(httpEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			CwLog.e(e,LOGTAG,"sendCwMessage");
		}
	}

}
