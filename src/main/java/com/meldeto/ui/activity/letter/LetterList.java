/*
 * Drives the letter list page: it shows DynamicItem letters from the local database in a
 * pull-to-refresh list, fetches newer letters from the server, and lets the user open, mark as
 * opened, create and delete letters. Work is queued as IDBEvent and IHttpEvent callbacks on the
 * facade obtained in initOnSnapIn. Every result comes back to the views through mHandler, which
 * runs on the main looper and is the only place the shown code adds loaded pages to the list. A
 * server refresh inserts the fetched letters into the database and then reloads the first local
 * page, so rows always come from database reads. The constructor must run before initOnSnapIn, and
 * destroy ends the page by unregistering its broadcast receiver.
 */
package com.meldeto.ui.activity.letter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.model.ugc.ApiResult;
import com.meldeto.model.ugc.LoveLetterModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.IPage;
import com.meldeto.ui.WorkSpace;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.CwLog;
import com.meldeto.util.GsonWithTime;
import com.meldeto.util.UtilFuncs;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LetterList implements IPage{
	private final boolean isLog = true;
	private final String LOGTAG = "[LetterList]" ;
	
	/**
	 * Number of rows read from the database per local page; the server request in
	 * loadServerLetters asks for 50 as well, but as a literal.
	 */
	public static final int LETTER_PAGE_SIZE = 50 ;
	public static final String KEY_LETTER_MAX_GID = "letter_max_gid" ;
	
	private final int REQUEST_CODE_CREATE = 0 ;
	private final int REQUEST_CODE_QUERY  = 1 ;
	/**
	 * Delete mode switch. While it is true every row shows its delete button and the new button
	 * shows the check icon. A long press toggles it, and the new button or a delete click turns it
	 * off.
	 */
	private boolean mItemDeleteFlag       = false ; ///////删除图片用
	
	
	private MainScreen mParentCtx   ;
	private WorkSpace mLetterSpace  ;
	private RelativeLayout mRoot    ;                   /////背景
	private RelativeLayout mTitleBar;				////////标题
	private ImageView mNewTv       ;
	private ImageView mMenuBtn   ; 
	private RelativeLayout mToastRl ;
	private TextView mToastTv  ; 	
	private PullRefreshListView mLetterListView  ;
	/**
	 * Backing list of the adapter. Pages are added only in updateDataSource, and the entry at
	 * index 0 supplies the bound for the next server request.
	 */
	private List<DynamicItem> mLetterList	;
	
	private LayoutInflater mInflater ;
	
	private LetterListAdapter mLetterListAdapter ; ////配置器
	
	private final int FLAG_DIALOG = 1000 ;
	/**
	 * Message codes for mHandler. Code 0 and DO_FIX_DATA share one case that ends a load; the
	 * others route load results, toasts and delete steps back to the main looper.
	 */
	private final int LOAD_LOCAL_LETTER_ADD_TOP     = 10010 ; 
		////重置载入数据
	private final int LOAD_LOCAL_LETTER_ADD_BOTTOM  = 10020 ;
		//// 追加载入数据
	private final int COMPLETE_HEAD		= 10030;
	private final int REFRESH_DATASOURCE = 10040 ;
	private final int DELETE_REMOTE_LETTER = 10050 ;
	private final int DELETE_LOCAL_LETTER = 10060 ;
	private final int DO_FIX_DATA		= 10070;
	private final int CHECK_SERVER = 10080;
	
	/** 接口事件  **/
	private ICwFacade mCwFacade ;  
	private IDBEvent mInsertLettersEvent ; 
	private IDBEvent mLoadLocalLetterEvent ;
	private IHttpEvent mLoadServerLetterEvent ;
	private LocalData mLocalData ;
	/**
	 * Created on the first registerBroadCast and reused every time the page is shown again.
	 */
	HandlerQueryOrCreate mHandlerQueryOrCreate; 
	
	/** 回调接口 **/
	private IOnRefreshListener refreshListener ;
	private IOnRefreshListener footerRefreshListener;
	private Handler mHandler ;
	
	private DynamicItem mStartItem, mEndItem ;
	private boolean mFixModel = false ;
	
	private LayoutSettings mLayoutSetting ; ///构造LayoutSettings实例化
	private int mScreenH ;
	private Bitmap mBgBmp ; 
	private int mBarColor ;
	private int mBarTextColor ;
	ThemeResource mThemeResource ;
	
	/**
	 * Builds the page in a fixed order. The handler comes first because initUI and the load paths
	 * post to it, and initUI must run before configTheme, which paints mTitleBar. Any exception is
	 * logged and leaves the page partly built.
	 */
	public LetterList(WorkSpace letterSpace,MainScreen parentCtx) {////////////构造函数
		try {
			 mLetterSpace = letterSpace ; ////////////mLetterSpace初始化
			 mParentCtx = parentCtx ;	   ///////mParentCtx初始化
			 mLocalData = LocalData.getLocalData(mParentCtx) ;////////mLocalData初始化
			 mLetterList = new ArrayList<DynamicItem>();	//////mLetterList初始化
			 
			 // Screen height in pixels; rows later size themselves from a sixth of it.
			 mScreenH   = mParentCtx.getWindowManager().getDefaultDisplay().getHeight() ;
			 mThemeResource = ThemeResource.geThemeResource(mParentCtx);	///主題的支持
			 mLayoutSetting = LayoutSettings.getInstance(mParentCtx); 	
			 // Bound to the main looper so database and HTTP callbacks can hand results to the
			 // views through sendMsg and post.
			 mHandler = new Handler(mParentCtx.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what) {
					// A finished load. It ends the footer spinner, then either shows the footer
					// with the refresh text when the list is empty or asks the database whether
					// more letters exist, and finally redraws the rows.
					case DO_FIX_DATA:
					case 0:
							mLetterListView.onFooterRefreshComplete(true) ;
							if(mLetterList == null || mLetterList.size() == 0) {
								mLetterListView.setShowFooterView(true, footerRefreshListener);
								mLetterListView.setFootText(mParentCtx
										.getString(R.string.album_refresh_list));
								} else {
								checkHasMoreLetterData();
							}
							notifyLetterListChanged() ; 
							break ;
					case FLAG_DIALOG:
							if(msg.obj != null) {
								showMyToast(msg.obj.toString()); //messageBox
							}
							break ;	
					// A freshly read page. updateDataSource puts it at the top for a reset load or
					// at the bottom for a next-page load.
					case LOAD_LOCAL_LETTER_ADD_TOP:
							mLetterListView.onFooterRefreshComplete(true) ;
							if(msg.obj != null) {
								updateDataSource(msg, true) ; 
							}
							break ;
					case LOAD_LOCAL_LETTER_ADD_BOTTOM:
							mLetterListView.onFooterRefreshComplete(true) ;
							if(msg.obj != null) {
								updateDataSource(msg, false) ;
							}
							break; 
					// loadServerLetters sends this on every path, failures included, so the
					// pull-down header always stops.
					case COMPLETE_HEAD:
						
						if(msg.obj != null) {
							String message = (String) msg.obj ;
							showMyToast(message);
						}
						///加载服务器数据更新完成后，新添加数据显示
						lisViewHeadComplete();
						break;
					// A local delete succeeded: show the message and reload the first page from
					// the database.
					case REFRESH_DATASOURCE:
						if(msg.obj != null) {
							showMyToast(msg.obj.toString());
						}
						loadLocalLetters(true);
						break;
					// Queued from DeleteButtonListener so the remote delete starts from the
					// handler.
					case DELETE_REMOTE_LETTER:
						if(msg.obj != null) {
							DynamicItem itemRemove = (DynamicItem) msg.obj;
							deleteRemoteLetter(itemRemove);
						}
						break;
					case DELETE_LOCAL_LETTER:
						if(msg.obj != null) {
							DynamicItem itemRemove = (DynamicItem) msg.obj;
							deleteLocalLetter(itemRemove.getDynamicId());
						}
						break;
					}
				}
								
			// Asks the database whether letters beyond those loaded exist, then shows or hides the
			// footer loader on the main looper to match.
			private void checkHasMoreLetterData() {
				IDBEvent dbEvent = new IDBEvent.Stub()   {
					public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
						final boolean isShow = dbProcessor.checkHasMoreLetterData();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mLetterListView.setShowFooterView(isShow, footerRefreshListener);
							}
						});
					};
				}; 
				 try {
					 mCwFacade.addDBEvent(dbEvent);
				 } catch (Exception e) {
					CwLog.e(e);	
				 }
			}
			// Removes one letter from the database by id. Success reloads the list through
			// REFRESH_DATASOURCE; failure shows an error toast.
			private void deleteLocalLetter(final long letterId) {
				IDBEvent dbEvent = new IDBEvent.Stub()  {
					@Override
					public void onEvent(IDataBaseProcessor dbProcessor)
							throws RemoteException {
						if(dbProcessor.deleteDynamicItem(letterId)) {
							sendMsg(	REFRESH_DATASOURCE, mParentCtx.getString(R.string.letter_delete));
						} else {
							sendMsg(FLAG_DIALOG, mParentCtx.getString(R.string.letter_error_delete));
						}	
					}
				};
				try {
					mCwFacade.addDBEvent(dbEvent) ;
				}catch (Exception e ) {
					CwLog.e(e);
				}
			}
			// Deletes a letter on the server first. Only when the reply contains the literal
			// checked below does it delete the local row and drop the item from mLetterList, so a
			// failed server call leaves both stores as they were.
			private void deleteRemoteLetter(final DynamicItem item) {
				IHttpEvent httpEvent = new IHttpEvent.Stub() {				
					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						
						long letterId = item.getDynamicId();
						Log.i("lgs", "letterId=============================" + letterId);
						String deletRet = httpConn.deleteUgc(letterId);
						Log.i("lgs", "letterId2222222=============================" + letterId);
						if(deletRet != null && deletRet.contains("成功")) {
							deleteLocalLetter(letterId);
							mHandler.post(new Runnable() {
								public void run() {
									// Removed by reference, so this is the exact DynamicItem the
									// delete button held. The REFRESH_DATASOURCE reload queued by
									// deleteLocalLetter rebuilds the list as well.
									mLetterList.remove(item);
									mLetterListAdapter.notifyDataSetChanged();
								}
							});
						}			
					}
				};
				try {
					mCwFacade.addHttpEvent(httpEvent);
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
			
			
			// Adds a page read by loadLocalLetters. With a reset, the page goes to index 0 of a
			// list that the earlier posted clear emptied; otherwise it is appended. Message 0 is
			// sent even for an empty page, so the footer state is always settled.
			private void updateDataSource(Message msg, boolean isAddTop) {
				List<DynamicItem> items = (List<DynamicItem>) msg.obj;
				if (items != null && items.size() > 0) { // 显示加载内容
					if (isAddTop) { // 重置数据源
						mLetterList.addAll(0, items);
					} else { // 附加数据源
						mLetterList.addAll(items);
					}
					mLetterListAdapter.notifyDataSetChanged();
				}
					sendMsg(0, null); // 完成
				}
			};
			
			///handle 针对数据的增删改，通过线程发送给主线程
			initUI() ;
			initDBEvent() ;
			configPage() ; ///////对页面进行配制
			configTheme() ;
			initCallBack() ;
		} catch (Exception e) {
			CwLog.e(e);	
		}	
	}

	private void initDBEvent() {
	}
	
	
	/**  
	 *  设置是否已经浏览
	 *  gid为DynamicItem的ID
	 * **/
	private void setLetterOpen(final String gid, final DynamicItem letter) 
	{
		// Runs only with a network connection. Without one, the state the click changed in memory
		// stays, but nothing is sent or stored. Once the server reply contains the checked
		// literal, the same DynamicItem object, already carrying its new state, is written back
		// through insertDynamicList as a one-element list.
		try {
			if (UtilFuncs.checkNetWorkStatus(mParentCtx)) {
				IHttpEvent httpEvent = new IHttpEvent.Stub() {
	
					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {

						Log.i("lgs", "resultgid=========================================" + gid);
						String result = httpConn.setLetterOpened(gid);
						Log.i("lgs", "resultresult=================================" + result);
						if (result != null && result.contains("成功")) {
							try {
								IDBEvent updateLetterEvent = new IDBEvent.Stub() {

									@Override
									public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
										ArrayList<DynamicItem> temp = new ArrayList<DynamicItem>();
										temp.add(letter);
										dbProcessor.insertDynamicList(temp);
									}
								};
								try {
									mCwFacade.addDBEvent(updateLetterEvent);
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
					mCwFacade.addHttpEvent(httpEvent);
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCallBack() {
	}
	
	/**
	 * Reads both title bar colors from the theme, but only the background color is applied here.
	 * Needs mTitleBar from initUI.
	 */
	private void configTheme() { ////////主题
		try {
			mBarColor      = mParentCtx.getResources().getColor(mThemeResource.getTitleBarColorId()) ;
			mBarTextColor  = mParentCtx.getResources().getColor(mThemeResource.getTitleBarTextColorId()) ;
			mTitleBar.setBackgroundColor(mBarColor) ;
			
		} catch (Exception e) {
			CwLog.e(e) ;
		}
		
	}
	/**
	 * Loads the letter background from the theme's file path when that file exists. It keeps the
	 * bitmap in mBgBmp so clearOnSnapOut and onResume can recycle it. A missing file leaves the
	 * current background in place.
	 */
	private void initBg() { //////背景image
		try {
			String bgFile = ThemeResource.geThemeResource(mParentCtx).getLetterBgFilePath() ;
			File file = new File(bgFile) ;
			if(file.exists()) {
				mBgBmp = mParentCtx.getResourceManager().getBitmapByFile(file, 1) ;
				mRoot.setBackgroundDrawable(new BitmapDrawable(mBgBmp)) ;
				mRoot.invalidate() ;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		
	}
	
	
	private void configPage() {
		mLayoutSetting.computeByScaleWidth(20) ; 
	}
	
	/**
	 * Entry point when the page is shown. The facade must be fetched before the two loads, because
	 * both queue events on it. The local reset shows what the database already holds, and the
	 * server load then inserts newer letters and triggers a second reset.
	 */
	public void initOnSnapIn() {//// IPage
		try {
			registerBroadCast() ;
			mCwFacade = mParentCtx.getCwFacade() ;
			loadLocalLetters(true) ;
			loadServerLetters();
			initBg() ;
		} catch (Exception e) {
			CwLog.e(e) ;
		}
	}
	
	private void registerBroadCast() {
		if(mHandlerQueryOrCreate == null) {
			mHandlerQueryOrCreate = new HandlerQueryOrCreate() ;////////新建监听对象
		}
		IntentFilter intentfilter = new IntentFilter("letter_receiver") ;
		// Registers the same receiver instance for the letter_receiver action each time the page
		// is shown.
		mParentCtx.registerReceiver(mHandlerQueryOrCreate, intentfilter);
	}
	
	private void unRegisterBroadCast(){
		if(mHandlerQueryOrCreate != null) {
			mParentCtx.unregisterReceiver(mHandlerQueryOrCreate); ////取消广播服务
		}
	}

	
	/**
	 * Frees what the shown page holds. It empties the list and redraws, and it detaches the
	 * background before recycling the bitmap so the root no longer draws it.
	 */
	public void clearOnSnapOut() { /////就当析构吧（实现IPage中的方法）
		try {
			if(mLetterList != null) {
				mLetterList.clear() ;
				notifyLetterListChanged() ;
			}
			if(mBgBmp != null) {
				mRoot.setBackgroundDrawable(null) ;
				mParentCtx.getResourceManager().recycleBitmap(mBgBmp);
				mBgBmp = null ;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	
	/**
	 * Unregisters the receiver and drops the workspace and screen references. After this, any
	 * method that reaches mParentCtx or mLetterSpace cannot work, so this call must come last.
	 */
	public void destroy() { /////destroy动作（实现IPage中的方法）
		try {
			unRegisterBroadCast() ;
			mLetterSpace = null ;
			mParentCtx   = null ;
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	
	private void initUI() {
		try {
			mRoot = (RelativeLayout)mLetterSpace.findViewById(R.id.letter_page_root) ;
			mTitleBar =  (RelativeLayout)mLetterSpace.findViewById(R.id.letter_content_zone1) ;
			mMenuBtn   = (ImageView)mLetterSpace.findViewById(R.id.letter_menu_btn) ;
			mMenuBtn.setOnClickListener(mOnClickListener) ;
			
			mNewTv     = (ImageView)mLetterSpace.findViewById(R.id.letter_new_btn) ;
			mNewTv.setOnClickListener(mOnClickListener); 
			mToastTv  = (TextView)mLetterSpace.findViewById(R.id.letter_list_view_toast_msg_tv) ;
			mToastRl  = (RelativeLayout)mLetterSpace.findViewById(R.id.letter_list_view_toast_rl) ;
			mLetterListView = (PullRefreshListView)mLetterSpace.findViewById(R.id.letter_list_view) ;
			
			mLetterListView.setLongClickable(true);   //////////////longclick事件
			mNewTv.setFocusable(true);
			mNewTv.requestFocus();
			
			// Pull-down refresh fetches newer letters from the server.
			refreshListener  = new IOnRefreshListener() {////////////////设置监听器
				public void onRefresh() {
					loadServerLetters();
				}
			};
			mLetterListView.setOnRefreshListener(refreshListener);
			
			////footerRefresh监听器
			footerRefreshListener = new IOnRefreshListener() {
				// Footer refresh loads the next older page from the database without a reset.
				public void onRefresh() {
					loadLocalLetters(false);
				}
			};
			
			mLetterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A long press only toggles delete mode for the whole list; the pressed
					// position is not used.
					mItemDeleteFlag = !mItemDeleteFlag;
					if(mItemDeleteFlag) {
						mNewTv.setImageResource(R.drawable.setting_theme_check);
					} else {
						mNewTv.setImageResource(R.drawable.album_main_add_selector);
					}
					notifyLetterListChanged();
					
					//震动
					Vibrator vb = (Vibrator) mParentCtx.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern of no delay then a 100 ms vibration; -1 means it does not repeat.
					vb.vibrate(new long[] {0,100},-1);
					
					return true;
				}
				
				
			});
			
			mLetterListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// When snapCurrentSpaceInOnClick(2) returns true, the host consumes the tap
					// and no letter opens.
					boolean isInSpace = mParentCtx.snapCurrentSpaceInOnClick(2);
					if (!isInSpace) {
						// Positions are one ahead of list indexes. With three letters, positions 1
						// to 3 map to indexes 0 to 2, and position 0 or anything past the size is
						// ignored.
						if(mLetterList != null && position >= 1 && position <=  mLetterList.size())
						{						
							if (position - 1 < mLetterList.size() && position - 1 >= 0) {
								DynamicItem letter = mLetterList.get(position - 1);
								showLetter(letter);
								// Only received letters not yet read are marked. State bit 0x40 is
								// set in memory, setLetterOpen reports it to the server and
								// persists it, and the row redraws.
								if (!letter.isRead() && letter.isReceive())
								{
									// 标记为已读
									mLetterList.get(position - 1).setState(
											mLetterList.get(position - 1).getState() | 0x40);
									setLetterOpen(letter.getDynamicId()+"",
											mLetterList.get(position - 1));
									notifyLetterListChanged();
								}
							}
						}								
					}
				}
				private void replyloveletter(String content, int position) {
				}
				
				private void showLetter(DynamicItem letter) {
					Intent intent = new Intent();
					intent.setClass(mParentCtx, LetterContent.class);
					// The letter travels as an Intent extra, so DynamicItem must be Parcelable or
					// Serializable for this overload to compile. Request code 23 is shared with
					// onNewBtnClick.
					intent.putExtra("letter", letter);
					intent.putExtra("isCreate", false);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mParentCtx.startActivityForResult(intent, 23);
				}			
			});
			
			// The footer starts visible so the first footer refresh can load more; message 0 later
			// decides whether it stays.
			mLetterListView.setShowFooterView(true, footerRefreshListener);  //////////显示listView的footView
			mLetterListAdapter = new LetterListAdapter() ;
			mLetterListView.setAdapter(mLetterListAdapter);////////////给配置器
			mInflater = mParentCtx.getLayoutInflater() ;

		} catch (Exception e) {
			CwLog.e(e); 
		}
	}
	
	/**
	 * Reads one page of letters of type "type_letter" from the database. A reset uses
	 * Long.MAX_VALUE as the start id, clears the list and sends LOAD_LOCAL_LETTER_ADD_TOP.
	 * Otherwise it starts one below the last loaded id and sends LOAD_LOCAL_LETTER_ADD_BOTTOM. An
	 * empty page hands over to checkHasMoreGroup instead.
	 */
	public void loadLocalLetters(final boolean needReset) { //////////加载本地数据
		// The paging start is read on the calling thread, before the event is queued.
		long lastGid = Long.MAX_VALUE;
		if (!needReset && mLetterList != null && mLetterList.size() > 0) {
			// Example: if the last row has id 1200, the next page starts at 1199.
			lastGid = mLetterList.get(mLetterList.size() - 1).getDynamicId() - 1;
		}
		final long pageStartGid = lastGid;
		mLoadLocalLetterEvent = new IDBEvent.Stub() {
			@Override
			public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
				long startGid = Long.MAX_VALUE;
				int what = LOAD_LOCAL_LETTER_ADD_BOTTOM;
				if (needReset) {
					if (mLetterList != null) {
						// The list is emptied on the main thread, where the ListView reads it,
						// before LOAD_LOCAL_LETTER_ADD_TOP inserts the page at index 0.
						mHandler.post(new Runnable() {
							public void run() {
								mLetterList.clear();     ////////数据清空
								mLetterListAdapter.notifyDataSetChanged();
							}
						});
					}
					what = LOAD_LOCAL_LETTER_ADD_TOP;
				} else {
					startGid = pageStartGid;
				}

				List<DynamicItem> items = dbProcessor.readDynamicItems(startGid, LetterList.LETTER_PAGE_SIZE, "type_letter");
				if (items != null && items.size() > 0) {
					Message msg = mHandler.obtainMessage(what, items);
					msg.sendToTarget();
				} else {
					// Nothing to show; checkHasMoreGroup still ends the load through DO_FIX_DATA
					// or message 0, so the footer spinner stops.
					checkHasMoreGroup();
				}
			}
		};

		try {
			mCwFacade.addDBEvent(mLoadLocalLetterEvent);
		} catch (Exception e) {
			CwLog.e(e);
			// The event was never queued, so the footer spinner is stopped here.
			mLetterListView.onFooterRefreshComplete(true) ;
		}
	}
	
	
	/** 检测是否有更多的组 */
    private boolean checkHasMoreGroup()
    {
    	// Both outcomes end in the same handler case. The database answer only picks the message
    	// code, and the false passed as obj is not read there. The method's own return value is
    	// fixed at false and arrives before that answer.
    	IDBEvent dbEvent = new IDBEvent.Stub() {
    		public void onEvent(IDataBaseProcessor dbProcessor)
    		throws RemoteException
    		{
    		   if(dbProcessor.hasMoreLetterGroup()){
    			   sendMsg(DO_FIX_DATA, null);
    		   }else{
    			   sendMsg(0, false);
    		   }
    		};
    	}; 
    	
        try {
        	mCwFacade.addDBEvent(dbEvent);
        } catch(Exception e) {
            CwLog.e(e);
        }
        return false;
    }
	
    /**
     * Asks the server for up to 50 letters bounded by endId and parses the JSON into an ApiResult
     * of LoveLetterModel. Each model is converted to a DynamicItem, and the letters are stored
     * through insertLetters with a reset, which then reloads the first local page.
     */
    public void loadServerLetters() {
		mLoadServerLetterEvent = new IHttpEvent.Stub() {
			@Override
			public void onEvent(ICwHttpConnection httpConn) throws RemoteException 
			{
				try {
					long endId = 0 ;
					// endId stays 0 when the list is empty; otherwise it comes from getPhotoId of
					// the first row.
					if(mLetterList != null && mLetterList.size() > 0) {
						endId = mLetterList.get(0).getPhotoId();//////////增量更新 watch
					} 
					CwLog.d(isLog, LOGTAG, "[getLetterPageNewer][endId="+endId+"]") ;	
					
					String result = httpConn.getLoveLetters(0, endId, 50) ;
					System.out.println("全部条目============================"+result);
					Type loveLetterListType = new TypeToken<ApiResult<List<LoveLetterModel>>>() {}.getType();
					ApiResult<List<LoveLetterModel>> retList = new GsonWithTime().gson.fromJson(result, loveLetterListType);
					// If parsing fails or the data list is absent, the exception goes to the catch
					// below, which still sends COMPLETE_HEAD.
					if(retList != null && retList.getData().size() > 0) {
						sendMsg(FLAG_DIALOG, mParentCtx.getString(R.string.letter_loding_letters));
						List<DynamicItem> dynamicItems = new ArrayList<DynamicItem>();
						for (LoveLetterModel llm : retList.getData()) {
							DynamicItem dynamicItem = new DynamicItem();
							llm.toDynamicItem(dynamicItem);								
							// 跳过对方的私密情书
							if(!(llm.getUid() + "").equals(SystemInfos.getInstance().getTaId())){
								dynamicItems.add(dynamicItem);
							}else if((dynamicItem.getState() & 0x20) != 0x20){
								dynamicItems.add(dynamicItem);
							}
						}
						// The insert is only queued here, so COMPLETE_HEAD below can arrive before
						// the reloaded page does.
						insertLetters(dynamicItems, true);               ///////////往数据库插数据
					} else{
						sendMsg(FLAG_DIALOG, mParentCtx.getString(R.string.letter_no_more_letter)); //////没有更多的数据
					}
					sendMsg(COMPLETE_HEAD, null);
				}catch(Exception e){
					e.printStackTrace();
					sendMsg(COMPLETE_HEAD, null);
				}	
			}
		};
		try {
			mCwFacade.addHttpEvent(mLoadServerLetterEvent);
		} catch (Exception e) {
			CwLog.e(e);
			sendMsg(COMPLETE_HEAD, null);
		}
	}
	
	/**
	 * Runs on the main looper after a server refresh. It checks row 0, requests a redraw and tells
	 * the list view the head refresh is over.
	 */
	private void lisViewHeadComplete() {
		mLetterListView.setItemChecked(0, true);
		mLetterListView.postInvalidate();
		mLetterListView.onHeadRefreshComplete();
	}

	/**
	 * Writes letters to the database, then calls loadLocalLetters from inside the event, so the
	 * reload is queued only after the insert has run. A failed insert shows album_save_fail, but
	 * the reload still happens.
	 */
	private void insertLetters(final List<DynamicItem> letters  , final boolean needReset) {
		
		mInsertLettersEvent = new IDBEvent.Stub(){
			@Override
			public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException 
			{
				if(!dbProcessor.insertDynamicList(letters)) {///////////////dbProcessor数据库的操作
					sendMsg(FLAG_DIALOG, mParentCtx.getString(R.string.album_save_fail));   ////messageBox失败
				}
				loadLocalLetters(needReset);
			} 
		};
		try {
			mCwFacade.addDBEvent(mInsertLettersEvent);
		} catch (Exception e) {
			CwLog.e(e) ;
		}
	}
	
	/**
	 * Hands the code and payload to mHandler, which runs the matching case on the main looper
	 * whatever thread the caller is on.
	 */
	private void sendMsg(int what, Object obj) {

		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Fades the toast area in over 1500 ms, then starts a 1000 ms fade-out when that ends, so a
	 * message is visible for about 2.5 seconds. It touches views and must run on the main looper,
	 * which is why background callers go through FLAG_DIALOG.
	 */
	public void showMyToast(String msg) {
		mToastTv.setText(msg);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1500);
		animation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				// Do nothing.
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing.
				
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
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initUI attaches it to both buttons. While delete mode is on, the new button only leaves
	 * delete mode instead of opening the editor.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				CwLog.d(isLog,LOGTAG,"[OnClick][v.id="+v.getId()+ "]") ;
				if(v.getId() == mMenuBtn.getId()) {
					if(mLetterSpace != null) {
						mParentCtx.snapLetterListOut() ;
					}
				} else if(v.getId() == mNewTv.getId()) {
					if(mItemDeleteFlag)
					{
						mNewTv.setImageResource(R.drawable.album_main_add_selector);
						mItemDeleteFlag = mItemDeleteFlag?false:true;
						notifyLetterListChanged();
					} else {
						onNewBtnClick() ;
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			
		}
		
	};
	
	/**
	 * Opens LetterContent in create mode with request code 23, the same code used when opening an
	 * existing letter.
	 */
	private void onNewBtnClick() {
		Intent intent = new Intent();
		intent.setClass(mParentCtx, LetterContent.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("isCreate", true);
		mParentCtx.startActivityForResult(intent, 23);
	}
	
	
	
	/**
	 * Posts the adapter refresh so it runs on the main looper even when called from a callback.
	 * Does nothing if the handler was never made.
	 */
	private void notifyLetterListChanged() {
		if(mHandler != null) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
						try {
							mLetterListAdapter.notifyDataSetChanged() ;
						} catch (Exception e) {
							CwLog.e(e);
						}	
				}	
			});
		}  
		
	}

	
	public void onPause() {
		
	}

	
	/**
	 * Reloads the background only when the theme reports a change, recycling the old bitmap first
	 * so two are never held.
	 */
	public void onResume() {
		if(mThemeResource.isLetterBgUpdate()) {
			if(mBgBmp != null) {
				mRoot.setBackgroundDrawable(null) ;
				mParentCtx.getResourceManager().recycleBitmap(mBgBmp);
				mBgBmp = null ;
			}
			initBg();
		}
	}

	
	public void onStart() {
		
	}

	
	public void onStop() {
		
	}
	
	private class HandlerQueryOrCreate extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// action 0 与 3 目前只投递空任务
			int action = intent.getIntExtra("action", -1);
			switch (action) {
			case 0:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;
			case 3:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Renders each DynamicItem as a row whose layout depends on the hour it was created and on its
	 * state bits. One LayoutParams object per role is built once and shared by every row, so
	 * changing one of them changes all rows that use it.
	 */
	private class LetterListAdapter extends BaseAdapter {
		private RelativeLayout.LayoutParams mDayIvLp, mDayDateTvLp,
				mDayDateAreaRlLp, mDayContentTvLp, mDayContentRlLp;

		private RelativeLayout.LayoutParams mNightIvLp, mNightDateTvLp,
				mNightDateAreaRlLp, mNightContentTvLp, mNightContentRlLp;

		private RelativeLayout.LayoutParams mUnreadAreaRlLp,
				mUnreadContentRlLp, mUnreadDateTvLp, mUnreadDateIvLp,
				mUnreadStatusLp;

		private RelativeLayout.LayoutParams mDraftStatueDayLp,
				mDraftStatueNightLp;

		DeleteButtonListener deleteButtonListener; // 刪除事件監聽器

		LetterListAdapter() {

			mDayIvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mDayDateTvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mDayDateAreaRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mDayContentTvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mDayContentRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			mNightIvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mNightDateTvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mNightDateAreaRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mNightContentTvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mNightContentRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

			mUnreadAreaRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			mUnreadContentRlLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mUnreadDateTvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mUnreadDateIvLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mUnreadStatusLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			mDraftStatueDayLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mDraftStatueNightLp = new RelativeLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			initDayLps();
			initNightLps();
			initUnreadLps();
			initDraftLps();

			deleteButtonListener = new DeleteButtonListener(); // 初始化删除事件监听器
		}

		private void initDayLps() {
			// Square date area of a sixth of the screen height plus 20 px. For a 1280 px screen,
			// integer division gives 1280 / 6 = 213, so the side is 233.
			mDayDateAreaRlLp.width = mScreenH / 6 + 20;
			mDayDateAreaRlLp.height = mScreenH / 6 + 20;
			mDayDateAreaRlLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			mDayContentRlLp.addRule(RelativeLayout.RIGHT_OF, R.id.letter_item_date_area);
			mDayContentRlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			mDayIvLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			mDayIvLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			mDayDateTvLp.topMargin = 5;
			mDayDateTvLp.leftMargin = 5;
			mDayDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mDayDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			mDayContentTvLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}

		public void initNightLps() {

			mNightDateAreaRlLp.width = mScreenH / 6 + 20;
			mNightDateAreaRlLp.height = mScreenH / 6 + 20;
			// Night rows mirror day rows: the date area sits at the right and the content lies to
			// its left.
			mNightDateAreaRlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

			mNightContentRlLp.addRule(RelativeLayout.LEFT_OF, R.id.letter_item_date_area);
			mNightContentRlLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			mNightIvLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			mNightIvLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			mNightDateTvLp.topMargin = 5;
			mNightDateTvLp.leftMargin = 5;
			mNightDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			mNightDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			mNightContentTvLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}

		public void initUnreadLps() {

			// The unread layout spans the full width at the usual row height.
			mUnreadAreaRlLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mUnreadAreaRlLp.height = mScreenH / 6 + 20;

			mUnreadContentRlLp.addRule(RelativeLayout.LEFT_OF, 8);

			mUnreadStatusLp.addRule(RelativeLayout.LEFT_OF, 8);

			mUnreadDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			mUnreadDateTvLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			mUnreadDateTvLp.leftMargin = 5;

			mUnreadDateIvLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			mUnreadDateIvLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mUnreadDateIvLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mUnreadDateIvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}

		public void initDraftLps() {
			mDraftStatueDayLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mDraftStatueDayLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

			mDraftStatueNightLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			mDraftStatueNightLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}

		@Override
		public int getCount() {
			return mLetterList == null ? 0 : mLetterList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null only when the list is null; an out-of-range position throws from
			// List.get.
			return mLetterList == null ? null : mLetterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CwLog.d(isLog, LOGTAG, "letterList position : " + position + "-------------------------");
			try {
				Holder holder;
				// Inflated once per recycled view. The Holder caches the child lookups, and
				// deleteButtonListener is attached only here.
				if (null == convertView) {
					convertView = mInflater.inflate(R.layout.letter_item, null);
					holder = new Holder();
					holder.dayOrNiteIv = (ImageView) convertView.findViewById(R.id.letter_item_dayornite_iv);
					holder.dateTv = (TextView) convertView.findViewById(R.id.letter_item_date_tv);
					holder.statusIv = (ImageView) convertView.findViewById(R.id.letter_item_status_iv);
					holder.summaryTv = (TextView) convertView.findViewById(R.id.letter_item_content_summary_tv);

					holder.dateAreaRl = (RelativeLayout) convertView.findViewById(R.id.letter_item_date_area);
					holder.contentAreaRl = (RelativeLayout) convertView.findViewById(R.id.letter_item_content_rl);

					holder.deleteTv = (TextView) convertView.findViewById(R.id.letter_item_delete_tv);
					holder.deleteTv.setOnClickListener(deleteButtonListener);
					configView(holder);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}
				if (null != holder) {
					// 显示删除按钮
					if (mItemDeleteFlag) {
						holder.deleteTv.setVisibility(View.VISIBLE);
					} else {
						holder.deleteTv.setVisibility(View.INVISIBLE);
					}

					// The letter is stored as the delete button's tag, which DeleteButtonListener
					// reads back. The bound check guards against a list that shrank since the
					// count was taken.
					if (position < mLetterList.size()) {
						DynamicItem letter = mLetterList.get(position);
						holder.deleteTv.setTag(letter);
						initViewByLetter(letter, holder);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			return convertView;
		}

		private void configView(Holder holder) {
		}

		/**
		 * Picks a layout by the first matching rule. Read letters get the plain day or night
		 * layout; then state bits 0x100, 0x20 and 0x80 are tested in that order. When none match,
		 * the recycled row keeps the layout params and status icon it last had.
		 */
		private void initViewByLetter(DynamicItem letter, Holder holder) {
			try {
				if (null != letter && null != holder) {
					// The creation time is multiplied by 1000L, which gives Date a long
					// millisecond value.
					Date temp = new Date(letter.getmCreateTime() * 1000L);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");// 对状态布局的设置
					boolean isNite = isNite(temp);
					boolean isRead = letter.isRead();
					boolean meIsBoy = SystemInfos.getInstance().isMeBoy();
					if (isRead) {
						baseLayoutInit(holder, isNite);
						holder.statusIv.setVisibility(View.INVISIBLE);
					} else if ((letter.getState() & 0x100) == 0x100) {
						baseLayoutInit(holder, isNite);
						setTaobaoLayout(holder);
					} else if ((letter.getState() & 0x20) == 0x20) {
						baseLayoutInit(holder, isNite);
						setDraftLayout(holder, isNite);
					} else if ((letter.getState() & 0x80) == 0x80) {
						baseLayoutInit(holder, isNite);
						if (letter.getPostId().equals(SystemInfos.getInstance().getMyId())) {
							setUnReadLayout(holder, true);
						} else {
							setUnReadLayout(holder, false);
						}
					}

					String time = sdf.format(temp);
					// Splits the formatted text. The first 10 characters are the date, then a
					// newline, then the text from index 11 up to the last 3 characters, which
					// drops the seconds: 09:05:30 shows as 09:05. kk gives hours from 1 to 24.
					time = time.substring(0, 10) + "\n" + time.substring(11, time.length() - 3);
					time += " ";
					// Received letters use the color opposite to the user's own and sent letters
					// use the user's own, so the color follows the sender.
					if (letter.isReceive()) // 收到的情书
					{
						if (!meIsBoy)
						{
							holder.dateAreaRl.setBackgroundResource(R.color.letter_boy_bg);
						} else {
							holder.dateAreaRl.setBackgroundResource(R.color.letter_girl_bg);
						}
						time = time + mParentCtx.getString(R.string.letter_item_recevice);
						holder.dateTv.setText(time);
					} else // 发出的情书
					{
						if (!meIsBoy) {
							holder.dateAreaRl.setBackgroundResource(R.color.letter_girl_bg);
						} else {
							holder.dateAreaRl.setBackgroundResource(R.color.letter_boy_bg);
						}
						// Only a state of exactly 164 gets letter_item_save; every other state of
						// a sent letter gets letter_item_send.
						if (letter.getState() == 164) {
							time = time + " " +mParentCtx.getString(R.string.letter_item_save);
						} else
							time = time + " " +mParentCtx.getString(R.string.letter_item_send);
						holder.dateTv.setText(time);
					}

					String summary = "";
					// Summaries appear only for read letters and state 164. Text longer than 40
					// characters is cut to 40 plus "...", so 41 characters become 40 and the dots,
					// while exactly 40 stays whole.
					if (letter.isRead() || letter.getState() == 164) {
						if (letter.getLetterContent().length() > 40) {
							summary = letter.getLetterContent().substring(0, 40) + "...";
						} else {
							summary = letter.getLetterContent();
						}
					}
					holder.summaryTv.setText(summary);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		/**
		 * Applies the shared day or night params to the four row views and loads the matching
		 * background image.
		 */
		private void baseLayoutInit(Holder holder, boolean isNite) {
			if (!isNite) {
				/*
				 * (0)each linearlayout(each letter message) on day mode
				 * (1)calculate relative layout args (2)set relative layout args
				 */
				holder.dateAreaRl.setLayoutParams(mDayDateAreaRlLp);
				holder.contentAreaRl.setLayoutParams(mDayContentRlLp);
				holder.dayOrNiteIv.setLayoutParams(mDayIvLp);
				holder.dateTv.setLayoutParams(mDayDateTvLp);

				holder.dayOrNiteIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_item_day_bg));
			} else {
				/*
				 * (1)calculate relative layout args (2)set relative layout args
				 */
				holder.dateAreaRl.setLayoutParams(mNightDateAreaRlLp);
				holder.contentAreaRl.setLayoutParams(mNightContentRlLp);
				holder.dayOrNiteIv.setLayoutParams(mNightIvLp);
				holder.dateTv.setLayoutParams(mNightDateTvLp);
				holder.dayOrNiteIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_item_night_bg));
			}
		}

		/**
		 * Shows the status icon, pinned top right by day and top left by night.
		 */
		private void setDraftLayout(Holder holder, boolean isNight) {
			holder.statusIv.setVisibility(View.VISIBLE);
			if (!isNight) {
				holder.statusIv.setLayoutParams(mDraftStatueDayLp);
				holder.statusIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_draft_day));
			} else {
				holder.statusIv.setLayoutParams(mDraftStatueNightLp);
				holder.statusIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_draft_nigt));
			}
		}

		/**
		 * Switches the row to the full-width unread layout and hides the status icon. isMe is true
		 * when getPostId equals getMyId, and that picks letter_unread_other.
		 */
		private void setUnReadLayout(Holder holder, boolean isMe) {
			holder.statusIv.setVisibility(View.INVISIBLE);
			holder.dateAreaRl.setLayoutParams(mUnreadAreaRlLp);
			holder.contentAreaRl.setLayoutParams(mUnreadContentRlLp);
			holder.dayOrNiteIv.setLayoutParams(mUnreadDateIvLp);
			holder.dateTv.setLayoutParams(mUnreadDateTvLp);
			holder.statusIv.setLayoutParams(mUnreadStatusLp);

			if (!isMe) {
				holder.dayOrNiteIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_unread));
			} else {
				holder.dayOrNiteIv.setImageBitmap(mParentCtx.getResourceManager()
						.getBitmapByResId(R.drawable.letter_unread_other));
			}
		}
		
		/**
		 * 设置情书显示样式：淘宝物流信息
		 */
		private void setTaobaoLayout(Holder holder) {
			// Uses the same shared params as the unread layout but a fixed tag icon.
			holder.statusIv.setVisibility(View.INVISIBLE);
			holder.dateAreaRl.setLayoutParams(mUnreadAreaRlLp);
			holder.contentAreaRl.setLayoutParams(mUnreadContentRlLp);
			holder.dayOrNiteIv.setLayoutParams(mUnreadDateIvLp);
			holder.dateTv.setLayoutParams(mUnreadDateTvLp);
			holder.statusIv.setLayoutParams(mUnreadStatusLp);
			holder.dayOrNiteIv.setImageBitmap(mParentCtx.getResourceManager() 
					.getBitmapByResId(R.drawable.letter_icon_taobao_tag));
		}

		/**
		 * Uses the Date's hour in the local time zone: 0 to 5 and 19 to 23 count as night. So
		 * 05:59 is night, 06:00 and 18:59 are day, and 19:00 is night. A null date counts as day.
		 */
		private boolean isNite(Date date) {
			if (null != date) {
				int hour = date.getHours();
				if (hour < 6 || hour > 18) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Handles a row's delete button. With a network connection it queues DELETE_REMOTE_LETTER,
		 * leaves delete mode and restores the new button icon. Without one it only shows
		 * letter_net_bad and stays in delete mode.
		 */
		public class DeleteButtonListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				Object objTemp = v.getTag();
				if (null != objTemp) {

					DynamicItem letter = (DynamicItem) objTemp;
					if (null != letter) {
						if (UtilFuncs.checkNetWorkStatus(mParentCtx)) {

							sendMsg(DELETE_REMOTE_LETTER, letter);
							mItemDeleteFlag = mItemDeleteFlag ? false : true;
							mNewTv.setImageResource(R.drawable.album_main_add_selector);
							notifyLetterListChanged();
						} else {
							sendMsg(FLAG_DIALOG, mParentCtx.getString(R.string.letter_net_bad));
						}
					}
				} else {
					CwLog.e(true, LOGTAG, "LETTER IS NULL CAN NOT DELETE");
				}

			}
		}

		/**
		 * Child views of one row, kept in the row's tag so getView looks them up only once.
		 */
		class Holder {
			ImageView dayOrNiteIv; ////////日夜 图标IV
			TextView dateTv; /////////日期TextView
			ImageView statusIv; ////////状态IV
			TextView summaryTv; //  文本信息TextView

			RelativeLayout dateAreaRl; // 日期区域
			RelativeLayout contentAreaRl; // 內容
			TextView deleteTv;
		}
	}
}
