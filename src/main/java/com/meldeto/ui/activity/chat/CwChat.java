/*
 * Runs a one-to-one chat screen: it sends and receives text and voice messages, offers two emoji
 * panels, records voice while the talk button is held, and has an edit mode for deleting messages.
 * Most work is wrapped in IEvent objects and queued on one EventProcessor. Those events post
 * IXmppEvent, IDBEvent or IHttpEvent objects to the bound ICwFacade service. Service callbacks
 * send Messages to ChatHandler on the main looper, which changes mMessageList and mMessageMap and
 * refreshes ChatListViewAdapter. Nothing reaches the service until MessageServiceConnection has
 * set mCwFacade; it then registers the message listener and loads history once.
 */
package com.meldeto.ui.activity.chat;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.ICwMessageCallBack;
import com.meldeto.events.IDownloadCallBack;
import com.meldeto.events.IEvent;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.ui.activity.letter.PullRefreshListView;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CwChat extends CwActivity {
	private static final String LOGTAG = "[CwChat]";
	private boolean isLog=true;
	private View mChatViewRoot;
	private LinearLayout mMenuLayout;
	/**
	 * True from showExpressPanel until hideExpressPanel; hideExpressPanel does nothing while it is
	 * false, and onExpressionClick picks the panel or the keyboard from it.
	 */
	private boolean mIsExpShowed = false;
	private LinearLayout mExpressionBtn; //表情按钮布局
	private ICwFacade mCwFacade = null;
	private IChatAdapter mChat;
	private View mBackBtn;
	private TextView mTitleTipTv;
	private ImageView mExpressionIv; //表情按钮图标
	private TextView mEditBtn; //编辑按钮
	private ImageView mMenuBtn; 
	private TextView mMicBtn;  
	private Button mSendBtn;
	private ImageView mRecordMicroPhone;
	private Button mTalkBtn; //录音按钮
	/**
	 * Bound to the main looper, so messages sent from binder threads, the event worker or recorder
	 * callbacks are all handled on the UI thread.
	 */
	private ChatHandler mHandler = new ChatHandler(Looper.getMainLooper());
	/**
	 * Registered on mChat in onServiceConnected and removed again in onDestroy before mChat is
	 * cleared.
	 */
	private ChatMessageListener mMessageListener = new ChatMessageListener();
	private ChatListViewAdapter mChatAdapter;
	private PullRefreshListView mChatListView;
	/**
	 * Set once a message batch has been shown; after that a new service connection does not load
	 * history again.
	 */
	private boolean mHasInitHistory = false;
	private LinearLayout mExpressionPanel; //表情面板布局
	private LinearLayout mExpressionPanel2;// 表情面板布局2
	private LinearLayout mExpressionSelectLayout; //表情面板选择器父布局
	private TextView mExpressionCwBtn; // 表情大图选择tab
	private TextView mExpressionEmojiBtn; //表情小图选择tab
	/**
	 * Remaining seconds last shown by showRecordToast, so the same countdown value is not toasted
	 * twice.
	 */
	private int LAST_SHOW_RECORD_LEFT_TIME = 0;
	private RelativeLayout mChatInputPanel;
	private EditText mInputEt;
	private ExpressionGroup mExpressionGroup; //表情面板管理（小图）
	private ExpressionGroup2 mExpressionGroup2; //表情面板管理（大图）
	private PopupWindow mRecordPopWindow; //录音弹出层
	private View mRecordingView; //录音时弹出的view
	/**
	 * Separate worker from mRecorderAndMsgWorker; playAudio or stopAudio creates it on first use.
	 */
	private CwChatWorker mAudioPlayer; //音频播放器
	private EventProcessor mEventProcessor;
	/**
	 * Keeps a press from starting recording twice and a release from stopping it twice; set in
	 * startRecordOnActionDown, cleared in stopRecordOnActionUp.
	 */
	private boolean mIsRecordPressed;      
	/**
	 * Created by mRecRunnable on the first press; its start time and recorded length drive the
	 * countdown and the too-short check.
	 */
	private CwChatWorker  mRecorderAndMsgWorker; 
	
	/**
	 * Ids of sent messages reported delivered but not yet covered by a read response; a READ
	 * response sweeps and removes lower ids.
	 */
	private List<String> mDeliveredMessageList;
	/*消息*/
	private List<CwMessage> mMessageList;
	/**
	 * Index by id over the same CwMessage objects as mMessageList; showMessageLocal fills it
	 * before the handler adds the message to the list, so responses can find it by id.
	 */
	private Map<String, CwMessage> mMessageMap;
	
	private ViewGroup mTitleBarVg;
	private ResourceManager mResourceManager;
	public MediaPlayer mMediaPlayer;
	
	/**
	 * Message id to the callback of a voice clip being played; every entry is stopped when a
	 * recording starts.
	 */
	private Map<String, VoicePlayCallBack> mPlayingAudioMap;
	/*编辑*/
	private List<String> mMsgsToDelete;
	private LinearLayout mEditAreaLL;
	private TextView mEditDeleteTv;
	private TextView mEditDeleteAllTv;
	
	/**
	 * What-codes for ChatHandler; they must stay distinct from each other and from the 1 and 2
	 * used by the keyboard handler.
	 */
	public final int HANDLE_SHOW_RECORD_POPWINDOW = 10;
	public final int HANDLE_DISMISS_RECORD_POPWINDOW = 20;
	private final int HANDLE_ADD_MESSAGE_LIST = 30;
	private final int HANDLE_ADD_MESSAGE = 40;
	private final int HANDLE_DELETE_MESSAGE = 50;
	private final int HANDLE_DELETE_MESSAGE_LIST = 60;
	private final int HANDLE_DELETE_MESSAGE_ALL = 70;

	/**
	 * Send clicks less than 500 ms after the last accepted click are rejected.
	 */
	private long mLastClickSendBtnTime = 0;
	/**
	 * Time of the message that last opened a separator group, or of the newest history message;
	 * setSep measures the 10-minute gap from it.
	 */
	private long mLastMsgTime = 0;
	
	/**
	 * 10 minutes in milliseconds: 10 * 60 * 1000 = 600,000.
	 */
	private final long SEP_MARGIN = 10 * 60 * 1000;
	private Dialog mLoadingDialog = null;
	private boolean mIsEditMode = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first because every init step looks up its views with
		// findViewById.
		setContentView(R.layout.chat);
		// Order matters: initFields creates mResourceManager, which initTheme uses, and initUI
		// finds the views initTheme styles. All three share one try, so a failure skips the rest.
		try{
			initFields();
			initUI();
			initTheme();
		
		}catch(Exception e){
			CwLog.e(e);
		}
		

	}
	/**
	 * Casts the root view to KeyboardLayout and listens for the soft keyboard opening or closing;
	 * a root of any other type throws a ClassCastException, which initUI's try catches.
	 */
	private void keyupdown(View kview,Button bv){ 
		KeyboardLayout mainView=(KeyboardLayout)kview;
		mainView.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener(){   
			   
		        @Override   
		        public void onKeyBoardStateChange(int state) {   
		            switch (state) {   
		            // A hidden keyboard shows the talk button and a shown one hides it. The change
		            // is relayed through the handler so it runs on the main thread.
		            case KeyboardLayout.KEYBOARD_STATE_HIDE:   
		            	handler.sendEmptyMessage(1);
		                break;   
		            case KeyboardLayout.KEYBOARD_STATE_SHOW:   
		            	handler.sendEmptyMessage(2);
		                break;   
		            }   
		        }   
		    });	
	}
	/**
	 * Created with the no-argument constructor while the activity is built, so it uses the main
	 * thread's looper. It only toggles the talk button for keyboard changes.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mTalkBtn.setVisibility(View.VISIBLE);
				break;

			case 2:
				// Code 2 runs on into default, which only breaks.
				mTalkBtn.setVisibility(View.GONE);
			default:
				break;
			}
		}
	};
	
	/**
	 * mServiceConn is later passed to bindService when a send finds no chat adapter; the map and
	 * resource manager are needed by playback and theming.
	 */
	private void initFields(){
		try {
			mServiceConn = new MessageServiceConnection();
			mPlayingAudioMap = new HashMap<String, VoicePlayCallBack>();
			mResourceManager = new ResourceManager(getResources());
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	public ResourceManager getResourceManager(){
		return mResourceManager;
	}
	
	/**
	 * The first callback stored for an id is kept and later ones are ignored; callBack must be
	 * non-null, because the log line calls its hashCode before the put.
	 */
	public void addPlayingAudio(String msgId, VoicePlayCallBack callBack){
		if(!mPlayingAudioMap.containsKey(msgId)){
			CwLog.d(isLog, LOGTAG, "addPlayingAudio::msgId=" + msgId + ",callBack=" + callBack.hashCode());
			mPlayingAudioMap.put(msgId, callBack);
		}
	}
	
	public void removePlayingAudio(String msgId){
		if(mPlayingAudioMap.containsKey(msgId)){
			mPlayingAudioMap.remove(msgId);
		}
	}
	
	/**
	 * Returns null when no clip with that id is registered.
	 */
	public VoicePlayCallBack getVoicePlayCallBack(String msgId){
		return mPlayingAudioMap.containsKey(msgId) ? mPlayingAudioMap.get(msgId) : null;
	}
	/**
	 * 初始化界面按钮
	 */
	private void initButtons(){
		try {
			initEditArea();
			mBackBtn = findViewById(R.id.chat_back_btn);
			
			mBackBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0, R.anim.chat_exit);
				}
			});
			mMenuLayout = (LinearLayout)findViewById(R.id.menu_layout);
			mMenuBtn = (ImageView)findViewById(R.id.chat_menu_btn);
			mMenuBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The menu button toggles the drop-down menu between visible and gone.
					if(mMenuLayout.getVisibility() == View.GONE){
						mMenuLayout.setVisibility(View.VISIBLE);
					}
					else {
						mMenuLayout.setVisibility(View.GONE);
					}
				}
			});
			mMicBtn = (TextView)findViewById(R.id.chat_mic_btn);
			// The label offers the mode you would switch to: with the stored default "扬声器"
			// (speaker) it reads earpiece mode, with "听筒" (earpiece) it reads speaker mode.
			if(LocalData.getLocalData(this).getString("mic_mode", "扬声器").equals("扬声器")){
				mMicBtn.setText("听筒模式");
				mMicBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_menu_mic, 0,0,0);
			}
			else {
				mMicBtn.setText("扬声器模式");
				mMicBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_menu_speaker, 0,0,0);
			}
			mMicBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored mode and the label together; playAudio reads the stored
					// value and switches to in-call audio when it is "听筒".
					if(mMicBtn.getText().toString().equals("听筒模式")){
						mMicBtn.setText("扬声器模式");
						mMicBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_menu_speaker, 0,0,0);
						LocalData.getLocalData(CwChat.this).putString("mic_mode", "听筒");
					}
					else {
						mMicBtn.setText("听筒模式");
						mMicBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_menu_mic, 0,0,0);
						LocalData.getLocalData(CwChat.this).putString("mic_mode", "扬声器");
					}
					mMenuLayout.setVisibility(View.GONE);
				}
			});
			mEditBtn = (TextView)findViewById(R.id.chat_edit_btn);
			mEditBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						onEditBtnClick();
						mMenuLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});
			mExpressionBtn =(LinearLayout)findViewById(R.id.chat_expression_btn);
			mExpressionIv=(ImageView)findViewById(R.id.chat_expression_iv);
			mExpressionBtn.setOnClickListener(mBtnCliclListener);
			mSendBtn=(Button) findViewById(R.id.chat_SendBtn);
			mSendBtn.setOnClickListener(mBtnCliclListener);
			mTalkBtn =(Button)findViewById(R.id.chat_recording);
			mTalkBtn.setOnTouchListener(mTouchListener);
			mInputEt = (EditText)findViewById(R.id.chat_input_et);
			// On a touch down in the input field, the emoji panel closes, the keyboard opens and
			// any message popup closes; returning false lets the EditText still place the cursor.
			mInputEt.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(v.getId() == mInputEt.getId() && event.getAction() == MotionEvent.ACTION_DOWN){
						hideExpressPanel();
						showInputMethod(v);
						if(mChatAdapter != null){
							mChatAdapter.dismissPopUpWindow();
						}
					}
					return false;
				}
			});
			// Each text change asks for a typing notice; sendTypingMessage throttles these to one
			// per 10 seconds.
			mInputEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					sendTypingMessage();					
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					

				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	
		
	}
	
	private long mLastSendTypingMsg = 0;
	
	/**
	 * Throttled by mLastSendTypingMsg: with changes at 0 s, 4 s and 11 s, notices go out at 0 s
	 * and 11 s. The timestamp moves even when mCwFacade is null and nothing is sent.
	 */
	private void sendTypingMessage(){
		long now = new Date().getTime();
		if(now - mLastSendTypingMsg >= 10 * 1000){
			mLastSendTypingMsg = now;
			// Two hops: this IEvent runs on the chat worker, and it posts an XMPP event that the
			// service runs with its connection.
			IEvent msgEvent = new IEvent() {
				@Override
				public void process() {
					if (mCwFacade != null) {
						IXmppEvent event = new IXmppEvent.Stub() {

							@Override
							public void onEvent(ICwXmppConnection xmppConn)
									throws RemoteException {
								if (xmppConn != null) {
									try {
										CwLog.d(isLog, LOGTAG, "sendTypingMsg::xmppEvent");
										if(mChat != null){
											mChat.sendTypingMsg();
										}
									}catch (Exception e) {
										CwLog.e(e);
									}
								}
							}
						};
						try {
							mCwFacade.addXmppEvent(event);
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				}
			};
			addChatEventToWorker(msgEvent);
		}
	}
	
	/**
	 * Shows a confirm dialog. On OK it leaves edit mode and queues a database event that posts
	 * HANDLE_DELETE_MESSAGE_ALL before calling deleteAllChatMsg, so the screen is cleared whatever
	 * the database returns.
	 */
	private void showDeleteAllAlertDialog(){
		try {
			Dialog deleteDialog = null;
			AlertDialog.Builder builder = new Builder(this);
			AlertDialog dialog = builder.setTitle(getResources().getString(R.string.confirm_delete))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									setIsEditMode(false);
									if(mCwFacade != null){
										IDBEvent dbEvent = new IDBEvent.Stub() {
											
											@Override
											public void onEvent(IDataBaseProcessor dbProcessor)
													throws RemoteException {
												if(dbProcessor != null){
													Message msg = mHandler.obtainMessage();
													msg.what = HANDLE_DELETE_MESSAGE_ALL;
													msg.sendToTarget();
													boolean result = dbProcessor.deleteAllChatMsg();
													if(result){
														CwLog.d(isLog, LOGTAG, "数据库清空消息成功");
													}
													else {
														CwLog.d(isLog, LOGTAG, "数据库清空消息失败");
													}
												}
											}
										};
										try {
											mCwFacade.addDBEvent(dbEvent);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).create();
			deleteDialog = dialog;
			deleteDialog.setCancelable(true);
			deleteDialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Confirms deletion of the ticked messages and hands the database event to the service; the
	 * screen side is done by HANDLE_DELETE_MESSAGE_LIST.
	 */
	private void showDeleteAlertDialog(){
		try {
			Dialog deleteDialog = null;
			AlertDialog.Builder builder = new Builder(this);
			AlertDialog dialog = builder.setTitle(getResources().getString(R.string.confirm_delete))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// With nothing ticked or no service, OK only dismisses the
									// dialog and edit mode stays on.
									if(mMsgsToDelete != null 
											&& mMsgsToDelete.size() > 0
											&& mCwFacade != null){
										setIsEditMode(false);
										final List<String> msgsToDelete = new ArrayList<String>(mMsgsToDelete);
										IDBEvent dbEvent = new IDBEvent.Stub() {
											
											@Override
											public void onEvent(IDataBaseProcessor dbProcessor)
													throws RemoteException {
												if(dbProcessor != null){
													// The UI removal is queued before the database call
													// and regardless of its result. The database gets a
													// copy of mMsgsToDelete, which the handler clears
													// afterwards.
													Message msg = mHandler.obtainMessage();
													msg.what = HANDLE_DELETE_MESSAGE_LIST;
													msg.sendToTarget();
													boolean result = dbProcessor.deleteChatMsgList(msgsToDelete);
													if(result){
														CwLog.d(isLog, LOGTAG, "数据库删除消息列表成功");
													}
													else {
														CwLog.d(isLog, LOGTAG, "数据库删除消息列表失败");
													}
												}
											}
										};
										try {
											mCwFacade.addDBEvent(dbEvent);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).create();
			deleteDialog = dialog;
			deleteDialog.setCancelable(true);
			deleteDialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Delete asks for confirmation only when something is ticked and otherwise shows a hint toast;
	 * delete-all always asks.
	 */
	private void initEditArea(){
		mEditAreaLL = (LinearLayout)findViewById(R.id.chat_edit_area);
		mEditDeleteTv = (TextView)findViewById(R.id.chat_edit_area_delete_tv);
		mEditDeleteTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mMsgsToDelete != null && mMsgsToDelete.size() > 0){
					showDeleteAlertDialog();
				}
				else {
					UtilFunc.getInstance().showToastTip(CwChat.this, "请选择需要删除的消息 ");
				}
			}
		});
		mEditDeleteAllTv = (TextView)findViewById(R.id.chat_edit_area_deleteall_tv);
		mEditDeleteAllTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteAllAlertDialog();
			}
		});
	}
	
	/**
	 * Swaps the input panel for the delete bar and back, resets the delete label to its plain text
	 * without a count, and tells the adapter; callers refresh the list afterwards.
	 */
	private void setIsEditMode(boolean isEditMode){
		if(isEditMode){
			mEditBtn.setText(getResources().getString(R.string.chat_cancel));
			mEditAreaLL.setVisibility(View.VISIBLE);
			mEditDeleteTv.setText(getResources().getString(R.string.chat_edit_area_delete));
			mChatInputPanel.setVisibility(View.GONE);
		}
		else {
			mEditAreaLL.setVisibility(View.GONE);
			mChatInputPanel.setVisibility(View.VISIBLE);
			mEditBtn.setText(getResources().getString(R.string.chat_edit));
		}
		mIsEditMode = isEditMode;
		if(mChatAdapter != null){
			mChatAdapter.setIsEditMode(isEditMode);
		}
	}
	
	/**
	 * Posted to mHandler so the toggle and the list refresh run on the main looper after the click
	 * returns; mChatAdapter must already exist.
	 */
	private void onEditBtnClick(){
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mIsEditMode){
					setIsEditMode(false);
				}
				else {
					setIsEditMode(true);
				}
				mChatAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 选择框被选中
	 * @param cwMsg
	 * @param isChecked
	 */
	public void onCheckBoxCheckedChanged(CwMessage cwMsg, boolean isChecked){
		try {
			if(cwMsg != null && mMessageList.contains(cwMsg)){
				if(mMsgsToDelete == null){
					mMsgsToDelete = new ArrayList<String>();
				}
				String id = cwMsg.getId();
				if(isChecked){
					if(!mMsgsToDelete.contains(id)){
						mMsgsToDelete.add(id);
					}
				}
				else {
					if(mMsgsToDelete.contains(id)){
						mMsgsToDelete.remove(id);
					}
				}
				
				String delete = getResources().getString(R.string.chat_edit_area_delete);
				int size = mMsgsToDelete.size();
				if(size > 0){
					mEditDeleteTv.setText(new StringBuilder(delete).append("(").append(size).append(")").toString());
				}
				else {
					mEditDeleteTv.setText(delete);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 表情面板显示与隐藏
	 */
	private void hideExpressPanel(){
		if(mIsExpShowed){
			mExpressionSelectLayout.setVisibility(View.GONE);
			mExpressionGroup.hide();
			mExpressionGroup2.hide();
			mExpressionIv.setImageResource(R.drawable.chat_expression);
			mTalkBtn.setVisibility(View.VISIBLE);
			mIsExpShowed = false;
		}
	}
	
	/**
	 * Opens with the large-image group (mExpressionGroup2) and hides the talk button while the
	 * panel is up.
	 */
	private void showExpressPanel(){
		mExpressionIv.setImageResource(R.drawable.chat_keyboard);
		mExpressionGroup2.show();
		mExpressionSelectLayout.setVisibility(View.VISIBLE);
		mTalkBtn.setVisibility(View.GONE);
		mIsExpShowed = true;
	}
	
	private void hideInputPanel(){
		hideExpressPanel(); //隐藏表情面板
		hideInputMethod(); //隐藏输入法
	}
	/**
	 * 表情与发送按钮点击事件
	 */
	private OnClickListener mBtnCliclListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(v.getId() == mExpressionBtn.getId()){
					onExpressionClick();
				}
				else if (v.getId() == mSendBtn.getId()) {
					onClickSendBtn();
				}

			} catch (Exception e) {
				CwLog.e(e);
			}
		
		}
	};	
	
	
	/**
	 * Holding the talk button records: a touch down starts, a release stops, and move events drive
	 * the countdown and the 120-second limit. Returning false leaves normal button handling in
	 * place.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (v.getId() == mTalkBtn.getId()) {
					int action = event.getAction();
					switch(action) {
						case MotionEvent.ACTION_DOWN:
							startRecordOnActionDown();
							break;
						case MotionEvent.ACTION_UP:
							stopRecordOnActionUp();
							break;
						case MotionEvent.ACTION_MOVE:
							// These checks run only when a move event arrives and only while a
							// recording is active.
							if(mIsRecordPressed &&
								mRecorderAndMsgWorker != null &&
								mRecorderAndMsgWorker.isRecording()){
								long now = new Date().getTime();
								// Elapsed time in whole seconds, e.g. 110,400 ms gives 110.
								int recordTime= (int) ((now - mRecorderAndMsgWorker.getStartTime()) / 1000);
								// From 100 s on, the remaining time is shown: at 110 s, leftTime =
								// 10 and a toast appears; at 121 s, leftTime = -1 and recording
								// stops as if released.
								if(recordTime >= 100){
									// 录音最长120秒
									int leftTime = 120 - recordTime;
									if(leftTime >= 0){
										showRecordToast(leftTime);
									}
									else {
										stopRecordOnActionUp();
									}
								}
							}
						break;
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}

			return false;
		}
	};

	/**
	 * Creates the message list, id map and delivered list that the rest of the class shares, then
	 * wires the list view. mChatAdapter is created here, so anything that uses it needs this to
	 * have run.
	 */
	private void initChatListView(){
		try {
			mMessageList = new ArrayList<CwMessage>();
			mMessageMap = new HashMap<String, CwMessage>();
			mDeliveredMessageList = new ArrayList<String>();
			mChatListView = (PullRefreshListView) findViewById(R.id.chat_lv);
			mChatAdapter = new ChatListViewAdapter(this);
			mChatListView.setAdapter(mChatAdapter);
			// A touch down on the list closes the keyboard and emoji panel; returning false keeps
			// scrolling working.
			mChatListView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						hideInputPanel();
					}
					return false;
				}
			});

			mChatListView.addOnScrollListener(new OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}				
			});
			
			// Pulling down loads an older page: worker, then service database event, then
			// HANDLE_ADD_MESSAGE_LIST, which puts the page above the current messages.
			mOnRefreshListener = new IOnRefreshListener(){
				public void onRefresh() {
					IEvent event = new IEvent() {
						@Override
						public void process() {
							if (mCwFacade != null) {
								try {
									IDBEvent dbEvent = new IDBEvent.Stub() {
										
										@Override
										public void onEvent(IDataBaseProcessor dbProcessor)
												throws RemoteException {
											try {
												if (null != dbProcessor) {
													// An empty or null page shows a "no more messages"
													// toast instead of posting anything.
													List<CwMessage> result = dbProcessor.getChatMsgPreviousPage();
													if (null != result && result.size() > 0) {
														CwLog.d(isLog, LOGTAG, "[onScrollStateChanged][result!=null,size=" + result.size() + "]");
														Message msg = mHandler.obtainMessage();
														msg.what = HANDLE_ADD_MESSAGE_LIST;
														msg.obj = result;
														msg.sendToTarget();
													} else {
														CwLog.d(isLog, LOGTAG, "[onScrollStateChanged][result==null]");
														UtilFunc.getInstance().showToastTip(CwChat.this, getResources().getString(R.string.no_more_chat_msg));
													}
													// The header is reset on the main thread whether or
													// not a page came back.
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															mChatListView.onHeadRefreshComplete();
														}
													});
												}
											} catch (Exception e) {
												CwLog.e(e);
											}
										}
									};
									mCwFacade.addDBEvent(dbEvent);
								} catch (Exception e) {
									CwLog.e(e);
								}
							}
						}
					};
					addChatEventToWorker(event);
					
				}

			};
			mChatListView.setOnRefreshListener(mOnRefreshListener);
			// Only the header refresh is used; the footer is turned off.
			mChatListView.setShowFooterView(false, null);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	private IOnRefreshListener mOnRefreshListener;
	
	/**
	 * 初始化界面
	 */
	private void initUI(){
		try {
			mChatViewRoot = findViewById(R.id.chat);
			mChatInputPanel = ((RelativeLayout)findViewById(R.id.chat_input_panel));
			mTitleTipTv = (TextView) findViewById(R.id.chat_title_tip_tv);
			mTitleBarVg = (ViewGroup)findViewById(R.id.chat_header);
			initButtons(); 
			keyupdown(mChatViewRoot, mTalkBtn);
			initExpPanel(); 
			initRecordView();
			initChatListView();
			mExpressionSelectLayout = (LinearLayout)findViewById(R.id.chat_expression_selector_layout);
			mExpressionCwBtn = (TextView)findViewById(R.id.chat_expression_cw);
			mExpressionEmojiBtn = (TextView)findViewById(R.id.chat_expression_emoji);
			// The two tabs are exclusive: each shows its own group, hides the other and swaps the
			// two grey backgrounds so the active tab is the lighter one.
			mExpressionCwBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mExpressionGroup.hide();
					mExpressionEmojiBtn.setBackgroundColor(0xFFB9B9B9);
					mExpressionCwBtn.setBackgroundColor(0xFFDBDBDB);
					mExpressionCwBtn.invalidate();
					mExpressionEmojiBtn.invalidate();
					mExpressionGroup2.show();
				}
			});
			mExpressionEmojiBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mExpressionGroup.show();
					mExpressionCwBtn.setBackgroundColor(0xFFB9B9B9);
					mExpressionEmojiBtn.setBackgroundColor(0xFFDBDBDB);
					mExpressionCwBtn.invalidate();
					mExpressionEmojiBtn.invalidate();
					mExpressionGroup2.hide();
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	
	}
	
	/**
	 * 主题修改主题界面
	 */
	private void initTheme(){
		int bgColor=ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color=getResources().getColor(bgColor);
		mTitleBarVg.setBackgroundColor(color);
		if (bgColor==R.color.boy_bg_color) {
			mExpressionBtn.setBackgroundResource(R.drawable.boy_btn);
			mSendBtn.setBackgroundResource(R.drawable.boy_btn);
		} 
		String bgFile=ThemeResource.geThemeResource(this).getChatBgFilePath();
		
		if(bgFile != null && !"".equals(bgFile))
		{
			File file=new File(bgFile);
			if (file.exists()) {
				Bitmap bgBmp = mResourceManager.getBitmapByFile(file, 1);
				mChatListView.setBackgroundDrawable(new BitmapDrawable(bgBmp));
				mChatListView.invalidate();
			}
			
			
		}
		
	}
	
	/**
	 * 初始化录音动画界面
	 */
	private void initRecordView(){
		try {
			mRecordingView = LayoutInflater.from(this).inflate(R.layout.audio_recorder_ring, null);
			mRecordMicroPhone = (ImageView)mRecordingView.findViewById(R.id.chat_micro_phone);
			mRecordPopWindow = new PopupWindow(mRecordingView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			mRecordPopWindow.setFocusable(true);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 显示输入法
	 */
	private void showInputMethod(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 隐藏输入法
	 */
	private void hideInputMethod(){
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusView = getCurrentFocus();
			if (null != focusView) {
				imm.hideSoftInputFromWindow(focusView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 初始化表情面板
	 */
	private void initExpPanel(){
		try {
			mExpressionPanel = (LinearLayout) findViewById(R.id.chat_expression_panel);
			mExpressionPanel2 = (LinearLayout) findViewById(R.id.chat_expression2_panel);
			Expression.IExpCallBack callBack = new Expression.IExpCallBack() {
				
				@Override
				public void onItemClicked(String expCode) {
					try {
						int index = mInputEt.getSelectionStart();
						Editable edit = mInputEt.getEditableText();
						if(index < 0 || index >= edit.length()){
							edit.append(expCode);
						}else{
							edit.insert(index, expCode);
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
				
			};
			mExpressionGroup = new ExpressionGroup(this, mExpressionPanel, callBack);
			mExpressionGroup2 = new ExpressionGroup2(this, mExpressionPanel2, callBack);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			mCwFacade = null;
			if(mChat != null){
				mChat.removeMessageListener(mMessageListener);
			}
			mChat = null;			
			super.onDestroy();
			mChatAdapter.dismissPopUpWindow();
			mChatAdapter.destroy();
			mExpressionGroup.destroy();
			mExpressionGroup2.destroy();
			mChatListView.setAdapter(null);
			mMessageList.clear();
			if(mRecorderAndMsgWorker != null){
				mRecorderAndMsgWorker.quit();
			}
			if(mAudioPlayer != null){
				mAudioPlayer.quit();
				((AudioManager)getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
			}
			if(mEventProcessor != null){
				mEventProcessor.destroy();
			}
			if(mHandler != null){
				// A plain Message has what 0, which matches no ChatHandler case.
				mHandler.sendMessage(new Message());
			}
			mPlayingAudioMap.clear();
			mResourceManager.recycleAll();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}


	
	/**
	 * Broadcasts "CwNeedSendMessageNotify" with a boolean extra: true when the screen pauses,
	 * false when it resumes.
	 */
	private void sendMsgNotifyBroadcast(boolean isOpen){
		Intent intent = new Intent("CwNeedSendMessageNotify");
		intent.putExtra("CwNeedSendMessageNotify", isOpen);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sendMsgNotifyBroadcast(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		sendMsgNotifyBroadcast(false);

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 表情按钮的监听器
	 */
	private void onExpressionClick(){
		
		try {
			if(!mIsExpShowed){
				hideInputMethod();
				showExpressPanel();
			}else {
				mInputEt.requestFocus();
				hideExpressPanel();
				showInputMethod(mInputEt);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 发送按钮的监听器
	 */
	private void onClickSendBtn(){
		try {
			if(UtilFuncs.isStrNullOrEmpty(SystemInfos.getInstance().getTaId())){
				UtilFunc.getInstance().showToastTip(this, getResources().getString(R.string.unavailable_unmatched));
			}
			else {
				String msgText = mInputEt.getText().toString();
				if(!"".equals(msgText)){
					long now = new Date().getTime();
					// A refused click does not move the timestamp: accepted at 1000 ms, a click at
					// 1300 ms is refused and one at 1600 ms passes (600 ms later).
					if(now - mLastClickSendBtnTime < 500){
						UtilFunc.getInstance().showToastTip(this, getResources().getString(R.string.chat_speek_too_fast));
					}
					else {
						mLastClickSendBtnTime = now;
						if (mChat == null) {
							UtilFunc.getInstance().showToastTip(this, getResources().getString(R.string.chat_retry));
							bindService(SERVICE_INTENT, mServiceConn, Context.BIND_AUTO_CREATE);
						}
						else{
							CwMessage cwMsg = new CwMessage();
							// The chat message carries the encoded text, while the push alert uses
							// the raw text after the sender's nickname.
							cwMsg.setBody(UtilFuncs.encodeTextMsg(msgText));
							cwMsg.setType(CwMessage.MSG_TYPE.TEXT);
							cwMsg.setSendState(CwMessage.MessageState.SENDING);
							showMessageLocal(cwMsg);
							sendCwMessage(cwMsg);
							sendIosPush("来自" + SystemInfos.getInstance().getMyNickName() + ": " + msgText);
							mInputEt.setText("");
						}

					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 设置SEP标志(10分钟为一个SEP)
	 * @param cwMsg
	 */
	private void setSep(CwMessage cwMsg){
		try {
			if(cwMsg != null 
					&& cwMsg.getTime() - mLastMsgTime > SEP_MARGIN){
				cwMsg.setHasSep(1);
				mLastMsgTime = cwMsg.getTime();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		return null;
	}
	
	/**
     * 发送iOS推送
     * @param alert：推送内容
     */
    private void sendIosPush(final String alert){
    	try {
    		IEvent msgEvent = new IEvent() {
    			@Override
    			public void process() {
    				if (mCwFacade != null) {
    					IHttpEvent httpEvent = new IHttpEvent.Stub() {

    						@Override
    						public void onEvent(ICwHttpConnection httpConn)
    								throws RemoteException {

    							if (httpConn != null) {
    								httpConn.IOSPush(alert);
    							}

    						}
    					};
    					try {
    						mCwFacade.addHttpEvent(httpEvent);
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					}

    				}
    			}
    		};
    		addChatEventToWorker(msgEvent);
    	} catch (Exception e) {
    		CwLog.e(e, LOGTAG, "sendCwMessage");
    	}
    }
    
    /**
     * 发送CwMessage
     * @param cwMsg：要发送的消息
     */
    private void sendCwMessage(final CwMessage cwMsg){
    	try {
    		final ICwMessageCallBack msgCallBack = new ICwMessageCallBack.Stub() {
    			@Override
    			public void onPostExecute(
    					CwMessage resultMsg) throws RemoteException {
    				try {
    					if(resultMsg != null){
    						cwMsg.setSendState(resultMsg.getSendState());
    					}
    					else {
    						cwMsg.setSendState(CwMessage.MessageState.UNSEND);
    					}
    					notifyChatAdapterChanged();
    				} catch (Exception e) {
    					CwLog.e(e);
    				}
    			}
    		};
    		setSep(cwMsg);
    		IEvent msgEvent = new IEvent() {
    			@Override
    			public void process() {
    				if (mCwFacade != null) {
    					IXmppEvent event = new IXmppEvent.Stub() {

    						@Override
    						public void onEvent(ICwXmppConnection xmppConn)
    								throws RemoteException {
    							if (xmppConn != null) {
    								try {
    									CwLog.d(isLog, LOGTAG, "sendCwMessage::xmppEvent");
    									// mChat is filled from the connection on first use. With
    									// no adapter the callback is called with null, so the
    									// message shows as unsent.
    									if(mChat == null){
    										mChat = xmppConn.getChatAdapter();
    									}
    									if(mChat != null){
    										mChat.sendCwMessage(cwMsg, msgCallBack);
    									} else {
    										msgCallBack.onPostExecute(null);
    									}
    								} catch (Exception e) {
    									CwLog.e(e);
    								}

    							}

    						}
    					};
    					try {
    						mCwFacade.addXmppEvent(event);
    					} catch (RemoteException e) {
    						e.printStackTrace();
    					}

    				}
    			}
    		};
    		addChatEventToWorker(msgEvent);
    	} catch (Exception e) {
    		CwLog.e(e, LOGTAG, "sendCwMessage");
    	}
    }

	/**
	 * 将消息在界面显示
	 * @param msg
	 */
	private void showMessageLocal(CwMessage msg){
		try{
			if(msg == null) {
				CwLog.e(new Exception("msg is null when showMessageLocal!"));
			}else{
				if(!mMessageMap.containsKey(msg.getId())){
					mMessageMap.put(msg.getId(), msg);
				}
				Message message = mHandler.obtainMessage();
				message.what = HANDLE_ADD_MESSAGE;
				message.obj = msg;
				message.sendToTarget();
			}

		}catch (Exception e) {
			CwLog.e(e);
		}
		
	}
	
	/**
	 * Runs on the chat worker and does nothing while mChat is null; the toast is shown before the
	 * download call.
	 */
	public void reDownloadFile(final CwMessage cwMsg, final IDownloadCallBack callBack){
		try {
			IEvent event = new IEvent() {
				
				@Override
				public void process() {
					if(mChat != null){
						UtilFunc.getInstance().showToastTip(CwChat.this, "开始下载语音文件");
						try {
							mChat.reDownloadVoiceFile(cwMsg, callBack);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			};
			addChatEventToWorker(event);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Marks the message SENDING again and sends it by type. A voice message whose body already
	 * holds "<QBYVOICE>" goes through sendCwMessage as is; any other voice message goes through
	 * sendVoiceMessage with its file. Other types are marked but not sent.
	 */
	public void resendMsg(final CwMessage cwMsg){
		if(cwMsg != null){
			IEvent event = new IEvent() {
				
				@Override
				public void process() {
					cwMsg.setSendState(CwMessage.MessageState.SENDING);
					if(cwMsg.getType() == CwMessage.MSG_TYPE.TEXT){
						sendCwMessage(cwMsg);
					}
					else if(cwMsg.getType() == CwMessage.MSG_TYPE.VOICE){
						if(cwMsg.getBody().contains("<QBYVOICE>")){
							sendCwMessage(cwMsg);
						}
						else {
							sendVoiceMessage(cwMsg);
						}
					}
				}
			};
			addChatEventToWorker(event);
		}
	}
	
	/**
	 * Toasts only even values and each value once: calls with 20, 20, 19, 18 show toasts for the
	 * first 20 and for 18.
	 */
	public void showRecordToast(int leftTime){
		if(leftTime != LAST_SHOW_RECORD_LEFT_TIME){
			if(leftTime % 2 == 0){
				UtilFunc.getInstance().showToastTip(this, "录音还剩下" + leftTime + "秒");
				LAST_SHOW_RECORD_LEFT_TIME = leftTime;
			}
		}
	}
	
	/**
	 * The pressed flag is cleared before stopRecord so a second release does nothing. The callback
	 * dismisses the popup, then rejects an empty file path or a recording of 1000 ms or less;
	 * otherwise it builds a voice message whose body is the encoded length in whole seconds (3500
	 * ms gives 3).
	 */
	private void stopRecordOnActionUp() {
		try {
			if(mIsRecordPressed){
				ICallBack stopCallBack = new ICallBack(){

					@Override
					public void onPostExecute(Object obj) {
						mHandler.sendEmptyMessage(HANDLE_DISMISS_RECORD_POPWINDOW);
						String recordedFilePath = (String)obj;
						if(!"".equals(recordedFilePath)){
							long voiceTime = mRecorderAndMsgWorker.getRecordTime();
							if(voiceTime > 1000){
								String timeStr =UtilFuncs.encodeVoiceTimeStr(voiceTime / 1000);
								CwMessage msg = new CwMessage();
								msg.setExtension(recordedFilePath);
								msg.setBody(timeStr);
								msg.setType(CwMessage.MSG_TYPE.VOICE);
								msg.setSendState(CwMessage.MessageState.SENDING);
								showMessageLocal(msg);
								sendVoiceMessage(msg);
							}
							else {
								showToast(getResources().getString(R.string.chat_record_too_short));
							}
						}
						else {
							showToast("发生未知错误！");
						}
					}
					};
				mIsRecordPressed = false;
				 mRecorderAndMsgWorker.stopRecord(stopCallBack);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Only acts on voice messages. It needs the file path in the extension, and an empty path
	 * gives a storage-failure toast. On reply the callback copies both the send state and the body
	 * from the result into the shown message.
	 */
	private void sendVoiceMessage(final CwMessage msg) {
		if (msg.getType() == CwMessage.MSG_TYPE.VOICE) {
			setSep(msg);
			String recordedFilePath = msg.getExtension();
			if (!"".equals(recordedFilePath)) {
				final ICwMessageCallBack callBack = new ICwMessageCallBack.Stub() {
					
					@Override
					public void onPostExecute(CwMessage cwMsg) {
						try {
							if(cwMsg != null){
								msg.setSendState(cwMsg.getSendState());
								msg.setBody(cwMsg.getBody());
							}
							else {
								msg.setSendState(CwMessage.MessageState.UNSEND);
							}
							notifyChatAdapterChanged();
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				};
				IEvent event = new IEvent() {

					@Override
					public void process() {
						if (mCwFacade != null) {
							IXmppEvent xmppEvent = new IXmppEvent.Stub() {
								@Override
								public void onEvent(ICwXmppConnection xmppConn)
										throws RemoteException {

									// Like sendCwMessage, it fills mChat from the connection if
									// needed and reports null to the callback when there is no
									// adapter.
									if (null == mChat) {
										mChat = xmppConn.getChatAdapter();
									}
									if (mChat != null) {
										mChat.sendCwMessage(msg, callBack);
									} else {
										callBack.onPostExecute(null);
									}
								}

							};
							try {
								mCwFacade.addXmppEvent(xmppEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}

					}

				};
				addChatEventToWorker(event);
				sendIosPush("有一条来自" + SystemInfos.getInstance().getMyNickName() + "的语音消息");
				CwLog.d(isLog, LOGTAG, "record file:" + recordedFilePath);
			} else {
				UtilFunc.getInstance().showToastTip(CwChat.this, "存储语音文件失败");
			}
		}
	}
	
	/**
	 * Calls onStop(false) on every registered playback callback so no clip keeps playing during a
	 * recording.
	 */
	private void stopPlayAudioOnRecord(){
			if (mPlayingAudioMap != null && mPlayingAudioMap.size() > 0) {
				for (VoicePlayCallBack back : mPlayingAudioMap.values()) {
					back.onStop(false);
				}
			}
	}
	
	/**
	 * Runs on the touch thread: it sends a typing notice, runs mRecRunnable directly rather than
	 * posting it, and only then sets the pressed flag.
	 */
	private void startRecordOnActionDown() {
		try {
			if(!mIsRecordPressed){
				sendTypingMessage();
				mRecRunnable.run();
				CwLog.d(isLog, LOGTAG, "startRecordOnActionDown()");
				mIsRecordPressed = true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} 
	}
	/**
	 * Creates the recorder worker on first use and does nothing if it is already recording. On a
	 * successful start the popup is asked for 500 ms later, and ChatHandler shows it only if
	 * recording is still on, so a shorter tap shows no popup.
	 */
	private Runnable mRecRunnable = new Runnable() {
		@Override
		public void run() {
			if(mRecorderAndMsgWorker == null){
				mRecorderAndMsgWorker = new CwChatWorker();
			}
			if(!mRecorderAndMsgWorker.isRecording()){
				stopPlayAudioOnRecord();
				ICallBack callBack = new ICallBack(){

					@Override
					public void onPostExecute(Object obj) {
						Boolean result = (Boolean)obj;
						if(result){
							CwLog.d(isLog, LOGTAG, "mAudioRecorderService.start()");
							mHandler.sendEmptyMessageDelayed(HANDLE_SHOW_RECORD_POPWINDOW, 500);
						}
						else {
							showToast(getResources().getString(R.string.chat_sd_error));
							
						}

					}
				};
				mRecorderAndMsgWorker.startRecord(callBack);
			}
			
		}
	};
	
	/**
	 * Unlike the ticked-list delete, the message leaves the screen only after the database reports
	 * success. Messages not in mMessageList are ignored.
	 */
	public void deleteCwMsg(final CwMessage cwMsg){
		try {
			if(mMessageList.contains(cwMsg)){
				if(mCwFacade != null){
					IDBEvent dbEvent = new IDBEvent.Stub() {
						
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							if(dbProcessor != null){
								try {
									boolean result = dbProcessor.deleteChatMsg(cwMsg.getId());
									if(result){
										Message msg = mHandler.obtainMessage();
										msg.what = HANDLE_DELETE_MESSAGE;
										msg.obj = cwMsg;
										msg.sendToTarget();
									}
								} catch (Exception e) {
									CwLog.e(e);
								}
							}
						}
					};
					mCwFacade.addDBEvent(dbEvent);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it show up on the screen.
	 */
	public List<CwMessage> getMessageList() {
		return mMessageList;
	}

	/**
	 * A background thread steps through the four frames every 300 ms (indices 0, 1, 2, 3, 0, ...)
	 * while the popup is showing. Each frame is set on the main thread through mHandler, and the
	 * loop ends when the popup is dismissed.
	 */
	private void startRecordMouseAnim(){
		final int[] mouseDrawables = {
				R.drawable.chat_mouse_1,
				R.drawable.chat_mouse_2,
				R.drawable.chat_mouse_3,
				R.drawable.chat_mouse_4
		};
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				int i = 0;
				try {
					while(mRecordPopWindow != null 
							&& mRecordPopWindow.isShowing()){
						i %= 4;
						final int res = mouseDrawables[i];
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								if(mRecordMicroPhone != null){
									mRecordMicroPhone.setImageBitmap(mResourceManager.getBitmapByResId(res));
									mRecordMicroPhone.invalidate();
									mRecordPopWindow.update();
								}
							}
						});
						i++;
						Thread.sleep(300);
					}
				} catch (Exception e) {
					CwLog.e(e);
				}
			}
			
		});
		thread.start();
	}
	/**
	 * Posts to mHandler, so recorder callbacks on other threads can show toasts.
	 */
	private void showToast(final String msg){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CwChat.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Loads the stored history through the service. mLastMsgTime moves forward to the newest
	 * message's time, taken as the last element, so the next outgoing message's separator is
	 * measured from it. A non-empty batch goes to HANDLE_ADD_MESSAGE_LIST.
	 */
	private void initHistoryMessage(){
		try {
			if(mCwFacade != null){
				IXmppEvent xmppEvent = new IXmppEvent.Stub(){
					@Override
					public void onEvent(ICwXmppConnection xmppConn)
							throws RemoteException {
						if(mChat == null){
							mChat = xmppConn.getChatAdapter();
						}
						CwLog.d(isLog, LOGTAG, "initHistoryMessage::IXmppEvent");
						if (mChat != null) {
							List<CwMessage> result = mChat.getMessageHistory();
							if (result != null && result.size() > 0) {
								CwMessage latestMsg = result.get(result.size() - 1);
								if(mLastMsgTime < latestMsg.getTime()){
									mLastMsgTime = latestMsg.getTime();
								}
								Message msg = mHandler.obtainMessage();
								msg.what = HANDLE_ADD_MESSAGE_LIST;
								msg.obj = result;
								msg.sendToTarget();
								
							}
						}
					}
					
				};
				mCwFacade.addXmppEvent(xmppEvent);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Used by send callbacks and response handling, which run off the main thread; the refresh
	 * itself is posted to the main looper.
	 */
	private void notifyChatAdapterChanged(){
		if(mHandler != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mChatAdapter.notifyDataSetChanged();				}
			});
		}
	}
	
	/**
	 * The dialog is created once and reused; it stays up while the first XMPP event after
	 * connecting is pending.
	 */
	private void showLoadingDialog(){
		if(mLoadingDialog == null){
			mLoadingDialog = UtilFuncs.createLoadingDialog(this);
		}
		if(mLoadingDialog != null){
			mLoadingDialog.show();
		}
	}
	
	private void dismissLoadingDialog(){
		if(mLoadingDialog != null
				&& mLoadingDialog.isShowing()){
			mLoadingDialog.dismiss();
		}
	}
	
	/**
	 * With the stored mode "听筒" (earpiece), audio switches to in-call mode before playback;
	 * stopAudio sets it back to normal.
	 */
	public void playAudio(ICallBack callBack) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new CwChatWorker();
		}
		if (mAudioPlayer != null) {
			if(LocalData.getInstance().getString("mic_mode", "扬声器").equals("听筒")){
				((AudioManager)getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
			}
			mAudioPlayer.playAudio(callBack);
		}

	}
	
	public void stopAudio(ICallBack callBack) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new CwChatWorker();
		}
		if (mAudioPlayer != null) {
			mAudioPlayer.stopAudio(callBack);
			((AudioManager)getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		}
	}
	
	/**
	 * Uses the connection's current chat adapter, not mChat, and posts straight to the service
	 * without the chat worker.
	 */
	private void sendReadResponse(final CwMessage cwMsg){
		if(mCwFacade != null && cwMsg != null){
			IXmppEvent event = new IXmppEvent.Stub(){
				@Override
				public void onEvent(ICwXmppConnection xmppConn)
						throws RemoteException {
					if (xmppConn != null && (xmppConn.getChatAdapter() != null)) {
						CwLog.d(isLog, LOGTAG, "sendReadResponse::xmppEvent");
						try {
							IChatAdapter chatAdapter = xmppConn.getChatAdapter();
							if(chatAdapter != null){
								chatAdapter.sendReadResponse(cwMsg);
							}
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				}
			};
			try {
				mCwFacade.addXmppEvent(event);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only received text or voice messages whose id is not already in mMessageMap are shown and
	 * acknowledged with a read response. Duplicates and sent messages are only logged.
	 */
	private void processChatMessage(CwMessage cwMsg){
		try{
			if(cwMsg != null 
					&& (cwMsg.getType() == CwMessage.MSG_TYPE.TEXT
					|| cwMsg.getType() == CwMessage.MSG_TYPE.VOICE)){
				if(cwMsg.getIsReceive() == CwMessage.MSG_RECEIVED){
					if(!mMessageMap.containsKey(cwMsg.getId())){
						Message msg = mHandler.obtainMessage();
						msg.what = HANDLE_ADD_MESSAGE;
						msg.obj = cwMsg;
						msg.sendToTarget();
						sendReadResponse(cwMsg);
					}
					else {
						CwLog.d(isLog, LOGTAG, "the message is already in the messageMap!");
					}
				}
				else {
					CwLog.d(isLog, LOGTAG, "the message is a send message,cannot call this method!");
				}
			}
			else {
				CwLog.d(isLog, LOGTAG, "the message is not a chat message, it's type is " + cwMsg.getType());
			}
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Runs on the chat worker. A send state only ever moves upward, compared by the numeric state
	 * value, so a late DELIVERED cannot undo READ.
	 */
	private void processResponseMessage(final CwMessage msg){
		IEvent event = new IEvent() {
			@Override
			public void process() {
				final String needUpdateId = msg.getId();
				int status = msg.getSendState();
				CwLog.d(isLog, LOGTAG, "processResponseMessage::status=" + String.valueOf(status));
				switch(status){
				case CwMessage.MessageState.DELIVERED:{
					if(!mDeliveredMessageList.contains(needUpdateId)){
						mDeliveredMessageList.add(needUpdateId);
					}
					if(mMessageMap.containsKey(needUpdateId)){
						CwMessage cwmsg = mMessageMap.get(needUpdateId);
						if(cwmsg != null && cwmsg.getSendState() < status){
							cwmsg.setSendState(status);
							notifyChatAdapterChanged();
						}
					}
				}
				break;
				// If the message is known and already at READ or later, the method returns without
				// sweeping. Otherwise every delivered id lower by String.compareTo becomes READ
				// and leaves the list: with ["m1", "m3"] and a READ for "m2", m1 is marked and
				// removed and m3 stays.
				case CwMessage.MessageState.READ:{
					if(mMessageMap.containsKey(needUpdateId)){
						CwMessage cwmsg = mMessageMap.get(needUpdateId);
						if(cwmsg != null && cwmsg.getSendState() < status){
							cwmsg.setSendState(status);
						}
						else {
							return;
						}
					}
					List<String> removeList = new ArrayList<String>();
					for(String id : mDeliveredMessageList){
						if(id.compareTo(needUpdateId) < 0){
							if(mMessageMap.containsKey(id)){
								CwMessage cwmsg = mMessageMap.get(id);
								if(msg != null){
									cwmsg.setSendState(status);
								}
							}
							if(!removeList.contains(id)){
								removeList.add(id);
							}
						}
					}
					if(removeList.size() > 0){
						for(String id : removeList){
							mDeliveredMessageList.remove(id);
						}
					}
					notifyChatAdapterChanged();
				}
				break;
				// Shows the typing hint in the title and restarts a 15-second timer, so each new
				// notice keeps it up another 15 s.
				case CwMessage.MessageState.TYPING:{
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mTitleTipTv.setText(getString(R.string.chat_typing));
							mHandler.removeCallbacks(mClearTipTvRunnable);
							mHandler.postDelayed(mClearTipTvRunnable, 15000);
						}
					});
				}break;
				}
			}
		};
		addChatEventToWorker(event);
	}
	
	/**
	 * Puts the normal chat title back when the typing hint times out.
	 */
	private Runnable mClearTipTvRunnable = new Runnable(){
		@Override
		public void run() {
			mTitleTipTv.setText(getString(R.string.menu_chat));
		}
	}; 
	
	
	/**
	 * Removes the message from both the list and the id map so the two stay in step.
	 */
	private void removeMessage(CwMessage cwMsg){
		if(cwMsg != null){
			try {
				if(mMessageList.contains(cwMsg)){
					mMessageList.remove(cwMsg);
				}
				if(mMessageMap.containsKey(cwMsg.getId())){
					mMessageMap.remove(cwMsg.getId());
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
	
	/**
	 * Puts a whole batch at the front, since pages are older than what is shown. Ids already in
	 * the map keep their current object, but unlike the single-message overload the list is not
	 * checked for duplicates.
	 */
	private void addMessage(List<CwMessage> cwMsgList){
		try {
			if(cwMsgList != null){
				if(mMessageList != null){
					mMessageList.addAll(0, cwMsgList);
				}
				else {
					mMessageList = cwMsgList;
				}
				if(mMessageMap == null){
					mMessageMap = new HashMap<String, CwMessage>();
				}
				for(CwMessage msg : cwMsgList){
					if(!mMessageMap.containsKey(msg.getId())){
						mMessageMap.put(msg.getId(), msg);
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Appends at the end unless an equal object is already listed; the map keeps the first object
	 * stored for an id.
	 */
	private void addMessage(CwMessage cwMsg){
		if(cwMsg != null){
			try {
				if(!mMessageList.contains(cwMsg)){
					mMessageList.add(cwMsg);
				}
				if(!mMessageMap.containsKey(cwMsg.getId())){
					mMessageMap.put(cwMsg.getId(), cwMsg);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
		
	/*消息侦听器*/
	private class ChatMessageListener extends IMessageListener.Stub {
		private final String LOGTAG = "[ChatMessageListener]";

		private ChatMessageListener(){
			
		}
		
		@Override
		public void processMessage(IChatAdapter chat, CwMessage msg)
				throws RemoteException {
			try{
				if(msg == null){
					CwLog.e(new Exception("msg is null in processMessage in CwChat!"));
				}
				else {
						CwLog.d(isLog, LOGTAG, "msg.body=" + msg.getBody());
						switch(msg.getType()){
						case CwMessage.MSG_TYPE.TEXT:
						case CwMessage.MSG_TYPE.VOICE:
							processChatMessage(msg);
							break;
						case CwMessage.MSG_TYPE.RESPONSE:
							processResponseMessage(msg);
							break;
						default:break;
					}

				}
			}catch(Exception e){
				CwLog.e(e);
			}
			
		}

		@Override
		public void stateChanged(IChatAdapter chat) throws RemoteException {
			CwLog.d(isLog, LOGTAG, "stateChanged");
		}
	
	
	}

	/**
	 * Every IEvent in this class goes through this one processor, created on first use and
	 * destroyed in onDestroy.
	 */
	public void addChatEventToWorker(IEvent event) {
		if(mEventProcessor == null){
			mEventProcessor = new EventProcessor("CwChat");
		}
		mEventProcessor.addEvent(event);
	}
	
	
	/**
	 * Runs on the main looper. All adds to and removals from the message list and map happen here,
	 * apart from the clear in onDestroy.
	 */
	class ChatHandler extends Handler{
		public ChatHandler(){
			
		}
		
		public ChatHandler(Looper looper){
			super(looper);
		}
		
		public void handleMessage(Message message) {
			try {
				if(message != null){
					switch(message.what){
						case HANDLE_SHOW_RECORD_POPWINDOW:{
							// Shown only if recording is still running when the 500 ms delayed
							// request arrives; this also starts the mouth animation.
							if(mRecorderAndMsgWorker != null && mRecorderAndMsgWorker.isRecording()){
								mRecordPopWindow.showAtLocation(mChatViewRoot, Gravity.CENTER, 0, 0);
								startRecordMouseAnim();
								mRecordPopWindow.update();
								CwLog.d(isLog, LOGTAG, "mChatMouseAnim.start()");
							}
						}break;
						case HANDLE_DISMISS_RECORD_POPWINDOW:{
							// Dismissed only once the recorder reports it has stopped.
							if(mRecorderAndMsgWorker != null && !mRecorderAndMsgWorker.isRecording()){
								CwLog.d(isLog, LOGTAG, "mChatMouseAnim.stop()");
								if(mRecordPopWindow.isShowing()){
									mRecordPopWindow.dismiss();
								}
							}
						}break;
						// Read responses go out for received messages in the batch that are not
						// yet READ. The batch is then put at the front and the list jumps to the
						// position equal to the batch size, e.g. 20 for 20 loaded messages, the
						// row just past the new ones.
						case HANDLE_ADD_MESSAGE_LIST:
							try {
								@SuppressWarnings("unchecked")
								final List<CwMessage> msgList = (List<CwMessage>)message.obj;
								IXmppEvent xmppEvent = new IXmppEvent.Stub() {
									
									@Override
									public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
										CwLog.d(isLog, LOGTAG, "HANDLE_ADD_MESSAGE_LIST::xmppEvent");
										IChatAdapter chatAdapter = xmppConn.getChatAdapter();
										if(chatAdapter != null){
											for (CwMessage cwMsg : msgList) {
												if (cwMsg != null && cwMsg.getIsReceive() == CwMessage.MSG_RECEIVED && cwMsg.getSendState() != CwMessage.MessageState.READ) {
													chatAdapter.sendReadResponse(cwMsg);
												}
											}
										}
									}
								};
								mCwFacade.addXmppEvent(xmppEvent);
								if (msgList != null) {
									addMessage(msgList);
									mChatAdapter.notifyDataSetChanged();
									mChatListView.setSelection(msgList.size());
									mChatListView.setItemChecked(msgList.size(), true);
									mChatListView.invalidate();
									mHasInitHistory = true;
								}
							} catch (Exception e) {
								CwLog.e(e);
							}
						break;
						// Focus is saved, the list scrolls to the new last row, and focus is
						// restored so the input keeps the cursor while messages arrive.
						case HANDLE_ADD_MESSAGE:
							CwMessage cwMsg = (CwMessage)message.obj;
							View lastFocusView = getCurrentFocus();
							mChatListView.requestFocusFromTouch();
							addMessage(cwMsg);
							mChatListView.setSelection(mMessageList.size());
							mChatListView.setItemChecked(mMessageList.size(), true);
							mChatAdapter.notifyDataSetChanged();
							if(lastFocusView != null){
								lastFocusView.requestFocus();
							}
						break;
						case HANDLE_DELETE_MESSAGE:
							CwMessage msg = (CwMessage)message.obj;
							if(msg != null && mMessageList.contains(msg)){
								removeMessage(msg);
								mChatAdapter.notifyDataSetChanged();
							}
						break;
						// Removes each ticked id still in the map and list, refreshes, then
						// empties the selection; ticked ids that are already gone are skipped.
						case HANDLE_DELETE_MESSAGE_LIST:{
							if(mMsgsToDelete != null && mMsgsToDelete.size() > 0){
								for(String msgId : mMsgsToDelete){
									if(mMessageMap.containsKey(msgId)){
										CwMessage cwMessage = mMessageMap.get(msgId);
										if(cwMessage != null && mMessageList.contains(cwMessage)){
											removeMessage(cwMessage);
										}
									}
								}
								mChatAdapter.notifyDataSetChanged();
								mMsgsToDelete.clear();
							}
						}break;
						// Clears list and map only when something is shown.
						case HANDLE_DELETE_MESSAGE_ALL:{
							if(mMessageList.size() > 0){
								mMessageList.clear();
								mChatAdapter.notifyDataSetChanged();
								mMessageMap.clear();
							}
						}break;
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		};
		
	/**
	 * On connect the binder is wrapped as ICwFacade, the loading dialog opens and an XMPP event is
	 * queued. That event requests history once, fetches the chat adapter, registers
	 * mMessageListener and closes the dialog.
	 */
	class MessageServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName componetName,
				IBinder service) {
			CwLog.d(isLog, LOGTAG, "MessageServiceConnection:onServiceConnected:" + componetName);

			if (null != service) {
				mCwFacade = ICwFacade.Stub
						.asInterface(service);
				if(null == mCwFacade){
					CwLog.e(isLog, LOGTAG, "mCwFacade == null");
				}
				else {

					try {
						IXmppEvent event = new IXmppEvent.Stub(){

							@Override
							public void onEvent(ICwXmppConnection xmppConn)
									throws RemoteException {
								try {
									CwLog.d(isLog, LOGTAG, "onServiceConnected::XmppEvent");
									// initHistoryMessage only queues another event; when that runs
									// it fetches the adapter itself if mChat is still null.
									if(!mHasInitHistory){
										initHistoryMessage(); 
									}
									mChat = xmppConn.getChatAdapter();
									if(mChat != null){
										mChat.addMessageListener(mMessageListener); // 添加侦听器
									}

									if(null == mChat){
										CwLog.e(isLog, LOGTAG, "[mChat == null][mChatManager.createChat failed]");
									}
									dismissLoadingDialog();
		
								} catch (Exception e) {
									CwLog.e(e);
								}

							}
							
						};
						showLoadingDialog();
						mCwFacade.addXmppEvent(event);
					} catch (Exception e) {
						CwLog.e(e);
					}


				}
			}
		}

		/**
		 * Only logs; mCwFacade and mChat are left as they are.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				CwLog.d(isLog, LOGTAG, "onServiceDisconnected");
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		
	}

}
