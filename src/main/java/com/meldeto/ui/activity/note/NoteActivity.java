/*
 * Shows the user's note board as a pull-to-refresh list backed by a NoteSet model and a map from
 * note id to local image path, both kept as JSON strings in LocalData under "note_list" and
 * "note_image_local_filepath". A pull refresh runs GetNoteSetTask, which queues an IHttpEvent on
 * the facade; its reply reaches mCallBack, which replaces the model, sorts it and stores it.
 * Delete and move-to-top go through ChangeNoteTask and mChangeNoteCallBack, with mCurrentPosition
 * and mCurrentOperation shared between the menu handlers and the reply. Notes created in
 * NoteAddActivity come back through onActivityResult. Context-menu positions are used as one-based
 * indexes into the id sequence (position-1).
 */
package com.meldeto.ui.activity.note;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.model.ugc.NoteModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.ui.activity.letter.PullRefreshListView;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.CwLog;
import com.meldeto.util.DLThread;
import com.meldeto.util.ResourceManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class NoteActivity extends CwActivity {
	
	/**
	 * Log tag used by getView when it logs an exception.
	 */
	private static final String LOGTAG = "[NoteActivity]";
	/**
	 * Passed to CwLog.d as the switch for the debug lines in this class.
	 */
	private boolean isLog = true;
	/**
	 * The add button opens a dialog instead of NoteAddActivity when the id sequence holds exactly
	 * this many ids.
	 */
	public static final int BIGGEST_NOTE_SIZE = 12;
	
	private LocalData mLocalData;
	private String mUserId;
	
	private ImageView mCancelBtn;
	private ImageView mAddBtn;
	private PullRefreshListView mListView;
	private ViewGroup mTitleVg;
	private ViewGroup mContentVg;
	
	private NoteSet mNoteSet;//数据模型：小黑板列表
	private NoteImageLocalPath mNoteImageLocalPath;//小黑板本地图片地址
	
	private NoteListAdapter mNoteListAdapter;
	/**
	 * At most one task is tracked; each new refresh, delete or reorder cancels this one first if
	 * it is still RUNNING.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;
	/**
	 * One-based list position of the last delete or reorder, read again by mChangeNoteCallBack
	 * when the server replies.
	 */
	private int mCurrentPosition;
	/**
	 * Set on the UI thread right before a ChangeNoteTask reply is handed to mChangeNoteCallBack,
	 * so the callback knows which request the reply belongs to.
	 */
	private int mCurrentOperation;
	
	private ResourceManager mResourceManager;

	/**
	 * initView must run before initTheme, which paints mTitleVg and mContentVg, and
	 * mResourceManager must exist before initTheme decodes the background image with it.
	 */
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note);//小黑板主页面

		mResourceManager = new ResourceManager(this.getResources());//资源管理器
		initView();
		initTheme();//初始化本地主题切换
	}
	
	/** 初始化主题切换 */
	private void initTheme(){
		// The theme gives a color resource id, which is resolved to an actual color before it is
		// set on the title bar.
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color = this.getResources().getColor(bgColor);
		mTitleVg.setBackgroundColor(color);
		
		String bgFile = ThemeResource.geThemeResource(this).getNoteBgFilePath();
		if(!"".equals(bgColor)){
			File file = new File(bgFile);
			// The background image is applied only when the theme's file exists on disk; otherwise
			// the layout's own background stays.
			if(file.exists()){
				Bitmap bgBmp = mResourceManager.getBitmapByFile(file, 1);
				mContentVg.setBackgroundDrawable(new BitmapDrawable(bgBmp));
				mContentVg.invalidate();
			}
		}
	}
	
	/**
	 * initData runs on every start, so the list is rebuilt from what was last stored in LocalData
	 * each time the activity returns to the foreground.
	 */
	protected void onStart() {
		super.onStart();
		
		initData();
		
		// Only the first start sets the header status; it is posted to the main handler so it runs
		// after onStart returns.
		if(mIsFirstTime){
			mHandler.post(new Runnable() {
				public void run() {
					mListView.setHeadStatus(2);
				}
			});
			
			mIsFirstTime = false;		
		}
	}

	/**
	 * Any exception here is only logged, which leaves the remaining view fields null.
	 */
	private void initView() {
		try{
			mCancelBtn = (ImageView) findViewById(R.id.note_titlebar_back);
			mAddBtn = (ImageView) findViewById(R.id.note_titlebar_add);
			mListView = (PullRefreshListView) findViewById(R.id.note_list_view);
			mTitleVg = (ViewGroup) findViewById(R.id.note_title_viewgroup);
			mContentVg = (ViewGroup) findViewById(R.id.note_content_bg);
			
			mCancelBtn.setOnClickListener(mViewClickListener);
			mAddBtn.setOnClickListener(mViewClickListener);
			
		}catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Starts from empty models and replaces each with its stored JSON when that string is
	 * non-empty, so the list shows cached notes before any server reply.
	 */
	private void initData() {
		try{
			mLocalData = LocalData.getInstance();
			mUserId = (SystemInfos.getInstance()).getMyId();

			//初始化Model
			mNoteSet = new NoteSet(Long.parseLong(mUserId));//小黑板列表Model
			mNoteImageLocalPath = new NoteImageLocalPath();//小黑板http和本地路径map
			
			//数据库更新一下ImagePath
			String imagePathStr = mLocalData.getString("note_image_local_filepath", "");
			if(!"".equals(imagePathStr)){
				mNoteImageLocalPath = NoteImageLocalPath.buildFromJson(imagePathStr);
			}
			
			//初始化Adapter
			mNoteListAdapter = new NoteListAdapter(this);
			mListView.setAdapter(mNoteListAdapter);
			
			//列表的下拉刷新
			mListView.setOnRefreshListener(new IOnRefreshListener() {
				
				// A running task is cancelled before the new GetNoteSetTask replaces mTask, so
				// only the latest task is tracked.
				public void onRefresh() {
					if(mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING){
						mTask.cancel(true);
					}
					
					mTask = new GetNoteSetTask().execute(mCwFacade);
				}
			});
			//绑定列表
			registerForContextMenu(mListView);
					
			//数据库更新一下数据列表
			String noteListStr = mLocalData.getString("note_list", "");
			if(!"".equals(noteListStr)){
				// If the stored JSON yields null, the empty NoteSet built above is kept.
				NoteSet storedNoteSet = NoteSet.buildFromJson(noteListStr);
				if(storedNoteSet != null){
					mNoteSet = storedNoteSet;
					mNoteListAdapter.notifyDataSetChanged();
				}
			}
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int ADD_NOTE_RESULT = 100;
	/**
	 * Context-menu item ids, matched in onContextItemSelected.
	 */
	private final int DELETE_ID = 1000;
	private final int REORDER_ID = 1001;
	
	/**
	 * Operation types given to ChangeNoteTask, which picks the HTTP call by them, and compared
	 * with mCurrentOperation in the reply callback.
	 */
	private final int DELETE_NOTE = 101;
	private final int REORDER_NOTE = 102;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	//控制首次进入时的刷新
	private boolean mIsFirstTime = true;
	
	private View.OnClickListener mViewClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.note_titlebar_back://返回按钮
					finish();
					break;
				case R.id.note_titlebar_add://添加小黑板按钮
					// With 12 ids already in the sequence, a non-cancelable dialog is shown whose
					// only button just closes it; with 11 or fewer, NoteAddActivity is started.
					if(mNoteSet != null &&
						BIGGEST_NOTE_SIZE == mNoteSet.getNoteIdSeq().size()){//当大小达到最大限制时，显示对话框
						AlertDialog.Builder builder = new AlertDialog.Builder(NoteActivity.this);
						builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.setMessage(getResources().getString(R.string.note_full_size));
						AlertDialog alert = builder.create();
						alert.show();
					}else{//不够12条时进入添加小黑板
						Intent intent = new Intent((Context)NoteActivity.this, NoteAddActivity.class);
						startActivityForResult(intent, ADD_NOTE_RESULT);
					}
					break;
				default:
					break;
			}
		}
	};
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// Both items are in group 0 with order 0; their ids route the choice back through
		// onContextItemSelected.
		menu.add(0, DELETE_ID, 0, this.getResources().getString(R.string.note_menu_delete));
		menu.add(0, REORDER_ID, 0, this.getResources().getString(R.string.note_menu_reorder));
		super.onCreateContextMenu(menu, v, menuInfo);
	}


	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()){
			case DELETE_ID:
				AdapterView.AdapterContextMenuInfo mInfoDelete = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				int position = mInfoDelete.position;
				deleteNote(position);
				ret = true;
				break;
			// This case has no break, so after reorderNote it runs the default branch and returns
			// the superclass result instead of true.
			case REORDER_ID:
				AdapterView.AdapterContextMenuInfo mInfoReorder = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				reorderNote(mInfoReorder.position);
				//继续交给父类处理
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		
		return ret;
	}
	
	private void deleteNote(int position) {
		try{
			// The dialog title shows the raw one-based list position.
			new AlertDialog.Builder(this)
		     .setTitle("删除" + "第"+position+"条小黑板")
		     .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {//确定删除
		    	 public void onClick(DialogInterface dialog, int which) {
		    		 mCurrentPosition = position;
					 if(mTask!=null && mTask.getStatus()==AsyncTask.Status.RUNNING){
							mTask.cancel(true);
					}
					 
					// Only positions 1 to the id count are accepted; with 3 ids, positions 1 to 3
					// delete and position 4 returns without any change.
					if(position >= 1 && (position-1) < mNoteSet.getNoteIdSeq().size()){
						long id = mNoteSet.getNoteIdSeq().get(position-1);
						mTask = new ChangeNoteTask(DELETE_NOTE, id).execute(mCwFacade);
					}else{
						return;
					}
					//先改网络
		    		//然后改本地数据
					long id = mNoteSet.getNoteIdSeq().get(mCurrentPosition-1);
					mNoteSet.deleteNoteModel(mCurrentPosition-1);
					
					// Dropping the id from the path map keeps the stored map from holding paths of
					// deleted notes.
					mNoteImageLocalPath.getLocalPathMap().remove(id);
					
					mNoteListAdapter.notifyDataSetChanged();
					// Persists both the shortened list and the path map.
					storeNoteSet();//更新到数据库
		     }
		     })
		     .setNegativeButton(getResources().getString(R.string.cancel), null)
		     .show();
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private void reorderNote(int position){
		try{
			// The reorder is built on a copy, so the model keeps its order until the server
			// confirms.
			List<Long> oldIdList = mNoteSet.getNoteIdSeq();
			List<Long> idList = new LinkedList<Long>();
			idList.addAll(oldIdList);//本地list
			
			if((position-1) < idList.size()){
				// The chosen id is moved to the front: ids [5, 8, 9] at position 3 become [9, 5,
				// 8].
				long id = idList.get(position-1);
				idList.remove(position-1);
				idList.add(0, id);
				
				//重拼String
				String setString = "";
				// The ids are joined with colons and no trailing one, so [9, 5, 8] gives "9:5:8".
				int size = idList.size()-1;
				
				for (int i = 0; i < size; i++) {
					setString += idList.get(i)+":";
				}
				setString += idList.get(size);
				
				CwLog.d(isLog, "NoteActivity", "reorder: "+setString);
				
				//先改网络
				mCurrentPosition = position;
				 
				if(mTask!=null && mTask.getStatus() == AsyncTask.Status.RUNNING){
					mTask.cancel(true);
				}
				
				// The note id argument is not used for a reorder; the sequence string is set
				// before execute so doInBackground can send it.
				mTask = new ChangeNoteTask(REORDER_NOTE, 0);
				((ChangeNoteTask)mTask).setIdSeq(setString);
				mTask.execute(mCwFacade);
			}
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private ICallBack mCallBack;
	private ICallBack mChangeNoteCallBack;

	{
		//获取小黑板列表
		mCallBack = new ICallBack() {
			
			// Called from the facade's HTTP event, off the UI thread, so all view and model work
			// is posted through runOnUiThread.
			public void onPostExecute(Object param) {
				final String result = (String) param;

				runOnUiThread(new Runnable() {
					public void run() {
						try{
							// An empty reply ends the header refresh and shows a toast; the cached
							// list stays on screen.
							if("".equals(result) || result == null){
								if(mTask instanceof GetNoteSetTask){
									((GetNoteSetTask)mTask).getError();
								}
								mListView.onHeadRefreshComplete();
								Toast.makeText(NoteActivity.this, "获取小黑板内容失败，请稍侯重试", Toast.LENGTH_LONG).show();
							}else{
								//获取服务器的数据，覆盖旧数据
								mNoteSet.clear();
								//获取服务器的数据
								mNoteSet = NoteSet.buildFromJson(result);
								//排序
								mNoteSet.sortNoteList();
								//把第一个设成选中，刷新颜色
								mListView.setItemChecked(0, true);
								mListView.postInvalidate();
								//列表更新
								mListView.onHeadRefreshComplete();
								mNoteListAdapter.notifyDataSetChanged();
								//更新到本地
								storeNoteSet();//更新数据库
							}
						}catch (Exception e) {
							CwLog.e(e);
						}
					}
				});
			}
		};
		
		//点击删除 或 点击冒泡
		mChangeNoteCallBack = new ICallBack() {
			
			// Handles replies to both delete and reorder requests, using mCurrentOperation to tell
			// them apart.
			public void onPostExecute(Object param) {
				final String result = (String) param;

				runOnUiThread(new Runnable() {
					public void run() {
						try{
						    // A reply counts as success only if it contains "true"; otherwise
						    // nothing local changes.
						    if("".equals(result) || !result.contains("true")){
						    }else if((mCurrentPosition-1) >= mNoteSet.getNoteIdSeq().size()){
						    	//位置已超出列表范围
						    }else if(mCurrentOperation == DELETE_NOTE){//本地数据已在deleteNote中删除
							}else if(mCurrentOperation == REORDER_NOTE){//直接冒泡
								//把该条重置成0
								long noteId = mNoteSet.getNoteIdSeq().get(mCurrentPosition-1);
								mNoteSet.changeNotePosition(noteId, 0);
								
								mNoteSet.sortNoteList();
								
								mNoteListAdapter.notifyDataSetChanged();
								
								//更新到本地
								storeNoteSet();
						    }
						}catch (Exception e) {
							CwLog.e(e);
						}
					}
				});
			}
		};
	}
	
	//删除或冒泡小黑板
	class ChangeNoteTask extends AsyncTask<ICwFacade, Integer, Boolean>{
		private String mError;
		private final String tag = "[AddNoteTask]";
		private long mNoteId;
		public int mType;
		
		/**
		 * Empty until setIdSeq is called; only reorder requests use it.
		 */
		private String mIdSeq = "";
		
		public ChangeNoteTask(int type, long id) {
			mType = type;
			mNoteId = id;
		}
		
		public void setIdSeq(String idSeq) {
			mIdSeq = idSeq;
		}
		
		/**
		 * Only queues an HTTP event on the facade and returns false right away; the request runs
		 * when the facade calls onEvent.
		 */
		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			Boolean bret = false;
			try{
				if(params != null){
					ICwFacade facade = params[0];
					if(facade != null){
						IHttpEvent event = new IHttpEvent.Stub() {
							 
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								
								String result = "";
								
								// Any type other than DELETE_NOTE or REORDER_NOTE sends an empty
								// reply, which the callback treats as failure.
								if(mType == DELETE_NOTE){
						    		result = httpConn.noteDelete(mNoteId);
								}else if(mType == REORDER_NOTE){
									result = httpConn.noteReorder(mIdSeq);
								}
								
								// The operation flag is set on the UI thread together with the
								// handling of this reply, so each reply is read with its own type.
								final String reply = result;
								runOnUiThread(new Runnable() {
									public void run() {
										mCurrentOperation = mType;
										mChangeNoteCallBack.onPostExecute(reply);
									}
								});
							}
						};
						
						facade.addHttpEvent(event);
					}
				}else{
					CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
				}
			}catch (Exception e) {
				CwLog.e(e);
			}
			
			return bret;
		}
		
		/**
		 * Left empty because the outcome is delivered through mChangeNoteCallBack.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		}
		
		public String getError(){
			return mError;
		}
	}
	
	//取得小黑板列表
	public class GetNoteSetTask extends AsyncTask<ICwFacade, Integer, Boolean> {

		private String mError;
		private final String tag = "[GetNoteSetTask]";

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			Boolean bret = false;
			try{
				if(params != null){
					ICwFacade facade = params[0];
					if(facade != null){
						IHttpEvent event = new IHttpEvent.Stub() {
							
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								
								// The raw reply string goes straight to mCallBack, which moves the
								// UI work onto the main thread itself.
								String result = httpConn.noteGetAll();
								
								mCallBack.onPostExecute(result);
							}
						};
						
						facade.addHttpEvent(event);
					}
				}else{
					CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
				}
			}catch (Exception e) {
				CwLog.e(e);
			}
			
			return bret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		}
		
		public String getError(){
			return mError;
		}
	}
	
	/**
	 * Feeds the list from mNoteSet's models, choosing between an image-only layout and a text
	 * layout with an optional image.
	 */
	public class NoteListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		/**
		 * Holds the holder of whichever row getView built or reused last.
		 */
		private ViewHolder holder;
		
		public  NoteListAdapter(Context context){
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		public int getCount() {

			// Row count follows the model list, not the id sequence.
			return mNoteSet.getNoteModels().size();
		}
		
		/**
		 * Item and item id are both just the row position.
		 */
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Empty content gives the image-only layout, inflated fresh every call; any other content
		 * reuses a text row tagged with a ViewHolder under R.id.tag_note_viewholder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = convertView;
			try{
				// Positions past the model list return the recycled view unchanged.
				if(position >= mNoteSet.getNoteModels().size()){//针对集合为空，加载的情况
					return retView;
				}
				
				NoteModel model = mNoteSet.getNoteModels().get(position);
				String content = model.getContent();//内容
				String filePath = "";//本地路径
				long noteId = model.getGid();
				
				// A path saved from NoteAddActivity wins; otherwise a path is derived from the
				// image URL below.
				if(mNoteImageLocalPath.getLocalPathMap().containsKey(noteId)){//如果本地路径中有此条，取出
					filePath = mNoteImageLocalPath.getLocalPathMap().get(noteId);
				}
				
				if("".equals(content)){//没有内容，场景一
					View imageItemView = mInflater.inflate(R.layout.note_image_item, null);
					
					ImageView iv = (ImageView)imageItemView.findViewById(R.id.note_only_image);
					ImageView tag = (ImageView) imageItemView.findViewById(R.id.note_from_tag);
					
					//获取网址模块
					String url = model.getImageUrl();
					if("".equals(filePath)){
						filePath = urlToLocalPath(url);
					}
					
					//判断本地是否有图片
					File imageFile = new File(filePath);
					// A file already on disk is decoded directly; otherwise a background download
					// fills the image view later.
					if(imageFile.exists()){
						iv.setImageBitmap(mResourceManager.getBitmapByFile(imageFile, 1));
					}else{
						downLoadImage(url, filePath, iv);
					}
					
					//加上颜色
					if(SystemInfos.getInstance().getMyId().equals(String.valueOf(model.getUid()))){
						if(SystemInfos.getInstance().isMeBoy()){
							tag.setImageResource(R.drawable.note_boy_tag);
						}else{
							tag.setImageResource(R.drawable.note_girl_tag);
						}
						
					}else{
						if(SystemInfos.getInstance().isMeBoy()){
							tag.setImageResource(R.drawable.note_girl_tag);
						}else{
							tag.setImageResource(R.drawable.note_boy_tag);
						}
					}
					return imageItemView;
				}
				
				//有内容，在以下情况判断
				if(convertView == null || convertView.getTag(R.id.tag_note_viewholder) == null){
					holder = new ViewHolder();
					retView = mInflater.inflate(R.layout.note_item, null);
					holder.content = (TextView)retView.findViewById(R.id.note_cotent);
					holder.image = (ImageView) retView.findViewById(R.id.note_image);
					holder.colorTag = (ImageView) retView.findViewById(R.id.note_from_tag);
					
					retView.setTag(R.id.tag_note_viewholder, holder);
				}else{
					holder = (ViewHolder) convertView.getTag(R.id.tag_note_viewholder);
				}
				
				//场景三：既有内容，也有图片
				holder.content.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.VISIBLE);
				
				holder.content.setText(content);
				String url = model.getImageUrl();
				
				//获取图片
				if(!"".equals(url)){//不为空：加载图片
					if("".equals(filePath)){
						filePath = urlToLocalPath(url);						
					}
					
					// urlToLocalPath returns an empty string when it cannot build a path, and then
					// the image is hidden.
					if("".equals(filePath)){
						holder.image.setVisibility(View.GONE);
					}else{
						//判断本地是否有图片，有用本地的
						File imageFile = new File(filePath);
						if(imageFile.exists()){
							holder.image.setImageBitmap(mResourceManager.getBitmapByFile(imageFile, 1));
						}else{
							downLoadImage(url, filePath, holder.image);
						}
					}
				}else{//空：不显示图片
					holder.image.setVisibility(View.GONE);
				}
				
				//显示小黑板的颜色
				if(SystemInfos.getInstance().getMyId().equals(String.valueOf(model.getUid()))){
					//是我发的小黑板
					if(SystemInfos.getInstance().isMeBoy()){
						//我是男生
						holder.colorTag.setImageResource(R.drawable.note_boy_tag);
					}else{
						//我是女生
						holder.colorTag.setImageResource(R.drawable.note_girl_tag);
					}
					
				}else{//别人发的
					if(SystemInfos.getInstance().isMeBoy()){
						holder.colorTag.setImageResource(R.drawable.note_girl_tag);
					}else{
						holder.colorTag.setImageResource(R.drawable.note_boy_tag);
					}
				}
			}catch (OutOfMemoryError e) {//oom,将retView返回
			}catch (Exception e) {
				CwLog.e(e, LOGTAG, "getView");
			}
			
			return retView;
		}
		//下载图片并显示
		private void downLoadImage(String url, final String filePath, final ImageView imageView) {
			try{
				DLThread dlThread = new DLThread(url, filePath);//下载线程
				ICallBack callBack = new ICallBack() {
					public void onPostExecute(Object param) {
						//下载完毕才干活
						boolean isDone = (Boolean)param;
						if(isDone){
							runOnUiThread(new Runnable() {
								public void run() {
									imageView.setImageBitmap(mResourceManager.getBitmapByFilePath(filePath, 1));
									mNoteListAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				};
				
				if(callBack != null){
					dlThread.setCallBack(callBack);
				}
				
				dlThread.start();
			}catch (Exception e) {
				CwLog.e(e);
			}
		}
		
		/**
		 * Caches the three child views of a text row so recycled rows skip findViewById.
		 */
		class ViewHolder{
			TextView content;
			ImageView image;
			ImageView colorTag;
		}
	}
	
	//返回给URL转成localPath
	private String urlToLocalPath(String url){
		try{
			if(url == null || "".equals(url)){
				return "";
			}else{
				String headName = url.substring(url.lastIndexOf("/")+1);//取文件名，不包括地址
				String fileName = SystemInfos.getInstance().getLocalFilePath()+"/"+headName;//拼本地路径
				return fileName;
			}
		}catch (Exception e) {
			CwLog.e(e);
		}
		
		return "";
	}
	
	//小黑板数据更新至本地
	private void storeNoteSet(){
		try{
			CwLog.d(isLog, "[NoteActivity]", "storeNoteSet()");
			
			String notesStr = mNoteSet.toJson();
			mLocalData.putString("note_list", notesStr);//列表更新到本地
			
			String imagePathStr = mNoteImageLocalPath.toJson();
			mLocalData.putString("note_image_local_filepath", imagePathStr);//本地图片地址更新
		}catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		//回收图片
		if(mResourceManager != null){
			// Frees the bitmaps held by the resource manager when the activity goes away.
			mResourceManager.recycleAll();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case ADD_NOTE_RESULT:
				if(resultCode == RESULT_OK){//添加成功返回	
					//根据返回的数据构建小黑板
					NoteModel nm = new NoteModel();
					// An id of -1 means the add screen returned no id, and nothing is added.
					long id = data.getLongExtra("id", -1);
					
					if(id != -1){
						nm.setGid(id);
						nm.setContent(data.getStringExtra("content"));
						if(data.hasExtra("url")){
							String url = data.getStringExtra("url");
							nm.setImageUrl(url);
							// Stores the path given by the add screen so getView shows the local
							// file instead of downloading it.
							mNoteImageLocalPath.setLocalPath(id, data.getStringExtra("path"));
						}
						
						//添加到小黑板中
						mNoteSet.addNoteModel(nm);
						// The new id is put at the front of the sequence and the list is sorted so
						// the new note appears first.
						mNoteSet.getNoteIdSeq().add(0, id);
						//排序
						mNoteSet.sortNoteList();
						//把第一个设成选中，刷新颜色
						mListView.setItemChecked(0, true);
						mListView.postInvalidate();
						//列表刷新
						mNoteListAdapter.notifyDataSetChanged();
						
						//更新到本地
						storeNoteSet();//更新数据库
					}
				}
				break;
			default:
				break;
		}
	}
	
}
