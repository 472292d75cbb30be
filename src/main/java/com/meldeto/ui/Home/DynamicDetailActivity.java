/*
 * Shows one feed item, either an ordinary post or a scheduled event, together with its comment
 * thread. It lets the user post comments, insert expression codes, edit an event or delete the
 * item. onCreate reads the intent extras, finds the views, builds the list header and footer, and
 * prepares the service connection. When that connection reports a service, fillData fills the
 * header and loads the first page of comments from the local database. HTTP and database work is
 * wrapped in IEvents on mProcessor, which hand HTTP or DB events to mCwFacade. Results come back
 * as messages to DynamicDetailHandler on the main looper, which is the only code that changes
 * mCommentList and refreshes the adapter. On stop, the item's first comment, last comment and
 * comment count are brought in line with the loaded list and saved.
 */
package com.meldeto.ui.Home;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.common.SmartImageView;
import com.meldeto.data.LocalData;
import com.meldeto.events.IEvent;
import com.meldeto.events.album.IAlbumTaskCallBack;
import com.meldeto.model.ugc.Comment;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.ui.activity.album.HttpeventUtil;
import com.meldeto.ui.activity.album.PhotoDetail;
import com.meldeto.ui.activity.chat.Expression;
import com.meldeto.ui.activity.chat.ExpressionGroup;
import com.meldeto.ui.activity.date.EditDateActivity;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.CwConnectivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.GsonWithTime;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.StateReport;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表
 */
public class DynamicDetailActivity extends CwActivity
{
	/**
	 * Gates the debug print of the server reply in deleteDynamicItem.
	 */
	private final boolean		isLog								= true;
	private final String		LOGTAG								= "[DynamicDetailActivity]";
																	
	/**
	 * Sent with a page of comments in obj, or with no obj as a plain "loading finished" signal. In
	 * both cases the handler clears the footer's busy state.
	 */
	private final int			HANDLE_ADD_COMMENTS					= 1201;
																	
	/**
	 * 增加一条
	 */
	private final int			HANDLE_ADD_ONE_COMMENT				= 1202;
	
	/**
	 * 下载完成大图
	 */
	private final int			HANDLE_UPDATE_PHOTO_IV				= 1203;
																	
	/**
	 * True only when the intent carries an event item with DYNAMIC_DATE set. It selects the event
	 * header layout, hides the delete button and shows the edit button.
	 */
	private boolean				mIsDateDynamic						= false;
																	
	/**
	 * 是否只显示评论,而不显示动态的详情
	 * */
	private boolean				mIsOnlyShowComment;
	
	/**
	 * When true, no header row is built, so the list holds only the comments and the footer.
	 */
	public static final String	ONLY_SHOW_COMMENT_KEY				= "only_show_comment";
																	
	/**
	 * Intent extra key for a parcelable DynamicItem passed in by the caller.
	 */
	public static final String	DYNAMIC_ITEM_KEY					= "dynamic_item";
																	
	/**
	 * Intent extra key for a parcelable EventItem; when present it replaces any DynamicItem read
	 * under DYNAMIC_ITEM_KEY.
	 */
	public static final String	EVENT_ITEM							= "event_item";
	public static final String	DYNAMIC_DATE						= "dynamic_date";
																	
	/**
	 * 接收AvatarUtil的回调，头像更新后刷新评论列表
	 */
	private AvatarCallBack		mUpdateAvatarCallBack;
	/**
	 * 布局 评论列表
	 */
	private ListView			mCommentListView;
	/**
	 * 表情切换按钮
	 */
	private ImageView			mExpressionIv;
	
	/**
	 * Resolves the image names produced by UtilFuncs.convertToHtml to drawables from assets, each
	 * drawn at a fixed 40 by 40 size.
	 */
	private Html.ImageGetter	mImageGetter;
	
	/**
	 * 后退按钮
	 */
	private View				mBackBtn;
	/**
	 * 删除按钮
	 */
	private TextView			mDeleteBtn;
	/**
	 * 发送按钮
	 */
	private View				mSendBtn;
	/**
	 * 表情按钮
	 */
	private View				mExpressionSwapBtn;
	
	/**
	 * 动态区域的容器
	 */
	private LinearLayout		mContentLayout;
	/**
	 * 评论内容
	 */
	private EditText			mInputEt;
	
	/**
	 * One listener shared by the back, send, expression toggle, footer and event edit views,
	 * dispatched by view id.
	 */
	private View.OnClickListener	mClickListener;
	/**
	 * 列表尾 视图组
	 */
	private ViewGroup			mFooterViewGroup;
	/**
	 * 列表尾 进度条
	 */
	private ProgressBar			mFooterProgressBar;
	/**
	 * 列表尾 更多按钮
	 */
	private Button				mFooterMoreBtn;
	
	/**
	 * 列表头 父视图组
	 */
	private ViewGroup			mHeadViewGroup;
	/**
	 * 列表头 图片
	 */
	private ImageView			mHeadViewAvatarIv;
	/**
	 * 列表头 文字
	 */
	private TextView			mHeadViewContentTextTv;
	/**
	 * 列表头 大图
	 */
	private SmartImageView		mHeadViewImageIv;
	
	/**
	 * 列表头 时间
	 */
	private TextView			mHeadViewTimeTv;
	
	/**
	 * Built in initFieldS over mExpressionPanel; its callback writes the chosen expression code
	 * into mInputEt at the caret.
	 */
	private ExpressionGroup		mExpressionGroup;
	/**
	 * 表情框
	 */
	private ViewGroup			mExpressionPanel;
														
	/**
	 * Tracks whether the expression panel or the soft keyboard is the active input;
	 * showExpressPanel and hideExpressPanel keep it in step with the toggle icon.
	 */
	private boolean				mIsExpressionShown	= false;
	
	/**
	 * Bound to the main looper so callbacks arriving on service or worker threads can hand UI
	 * changes back to the main thread.
	 */
	private Handler				mHandler				= new DynamicDetailHandler(Looper.getMainLooper());
																				
	/**
	 * Backing list for mCommentListAdapter, created in initFieldS. Rows appear in the order
	 * loaded: a reset page replaces the list, and later pages or newly sent comments are appended.
	 */
	private List<DynamicComment>	mCommentList;
	/**
	 * The item whose comments are shown. For an event it is built by
	 * EventItem.ConvertDateToDynamic, so the dynamic id used in every request comes from that
	 * conversion.
	 */
	private DynamicItem			mDynamicItem;
	/**
	 * Set only when the screen is opened for an event; passed on to EditDateActivity when the edit
	 * button is tapped.
	 */
	private EventItem			mEventItem;
	/**
	 * Adapter over mCommentList; it must exist before any HANDLE_ADD_COMMENTS message is handled.
	 */
	private CommentListAdapter	mCommentListAdapter;
	
	private ResourceManager		mResourceManager;
	/**
	 * 自己的Id
	 */
	private String				mMyId;
	/**
	 * ta的Id
	 */
	private String				mTaId;
	/**
	 * LocalData instance obtained in initFieldS.
	 */
	private LocalData			mLocalData;
	/**
	 * Queue that runs the IEvents built in this class. It is created in initFieldS, so no load or
	 * send may start before that call.
	 */
	private EventProcessor		mProcessor;
	
	/**
	 * Makes fillData run its header fill and first load once, even if the service connection is
	 * reported again.
	 */
	private boolean				mHasFillData						= false;
	
	/**
	 * Stays true until the first server fetch returns a successful reply; after that, footer
	 * clicks only page through local data.
	 */
	private boolean				mIsServerHasMore					= true;				// 表示服务器还有更多留言没有加载到本地
																						
	/**
	 * Set after each local page: true when a full page of 50 came back, meaning another page may
	 * exist.
	 */
	private boolean				mIsLocalHasMore						= false;			// 本地还有更多的留言
																						
	/**
	 * Blocks repeated footer clicks while a load is in flight; the handler clears it on
	 * HANDLE_ADD_COMMENTS.
	 */
	private boolean				mIsFooterPbVisible					= false;			// pb是否显示
																						
	/**
	 * 日程时间
	 */
	private TextView			mDateTimeTV;
	/**
	 * 日程标题
	 */
	private TextView			mDateTitleTV;
	/**
	 * 日程地点
	 */
	private TextView			mDateLocationTV;
	/**
	 * 编辑日程
	 */
	private ImageView			mDateEditBtn;
														
	/**
	 * Tracks the HTTP events it queues; onDestroy clears them and onTaskComplete marks one as
	 * finished.
	 */
	private HttpeventUtil		mHttpeventUtil						= new HttpeventUtil();
																	
	/**
	 * Tells mHttpeventUtil that a queued HTTP task finished; any failure is only logged.
	 */
	private void onTaskComplete()
	{
		try
		{
			mHttpeventUtil.completeHttpEvent(mCwFacade);
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
	}
	
	public DynamicDetailActivity()
	{
		super();
		
		// AvatarUtil calls this with a Boolean. The list is redrawn only when the update
		// succeeded, an id is known, and AvatarUtil reports no further update pending. The redraw
		// is posted to mHandler because the callback may run off the main thread.
		mUpdateAvatarCallBack = new AvatarCallBack()
		{
			public void onPostExe(Object obj)
			{
				boolean result = (Boolean) obj;
				if (result && mHandler != null && !UtilFuncs.isStrNullOrEmpty(getmId()))
				{
					if (!AvatarUtil.needUpdateAvatar(getmId()))
					{
						mHandler.post(new Runnable()
						{
							public void run()
							{
								mCommentListAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		
		// Called by Html.fromHtml for each image tag in comment text; bounds must be set or the
		// drawable would have zero size.
		mImageGetter = new Html.ImageGetter()
		{
			
			public Drawable getDrawable(String source)
			{
				Drawable d = mResourceManager.getDrawableFromAssets(source);
				d.setBounds(0, 0, 40, 40);
				
				return d;
			}
		};
		
		// The footer group is tested before the switch because its id is not one of the fixed ids
		// below.
		mClickListener = new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				if (mFooterViewGroup != null && v.getId() == mFooterViewGroup.getId())
				{
					onFooterClick();
					return;
				}
				else
				{
					switch (v.getId())
					{
						case R.id.comment_list_bar_back_iv:
						{
							finish();
						}
							break;
						case R.id.comment_list_expression_btn:
						{
							onExpressionClick();
						}
							break;
						case R.id.comment_list_SendBtn:
						{
							onClickSend();
						}
							break;
						case R.id.comment_list_foot_text_tv:
						{
							onFooterClick();
						}
							break;
						// Opens the event editor with the current event item under the key "item".
						case R.id.comment_list_bar_edit_iv:
						{
							//点击加载定时编辑界面
							Intent intent_dateEdit = new Intent(DynamicDetailActivity.this, EditDateActivity.class);
							intent_dateEdit.putExtra("item", mEventItem);
							startActivity(intent_dateEdit);
						}
						default:
						{
						}
							break;
					}
					
				}
			}
		};
	}
	
	/**
	 * 更新相应的记录到数据库
	 */
	private void updateDynamicItemToDB(final DynamicItem dItem)
	{
		
		// Saves dItem to the database by queuing an IEvent whose process step queues an IDBEvent
		// on the facade. Nothing is saved when dItem, mProcessor or mCwFacade is null, and a false
		// result from updateDynamicItem is only logged.
		if (dItem == null)
		{
			return;
		}
		
		IEvent event = new IEvent()
		{
			
			public void process()
			{
				
				IDBEvent dbEvent = new IDBEvent.Stub()
				{
					
					public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
					{
						try
						{
							if (dbProcessor != null)
							{
								boolean result = dbProcessor.updateDynamicItem(dItem);
								if (!result)
								{
									Exception exception = new Exception("[DynamicDetailActivity],updateDynamicItemToDB::更新动态到数据库失败!");
									CwLog.e(exception);
								}
							}
							
						}
						catch (Exception e)
						{
							CwLog.e(e);
						}
						
					}
				};
				
				try
				{
					if (mCwFacade != null)
					{
						mCwFacade.addDBEvent(dbEvent);
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			
		};
		
		if (mProcessor != null)
		{
			mProcessor.addEvent(event);
		}
	}
	
	/**
	 * Callback for a large-picture download; it is built in initCallBacks.
	 */
	private IAlbumTaskCallBack	mDownloadPicCallBack;
	
	private void initCallBacks()
	{
		// On a non-empty result path that exists on disk, stores the path on the item, saves the
		// item, and asks the handler to redraw the header photo. The HTTP task is marked complete
		// first, whatever the result.
		mDownloadPicCallBack = new IAlbumTaskCallBack.Stub()
		{
			
			public void onPostExecute(String result) throws RemoteException
			{
				onTaskComplete();
				if (!UtilFuncs.isStrNullOrEmpty(result))
				{
					File file = new File(result);
					// 刷新ImageView
					if (file.exists() && mDynamicItem != null)
					{
						mDynamicItem.setLargePicFilePath(result);
						
						updateDynamicItemToDB(mDynamicItem);
						mHandler.sendEmptyMessage(HANDLE_UPDATE_PHOTO_IV);
					}
					
				}
				
			}
		};
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);
		
		try
		{
			// Any exception during setup, including absent extras, is logged and the remaining
			// init steps are skipped.
			Bundle bundle = getIntent().getExtras();
			
			if (bundle.containsKey(DYNAMIC_ITEM_KEY))
			{
				mDynamicItem = bundle.getParcelable(DYNAMIC_ITEM_KEY);
				mIsOnlyShowComment = bundle.getBoolean(ONLY_SHOW_COMMENT_KEY);
			}
			// An event item overrides any DynamicItem read above, because mDynamicItem is rebuilt
			// from the event.
			if (bundle.containsKey(EVENT_ITEM))
			{
				
				mIsDateDynamic = bundle.getBoolean(DYNAMIC_DATE);
				mEventItem = bundle.getParcelable(EVENT_ITEM);
				mDynamicItem = EventItem.ConvertDateToDynamic(mEventItem);
				
			}
			// Order matters. initView finds the ListView that initHeadViews adds the header and
			// footer to, and initHeadViews ends in initFieldS, which sets the adapter and creates
			// mProcessor and mCommentList.
			initView();
			initHeadViews();
			initCallBacks();
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
	}
	
	/**
	 * True only when both postId and mMyId are non-empty and equal; if either is empty, the case
	 * is logged and the comment counts as received.
	 */
	private boolean isSend(String postId)
	{
		if (!UtilFuncs.isStrNullOrEmpty(postId) && !UtilFuncs.isStrNullOrEmpty(mMyId))
		{
			return postId.equals(mMyId);
		}
		else
		{
			CwLog.e(new Exception("the postId or mMyid is empty!"));
			return false;
		}
	}
	
	/**
	 * Delegates to AvatarUtil, passing mUpdateAvatarCallBack so a later avatar update can redraw
	 * the list.
	 */
	private Bitmap getHeadViewBmp(boolean isMine)
	{
		return AvatarUtil.getInstance().getHeadViewBmp(isMine, mResourceManager, mUpdateAvatarCallBack);
	}
	
	/**
	 * Shows the poster's avatar in the header, choosing the "mine" or "other" bitmap by comparing
	 * the item's poster id with mMyId; skipped when there is no header.
	 */
	private void setAvatarImage()
	{
		if (mHeadViewAvatarIv == null || mIsOnlyShowComment)
		{
			return;
		}
		
		if (mDynamicItem != null && !UtilFuncs.isStrNullOrEmpty(mDynamicItem.getPostId()))
		{
			boolean isMine = isSend(mDynamicItem.getPostId());
			mHeadViewAvatarIv.setImageBitmap(getHeadViewBmp(isMine));
			mHeadViewAvatarIv.postInvalidate();
		}
	}
	
	/**
	 * 下载大图
	 */
	private void downloadLargePic(String picUrl)
	{
		if (!UtilFuncs.isStrNullOrEmpty(picUrl))
		{
			IHttpEvent httpEvent = new IHttpEvent.Stub()
			{
				
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException
				{
					String picName = "Cw_" + System.currentTimeMillis() + ".png";
				}
			};
			if (mHttpeventUtil != null)
			{
				try
				{
					mHttpeventUtil.addToImportEvent(mCwFacade, httpEvent);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads the item's large picture URL into the header SmartImageView and opens the photo viewer
	 * on tap. Called from fillData and again after a picture download completes.
	 */
	private void fillHeadViewPhotoIv(final DynamicItem dItem)
	{
		
		if (!UtilFuncs.isStrNullOrEmpty(dItem.getLargePicUrl()))
		{
			mHeadViewImageIv.setImageUrl(dItem.getLargePicUrl(), null, null, null);
		}
		mHeadViewImageIv.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				onClickPicDynamic(dItem);
			}
		});
		mHeadViewImageIv.postInvalidate();
	}
	
	/**
	 * Only type_photo items open PhotoDetail, which receives the thumbnail URL, the large URL and
	 * any local file path; other types do nothing on tap.
	 */
	private void onClickPicDynamic(DynamicItem dynamicItem)
	{
		if (dynamicItem == null)
		{
			return;
		}
		if (dynamicItem.getDynamicType().equals("type_photo"))
		{
			// 跳到照片详情显示该照片
			Intent intent = new Intent();
			intent.setClass(this, PhotoDetail.class);
			intent.putExtra("thumb_url", dynamicItem.getThumbPicUrl());
			intent.putExtra("url", dynamicItem.getLargePicUrl());
			intent.putExtra("local_file_path", dynamicItem.getLargePicFilePath());
			startActivity(intent);
		}
	}
	
	/**
	 * 智能设置TextView上的文字（文字中包含表情的话，自动替换为表情图片）
	 * */
	private void setTextView(TextView textView, String text)
	{
		// Text containing both "[" and "]" goes through HTML conversion so expression codes render
		// as images, for example "hi [smile]"; text such as "hi" is set as is. Null or empty text
		// leaves the view's current text in place.
		if (!UtilFuncs.isStrNullOrEmpty(text) && textView != null)
		{
			if (text.contains("[") && text.contains("]"))
			{
				textView.setText(Html.fromHtml(UtilFuncs.convertToHtml(text), mImageGetter, null));
			}
			else
			{
				textView.setText(text);
			}
		}
	}
	
	private void fillData()
	{
		// Nothing is filled when neither an item nor an event is present.
		if (mDynamicItem == null && mEventItem == null)
		{
			CwLog.e(new Exception("mDynamicItem is null！"));
			return;
		}
		
		if (!mHasFillData)
		{
			
			if (!mIsOnlyShowComment)
			{
				
				if (!mIsDateDynamic)
				{
					// 头像
					setAvatarImage();
					
					// A state item holds comma-separated state keys, and each key becomes a row.
					// Each row is inserted at index 0, so "a,b,c" is shown as c, b, a.
					if (mDynamicItem.getDynamicType().equals("type_state"))
					{
						String[] items = mDynamicItem.getDynamicText().split(",");
						
						// 显示状态
						if (items.length > 0)
						{
							for (int i = 0; i < items.length; i++)
							{
								LayoutInflater inflater = LayoutInflater.from(DynamicDetailActivity.this);
								View view = inflater.inflate(R.layout.home_state_item, null);
								TextView text = (TextView) view.findViewById(R.id.ItemText);
								ImageView image = (ImageView) view.findViewById(R.id.ItemImage);
								text.setText(StateReport.getInstance().getContent(items[i]));
								image.setImageResource(StateReport.getInstance().getPic(items[i]));
								image.setBackgroundResource(StateReport.getInstance().getBackground(items[i]));
								mContentLayout.addView(view, 0);
							}
						}
					}
					// 其他类型显示动态文本
					else
					{
						String content = mDynamicItem.getDynamicText();
						if (!UtilFuncs.isStrNullOrEmpty(content))
						{
							setTextView(mHeadViewContentTextTv, content);
							mHeadViewContentTextTv.setVisibility(View.VISIBLE);
						}
						else
						{
							mHeadViewContentTextTv.setVisibility(View.GONE);
						}
					}
					
					// 有的动态类型会对应一张图片
					String dType = mDynamicItem.getDynamicType();
					if ("type_photo".equals(dType))
					{
						fillHeadViewPhotoIv(mDynamicItem);
					}
					
					// 时间
					long cTime = mDynamicItem.getmCreateTime() * 1000L;
					Date date = new Date();
					long nowTime = date.getTime();
					
					long timeGap = (nowTime - cTime) / 1000;
					mHeadViewTimeTv.setText(UtilFuncs.computeFromNowStr(this, timeGap));
				}
				
				else
				{
					if (mEventItem != null)
					{
						mDateTitleTV.setText(mEventItem.getTitle());
						mDateTimeTV.setText(mEventItem.getTimeStr());
						mDateLocationTV.setText(mEventItem.getLocation());
					}
				}
				
			}
			
			// The first page always comes from the database with a reset, even when the header is
			// skipped.
			loadLocalComments(true);
			mHasFillData = true;
		}
	}
	
	/**
	 * 从服务器获得评论
	 */
	private void loadServerComments()
	{
		// Offline, the handler is signalled at once so the footer's progress bar is hidden again.
		if (CwConnectivity.isConnected(this))
		{
			IEvent event = new IEvent()
			{
				
				@Override
				public void process()
				{
					IHttpEvent httpEvent = new IHttpEvent.Stub()
					{
						
						@Override
						public void onEvent(ICwHttpConnection httpConn) throws RemoteException
						{
							try
							{
								// A reply with flag 0 is a success. Its data holds "length", the
								// total comment count, and "commentList".
								String result = httpConn.getComments(mDynamicItem.getDynamicId());
								JSONObject root = new JSONObject(result);
								int flag;
								flag = root.getInt("flag");
								if (flag == 0)
								{
									JSONObject data = root.getJSONObject("data");
									
									// 获取评论总数
									int commentNum = data.getInt("length");
									
									// 获取评论列表
									JSONArray comments = data.getJSONArray("commentList");
									
									if (comments != null && comments.length() > 0)
									{
										int len = comments.length();
										
										final List<DynamicComment> comments2 = new ArrayList<DynamicComment>();
										
										for (int i = 0; i < len; i++)
										{
											try
											{
												JSONObject jsonObject = comments.getJSONObject(i);
												// Each element is parsed with Gson into a Comment
												// and converted into a DynamicComment; an element
												// that raises JSONException is skipped.
												Type type = new TypeToken<Comment>()
												{
												}.getType();
												Comment comment = new GsonWithTime().gson.fromJson(jsonObject.toString(), type);
												
												DynamicComment dynamicComment = new DynamicComment();
												comment.toDynamicComment(dynamicComment);
												comments2.add(dynamicComment);
											}
											catch (JSONException e)
											{
												e.printStackTrace();
											}
										}
										
										// The item takes the server's total and the first and last
										// parsed comments, and is then saved.
										mDynamicItem.setCommentNum(commentNum);
										mDynamicItem.setLastComment(comments2.get(len - 1));
										mDynamicItem.setFirstComment(comments2.get(0));
										updateDynamicItemToDB(mDynamicItem);
										
										// After any successful reply the server is not queried
										// again by this screen; later footer clicks page through
										// local data.
										mIsServerHasMore = false;
										
										if (comments2 != null && comments2.size() > 0)
										{
											// 进行数据库操作将从服务器获得的评论列表插入数据库
											
											IDBEvent dbEvent = new IDBEvent.Stub()
											{
												
												public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
												{
													
													if (dbProcessor != null)
													{
														boolean result = dbProcessor.insertCommentList(comments2);
														if (!result)
														{
															CwLog.e(new Exception("insertCommentList failed!"));
														}
														loadLocalComments(true);
													}
												}
											};
											
											if (mCwFacade != null)
											{
												mCwFacade.addDBEvent(dbEvent);
											}
										}
									}
									//如果commentlist为空
									else
									{
										// With an empty server list, the next local page is
										// appended instead.
										mIsServerHasMore = false;
										loadLocalComments(false);
									}
								}
								else
								{
									// A non-zero flag, like any exception below, sends a message
									// without a list, which only clears the footer's busy state.
									mHandler.sendEmptyMessage(HANDLE_ADD_COMMENTS);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								mHandler.sendEmptyMessage(HANDLE_ADD_COMMENTS);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								mHandler.sendEmptyMessage(HANDLE_ADD_COMMENTS);
							}
						}
					};
					
					try
					{
						if (mCwFacade != null)
						{
							mCwFacade.addHttpEvent(httpEvent);
						}
						else
						{
							mHandler.sendEmptyMessage(HANDLE_ADD_COMMENTS);
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					
				}
				
			};
			if (mProcessor != null)
			{
				mProcessor.addEvent(event);
			}
		}
		else
		{
			mHandler.sendEmptyMessage(HANDLE_ADD_COMMENTS);
		}
	}
	
	/**
	 * 从本地数据库加载评论
	 * 
	 * @param needReset
	 *            是否清空已有评论并从头加载
	 */
	private void loadLocalComments(final boolean needReset)
	{
		IEvent event = new IEvent()
		{
			
			@Override
			public void process()
			{
				if (mDynamicItem != null)
				{
					long startCommentId = 0;
					if (!needReset)
					{
						if (mCommentList.size() > 0) // 不是首次加载
						{
							
							// 从已加载的最后一条评论之后开始
							startCommentId = (mCommentList.get(mCommentList.size() - 1).getCommentId()) + 1;
						}
						else// 首次加载
						{
							if (mDynamicItem.getFirstComment() != null && mDynamicItem.getFirstComment().getCommentId() > 0)
							{
								startCommentId = mDynamicItem.getFirstComment().getCommentId();
							}
							
						}
						
					}
					// A negative start id is logged and no page is requested, so no handler
					// message is sent.
					if (startCommentId < 0)
					{
						CwLog.e(new Exception("startCommentId <0,illegal!"));
						return;
					}
					final String dynamicId = "" + mDynamicItem.getDynamicId();
					final String startId = "" + startCommentId;
					
					if (!UtilFuncs.isStrNullOrEmpty(dynamicId))
					{
						
						IDBEvent dbEvent = new IDBEvent.Stub()
						{
							
							public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException
							{
								
								if (dbProcessor != null)
								{
									// Page size is 50, passed as a string. A page shorter than 50,
									// or null, marks local data as exhausted.
									List<DynamicComment> commentList = dbProcessor.getCommentsOfDynamic(dynamicId, startId, ""
											+ 50);
									Message msg = mHandler.obtainMessage();
									msg.what = HANDLE_ADD_COMMENTS;
									
									if (commentList == null || commentList.size() < 50)
									{
										// 本地没有更多评论
										mIsLocalHasMore = false;
									}
									else
									{
										mIsLocalHasMore = true;
									}
									// arg1 of 1 tells the handler to replace the list rather than
									// append. A null page still sends the message so the footer
									// state is reset.
									if (commentList != null)
									{
										if (needReset)
										{
											msg.arg1 = 1;
										}
										else
										{
											msg.arg1 = 0;
										}
										msg.obj = commentList;
										msg.sendToTarget();
									}
									else
									{
										msg.sendToTarget();
									}
								}
							}
						};
						
						if (mCwFacade != null)
						{
							try
							{
								mCwFacade.addDBEvent(dbEvent);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			
		};
		// mProcessor is used without a null check, so this method needs initFieldS to have run.
		mProcessor.addEvent(event);
		
	}
	
	/**
	 * Builds the header for posts or for events, unless only comments are shown, then always adds
	 * the footer. The header and footer are added before initFieldS calls setAdapter, which older
	 * ListView versions require.
	 */
	private void initHeadViews()
	{
		if (!mIsOnlyShowComment)
		{
			if (!mIsDateDynamic)
			{
				mHeadViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.comment_list_head, null);
				mHeadViewAvatarIv = (ImageView) mHeadViewGroup.findViewById(R.id.comment_list_head_iv);
				mHeadViewContentTextTv = (TextView) mHeadViewGroup.findViewById(R.id.comment_list_head_desc_tv);
				mHeadViewImageIv = (SmartImageView) mHeadViewGroup.findViewById(R.id.comment_list_head_photo_iv);
				mHeadViewTimeTv = (TextView) mHeadViewGroup.findViewById(R.id.comment_list_head_time_tv);
				mContentLayout = (LinearLayout) mHeadViewGroup.findViewById(R.id.detail_content);
				
				if (mCommentListView != null)
				{
					mCommentListView.addHeaderView(mHeadViewGroup);
				}
			}
			else
			{
				mHeadViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.comment_list_date_head, null);
				mDateTitleTV = (TextView) mHeadViewGroup.findViewById(R.id.plan_title);
				mDateTimeTV = (TextView) mHeadViewGroup.findViewById(R.id.plan_time);
				mDateLocationTV = (TextView) mHeadViewGroup.findViewById(R.id.plan_location);
				if (mCommentListView != null)
				{
					mCommentListView.addHeaderView(mHeadViewGroup);
				}
				
			}
			
		}
		
		mFooterViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.comment_list_foot, null);
		
		mFooterProgressBar = (ProgressBar) mFooterViewGroup.findViewById(R.id.comment_list_foot_pb);
		mFooterMoreBtn = (Button) mFooterViewGroup.findViewById(R.id.comment_list_foot_text_tv);
		mFooterProgressBar.setVisibility(View.GONE);
		if (mCommentListView != null)
		{
			mCommentListView.addFooterView(mFooterViewGroup);
		}
		
		mFooterViewGroup.setOnClickListener(mClickListener);
		mFooterMoreBtn.setOnClickListener(mClickListener);
		
		initFieldS();
	}
	
	/**
	 * A connection stores the facade and triggers fillData. Disconnection leaves mCwFacade as it
	 * was.
	 */
	private class CommentsServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mCwFacade = ICwFacade.Stub.asInterface(service);
			fillData();
		}
		
		public void onServiceDisconnected(ComponentName className)
		{
		}
		
	}
	
	/**
	 * Creates the service connection, the expression panel, the comment list and adapter, the
	 * resource manager, the user ids and the event processor. Everything later in the class
	 * depends on these fields.
	 */
	private void initFieldS()
	{
		mServiceConn = new CommentsServiceConnection();
		
		Expression.IExpCallBack iCallBack = new Expression.IExpCallBack()
		{
			
			// Inserts the code at the caret. With "ab" and the caret at 1, "[x]" gives "a[x]b". A
			// caret at or past the end, or a negative one, appends instead.
			public void onItemClicked(String expCode)
			{
				try
				{
					int index = mInputEt.getSelectionStart();
					
					Editable edit = mInputEt.getEditableText();
					if (index >= 0 && index < edit.length())
					{
						edit.insert(index, expCode);
					}
					else
					{
						edit.append(expCode);
					}
				}
				catch (Exception e)
				{
					CwLog.e(e);
				}
				
			}
		};
		
		mExpressionGroup = new ExpressionGroup(this, mExpressionPanel, iCallBack);
		
		mCommentList = new ArrayList<DynamicComment>();
		
		mCommentListAdapter = new CommentListAdapter();
		mCommentListView.setAdapter(mCommentListAdapter);
		
		mResourceManager = new ResourceManager(getResources());
		
		LocalData localData = LocalData.getLocalData(this);
		// mMyId is what isSend compares against to place rows on the sender's side.
		mMyId = localData.getMyId();
		mTaId = localData.getTaId();
		
		mProcessor = new EventProcessor(getClass().getName());
		mLocalData = LocalData.getLocalData(this);
	}
	
	/**
	 * 加载更多
	 */
	private void onFooterClick()
	{
		
		// Shows the busy bar and asks the server first if it has not been queried yet, otherwise
		// the next local page.
		if (!mIsFooterPbVisible)
		{
			mIsFooterPbVisible = true;
			mFooterProgressBar.setVisibility(View.VISIBLE);
			
			if (mIsServerHasMore)
			{
				// 加载服务器端
				loadServerComments();
			}
			else if (mIsLocalHasMore)
			{
				loadLocalComments(false);
			}
		}
		
	}
	
	private void onClickSend()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			String text = mInputEt.getEditableText().toString();
			// Empty input only shows a toast; nothing is queued.
			if (UtilFuncs.isStrNullOrEmpty(text))
			{
				String tips = UtilFuncs.getStrFromResource(DynamicDetailActivity.this, R.string.dynamic_detail_comment_is_empty);
				UtilFunc.getInstance().showToastTip(this, tips);
			}
			else
			{
				
				// Builds the comment locally with the time in seconds, mMyId as poster and the
				// item's id. The input is cleared before the request is sent.
				final DynamicComment comment = new DynamicComment();
				comment.setContent(text);
				// 以秒为单位用于显示
				comment.setUpdateTime(new Date().getTime() / 1000);
				comment.setPostId(mMyId);
				comment.setDynamicId(mDynamicItem.getDynamicId());
				mInputEt.setText("");
				
				IEvent event = new IEvent()
				{
					
					@Override
					public void process()
					{
						
						IHttpEvent httpEvent = new IHttpEvent.Stub()
						{
							
							@Override
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException
							{
								if (httpConn != null)
								{
									
									long gid = mDynamicItem.getDynamicId();
									// Sends the comment text for this item; a flag 0 reply carries
									// the stored comment in data.
									String result = httpConn.publishComment(gid, comment.getContent());
									
									try
									{
										JSONObject root = new JSONObject(result);
										if (root != null)
										{
											int flag = root.getInt("flag");
											if (flag == 0)
											{
												JSONObject data = root.getJSONObject("data");
												
												if (data != null)
												{
													Type type = new TypeToken<Comment>()
													{
													}.getType();
													Comment comment2 = new GsonWithTime().gson.fromJson(data.toString(), type);
													
													// The server's fields are copied into the same local
													// object, giving it the server-assigned comment id.
													comment2.toDynamicComment(comment);
													// A positive id means the server accepted the
													// comment. Only then is it stored locally and added
													// to the list; otherwise nothing is shown.
													if (comment != null && comment.getCommentId() > 0)
													{
														// 发表成功
														
														String tips = UtilFuncs.getStrFromResource(DynamicDetailActivity.this,
																R.string.post_comment_success);
														UtilFunc.getInstance().showToastTip(DynamicDetailActivity.this, tips);
														
														IDBEvent dbEvent = new IDBEvent.Stub()
														{
															
															public void onEvent(IDataBaseProcessor dbProcessor)
																	throws RemoteException
															{
																// 插入到数据库，并更新界面
																if (dbProcessor != null)
																{
																	boolean b = dbProcessor.insertDynamicComment(comment);
																	if (b)
																	{
																		// The handler checks with DynamicComment.equals, so a
																		// comment that a reload has already added is not
																		// appended a second time.
																		Message msg = mHandler.obtainMessage();
																		msg.what = HANDLE_ADD_ONE_COMMENT;
																		msg.obj = comment;
																		msg.sendToTarget();
																	}
																}
															}
														};
														
														if (mCwFacade != null)
														{
															mCwFacade.addDBEvent(dbEvent);
														}
													}
													
												}
												
											}
											
										}
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
							}
						};
						
						if (mCwFacade != null)
						{
							try
							{
								mCwFacade.addHttpEvent(httpEvent);
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}
					}
				};
				mProcessor.addEvent(event);
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		
	}
	
	/**
	 * 如果有必要更新DynamicItem的最新评论,数量
	 */
	private void updateDynamicItemLastComment()
	{
		if (mCommentList.size() == 0)
		{// 用户从未看过评论列表
			
			return;
		}
		
		boolean needChanged = false;
		
		if (mDynamicItem.getFirstComment() != null && mDynamicItem.getFirstComment().getCommentId() < 0)
		{
			DynamicComment comment = mCommentList.get(0);
			mDynamicItem.setFirstComment(comment);
			needChanged = true;// 第一条有了
		}
		
		if (mDynamicItem != null && mDynamicItem.getFirstComment() != null && mDynamicItem.getFirstComment().getCommentId() > 0
				&& mCommentList.size() > 1)
		{
			DynamicComment lastComment = mDynamicItem.getLastComment();
			DynamicComment tempLastComment = mCommentList.get(mCommentList.size() - 1);
			if (lastComment == null || lastComment.getCommentId() < tempLastComment.getCommentId())
			{
				mDynamicItem.setLastComment(tempLastComment);
				
				needChanged = true;
			}
		}
		// 更新评论数量
		if (mDynamicItem.getCommentNum() < mCommentList.size())
		{
			mDynamicItem.setCommentNum(mCommentList.size());
			needChanged = true;
		}
		// 有变化时更新到数据库
		if (needChanged)
		{
			updateDynamicItemToDB(mDynamicItem);
		}
		
	}
	
	/**
	 * Runs on the main looper and is the single place that changes mCommentList.
	 */
	private class DynamicDetailHandler extends Handler
	{
		
		DynamicDetailHandler(Looper looper)
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				switch (msg.what)
				{
					case HANDLE_ADD_COMMENTS:
					{
						mIsFooterPbVisible = false;
						// Once neither the server nor local storage has more comments, the footer
						// is hidden and removed from the list.
						if ((!mIsLocalHasMore) && (!mIsServerHasMore))
						{
							mFooterViewGroup.setVisibility(View.GONE);
							mCommentListView.removeFooterView(mFooterViewGroup);
						}
						mFooterProgressBar.setVisibility(View.GONE);
						List<DynamicComment> list = (List<DynamicComment>) msg.obj;
						
						if (list != null && list.size() > 0)
						{
							int sizebef = mCommentList.size();
							// A reset page replaces the loaded rows; any other page is appended.
							if (msg.arg1 == 1)// 重置
							{
								if (mCommentList.size() > 0)
								{
									// 每次重新加载评论前都要清除已有的
									mCommentList.clear();
								}
							}
							mCommentList.addAll(list);
							mCommentListAdapter.notifyDataSetChanged();
						}
						break;
					}
					case HANDLE_ADD_ONE_COMMENT:
					{
						
						DynamicComment comment = (DynamicComment) msg.obj;
						if (comment != null && !mCommentList.contains(comment))
						{
							mCommentList.add(comment);
							
							// With a header row at position 0, comment rows start at 1, so a
							// position equal to the new list size selects the comment just added.
							// For example, after the fourth comment is added, position 4 is that
							// comment.
							final int select = mCommentList.size();
							mCommentListView.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									mCommentListView.setSelection(select);
									mCommentListView.setSelected(true);
								}
							});
						}
						
						break;
					}
					case HANDLE_UPDATE_PHOTO_IV:
					{
						// Redraws the header photo after a download stored its local path.
						fillHeadViewPhotoIv(mDynamicItem);
						break;
					}
				}
			}
			
		}
	}
	
	/**
	 * Lays out each row by sender: the user's own comments put the avatar on the right with the
	 * text to its left, and others put the avatar on the left with the text to its right.
	 */
	private class CommentListAdapter extends BaseAdapter
	{
		
		private RelativeLayout.LayoutParams	mContentSendLayoutParams;
		
		private RelativeLayout.LayoutParams	mContentReceiveLayoutParams;
		
		private RelativeLayout.LayoutParams	mAvatarSendLayoutParams;
		
		private RelativeLayout.LayoutParams	mAvatarReceiveLayoutParams;
		
		CommentListAdapter()
		{
			initLayoutParams();
		}
		
		private void initLayoutParams()
		{
			try
			{
				LayoutSettings layoutSettings = LayoutSettings.getInstance(DynamicDetailActivity.this);
				// A 40-unit avatar size scaled by LayoutSettings to the screen.
				int avatarWidth = layoutSettings.computeByScaleWidth(40);
				int avatarHeight = layoutSettings.computeByScaleHeight(40);
				
				mContentSendLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				mContentReceiveLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				mAvatarSendLayoutParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
				mAvatarReceiveLayoutParams = new RelativeLayout.LayoutParams(avatarWidth, avatarHeight);
				
				mAvatarSendLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				// The text area is positioned relative to the avatar view id inside each row.
				mContentSendLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.comment_list_item_head_iv);
				mAvatarSendLayoutParams.setMargins(5, 5, 5, 5);
				
				mAvatarReceiveLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				mContentReceiveLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.comment_list_item_head_iv);
				mAvatarReceiveLayoutParams.setMargins(5, 5, 5, 5);
				
				mContentReceiveLayoutParams.setMargins(5, 5, 5, 5);
				mContentSendLayoutParams.setMargins(5, 5, 5, 5);
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
		}
		
		class Holder
		{
			ImageView	avatarIv;
			TextView	contentTextView;
			TextView	timeTextView;
			ViewGroup	contentGroup;
		}
		
		public int getCount()
		{
			return mCommentList != null ? mCommentList.size() : 0;
		}
		
		public Object getItem(int position)
		{
			return mCommentList != null ? mCommentList.get(position) : null;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Rows are recycled through a Holder kept in the view tag. Only comments with a positive
		 * id are filled, so any other row keeps its inflated or recycled content.
		 */
		public View getView(int position, View convertView, ViewGroup parentView)
		{
			Holder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(DynamicDetailActivity.this).inflate(R.layout.comment_list_item, null);
				
				holder = new Holder();
				holder.avatarIv = (ImageView) convertView.findViewById(R.id.comment_list_item_head_iv);
				holder.contentTextView = (TextView) convertView.findViewById(R.id.comment_list_item_text_tv);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.comment_list_item_time_tv);
				holder.contentGroup = (ViewGroup) convertView.findViewById(R.id.comment_list_item_text_area);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			try
			{
				if (position >= 0 && position < mCommentList.size())
				{
					DynamicComment comment = mCommentList.get(position);
					if (comment != null && comment.getCommentId() > 0)
					{
						fillCommentView(comment, holder);
					}
				}
				
			}
			catch (Exception e)
			{
				CwLog.e(e);
			}
			
			return convertView;
		}
		
		private void fillCommentView(DynamicComment comment, Holder holder)
		{
			if (comment == null || holder == null)
			{
				return;
			}
			String postId = comment.getPostId();
			
			// Each row reuses one of the shared LayoutParams objects, chosen by whether the
			// comment is the user's own.
			boolean result = isSend(postId);
			if (result)
			{
				holder.avatarIv.setLayoutParams(mAvatarSendLayoutParams);
				holder.contentGroup.setLayoutParams(mContentSendLayoutParams);
			}
			else
			{
				holder.avatarIv.setLayoutParams(mAvatarReceiveLayoutParams);
				holder.contentGroup.setLayoutParams(mContentReceiveLayoutParams);
			}
			
			Bitmap bmp = getHeadViewBmp(result);
			
			holder.avatarIv.setImageBitmap(bmp);
			
			String content = comment.getContent();
			
			setTextView(holder.contentTextView, content);
			
			// Update time is in seconds, so the gap is computed in seconds against the current
			// time.
			long timeGap = new Date().getTime() / 1000 - comment.getUpdateTime();
			
			holder.timeTextView.setText(UtilFuncs.computeFromNowStr(DynamicDetailActivity.this, timeGap));
			
		}
	}
	
	private void initView()
	{
		mBackBtn = findViewById(R.id.comment_list_bar_back_iv);
		mDateEditBtn = (ImageView) findViewById(R.id.comment_list_bar_edit_iv);
		mDeleteBtn = (TextView) findViewById(R.id.comment_list_bar_delete_tv);
		mExpressionSwapBtn = findViewById(R.id.comment_list_expression_btn);
		mExpressionIv = (ImageView) findViewById(R.id.comment_list_expression_iv);
		mCommentListView = (ListView) findViewById(R.id.comment_list_content_lv);
		
		mExpressionPanel = (ViewGroup) findViewById(R.id.comment_list_expression_panel);
		
		mInputEt = (EditText) findViewById(R.id.comment_list_input_et);
		mInputEt.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// On touch down the expression panel closes and the keyboard opens. After 500 ms
				// the list scrolls to its last row so it stays visible above the keyboard.
				if (v.getId() == mInputEt.getId() && event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideExpressPanel();
					showInputMethod(v);
					mHandler.postDelayed(new Runnable()
					{
						
						public void run()
						{
							mCommentListView.setSelection(mCommentListView.getCount() - 1);
							
						}
					}, 500);
				}
				
				// Returning false lets the EditText still handle the touch, such as placing the
				// caret.
				return false;
			}
		});
		mSendBtn = findViewById(R.id.comment_list_SendBtn);
		
		// Events cannot be deleted from this screen, so the button is hidden but keeps its space.
		if (mIsDateDynamic)
		{
			
			mDeleteBtn.setVisibility(View.INVISIBLE);
			
		}
		
		// Asks for confirmation in a non-cancelable dialog before deleting the item on the server
		// and closing.
		mDeleteBtn.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// dialog
				if (mDynamicItem != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DynamicDetailActivity.this);
					builder.setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								
								public void onClick(DialogInterface dialog, int id)
								{
									deleteDynamicItem(mDynamicItem.getDynamicId());
								}
								
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener()
							{
								
								public void onClick(DialogInterface dialog, int id)
								{
									
								}
							});
					builder.setMessage("确定要是删除该条内容及其所有评论吗，删除请点确定");
					AlertDialog alert = builder.create();
					alert.show();
				}
				
			}
		});
		
		mBackBtn.setOnClickListener(mClickListener);
		mSendBtn.setOnClickListener(mClickListener);
		mExpressionSwapBtn.setOnClickListener(mClickListener);
		
		// 点击监听事件
		if (mIsDateDynamic)
		{
			// The edit button is shown only for events.
			mDateEditBtn.setVisibility(View.VISIBLE);
			mDateEditBtn.setOnClickListener(mClickListener);
		}
		
	}
	
	private void onExpressionClick()
	{
		
		try
		{
			// Toggles between the two inputs: hide the keyboard and show the panel, or refocus the
			// input, hide the panel and show the keyboard.
			if (mIsExpressionShown == false)
			{
				// hide inputMethod first
				hideInputMethod();
				
				// show the express panel
				showExpressPanel();
			}
			else
			{
				mInputEt.requestFocus();
				hideExpressPanel();
				showInputMethod(mInputEt);
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		
	}
	
	private void showInputMethod(View v)
	{
		
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Hides the keyboard only when some view has focus; errors are logged.
	 */
	private void hideInputMethod()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			
			View focusView = getCurrentFocus();
			if (focusView != null)
			{
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (Exception e)
		{
			CwLog.e(e);
		}
		
	}
	
	/**
	 * 隐藏表情面板
	 */
	private void hideExpressPanel()
	{
		// Does nothing when the panel is already hidden, so it is safe to call on every input
		// touch.
		if (mIsExpressionShown)
		{
			mExpressionGroup.hide();
			
			mExpressionIv.setImageResource(R.drawable.chat_expression);
			mIsExpressionShown = false;
		}
	}
	
	/**
	 * 显示表情面板
	 */
	private void showExpressPanel()
	{
		
		mExpressionIv.setImageResource(R.drawable.chat_keyboard);
		
		mExpressionGroup.show();
		
		mIsExpressionShown = true;
		
	}
	
	@Override
	protected void onPause()
	{
		
		super.onPause();
		
	}
	
	@Override
	protected void onResume()
	{
		
		super.onResume();
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		
		// Saves the item's first comment, last comment and count before the screen stops.
		if (mCommentList.size() > 0)
		{
			updateDynamicItemLastComment();
		}
		
		super.onStop();
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (mCommentList != null)
		{
			if (mCommentList.size() > 0)
			{
				mCommentList.clear();
			}
		}
		
		if (mResourceManager != null)
		{
			mResourceManager.recycleAll();
		}
		
		if (mHandler != null)
		{
			mHandler.sendMessage(new Message());
		}
		
		// After this, queued callbacks that test mCwFacade stop adding further events.
		mCwFacade = null;
		
		if (mHttpeventUtil != null)
		{
			mHttpeventUtil.clearAllHttpEvent();
		}
		
	}
	
	/**
	 * 删除动态
	 */
	private void deleteDynamicItem(final long id)
	{
		try
		{
			IHttpEvent httpEvent = new IHttpEvent.Stub()
			{
				
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException
				{
					if (httpConn != null)
					{
						String result = httpConn.deleteDynamic(id);
						if (isLog)
						{
							
							CwLog.d(isLog, "[deleteDynamic]", result);
						}
					}
				}
			};
			
			if (mCwFacade != null)
			{
				mCwFacade.addHttpEvent(httpEvent);
			}
			
			Intent intent = new Intent();
			intent.putExtra("id", mDynamicItem.getDynamicId());
			DynamicDetailActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
		catch (Exception e)
		{
			CwLog.e(e);
			
		}
	}
	
}
