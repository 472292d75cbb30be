/*
 * Screen for adding or editing a date entry, with a title, type icons picked from two grids,
 * reminder and repeat spinners, and start and end date and time pickers. onCreate reads an
 * optional "item" extra to enter edit mode. initView then wires the views, defaults the start to
 * one hour ahead and the end to one hour after that, and overlays the item's values. The start and
 * end int fields are shared by the picker dialogs, which open with them, and the picker listeners,
 * which update them and the button texts. saveEvent and deleteEvent run an AddEventTask whose
 * reply mCallBack turns into a result dialog and, after a save, a local database insert.
 */
package com.meldeto.ui.activity.date;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.meldeto.R;
import com.meldeto.events.ICallBack;
import com.meldeto.events.plan.AddEventTask;
import com.meldeto.model.ugc.DateModel;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.StretchGridView;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.DateType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加/编辑约会
 */

public class EditDateActivity extends CwActivity  {
	
	private static final String FILE_NAME = "EditDateActivity";
	
	/**
	 * Explicit intent naming the service component by package and class name, built once in the
	 * static initializer.
	 */
	private static final Intent SERVICE_INTENT;
	
	static {
		SERVICE_INTENT = new Intent();
        SERVICE_INTENT.setComponent(new ComponentName("com.meldeto",
                "com.meldeto.CWService"));
	}

	private final boolean isLog = true;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; PROGRESS is the saving dialog that
	 * stays up while an AddEventTask runs.
	 */
	private final int DATE_PICKER_ID 		= 0;
	private final int TIME_PICKER_ID 		= 1;
	private final int END_DATE_PICKER_ID 	= 2;
	private final int END_TIME_PICKER_ID 	= 3;
	private final int PROGRESS 			 	= 5;
	
    private Button mSetDateBtn;
    private Button mSetTimeBtn;
    
    private Button mSetEndDateBtn;
    private Button mSetEndTimeBtn;
    
    private ImageButton mSaveBtn;
    private Button mDeleteBtn;
    
    private ToggleButton mVisibilityBtn;
	private ImageView mCancelBtn; 
	
	private Spinner mRemindSpinner;
	private Spinner mRepeatSpinner;
	
	private EditText mTitleET;
	private EditText mLocationET;
	
    private TableRow mRepeatTableRow;
    private TableRow mVisibilityTableRow;
    private TableRow mRemindTableRow;
    
    /**
     * Start date and time parts as Calendar fields, with the month zero-based. initView seeds
     * them, fillViews overwrites them in edit mode, and the start picker listeners update them;
     * onCreateDialog uses them as the pickers' initial values.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startHour;
    private int startMinute;
    
    /**
     * End date and time parts, kept the same way as the start fields but driven by the end
     * pickers.
     */
    private int endYear;
    private int endMonth;
    private int endDay;
    private int endHour;
    private int endMinute;
    
    /**
     * Task currently running; the callback reads its mType and getError(), so it must be assigned
     * before execute and stay set until the reply arrives.
     */
    private AddEventTask mTask;
    
    private int  		mCurentType 	 = 0;
    private boolean 	mIsEditMode 	 = false;

    /**
     * Set by saveEvent (0) and deleteEvent (2); the callback uses it only to choose which error
     * text to show.
     */
    private int mCurrentMode    	 = 0; //0:save 2:delete
    /**
     * Item being edited, taken from the "item" extra; in add mode it stays null until saveEvent
     * creates one, and later saves reuse that same object.
     */
    private EventItem  mEventItem;
    
    /**
     * Indexed by the remind spinner's selected position, so it needs an entry for every string in
     * R.array.date_alert_time, in the same order.
     */
    public static final int  REMIND_TIME_TYPE[] = {15,30,60,120,6*60,12*60};
    /**
     * Codes parallel to REPEAT_TYPE_NAME, whose entries are the labels the repeat spinner shows.
     */
    public static final String REPEAT_TYPE[] = { "weekly", "monthly", "everyhandred", "yearly"};
    public static final String REPEAT_TYPE_NAME[] = { "每周", "每月", "每百天", "每年"};
    public static final  String VISIBILITY_TYPE[]  = { "bothside", "individual" };
    
	/**
	 * Two icon grids of date types; at most one grid holds selections at a time, because selecting
	 * in one clears the other.
	 */
	StretchGridView mGridView1;
	StretchGridView mGridView2;
    StateAdapter mAdapter1; 
    StateAdapter mAdapter2; 
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_event);

        // The extra is read before initView because initView uses mIsEditMode and mEventItem to
        // fill the form and reveal the delete button.
        if (getIntent().hasExtra("item")){
            mIsEditMode = true;
            mEventItem = (EventItem) getIntent().getParcelableExtra("item");
        }

        initView();
    }
	
	/**
	 * Single listener shared by the buttons and table rows; tapping a table row clicks its spinner
	 * programmatically, so the whole row acts as the control.
	 */
	private View.OnClickListener mViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.add_date_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.add_date_confirm:
				saveEvent();
				break;				
			case R.id.start_date:
				showDialog(DATE_PICKER_ID);
				break;				
			case R.id.start_time:
				showDialog(TIME_PICKER_ID);
				break;			
			case R.id.end_date:
				showDialog(END_DATE_PICKER_ID);
				break;				
			case R.id.end_time:
				showDialog(END_TIME_PICKER_ID);
				break;
			case R.id.repeat_tablerow:
				mRepeatSpinner.performClick();
				break;
			case R.id.remind_tablerow:
				mRemindSpinner.performClick();
				break;
			case R.id.event_delete:
				deleteEvent();
				break;	
			default:
				break;				
			}
		}		
	};
    
    private void initView() {
		mGridView1 = (StretchGridView) findViewById(R.id.gridview_1);
		mGridView2 = (StretchGridView) findViewById(R.id.gridview_2);
    	mAdapter1 = new StateAdapter(EditDateActivity.this,DateType.DATE_TYPE_1,DateType.DATE_PIC_1,R.drawable.state_1_selected);
    	mGridView1.setAdapter(mAdapter1);
    	mGridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    	        // Toggles the tapped position. Removal goes through indexOf because
    	        // mState.remove(position) with an int would remove by index, not by value; adding
    	        // a position also clears the other grid's selection.
    	        if(mAdapter1.mState.contains(position)){
    	            mAdapter1.mState.remove(mAdapter1.mState.indexOf(position));
    	        }
    	        else{
    	           mAdapter1.mState.add(position);
    	           mAdapter2.mState.clear();
    	           mAdapter2.notifyDataSetChanged();
    	        }
    	        mAdapter1.notifyDataSetChanged();
    	    }
    	});
    	
    	mAdapter2 = new StateAdapter(EditDateActivity.this,DateType.DATE_TYPE_2,DateType.DATE_PIC_2,R.drawable.state_2_selected);
    	mGridView2.setAdapter(mAdapter2);
    	mGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view, int position,long id){
    	        // Mirror of the first grid's toggle: adding here empties the first grid's
    	        // selection.
    	        if(mAdapter2.mState.contains(position)){
    	            mAdapter2.mState.remove(mAdapter2.mState.indexOf(position));
    	        }
    	        else{
    	           mAdapter2.mState.add(position);
    	           mAdapter1.mState.clear();
    	           mAdapter1.notifyDataSetChanged();
    	        }
    	        mAdapter2.notifyDataSetChanged();	            
    	    }
    	});    	
        
    	mCancelBtn  = (ImageView) findViewById(R.id.add_date_cancel);
    	mSaveBtn    = (ImageButton) findViewById(R.id.add_date_confirm);
        
    	mTitleET    = (EditText) findViewById(R.id.event_description);
    	mLocationET = (EditText) findViewById(R.id.event_location);
        
    	mSetDateBtn = (Button) findViewById(R.id.start_date);
    	mSetTimeBtn = (Button) findViewById(R.id.start_time);
        
    	mSetEndDateBtn = (Button) findViewById(R.id.end_date);
    	mSetEndTimeBtn = (Button) findViewById(R.id.end_time);
        
    	mRemindSpinner = (Spinner) findViewById(R.id.event_alerttime_spinner);
    	mRepeatSpinner = (Spinner) findViewById(R.id.event_cycle);
        
    	mDeleteBtn = (Button) findViewById(R.id.event_delete);
        
    	mVisibilityBtn = (ToggleButton) findViewById(R.id.plan_visibility);
        
        mRepeatTableRow  = (TableRow) findViewById(R.id.repeat_tablerow);
        mRemindTableRow = (TableRow) findViewById(R.id.remind_tablerow);
        mVisibilityTableRow = (TableRow) findViewById(R.id.visibility_tablerow); 
            
        mCancelBtn.setOnClickListener(mViewClickListener);
        mSaveBtn.setOnClickListener(mViewClickListener);
        mSetDateBtn.setOnClickListener(mViewClickListener);
        mSetTimeBtn.setOnClickListener(mViewClickListener);
        mSetEndDateBtn.setOnClickListener(mViewClickListener);
        mSetEndTimeBtn.setOnClickListener(mViewClickListener);
        mDeleteBtn.setOnClickListener(mViewClickListener);
        
        mRepeatTableRow.setOnClickListener(mViewClickListener);
        mRemindTableRow.setOnClickListener(mViewClickListener);
        
    	// The repeat spinner lists REPEAT_TYPE_NAME; the remind spinner lists
    	// R.array.date_alert_time, whose positions map into REMIND_TIME_TYPE.
    	ArrayAdapter adapter = new ArrayAdapter<String>(
    			EditDateActivity.this, android.R.layout.simple_spinner_item,REPEAT_TYPE_NAME);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mRepeatSpinner.setAdapter(adapter);
    	
    	ArrayAdapter  adapter1 = new ArrayAdapter<String>(EditDateActivity.this, 
    			android.R.layout.simple_spinner_item, 
    			getResources().getStringArray(R.array.date_alert_time));
    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mRemindSpinner.setAdapter(adapter1);
    	
        // start defaults to one hour from now, end to one hour after start
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the date over, so a current time of 23:20 gives a start of 00:20 on
        // the next day, with startDay, startMonth and startYear following.
        c.add(Calendar.HOUR_OF_DAY, 1);

        startYear   = c.get(Calendar.YEAR);
        startMonth  = c.get(Calendar.MONTH);
        startDay    = c.get(Calendar.DAY_OF_MONTH);
        
        startHour   = c.get(Calendar.HOUR_OF_DAY);
        startMinute = c.get(Calendar.MINUTE) ;
        
        // Buttons show yyyy-MM-dd and HH:mm text; saveEvent builds its time strings from exactly
        // this layout.
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
        mSetDateBtn.setText(dateFormat1.format(c.getTime())); // set meeting date
        
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm",Locale.CHINA);
        mSetTimeBtn.setText(dateFormat2.format(c.getTime()));

        // A second add on the same calendar gives the end defaults, one hour after the start.
        c.add(Calendar.HOUR_OF_DAY, 1);

        endYear   = c.get(Calendar.YEAR);
        endMonth  = c.get(Calendar.MONTH);
        endDay    = c.get(Calendar.DAY_OF_MONTH);
        
        endHour   = c.get(Calendar.HOUR_OF_DAY);
        endMinute = c.get(Calendar.MINUTE) ;
        
        SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
        mSetEndDateBtn.setText(dateFormat3.format(c.getTime())); // set meeting date
        
        SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm",Locale.CHINA);
        mSetEndTimeBtn.setText(dateFormat4.format(c.getTime()));        
      
        // Edit mode replaces the defaults with the item's values and reveals the delete button.
        if (mIsEditMode){
        	fillViews(mEventItem);
        	mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows the progress dialog and runs a type 2 task for mEventItem, whose reply goes to
     * mCallBack; exceptions while starting the task are logged.
     */
    private void deleteEvent(){
    	try {
    		mCurrentMode = 2;
    		showDialog(PROGRESS);
    		mTask = new AddEventTask(mCallBack, 2);
    		mTask.setEvent(mEventItem);
    		mTask.execute(mCwFacade);   		
    	} catch (Exception  e) {
    		CwLog.e(e);
    	}    	
    }  
            
    /**
     * Validates the form, copies it into mEventItem and runs an AddEventTask, with type 1 when
     * editing an existing item and 0 for a new one. An empty title or no selected type icon
     * produces an error dialog, and nothing is sent.
     */
    private void saveEvent(){
    	mCurrentMode = 0;
    	if (mTitleET.getText().toString().equals("")){
    		createErrorDialog(getResources().getString(R.string.plan_add_title));
    	} else if(mAdapter1.mState.size() == 0 && mAdapter2.mState.size() == 0){
    	    createErrorDialog("请至少选择一种约会类型");
    	} else {
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)). 
			hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			// The progress dialog stays up until mCallBack dismisses it when the task reports
			// back.
			showDialog(PROGRESS);		
			if (mEventItem == null) mEventItem = new EventItem();
			
			mEventItem.setType(mCurentType);
			// Joins the selected type codes in selection order, each followed by a comma, then
			// trims the last comma. With positions 2 and then 0 picked in the first grid, this
			// gives DATE_TYPE_1[2] + "," + DATE_TYPE_1[0]. The validation above guarantees at
			// least one selection, so the string is never empty when trimmed.
			String dateType = "";
			if (mAdapter1.mState.size() > 0) {
	            for (int i = 0; i < mAdapter1.mState.size(); i++) {
	                dateType += DateType.DATE_TYPE_1[mAdapter1.mState.get(i)] + ",";
	            }
			}
			if (mAdapter2.mState.size() > 0) {
	            for (int i = 0; i < mAdapter2.mState.size(); i++) {
	                dateType += DateType.DATE_TYPE_2[mAdapter2.mState.get(i)] + ",";
	            }
	        }
			dateType = dateType.substring(0, dateType.length() - 1);
			// The joined type codes are stored through setLocation.
			mEventItem.setLocation(dateType);
			mEventItem.setTitle(mTitleET.getText().toString());
			mEventItem.setRemindTime(REMIND_TIME_TYPE[mRemindSpinner.getSelectedItemPosition()]);
			// Times are rebuilt from the button texts, not from the int fields, with seconds
			// appended, so a time button showing 10:05 yields "<date text> 10:05:00".
			mEventItem.setTime(mSetDateBtn.getText().toString() + " " + mSetTimeBtn.getText().toString() + ":00");

			mEventItem.setEndTime( mSetEndDateBtn.getText().toString() + " " + 
					mSetEndTimeBtn.getText().toString() + ":00" );

			if ( mIsEditMode )
				mTask = new AddEventTask(mCallBack, 1);
			else 
				mTask = new AddEventTask(mCallBack, 0);		
			
			mTask.setEvent(mEventItem);
			mTask.execute(mCwFacade);
    	}    	    	
    }
    
    /**
     * Expects time strings shaped as yyyy-MM-dd HH:mm:ss. The text before the first space becomes
     * the date button text, and the rest without its last three characters becomes the time text,
     * so 09:45:00 shows as 09:45. Parsing with "yyyy-MM-dd HH:mm" succeeds because
     * DateFormat.parse(String) ignores trailing text. Any failure is logged, and the fields not
     * yet set keep their defaults.
     */
    void fillViews(EventItem item) {
    	try {
    		mTitleET.setText(item.getTitle());
    		String lcTmp = item.getLocation();
    		// The location text is left empty when the value is null or the literal string "null".
    		if ( lcTmp != null && !lcTmp.equals("null")){
    			mLocationET.setText( item.getLocation() );
    		}

            String s = item.getTimeStr();
    		mSetDateBtn.setText(s.substring(0,s.indexOf(" ")));
    		mSetTimeBtn.setText(s.substring(s.indexOf(" ") + 1,s.length() - 3));
    		Calendar cal = Calendar.getInstance();
    		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    		cal.setTime(fmt.parse(s));
    		startYear   = cal.get(Calendar.YEAR);
    		startMonth  = cal.get(Calendar.MONTH);
    		startDay    = cal.get(Calendar.DAY_OF_MONTH);
    		startHour   = cal.get(Calendar.HOUR_OF_DAY);
    		startMinute = cal.get(Calendar.MINUTE);
    		
    		String e = item.getEndTimeStr();
    		mSetEndDateBtn.setText(e.substring(0,e.indexOf(" ")));
    		mSetEndTimeBtn.setText(e.substring(e.indexOf(" ") + 1,e.length() - 3));
    		cal.setTime(fmt.parse(e));
    		endYear   = cal.get(Calendar.YEAR);
    		endMonth  = cal.get(Calendar.MONTH);
    		endDay    = cal.get(Calendar.DAY_OF_MONTH);
    		endHour   = cal.get(Calendar.HOUR_OF_DAY);
    		endMinute = cal.get(Calendar.MINUTE);
    	} catch (Exception  e) { 
       		CwLog.e(e);
    	}
    }
	
	/**
	 * Start time listener: it stores the picked hour and minute and reformats the button from a
	 * Calendar built with the current start date; the button text is what saveEvent reads.
	 */
	TimePickerDialog.OnTimeSetListener onTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            try {                
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                
                startHour = hourOfDay;
                startMinute = minuteOfHour;
                
                Calendar tmpTime = Calendar.getInstance();
                tmpTime.set(startYear, startMonth, startDay, startHour,startMinute);
                mSetTimeBtn.setText(dateFormat.format(tmpTime.getTime()));
                
            } catch (Exception  e) { 
           		CwLog.e(e);
            }
		}
	};

	/**
	 * Start date listener. DatePicker months are zero-based like Calendar.MONTH, so the value is
	 * stored as given and keeps the current start time.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {            
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                
                startDay = dayOfMonth;
                startMonth = monthOfYear;
                startYear = year;

                Calendar tmpTime = Calendar.getInstance();
                tmpTime.set(startYear, startMonth, startDay, startHour,startMinute);
                mSetDateBtn.setText(dateFormat.format(tmpTime.getTime()));
  
            } catch (Exception  e) { 
       		CwLog.e(e);
            }
		}
	};	
	
	/**
	 * End time listener; it works like the start one but writes the end fields and the end time
	 * button.
	 */
	TimePickerDialog.OnTimeSetListener onEndTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {			
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                
                endHour = hourOfDay;
                endMinute = minuteOfHour;
                
                Calendar tmpTime = Calendar.getInstance();
                tmpTime.set(endYear, endMonth, endDay, endHour,endMinute);
                mSetEndTimeBtn.setText(dateFormat.format(tmpTime.getTime()));
            } catch (Exception  e) { 
           		CwLog.e(e);
            }
		}
	};

	/**
	 * End date listener; it mirrors the start date listener for the end fields and button.
	 */
	DatePickerDialog.OnDateSetListener onEndDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
		
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {            
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                
                endDay = dayOfMonth;
                endMonth = monthOfYear;
                endYear = year;

                Calendar tmpTime = Calendar.getInstance();
                tmpTime.set(endYear, endMonth, endDay, endHour,endMinute);
                mSetEndDateBtn.setText(dateFormat.format(tmpTime.getTime()));
            } catch (Exception  e) { 
       		CwLog.e(e);
            }
		}
	};		
	
	/**
	 * Builds the dialog the first time each id is shown; Activity reuses managed dialogs
	 * afterwards, so a picker reopens with its own last state. The false argument requests a
	 * 12-hour time picker. Unknown ids and construction failures return null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DATE_PICKER_ID:
            	try {
            		dialog = new DatePickerDialog(this, onDateSetListener, startYear,startMonth, startDay);
            		return dialog;
            	} catch (Exception  e) {
            		CwLog.e(e);
            		return null;
            	}
            case TIME_PICKER_ID:
            	try {
            		dialog = new TimePickerDialog(this, onTimeSetListener, startHour,startMinute, false);
            		return dialog;
            	} catch (Exception  e) {
            		CwLog.e(e);
            		return null;
            	}
            case END_DATE_PICKER_ID:
            	try {
            		dialog = new DatePickerDialog(this, onEndDateSetListener, endYear,endMonth, endDay);
            		return dialog;
            	} catch (Exception  e) {
            		CwLog.e(e);
            		return null;
            	}
            case END_TIME_PICKER_ID:
            	try {
            		dialog = new TimePickerDialog(this, onEndTimeSetListener, endHour,endMinute, false);
            		return dialog;
            	} catch (Exception  e) {
            		CwLog.e(e);
            		return null;
            	}
            case PROGRESS:
        		try {
       				dialog = new ProgressDialog(this);   				
       				((ProgressDialog)dialog).setMessage(getResources().getString(
       						R.string.date_saving));
       				return dialog;
        		} catch (Exception  e) { 
           			CwLog.e(e);
           			return null;
        		}   
            default:
            	break;
        }
        return null;
    }
	
	/**
	 * Shows a cancelable alert with the given message and a single close button; used for
	 * validation errors and failed task replies.
	 */
	private void createErrorDialog(String errMsg){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errMsg)
				    .setCancelable(true)
			        .setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNeutralButton(R.string.create_account_close_dialog_button, 
					new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			    }
			});
			AlertDialog settingsErrDialog = builder.create();
			settingsErrDialog.show();
		} catch (Exception  e) { 
   			CwLog.e(e);
		}		
	}
	
	/**
	 * Receives the task's raw string reply and posts the handling to the UI thread, which
	 * dismisses the progress dialog. A null or empty reply shows mTask.getError(). Unparseable
	 * JSON or a msg other than "成功" shows the save or delete error text chosen by mCurrentMode. A
	 * "成功" msg shows a confirmation whose button sets RESULT_OK and finishes.
	 */
	private ICallBack mCallBack = new ICallBack(){
		public void onPostExecute(Object obj) {
		    final String result = (String) obj;
			runOnUiThread(new Runnable() {
				public void run() {
					dismissDialog(PROGRESS);
					
					if (result != null && !"".equals(result)){
						  JSONObject jsonObject = null;
						  try {
							         jsonObject = new JSONObject(result);
						  } catch (JSONException e1) {
							         e1.printStackTrace();
						  }
						  // jsonObject is null here only when parsing threw.
						  if(jsonObject == null){
							  if(mCurrentMode == 2)
							    createErrorDialog(getResources().getString(R.string.delete_date_return_error));
							  else
								createErrorDialog(getResources().getString(R.string.date_return_error));  
						  } else if ( jsonObject.optString("msg","").equals("成功")) {
							  final String data = jsonObject.optString("data","");
							AlertDialog.Builder builder = new AlertDialog.Builder(EditDateActivity.this);	
							builder.setCancelable(false)
					    	       .setPositiveButton(getResources().getString(R.string.confirm), 
					    	    		   new DialogInterface.OnClickListener() {
					    	           public void onClick(DialogInterface dialog, int id) {
					    	        	   setResult(RESULT_OK);
					    	        	   finish();
					    	           }
					    	       });
							// A task type of 2 marks a delete; other types are saves, which also
							// push the returned data into the local database.
							if (mTask.mType == 2){
								builder.setMessage(getResources().getString(R.string.date_delete_success));
							} else {
								builder.setMessage(getResources().getString(R.string.date_save_success));
								// store the saved date as a dynamic item in the local database
								IDBEvent dbEvent=new IDBEvent.Stub(){
				    			
    				                 // Runs when the service hands over its database processor:
    				                 // the reply's data JSON becomes a DateModel, which is copied
    				                 // into a new DynamicItem and inserted.
    				                 public void onEvent(IDataBaseProcessor dbProcessor)
    									throws RemoteException {
    				                	 	DateModel dm = DateModel.buildFromJson(data);
    				                	 	DynamicItem dateItem = new DynamicItem();
    				                	 	dm.toDynamicItem(dateItem);
    				                        if ( dateItem != null)
                                            dbProcessor.insertDynamic(dateItem);         
    								}
				                };
								// A RemoteException while queueing only prints its trace, and the
								// success dialog is still shown.
								try {
									mCwFacade.addDBEvent(dbEvent);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							
							final AlertDialog alert = builder.create();
					    	alert.show();
						} else {
							if(mCurrentMode == 2)
							    createErrorDialog(getResources().getString(R.string.delete_date_return_error));
							else 
								createErrorDialog(getResources().getString(R.string.date_return_error));
						}
					} else {
						createErrorDialog(mTask.getError());
					}								
				}
			});	
		}
	};			  

	
	/**
	 * Grid adapter over parallel title and icon arrays. mState holds the selected positions in
	 * selection order; the grid click listeners edit it directly and then call
	 * notifyDataSetChanged.
	 */
	public class StateAdapter extends BaseAdapter {
		public ArrayList<Integer> mState = new ArrayList<Integer>();
		public String[] mStateTitle;
		private int[] mStateIcon;
		private int mStateSelected;
		private LayoutInflater mInflater;

		public StateAdapter(Context c, String[] sTitle, int[] sIcon, int sSelected) {
			mInflater = LayoutInflater.from(c);
			this.mStateTitle = sTitle;
			this.mStateIcon = sIcon;
			this.mStateSelected = sSelected;
		}
	    /**
	     * 获取图片的个数
	     */
		public int getCount() {
			// The count comes from the titles, so the icon array needs at least as many entries.
			return mStateTitle.length;
		}

	    /**
	     * No item objects or ids are exposed; the click listeners work from the position alone.
	     */
	    public Object getItem(int position) {
	    	return null;
	    }
	    public long getItemId(int position) {
	    	return 0;
        }
	    /**
	     * 获取图片
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Reuses recycled cells through the ViewHolder tag, so findViewById runs only when a
	    	// cell is first inflated.
	    	ViewHolder holder;
	        if (convertView == null) {
	            holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.date_type_item, null);
	            holder.img = (ImageView) convertView.findViewById(R.id.ItemImage);
	            holder.title = (TextView) convertView.findViewById(R.id.ItemText);
	            convertView.setTag(holder);
	        } else {
	           holder = (ViewHolder) convertView.getTag();
	        }	   

	        holder.img.setImageResource(mStateIcon[position]);
	        
	        // Selected cells get the highlight background, and resource 0 clears it, because a
	        // recycled cell may still carry the highlight from another position.
	        if(mState.contains(position)){
	        	holder.img.setBackgroundResource(R.drawable.date_selected);
	        } else
	        	holder.img.setBackgroundResource(0);
	        
	        holder.title.setText(mStateTitle[position]);
	        return convertView;
	    }
	}
	
    /**
     * Holds a grid cell's image and label views, stored as the cell's tag.
     */
    public final class ViewHolder {
        public ImageView img;
        public TextView title;
    }		
    

}
