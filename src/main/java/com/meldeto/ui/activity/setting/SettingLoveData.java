/*
 * Settings screen with two pages held in a ViewFlipper: a love page (start date, distance,
 * relation) and a personal page (both nicknames, both birthdays and the constellation derived from
 * each). onCreate must inflate the views first, then load stored values from SystemInfos and
 * LocalData into fields, then bind those fields into the views and build the two bottom popups,
 * because each step reads what the step before it set. Row clicks go through one listener to a
 * date picker, a text-input dialog or a popup, and a confirmed choice is written to LocalData and
 * shown in the matching TextView. Names and birthdays are also set on the SystemInfos user
 * objects. Each date is stored as a "y-m-d" string and as separate year, month and day entries
 * with 1-based months, and a zero part means the date is unset.
 */
package com.meldeto.ui.activity.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;

/**
 * Activity state is loaded once in onCreate into the fields below and then kept in step with
 * LocalData by each setter, so the fields and the stored values match after every confirmed
 * dialog.
 */
public class SettingLoveData extends CwActivity {
	private static final String LOGTAG = "SettingLoveData";
    /**
     * Passed as the enable flag to every CwLog.d call in this class, so debug logging here is
     * switched on as one unit.
     */
    private static final boolean isLog = true;

    private static final int MYNICKNAME_SELECTED = 1;
    private static final int HISNICKNAME_SELECTED = 2;
    private static final int BIRTHDAY_SELECTED = 3;
    private static final int AVATAR_SELECTED = 4;
    /**
     * Request code passed to startActivityForResult when the relation picker opens SettingAnni.
     */
    private static final int SETTING_RELATION = 100;
	
    private ImageView mCancelButton;
    private TextView mTitleText;
    private Button mLoveDataBtn;
    private Button mPersonalDataBtn;
    private ViewFlipper mFlipper;
    
    private View mLoveView;
    private View mPersonalView;
    
    private TableRow mMyNicknameTR;
    private TableRow mBirthdayTR;
    private TableRow mHisNicknameTR;
    
    private TextView mHisNicknameTV;
    private TextView mMyNicknameValue;
    private TextView mHisNicknameValue;
    private TextView mBirthdayValue;
    private TextView mConstellationTV;
    
    private TableRow mTaNicknameRow;
    private TableRow mDateStartTimeRow;
    private TableRow mLoveDistanceRow;
    private TableRow mLoveRelationRow;
    private TableRow mTaBirthdayRow;
    private TableRow mTaConstellationRow;
    
    private TextView mDateStartTV;
    private TextView mDistanceTV;
    private TextView mRelationTV;
    private TextView mTaBirthdayTV;
    private TextView mTaConstellationTV;
    
    private ProgressBar mProgressBar;
    private TextView mUpdateTV;
	
	/**
	 * Read from the SystemInfos "me" user; 1 selects the "her petname" label and 0 selects the
	 * "his petname" label in initUI, and any other value leaves the layout's own text.
	 */
	private int mGender;

	/**
	 * Scratch 1-based month and day written by all three date pickers before each one builds its
	 * date string, so the values only hold the most recent pick.
	 */
	private int mMonth;
	private int mDay;
	
	/**
	 * Holds the nickname typed in setMyNickName; it is a separate field from mMyNickname, which
	 * holds the value loaded at start-up.
	 */
	private String mMyNickName;
	private String mMyNickname;
	private String mHisNickname;
    private String mBirthday;
    private String mTaBirthday;
	private String mConstellation;
    private String mTaConstellation;
    private String mUserId;
    
    /*for love*/
    private LocalData mLocalData;
    /**
     * Own birthday parts loaded from LocalData; month is 1-based, and a zero in any part makes the
     * picker open on today's date instead.
     */
    private int birthday_of_year;
    private int birthday_of_month;
    private int birthday_of_day;
    /**
     * Ta birthday parts, with the same 1-based month and zero-means-unset rule as the own birthday
     * parts.
     */
    private int ta_birthday_of_year;
    private int ta_birthday_of_month;
    private int ta_birthday_of_day;    
    /**
     * Love start date parts; setDateStartTime writes them and reads them back to seed its picker.
     */
    private int start_of_year;
    private int start_of_month;
    private int start_of_day;
	
    //爱爱距离选择框
    private PopupWindow mDistanceDialog;
    //与TA的关系选择框
    private PopupWindow mRelationDialog;
    
    /**
     * Root view of the layout, used only as the anchor for the distance and relation popups.
     */
    private View mRoot;

    /**
     * Handles the close button and the two tabs; each tab shows its flipper page and moves the
     * pink background to itself.
     */
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.setting_cancel_btn:
                SettingLoveData.this.finish();
                break;
            case R.id.love_data_btn:
                // Index 0 is the love page because initView adds mLoveView at position 0 and
                // mPersonalView at position 1.
                mFlipper.setDisplayedChild(0);
                mLoveDataBtn.setBackgroundResource(R.drawable.setting_pink_button_bg);
                // A background colour of 0 is fully transparent, which clears the highlight from
                // the other tab.
                mPersonalDataBtn.setBackgroundColor(0);
                break;
            case R.id.personal_data_btn:
                mFlipper.setDisplayedChild(1);
                mPersonalDataBtn.setBackgroundResource(R.drawable.setting_pink_button_bg);
                mLoveDataBtn.setBackgroundColor(0);
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Routes clicks from every data row on both pages to its editor. A row without a case, such as
     * the Ta constellation row that initUI registers, falls through to default and does nothing.
     */
    private OnClickListener mListener = new OnClickListener() {
        
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.setting_date_time_row:
                setDateStartTime();
                break;
            case R.id.setting_love_relation_row:
                showRelationPopupWindow();
                break;
            case R.id.setting_love_distance_row:
                showDistancePopupWindow();
                break;
            case R.id.setting_mypetname_tablerow:
                setMyNickName();
                break;
            case R.id.setting_birthday_tablerow:
                setMyBirthday();
                break;
            case R.id.setting_personal_info_his_petname_tablerow:
                setHisNickname();
                break;
            case R.id.ta_birthday_row:
                setTaBirthday();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Receives the Boolean result from the upload events. It posts to mHandler, so the cast runs
     * on that handler's thread rather than on the binder thread that delivered it.
     */
    private ICallBack mCallBack = new ICallBack() {

        public void onPostExecute(final Object obj) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The unboxing cast throws if obj is null or not a Boolean; the catch logs
                        // that case instead of letting it escape the Runnable.
                        boolean result = (Boolean) obj;
                    } catch (Exception e) {
                        CwLog.e(e, LOGTAG, "[onPostExecute]");
                    }
                }
            });
        }
    };

    
    
    /**
     * AsyncTask that, for the flag it was built with, registers an IHttpEvent on the facade passed
     * to execute. The event later reports SENDING and then SEND_SUCCESS or SEND_FAILED through
     * publishProgress, which drives the progress bar and the result toast.
     */
    private class updateInfoTask extends
            AsyncTask<ICwFacade, Integer, Boolean> {
        /**
         * Selects which update branch doInBackground takes; the values match the nested *_SELECTED
         * constants below.
         */
        private int mFlag;
        private String mInfo;
        private final static int SENDING = 1;
        private final static int SEND_SUCCESS = 2;
        private final static int SEND_FAILED = 3;
        /**
         * These shadow the outer activity constants of the same names and hold the same numbers,
         * so a flag built from either set picks the same case.
         */
        private final static int MYNICKNAME_SELECTED = 1;
        private final static int HISNICKNAME_SELECTED = 2;
        private final static int BIRTHDAY_SELECTED = 3;
        private final static int AVATAR_SELECTED = 4;
        
        /**
         * info is kept only for getInfo; doInBackground does not read it.
         */
        public updateInfoTask(String info, int flag){
            mFlag = flag;
            mInfo = info;
        }

        @Override
        protected Boolean doInBackground(ICwFacade... params) {
            CwLog.d(isLog, LOGTAG,
                    "[UpdatePersonalInfoTask:doInBackground]");
            try {
            // All four cases build the same event body; they differ only in which flag value
            // reaches them.
            switch(mFlag){
            case MYNICKNAME_SELECTED:
                if(params != null){
                    final ICwFacade facade = params[0];
                    if (facade != null){
                        // The Stub runs onEvent when the facade calls back, which happens after
                        // doInBackground has already returned.
                        IHttpEvent event = new IHttpEvent.Stub() {

                            @Override
                            public void onEvent(ICwHttpConnection httpConn)
                                    throws RemoteException {
                                // SENDING shows the progress bar and the "sending" text; the
                                // success or failure state that follows hides them again.
                                publishProgress(SENDING);
                                boolean result = false;
                                if (result) {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
                                    publishProgress(SEND_SUCCESS);
                                } else {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
                                    publishProgress(SEND_FAILED);
                                }
                                // Forwards the same Boolean to mCallBack, which unboxes it on the
                                // handler thread.
                                mCallBack.onPostExecute(result);
                            }

                        };
                        // The facade takes ownership of the event; the request itself is made
                        // through the ICwHttpConnection it later passes to onEvent.
                        facade.addHttpEvent(event);
                    }
                }
                break;
            case HISNICKNAME_SELECTED:
                if(params != null){
                    final ICwFacade facade = params[0];
                    if (facade != null){
                        IHttpEvent event = new IHttpEvent.Stub() {

                            @Override
                            public void onEvent(ICwHttpConnection httpConn)
                                    throws RemoteException {
                                publishProgress(SENDING);
                                boolean result = false;
                                if (result) {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
                                    publishProgress(SEND_SUCCESS);
                                } else {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
                                    publishProgress(SEND_FAILED);
                                }
                                mCallBack.onPostExecute(result);
                            }

                        };
                        facade.addHttpEvent(event);
                    }
                }
                break;
            case BIRTHDAY_SELECTED:
                if(params != null){
                    final ICwFacade facade = params[0];
                    if (facade != null){
                        IHttpEvent event = new IHttpEvent.Stub() {

                            @Override
                            public void onEvent(ICwHttpConnection httpConn)
                                    throws RemoteException {
                                publishProgress(SENDING);
                                boolean result = false;
                                if (result) {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
                                    publishProgress(SEND_SUCCESS);
                                } else {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
                                    publishProgress(SEND_FAILED);
                                }
                                mCallBack.onPostExecute(result);
                            }

                        };
                        facade.addHttpEvent(event);
                    }
                }
                
                break;
            case AVATAR_SELECTED:
                if(params != null){
                    final ICwFacade facade = params[0];
                    if (facade != null){
                        IHttpEvent event = new IHttpEvent.Stub() {

                            @Override
                            public void onEvent(ICwHttpConnection httpConn)
                                    throws RemoteException {
                                publishProgress(SENDING);
                                boolean result = false;
                                if (result) {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
                                    publishProgress(SEND_SUCCESS);
                                } else {
                                    CwLog.d(
                                            isLog,
                                            LOGTAG,
                                            "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
                                    publishProgress(SEND_FAILED);
                                }
                                mCallBack.onPostExecute(result);
                            }

                        };
                        facade.addHttpEvent(event);
                    }
                }
                
                break;
                }
            } catch (Exception e) {
                CwLog.e(e);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
            int state = values[0];
            switch (state) {
            case SENDING:
                mProgressBar.setVisibility(View.VISIBLE);
                mUpdateTV.setVisibility(View.VISIBLE);
                mUpdateTV.setText(getString(R.string.setting_personal_sending));
                break;
            case SEND_SUCCESS:
                // The success and failure states both hide the progress views first, so the bar
                // never stays visible once a result arrives.
                mProgressBar.setVisibility(View.GONE);
                mUpdateTV.setVisibility(View.GONE);
                Toast.makeText(SettingLoveData.this,
                        getString(R.string.setting_personal_update_success),
                        Toast.LENGTH_SHORT).show();
                break;
            case SEND_FAILED:
                mProgressBar.setVisibility(View.GONE);
                mUpdateTV.setVisibility(View.GONE);
                Toast.makeText(SettingLoveData.this,
                        getString(R.string.setting_personal_update_failed),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }} catch (Exception e) {
                CwLog.e(e, LOGTAG, "[onProgressUpdate]");
            }
        }

        /**
         * Left empty; results reach the UI only through onProgressUpdate and mCallBack.
         */
        @Override
        protected void onPostExecute(Boolean result) {
        }

        public int getFlag() {
            return mFlag;
        }

        public String getInfo() {
            return mInfo;
        }

        
    }
	    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView so that findViewById can locate the tab buttons,
        // the flipper and the progress views.
        setContentView(R.layout.setting_love_data);
        // initView creates mLocalData and inflates both pages; getSharedPreferences needs
        // mLocalData and initUI needs the pages, so it must run first.
        initView();
        // Fills the nickname, birthday, constellation, gender and date-part fields that initUI
        // then reads, so it must come before initUI.
        getSharedPreferences();
        initUI();
        // The popups are built last. Their row handlers write to mDistanceTV and mRelationTV,
        // which initUI has already looked up.
        initDistanceDialog();
        initRelationDialog();
	}

    /**
     * The four rows map to stored distance codes in a non-sequential order: row 0 stores 4, row 1
     * stores 2, row 2 stores 3 and row 3 stores 1. initUI and setDistance map each code back to
     * the string for the same row, so for example code 4 shows love_data_distance_0.
     */
    private void initDistanceDialog() {
        View mAvatarDialog = LayoutInflater.from(this).inflate(R.layout.setting_distance, null);
        // Full width and content height; showDistancePopupWindow places it at the bottom of mRoot.
        mDistanceDialog = new PopupWindow(mAvatarDialog, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TableRow distance0Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_distance_0);
        TableRow distance1Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_distance_1);
        TableRow distance2Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_distance_2);
        TableRow distance3Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_distance_3);
        distance0Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setDistance(4);

            }
        });
        distance1Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setDistance(2);

            }
        });
        distance2Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setDistance(3);

            }
        });
        distance3Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setDistance(1);

            }
        });
    }
    
    /**
     * Rows 1 to 3 store relation codes 1 to 3 in order; setRelation then opens SettingAnni for the
     * chosen code.
     */
    private void initRelationDialog() {
        View mAvatarDialog = LayoutInflater.from(this).inflate(R.layout.setting_relation, null);
        mRelationDialog = new PopupWindow(mAvatarDialog, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TableRow relation1Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_relation_1);
        TableRow relation2Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_relation_2);
        TableRow relation3Row = (TableRow) mAvatarDialog.findViewById(R.id.setting_relation_3);
        relation1Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setRelation(1);

            }
        });
        relation2Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setRelation(2);

            }
        });
        relation3Row.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                setRelation(3);

            }
        });
    }
    
    /**
     * Looks up the page widgets, attaches mListener to each editable row and fills the values from
     * the fields loaded by getSharedPreferences. Personal widgets come from mPersonalView and love
     * widgets from mLoveView, not from the activity layout.
     */
    private void initUI(){
        // mRoot comes from the activity layout and must be set before any popup is shown, because
        // it is the popup anchor.
        mRoot = findViewById(R.id.setting_love_data_root);
        mMyNicknameTR = (TableRow) mPersonalView.findViewById(R.id.setting_mypetname_tablerow);
        mMyNicknameValue = (TextView) mPersonalView.findViewById(R.id.setting_mynickname_value);
        mMyNicknameTR.setOnClickListener(mListener);
        mBirthdayTR = (TableRow) mPersonalView.findViewById(R.id.setting_birthday_tablerow);
        mBirthdayTR.setOnClickListener(mListener);
        mHisNicknameTV = (TextView) mPersonalView.findViewById(R.id.setting_personal_info_his_petname);
	    if(mGender == 1){
	        mHisNicknameTV.setText(getResources().getString(R.string.setting_personal_her_petname));
	    }else if(mGender == 0){
	        mHisNicknameTV.setText(getResources().getString(R.string.setting_personal_his_petname));
	    }
	    mHisNicknameTR = (TableRow) mPersonalView.findViewById(R.id.setting_personal_info_his_petname_tablerow);
        mHisNicknameTR.setOnClickListener(mListener);
        mHisNicknameValue = (TextView) mPersonalView.findViewById(R.id.setting_his_petname_value);
        mBirthdayValue = (TextView) mPersonalView.findViewById(R.id.setting_birthday_value);
        // The stored "birthday" string is shown first; the block below replaces it with the
        // year-month-day parts whenever the stored year is non-zero.
        mBirthdayValue.setText(mBirthday);
        // An empty nickname or the literal text "null" leaves the layout's placeholder in place; a
        // Java null here would throw.
        if (!(mMyNickname.equals("") || mMyNickname.equals("null"))) {
            mMyNicknameValue.setText(mMyNickname);
        }
        if (!(mHisNickname.equals("") || mHisNickname.equals("null"))) {
            mHisNicknameValue.setText(mHisNickname);
        }
        mConstellationTV = (TextView) mPersonalView.findViewById(R.id.setting_constellation_value);
        mConstellationTV.setText(mConstellation);
        mDateStartTimeRow = (TableRow) mLoveView.findViewById(R.id.setting_date_time_row);
        mLoveDistanceRow = (TableRow) mLoveView.findViewById(R.id.setting_love_distance_row);
        mLoveRelationRow = (TableRow) mLoveView.findViewById(R.id.setting_love_relation_row);
        mTaBirthdayRow = (TableRow) mPersonalView.findViewById(R.id.ta_birthday_row);
        mTaConstellationRow = (TableRow) mPersonalView.findViewById(R.id.ta_constellation_row);
        
        mLoveDistanceRow.setOnClickListener(mListener);
        mLoveRelationRow.setOnClickListener(mListener);
        mDateStartTimeRow.setOnClickListener(mListener);
        mTaBirthdayRow.setOnClickListener(mListener);
        mTaConstellationRow.setOnClickListener(mListener);
        
        mTaBirthdayTV = (TextView) mPersonalView.findViewById(R.id.setting_ta_birthday_value);
        mTaConstellationTV = (TextView) mPersonalView.findViewById(R.id.setting_ta_constellation_value);
        mTaConstellationTV.setText(mTaConstellation);
        /*
         * love data
         */
        mDateStartTV = (TextView)mLoveView.findViewById(R.id.setting_first_confirm_value);
        // Parts are joined without padding, so year 1990, month 3, day 5 shows as "1990-3-5".
        if (birthday_of_year != 0) {
            String birthday = birthday_of_year + "-" + birthday_of_month + "-" +
            birthday_of_day;
            mBirthdayValue.setText(birthday);
        }
        // The start date shows only when a year was stored; the default "0" leaves the layout text
        // unchanged.
        if (start_of_year != 0) {
            String birthday = start_of_year + "-" + start_of_month + "-" +
            start_of_day;
            mDateStartTV.setText(birthday);
        }
        if (ta_birthday_of_year != 0) {
            String birthday = ta_birthday_of_year + "-" + ta_birthday_of_month+"-"+ta_birthday_of_day;
            mTaBirthdayTV.setText(birthday);
        }
        mDistanceTV = (TextView) mLoveView.findViewById(R.id.setting_distance_value);
        mRelationTV = (TextView) mLoveView.findViewById(R.id.setting_relation_value);
        // Default -1 matches no case, so the relation text stays as laid out until a relation has
        // been chosen.
        int reltaion = LocalData.getInstance().getInt("relation", -1);
        switch (reltaion) {
        case 1:
            mRelationTV.setText(getResources().getString(R.string.love_data_relation_1));
            break;
        case 2:
            mRelationTV.setText(getResources().getString(R.string.love_data_relation_2));
            break;
        case 3:
            mRelationTV.setText(getResources().getString(R.string.love_data_relation_3));
            break;
        default:
            break;
        }
        // Same code-to-string mapping as setDistance: 4 shows distance_0, 2 shows distance_1, 3
        // shows distance_2 and 1 shows distance_3. The default -1 leaves the text unchanged.
        int distance = LocalData.getInstance().getInt("distance", -1);
        switch (distance) {
        case 4:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_0));
            break;
        case 2:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_1));
            break;
        case 3:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_2));
            break;
        case 1:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_3));
            break;
        default:
            break;
        }
    }

    private void showDistancePopupWindow() {
        // The isShowing check keeps a second click from showing the popup again while it is open.
        if (!mDistanceDialog.isShowing()) {
            mDistanceDialog.setAnimationStyle(R.style.PopupAnimation);
            mDistanceDialog.update();
            // Gravity.BOTTOM with a zero offset places the popup flush with the bottom edge of the
            // window that holds mRoot.
            mDistanceDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
        }
    }
    
    private void showRelationPopupWindow() {
        if (!mRelationDialog.isShowing()) {
            mRelationDialog.setAnimationStyle(R.style.PopupAnimation);
            mRelationDialog.update();
            mRelationDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Loads nicknames, birthdays, gender and date parts into fields. An exception anywhere is
     * logged and skips every later assignment, leaving those fields at their defaults: null for
     * strings and 0 for ints.
     */
    private void getSharedPreferences() {
        try {
            mMyNickname = SystemInfos.getInstance().getMyNickName();
            // The String constructor makes a new String object with the same characters; it throws
            // if the nickname returned is null.
            mMyNickname = new String(mMyNickname);
            mHisNickname = SystemInfos.getInstance().getTaNickName();
            mBirthday = LocalData.getInstance().getString(
            		"birthday", "");
            // The constellation is derived from the "y-m-d" string: "1990-3-15" splits into
            // {"1990","3","15"}, so getConstellation(3, 15) is called.
            if(!"".equals(mBirthday) ){
                String[] data = mBirthday.split("-");
                if(data != null && data.length >= 2)
                    mConstellation = getConstellation(Integer.parseInt(data[1]), Integer.parseInt(data[2]));
            }
            
            // The Ta birthday goes through the same split and derivation as the own birthday and
            // fills mTaConstellation.
            mTaBirthday = LocalData.getInstance().getString(
                    "ta_birthday", "");
            
            if(!"".equals(mTaBirthday) ){
                String[] data = mTaBirthday.split("-");
                if(data != null && data.length >= 2)
                    mTaConstellation = getConstellation(Integer.parseInt(data[1]), Integer.parseInt(data[2]));
            }
            
            mUserId = SystemInfos.getInstance().getMyId();
            // Gender is read from the SystemInfos "me" user and decides the nickname label chosen
            // in initUI.
            mGender = SystemInfos.getInstance().getUserMe().getGender();
            /*for love data*/
            birthday_of_year = Integer.parseInt(mLocalData.getString("birthday_of_year", "0"));
            birthday_of_month = Integer.parseInt(mLocalData.getString("birthday_of_month", "0"));
            birthday_of_day = Integer.parseInt(mLocalData.getString("birthday_of_day", "0"));
            ta_birthday_of_year = Integer.parseInt(mLocalData.getString("ta_birthday_of_year", "0"));
            ta_birthday_of_month = Integer.parseInt(mLocalData.getString("ta_birthday_of_month", "0"));
            ta_birthday_of_day = Integer.parseInt(mLocalData.getString("ta_birthday_of_day", "0"));
            start_of_year = Integer.parseInt(mLocalData.getString("start_of_year", "0"));
            start_of_month = Integer.parseInt(mLocalData.getString("start_of_month", "0"));
            start_of_day = Integer.parseInt(mLocalData.getString("start_of_day", "0"));
        } catch (Exception e) {
            CwLog.e(e, LOGTAG, "[getSharedPreferences]");
        }
    }
    
    /**
     * Wires the title bar and tabs and builds the two flipper pages. Everything is inside one try,
     * so a failure logs and leaves the later fields null.
     */
    private void initView() {
        try {
        // Fetched here because getSharedPreferences reads the date parts through this instance.
        mLocalData = LocalData.getLocalData(SettingLoveData.this);
        mCancelButton = (ImageView)findViewById(R.id.setting_cancel_btn);
        mTitleText = (TextView)findViewById(R.id.setting_title_textview);
        mTitleText.setText(getResources().getString(R.string.setting_love_data));
        mLoveDataBtn = (Button)findViewById(R.id.love_data_btn);
        mPersonalDataBtn = (Button)findViewById(R.id.personal_data_btn);
        mFlipper = (ViewFlipper)findViewById(R.id.setting_love_data_flipper);
        
        LayoutInflater layoutInflater = getLayoutInflater();
        // The pages are inflated with a null parent and then added to the flipper, so their
        // widgets are found through mLoveView and mPersonalView.
        mLoveView = layoutInflater.inflate(R.layout.setting_love_data_page, null);
        mPersonalView = layoutInflater.inflate(R.layout.setting_personal_data_page, null);
        // Insertion positions 0 and 1 are the child indexes that the tab handlers pass to
        // setDisplayedChild.
        mFlipper.addView(mLoveView, 0);
        mFlipper.addView(mPersonalView, 1);
        
        mCancelButton.setOnClickListener(mViewClickListener);
        mLoveDataBtn.setOnClickListener(mViewClickListener);
        mPersonalDataBtn.setOnClickListener(mViewClickListener);
        // These belong to the activity layout and are shared by every update, showing progress
        // whichever page is open.
        mProgressBar = (ProgressBar)findViewById(R.id.setting_update_pb);
        mUpdateTV = (TextView)findViewById(R.id.setting_update_tv);
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    /**
     * function:get the type of the user's constellation value:Aries or others
     * */
    private String getConstellation(int m, int d) {
        // Maps a 1-based month and a day to an entry of the setting_constellation array. If the
        // day is on or before that month's cutoff in DaysArr, the index drops by one. Example: (3,
        // 15) has cutoff 20 and gives index 2; (3, 25) gives index 3; (1, 10) gives index 0.
        String[] constellationArr = getResources().getStringArray(R.array.setting_constellation);
        int month = m;
        int day = d;
        // One cutoff day per month, indexed by month - 1; a month outside 1 to 12 throws
        // ArrayIndexOutOfBoundsException here.
        final int[] DaysArr = {20, 18, 20, 20, 20, 21, 22, 22, 22, 22, 21, 21};
        
        // A day equal to the cutoff counts as the earlier index; for example (4, 20) gives index
        // 3.
        if (day <= DaysArr[month - 1]) {
            month = month - 1;
        }
        
        if (month >= 0) {
            return constellationArr[month];
        }
        return constellationArr[11];
    }
    
    /**
     * Opens a date picker seeded with the stored birthday, or with today if any part is zero. On
     * confirm it updates the birthday and constellation text, the SystemInfos "me" user and five
     * LocalData entries.
     */
    private void setMyBirthday() {
        CwLog.d(isLog, LOGTAG,
                "[Setting_personal_info:listener:BIRTHDAY_SELECTED]");
        
        Time time = new Time();
        time.setToNow();
        int year;
        int month;
        int day;
        // All three parts must be non-zero to reuse the stored date; a partial date falls back to
        // today.
        if (birthday_of_year != 0 && birthday_of_month != 0 &&
                birthday_of_day != 0) {
            year = birthday_of_year;
            // The stored month is 1-based but DatePickerDialog takes a 0-based month, so March (3)
            // is passed as 2.
            month = birthday_of_month-1;
            day = birthday_of_day;
        } else {
            year = time.year;
            month = time.month;
            day = time.monthDay;
        }
            
        // The listener parameters shadow the local year, month and day, so the body uses the date
        // the user picked, not the seed.
        DatePickerDialog dateDialog = new DatePickerDialog(this, new OnDateSetListener() {
            
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                // Converted back to 1-based before storing, so picking March gives mMonth 3.
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                String constellation = getConstellation(mMonth, mDay);
                mConstellationTV.setText(constellation);
                // Built without zero padding, in the same form that getSharedPreferences splits
                // and initUI rebuilds, for example "1990-3-5".
                String birthday = year+"-"+mMonth+"-"+mDay;
                birthday_of_year = year;
                birthday_of_month = mMonth;
                birthday_of_day = mDay;
                CwLog.d(isLog, LOGTAG,
                        "[Setting_personal_info:listener:birthday:]"
                                + birthday);
                mBirthdayValue.setText(birthday);
                // Updates the in-memory user as well as LocalData, so other screens reading
                // SystemInfos see the new date without reloading.
                SystemInfos.getInstance().getUserMe().setBirthday(birthday);
                LocalData localData = LocalData.getInstance();
                localData.putString("birthday", birthday);
                localData.putString("constellation", constellation);
                // The parts are saved as strings because getSharedPreferences reads them with
                // getString and Integer.parseInt.
                localData.putString("birthday_of_year", String.valueOf(birthday_of_year));
                localData.putString("birthday_of_month", String.valueOf(birthday_of_month));
                localData.putString("birthday_of_day", String.valueOf(birthday_of_day));
            }
        }, year, month, day);
        dateDialog.show();
    }
    
    /**
     * Asks for the Ta nickname in a text dialog. On OK the new text is shown at once, but it is
     * saved to the Ta user and to "petname2" only when a Ta user exists; otherwise the unbind
     * toast is shown.
     */
    private void setHisNickname(){
        CwLog.d(isLog, LOGTAG,
                "[Setting_personal_info:listener:HISNICKNAME_SELECTED]");
        final View rView = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_edittext, null);
        AlertDialog rDialog = new AlertDialog.Builder(
                    SettingLoveData.this).setTitle(getString(
                            R.string.setting_personal_input_nikename))
                    .setView(rView).setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int which) {
                                try {
                                // The EditText is looked up in the inflated dialog view captured
                                // as final, not in the activity layout.
                                EditText et = (EditText) rView
                                    .findViewById(R.id.dialog_et);
                                String hisNickName = et
                                    .getText().toString();
                                // Set before the Ta-user check, so the typed name stays on screen
                                // even when it is not saved.
                                mHisNicknameValue.setText(hisNickName);
                                
                                if (SystemInfos.getInstance().getUserTa() != null) {
                                    SystemInfos
                                    .getInstance()
                                    .getUserTa().setName(hisNickName);
                                    // Stored under "petname2"; the own nickname uses "petname1".
                                    LocalData.getInstance().putString(
                                    "petname2",
                                        hisNickName);
                                    Toast.makeText(
                                            SettingLoveData.this,
                                            getString(R.string.setting_personal_update_success),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast
                                    .makeText(
                                            SettingLoveData.this,
                                            getResources()
                                                    .getString(
                                                            R.string.unbind_toast),
                                            Toast.LENGTH_LONG)
                                    .show();
                                }

                                } catch (Exception e) {
                                    CwLog.e(e);
                                }

                            }

                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Cancel only dismisses, so the displayed value and the stored
                                // data stay unchanged.
                                dialog.dismiss();
                            }

                        }).create();
            rDialog.show();
    }
    
    /**
     * Asks for the own nickname in a text dialog. On OK it updates the displayed value, the
     * SystemInfos "me" user and the "petname1" entry in LocalData; any exception is logged with an
     * empty message.
     */
    private void setMyNickName(){
        CwLog.d(isLog, LOGTAG,
                "[Setting_personal_info:listener:MYNICKNAME_SELECTED]");
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);

        final AlertDialog dialog = new AlertDialog.Builder(SettingLoveData.this).setTitle(
                getString(R.string.setting_personal_input_nikename)).setView(view).setPositiveButton(
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            EditText et = (EditText) view.findViewById(R.id.dialog_et);
                            // An empty entry is accepted and stored as an empty string.
                            mMyNickName = et.getText().toString();
                            mMyNicknameValue.setText(mMyNickName);
                            SystemInfos.getInstance().getUserMe().setName(mMyNickName);
                            LocalData localData = LocalData.getInstance();
                            localData.putString("petname1", mMyNickName);
                        } catch (Exception e) {
                            CwLog.e(e, LOGTAG, "");
                        }
                        
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }
    
    /**
     * Same seeding and month shift as setMyBirthday, but applied to the Ta birthday fields. The
     * confirm step first checks for page info and returns with a long toast when it is null, so
     * nothing is changed in that case.
     */
    private void setTaBirthday() {
        try {
        Time time = new Time();
        time.setToNow();
        int year;
        int month;
        int day;
        // All three Ta parts must be non-zero to reuse the stored date; otherwise the picker opens
        // on today.
        if (ta_birthday_of_year != 0 && ta_birthday_of_month != 0 &&
                ta_birthday_of_day != 0) {
            year = ta_birthday_of_year;
            month = ta_birthday_of_month-1;
            day = ta_birthday_of_day;
        } else {
            year = time.year;
            month = time.month;
            day = time.monthDay;
        }
        
        DatePickerDialog dateDialog = new DatePickerDialog(this, new OnDateSetListener() {
            
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                try {
                    // This check runs after the user has picked a date, so the dialog still opens
                    // for users without page info, and the chosen date is then discarded.
                    if (SystemInfos.getInstance().getPageInfo() == null) {
                        Toast.makeText(SettingLoveData.this,
                                "未配对用户暂不支持此功能",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // After the guard, the same conversion and string form as the own birthday are
                    // used, but the results go to the Ta fields, the Ta user and the "ta_*" keys.
                    mMonth = monthOfYear + 1;
                    mDay = dayOfMonth;
                    String constellation = getConstellation(mMonth, mDay);
                    mTaConstellationTV.setText(constellation);
                    String birthday = year+"-"+mMonth+"-"+mDay;
                    ta_birthday_of_year = year;
                    ta_birthday_of_month = mMonth;
                    ta_birthday_of_day = mDay;
                    mTaBirthdayTV.setText(birthday);
                    SystemInfos.getInstance().getUserTa().setBirthday(birthday);
                    LocalData localData = LocalData.getInstance();
                    localData.putString("ta_birthday", birthday);
                    localData.putString("ta_constellation", constellation);
                    localData.putString("ta_birthday_of_year", String.valueOf(ta_birthday_of_year));
                    localData.putString("ta_birthday_of_month", String.valueOf(ta_birthday_of_month));
                    localData.putString("ta_birthday_of_day", String.valueOf(ta_birthday_of_day));
                } catch (Exception e) {
                    CwLog.e(e);
                }
            }
        }, year, month, day);
        dateDialog.show();
        } catch (Exception e) {
            CwLog.e(e);
        }
    }
    
    /**
     * Opens a date picker for the love start date, seeded from the start_of_* parts or from today,
     * and stores the confirmed date. It touches no SystemInfos user and derives no constellation.
     */
    private void setDateStartTime() {
        Time time = new Time();
        time.setToNow();
        int year;
        int month;
        int day;
        // A zero in any stored part means unset and opens the picker on today.
        if (start_of_year != 0 && start_of_month != 0 &&
                start_of_day != 0) {
            year = start_of_year;
            month = start_of_month-1;
            day = start_of_day;
        } else {
            year = time.year;
            month = time.month;
            day = time.monthDay;
        }
        
        DatePickerDialog dateDialog = new DatePickerDialog(this, new OnDateSetListener() {
            
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                // The local name is birthday, but the value is the start date in "y-m-d" form, for
                // example "2020-2-14".
                String birthday = year+"-"+mMonth+"-"+mDay;
                start_of_year = year;
                start_of_month = mMonth;
                start_of_day = mDay;
                mDateStartTV.setText(birthday);
                LocalData localData = LocalData.getInstance();
                // The same string is written under both "date_start" and "love_date", followed by
                // the three parts for reseeding the picker.
                localData.putString("date_start", birthday);
                localData.putString("love_date", birthday);
                localData.putString("start_of_year", String.valueOf(start_of_year));
                localData.putString("start_of_month", String.valueOf(start_of_month));
                localData.putString("start_of_day", String.valueOf(start_of_day));
            }
        }, year, month, day);
        dateDialog.show();
    }

    /**
     * set the distance between two people
     */
    private void setDistance(int distance) {
        // The code is stored before the text is updated; an unrecognised code is still stored but
        // leaves the text unchanged.
        LocalData.getInstance().putInt("distance", distance);
        // Reverse of the row mapping in initDistanceDialog: 4 is row 0, 2 is row 1, 3 is row 2 and
        // 1 is row 3.
        switch (distance) {
        case 4:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_0));
            break;
        case 2:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_1));
            break;
        case 3:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_2));
            break;
        case 1:
            mDistanceTV.setText(getResources().getString(R.string.love_data_distance_3));
            break;
        }
        // Dismissed last, so the text is already updated when the popup closes.
        mDistanceDialog.dismiss();
    }
    
    /**
     * set the relation between two people
     */
    private void setRelation(int relation) {
        // Stored and dismissed first, so the choice is kept even if starting SettingAnni fails.
        LocalData.getInstance().putInt("relation", relation);
        mRelationDialog.dismiss();
        // Starts empty, so a code other than 1 to 3 clears the relation text and sends an empty
        // title to SettingAnni.
        String title = "";
        switch (relation) {
        case 1:
            title = getResources().getString(R.string.love_data_relation_1);
            break;
        case 2:
            title = getResources().getString(R.string.love_data_relation_2);
            break;
        case 3:
            title = getResources().getString(R.string.love_data_relation_3);
            break;
        }
        mRelationTV.setText(title);
        // The chosen label and its numeric code are passed to SettingAnni as the "title" and
        // "relation" extras.
        Intent intent = new Intent(this, SettingAnni.class);
        intent.putExtra("title", title);
        intent.putExtra("relation", relation);
        // Started for a result under SETTING_RELATION (100), so a reply from SettingAnni would
        // come back with that request code.
        startActivityForResult(intent, SETTING_RELATION);
    }
}
