/*
 * Shows the next seven days of plans inside the workspace, one titled, fixed-height list per day
 * that has events, plus a countdown to today's first event. Sliding in calls getAllEvents, which
 * queues a database query through the facade. If the query returns events, mGetAllEventCallBack
 * caches them and shows all types. If it returns none, it starts a PlanTask whose result reaches
 * mCallBack, which caches and shows type-0 events and writes them back to the database. Both
 * callbacks move to the UI thread and drop results once destroy has cleared mContext.
 */
package com.meldeto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.events.ICallBack;
import com.meldeto.events.plan.PlanTask;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.ui.Home.DynamicDetailActivity;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.date.EditDateActivity;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatePage implements IPage{
	/**
	 * Tag passed to CwLog when a row fails to bind in the adapter.
	 */
	private static String LOGTAG="[Plan]";
	private MainScreen mContext;
	private WorkSpace mParentSpace;
	
	/**
	 * Number of day buckets in mShowEventsList, where index 0 is today and index 6 is six days
	 * ahead.
	 */
	private final int TOTAL_PLAN_DAY=7;
	/**
	 * Latest server task; mCallBack reads its mType and event list, so it must be assigned before
	 * execute is called.
	 */
	private PlanTask mTask;
	
	private LinearLayout mCountDownLinear;
	private TextView mCountDownTitleTV;
	private TextView mCountDownTimeTV;
	private LinearLayout mLinearInScroll;
	/**
	 * Created once with TOTAL_PLAN_DAY lists and only cleared afterwards, so get(index) for 0 to 6
	 * stays valid for the page's life.
	 */
	private List<ArrayList<EventItem>> mShowEventsList;
	/**
	 * Cache of loaded events; getAllEvents queries only while it is empty.
	 */
	private List<EventItem> mAllEventsList;
	private List<ListView> mListViewList = new ArrayList<ListView>();
	private ImageButton mAddBtn;
	private ImageView mCancelBtn;
	private String mUserId;
	private ResourceManager mResourceManager;
	private Bitmap mMyAvatarBitmap;
	private Bitmap mHerAvatarBitmap;
	
	/**
	 * Request code for EditDateActivity, matched in onActivityResult.
	 */
	public static final int ADD_DATE=601;
	
	/**
	 * Buckets are built first, then views are wired, then the user id and avatars are loaded; no
	 * events load until initOnSnapIn.
	 */
	public DatePage(WorkSpace workspace,MainScreen context){
		mParentSpace=workspace;
		mContext=context;
		mAllEventsList=new ArrayList<EventItem>();
		mShowEventsList=new ArrayList<ArrayList<EventItem>>();
		for(int i=0;i<TOTAL_PLAN_DAY;i++){
			ArrayList<EventItem> temp=new ArrayList<EventItem>();
			mShowEventsList.add(temp);
		}
		initView();
		init();
	}

	/**
	 * Any failure is logged and leaves the remaining fields null.
	 */
	private void init() {
		try{
			mUserId=LocalData.getInstance().getMyId();
			mResourceManager=new ResourceManager(mContext.getResources());
			LocalData.getLocalData(mContext);
			AvatarCallBack callBack=new AvatarCallBack(){
				@Override
				public void onPostExe(Object result) {
					mContext.runOnUiThread(new Runnable(){
						@Override
						public void run() {
						}});
				}
			};
			// true requests the own avatar and false the other one; rows pick between them by
			// creator id.
			mMyAvatarBitmap=AvatarUtil.getInstance().getHeadViewBmp(true, mResourceManager, callBack);
			mHerAvatarBitmap=AvatarUtil.getInstance().getHeadViewBmp(false, mResourceManager, callBack);
			
		}catch(Exception e){
			CwLog.e(e);
		}
	}

	/**
	 * Views are looked up in the parent WorkSpace; a missing view throws, gets logged, and the
	 * button listeners are not set.
	 */
	private void initView() {
		try{
			mLinearInScroll=(LinearLayout) mParentSpace.findViewById(R.id.layout_in_scrollview);
			mCountDownLinear=(LinearLayout) mParentSpace.findViewById(R.id.plan_countdown_layout);
			mCountDownTitleTV=(TextView) mParentSpace.findViewById(R.id.countdown_title_tv);			
			mCountDownTimeTV=(TextView) mParentSpace.findViewById(R.id.countdown_time_tv);
			mAddBtn=(ImageButton) mParentSpace.findViewById(R.id.date_add);
			mCancelBtn=(ImageView) mParentSpace.findViewById(R.id.date_cancel);
			
			mAddBtn.setOnClickListener(mBtnClickListener);
			mCancelBtn.setOnClickListener(mBtnClickListener);
		}catch(Exception e){
			CwLog.e(e);
		}		
	}
	
	/**
	 * Nulling mContext makes pending callbacks return early; the resource manager then recycles
	 * what it holds.
	 */
	@Override
	public void destroy() {
		try{
			mContext=null;
			mResourceManager.recycleAll();
			mResourceManager=null;
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Shared by both buttons: cancel slides the page out through MainScreen, and add opens the
	 * editor with ADD_DATE so a saved plan triggers a reload.
	 */
	private View.OnClickListener mBtnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.date_cancel:
				snapOut();
				break;
			case R.id.date_add:
				Intent add_date_intent=new Intent(mContext,EditDateActivity.class);
				mContext.startActivityForResult(add_date_intent, ADD_DATE);
				break;
			}
		}
		
	}; 
	
	private void snapOut(){
		try{
			mContext.snapPlanOut();
		}catch(Exception e){
			CwLog.e(e);
		}	
	}

	
	/**
	 * Uses the first event of today's bucket, so it must run after showEvents fills the buckets;
	 * hides the panel when today is empty.
	 */
	public void RefreshCountDown(){
		try{
			if(mShowEventsList.get(0).size() >0){
				mCountDownLinear.setVisibility(View.VISIBLE);
				EventItem temp=mShowEventsList.get(0).get(0);
				mCountDownTitleTV.setText(temp.getTitle());
				// getTime is in seconds, so it is scaled to milliseconds before subtracting; for
				// an event 90 minutes away, 5,400,000 / 3,600,000 truncates to 1.
				int hour=(int) ((temp.getTime()*1000L-System.currentTimeMillis())/(1000*60*60));
				mCountDownTimeTV.setText(String.valueOf(hour));		
			}else{
				mCountDownLinear.setVisibility(View.GONE);
			}
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	
	
	
	/**
	 * The current time is captured once and passed to getDateDynamic as the lower bound; the
	 * result goes to mGetAllEventCallBack.
	 */
	public void getAllEvents(){
		try{
			 if(mAllEventsList.size() <=0 ){
				 final long rightnow=System.currentTimeMillis();
				 IDBEvent dbEvent=new IDBEvent.Stub(){
						@Override
						public void onEvent(IDataBaseProcessor dbProcessor)
								throws RemoteException {
							List<EventItem> list=dbProcessor.getDateDynamic(rightnow);
							mGetAllEventCallBack.onPostExecute(list);		
						}
					};
					try {
						// A RemoteException here is only printed, and the page stays empty until
						// another load.
						mContext.getCwFacade().addDBEvent(dbEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			 }
			
		}catch(Exception e){
			CwLog.e(e);
		}
		
	}
	
	/**
	 * mContext is checked before posting and again inside the runnable, because destroy can run in
	 * between.
	 */
	private ICallBack mGetAllEventCallBack=new ICallBack(){
		@Override
		public void onPostExecute(Object obj) {
			final MainScreen context=mContext;
			if(context==null){
				return;
			}
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(mContext==null){
						return;
					}
					List<EventItem> list=(List<EventItem>)obj;
					if(list!=null && list.size() >0 ){
						mAllEventsList.clear();
						mAllEventsList.addAll(list);
						if(mAllEventsList!=null && mAllEventsList.size() >0){
							// 2 means show every type.
							showEvents(2);
						}
					}else{
						// nothing cached locally, fetch the events from the server
						mTask=new PlanTask(mCallBack,0);
						mTask.execute(mContext.getFacade());
					}	
				}		
			});
		}
	};
	
	/**
	 * Handles PlanTask results on the UI thread; only mType 0 is acted on, and other types are
	 * ignored.
	 */
	private ICallBack mCallBack=new ICallBack(){
		@Override
		public void onPostExecute(Object result) {
			final MainScreen context=mContext;
			if(context==null){
				return;
			}
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					
					if(mContext==null){
						return;
					}
					switch(mTask.mType){
					case 0:
						final List<EventItem> list=mTask.getEventList();
						if(list !=null && list.size() >0){
							mAllEventsList.clear();
							mAllEventsList.addAll(list);
							showEvents(0);
							// Persists each type-0 event as a dynamic item through the database
							// processor, skipping events whose conversion returns null.
							IDBEvent dbEvent=new IDBEvent.Stub(){
								@Override
								public void onEvent(IDataBaseProcessor dbProcessor)
										throws RemoteException {
									for(int i=0;i<list.size();i++){
										if(list.get(i).getType()==0){
											DynamicItem temp=EventItem.ConvertDateToDynamic(list.get(i));
											if(temp!=null){
												dbProcessor.insertDynamic(temp);
											}
										}
									}									
								}
								
							};
							try {
								mContext.getCwFacade().addDBEvent(dbEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}else{
							// With no events, the area shows only a today header with the current
							// date in year-month-day form and a no-plans message.
							mLinearInScroll.removeAllViews();
							View headerview=LayoutInflater.from(mContext).inflate(R.layout.plan_list_header, null);
							TextView tv1=(TextView) headerview.findViewById(R.id.plan_time1);
							tv1.setText("今天");
							TextView tv2=(TextView) headerview.findViewById(R.id.plan_time2);
							SimpleDateFormat formatter=new SimpleDateFormat("yyyy年MM月dd日");
							Date curDate=new Date(System.currentTimeMillis());
							String time=formatter.format(curDate);
							tv2.setText(time);
							mLinearInScroll.addView(headerview);
							
							TextView contentTv=new TextView(mContext);
							contentTv.setTextColor(mContext.getResources().getColor(R.color.date_list_header_text));
							contentTv.setTextSize(18);
							ViewGroup.LayoutParams lparam=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							contentTv.setLayoutParams(lparam);
							// Padding is in pixels.
							contentTv.setPadding(80, 50, 80, 50);
							contentTv.setText(mContext.getResources().getString(R.string.date_no_date_today));
							mLinearInScroll.addView(contentTv);
						}
						break;
					}
				}});
		}
	};
	
	/**
	 * Empties the buckets without removing them, then removes every header and list from the
	 * scroll layout.
	 */
	public void clearAllListView(){
		try{
			for(int i=0;i<mShowEventsList.size();i++){
				mShowEventsList.get(i).clear();
			}
			mLinearInScroll.removeAllViews();
		}catch(Exception e){
			CwLog.e(e);
		}
		
	}
	
	/**
	 * type 2 shows every event; any other value keeps only events whose getType equals it.
	 */
	public void showEvents(int type){
		try{
			clearAllListView();
			if(mAllEventsList.size() >0){
				//初始化所有的ListView
				long rightNow=System.currentTimeMillis();
				// Rounds down to local midnight of today.
				Calendar todayCal=Calendar.getInstance();
				todayCal.setTimeInMillis(rightNow);
				todayCal.set(Calendar.HOUR_OF_DAY, 0);
				todayCal.set(Calendar.MINUTE, 0);
				todayCal.set(Calendar.SECOND, 0);
				todayCal.set(Calendar.MILLISECOND, 0);
				long todayTime=todayCal.getTimeInMillis();
				for(int i=0;i<mAllEventsList.size();i++){
					EventItem event=mAllEventsList.get(i);
					// Whole days from local midnight: an event 30 hours after midnight gives
					// 108,000,000 / 86,400,000 = 1, the tomorrow bucket. The checks below drop
					// earlier events and keep index under 7.
					int index=(int) (((event.getTime()*1000L)-todayTime)/(1000*60*60*24));
					
					if(type==2){//显示所有的日程
						if(event.getTime()*1000L>=todayTime && index<TOTAL_PLAN_DAY){
							mShowEventsList.get(index).add(event);
						}
					}else{//显示特定类型的日程
						if(event.getTime()*1000L>=todayTime && index<TOTAL_PLAN_DAY && type==event.getType()){
							mShowEventsList.get(index).add(event);
						}
					}				
				}
				for(int i=0;i<TOTAL_PLAN_DAY;i++){
					ArrayList<EventItem> tempList=mShowEventsList.get(i);
					if(tempList.size() >0){
						ListView tempLV=new ListView(mContext);
						View headerview=LayoutInflater.from(mContext).inflate(R.layout.plan_list_header, null);
						TextView tv1=(TextView) headerview.findViewById(R.id.plan_time1);
						// Only days 0 to 2 get relative labels; later days keep the layout's
						// default text.
						switch(i){
						case 0:tv1.setText("今天");break;
						case 1:tv1.setText("明天");break;
						case 2:tv1.setText("后天");break;
						}
						
						TextView tv2=(TextView) headerview.findViewById(R.id.plan_time2);
						String time=tempList.get(0).getTimeStr();
						// The header shows the first 11 characters of the first event's time
						// string.
						tv2.setText(time.subSequence(0, 11));
						mLinearInScroll.addView(headerview);
						
						EventListAdapter adapter=new EventListAdapter(mContext,tempList);
						tempLV.setAdapter(adapter);
						
						// The list sits in a scroll layout, so it gets a fixed height: rows of 100
						// px, 3 rows and a 2 px divider give 100*3+2*2=304.
						if(tempLV.getAdapter().getCount() >0){
							View listItem=tempLV.getAdapter().getView(0, null, tempLV);
							// Both measure specs are 0 (UNSPECIFIED), so the row reports its
							// natural height.
							listItem.measure(0, 0);
							int height=listItem.getMeasuredHeight()*tempLV.getAdapter().getCount()+(tempLV.getAdapter().getCount()-1)*tempLV.getDividerHeight();
							ViewGroup.LayoutParams lparam=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,height);
							tempLV.setLayoutParams(lparam);//设置显示列表的高度
						}
						tempLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The event comes from the tag set in getView, not from the
								// adapter's getItem.
								EventItem item=(EventItem)view.getTag(R.id.tag_plan_item);
								Intent detailIntent=new Intent(mContext,DynamicDetailActivity.class);
								detailIntent.putExtra("event_item", item);
								detailIntent.putExtra("dynamic_date", true);
								mContext.startActivity(detailIntent);
							}
						});
						mLinearInScroll.addView(tempLV);
					}
				}
				// Reached only when the cache is non-empty; otherwise the countdown keeps its
				// previous state.
				RefreshCountDown();
			}
		}catch(Exception e){
			CwLog.e(e);
		}
		
	}
	
	@Override
	public void initOnSnapIn() {
		getAllEvents();
	}

	/**
	 * Nothing is released on slide-out, so the cache survives and the next slide-in does not query
	 * again.
	 */
	@Override
	public void clearOnSnapOut() {
		
	}

	
	/**
	 * Copies the given list into its own list, so later clearing of the day bucket leaves the
	 * adapter's rows intact.
	 */
	public class EventListAdapter extends BaseAdapter{
		
        class ViewHolder{
    		TextView title;
    		TextView time;
    		TextView location;
    		ImageView image;
    	}
        
		private List<EventItem> mEventList=new ArrayList<EventItem>();
		private LayoutInflater mInflater;
		/**
		 * Reassigned on every getView call, either freshly built or read back from the recycled
		 * row's tag.
		 */
		private ViewHolder holder;
		
		public EventListAdapter(Context context,ArrayList<EventItem> list){
			super();
			mInflater=(LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			mEventList.addAll(list);
		}
		
		public void setEventList(ArrayList<EventItem> list){
			mEventList.clear();
			mEventList.addAll(list);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mEventList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself; click handling reads the event from the row tag
			// instead.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			try{
				if(convertView ==null){
					holder=new ViewHolder();
					convertView=mInflater.inflate(R.layout.plan_list_item, null);
					holder.title=(TextView) convertView.findViewById(R.id.event_title);
					holder.time=(TextView) convertView.findViewById(R.id.event_time);
					holder.location=(TextView) convertView.findViewById(R.id.event_location);
					holder.image=(ImageView) convertView.findViewById(R.id.event_image);
					// Stored under its own key so that tag_plan_item on the same view can hold the
					// event.
					convertView.setTag(R.id.tag_plan_viewholder, holder);
				}else{
					holder=(ViewHolder) convertView.getTag(R.id.tag_plan_viewholder);
				}
				holder.title.setText(mEventList.get(position).getTitle());
				holder.time.setText(mEventList.get(position).getTimeStr());
				holder.location.setText(mEventList.get(position).getLocation());
				// Rows created by this user get the own avatar; all others get the other avatar.
				if(mEventList.get(position).getCreateBy().equals(mUserId)){
					holder.image.setImageBitmap(mMyAvatarBitmap);
				}else{
					holder.image.setImageBitmap(mHerAvatarBitmap);
				}
				convertView.setTag(R.id.tag_plan_item, mEventList.get(position));//提供后续查看显示详细信息的接口
				// Even rows get a fully transparent background and odd rows the table-row colour,
				// giving alternating stripes.
				if(position%2 ==0){
					convertView.setBackgroundColor(0x00ffffff);
				}else{
					convertView.setBackgroundColor(mContext.getResources().getColor(R.color.setting_tablerow_bg));
				}
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"getView");
			}
			return convertView;
		}	
	}

	@Override
	public void onResume() {
		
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
	 * On RESULT_OK from the editor, this fetches from the server with a type-0 task, bypassing the
	 * cache check in getAllEvents.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case ADD_DATE:
			if(resultCode==Activity.RESULT_OK){
				mTask=new PlanTask(mCallBack,0);
				mTask.execute(mContext.getFacade());
			}
			break;
		}
	}
}
