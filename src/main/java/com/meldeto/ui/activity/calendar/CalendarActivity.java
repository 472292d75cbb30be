/*
 * Drives a day-by-day calendar page hosted inside the host screen's WorkSpace: it shows the
 * couple's counters, online times and round avatars, and lists the selected date's events,
 * anniversaries and tags. Every date change goes through getCalendarData, whether it comes from
 * snap-in, the previous/next buttons, the date picker or an OK result from CalendarAddTag.
 * getCalendarData starts GetCalendarDataTask, which only registers an IHttpEvent with the
 * ICwFacade. The response arrives later through mCallBack, which switches to the UI thread,
 * adjusts the love counter and hands the JSON to parseCalendarData. Parsing fills four shared
 * lists and mTagArray, and CalendarListAdapter turns them into header, event and tag rows. The
 * constructor must run initUI before initListener and initData, and initOnSnapIn must run before
 * any navigation because it creates mCurrentCalendar and fetches the facade.
 */
package com.meldeto.ui.activity.calendar;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.model.ugc.DateModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.User;
import com.meldeto.ui.IPage;
import com.meldeto.ui.WorkSpace;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.setting.SettingLoveData;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the page object and as its own listener for clicks, gestures and list item clicks; it
 * depends on mParentCtx for context, intents, threads and activity results.
 */
public class CalendarActivity implements IPage, View.OnClickListener,
		GestureDetector.OnGestureListener, AdapterView.OnItemClickListener {

	/**
	 * Debug flag passed to CwLog.d when the background task receives no facade array.
	 */
	private boolean isLog = true;
	private String LOGTAG = "[CalendarActivity]";
	/**
	 * Host screen: supplies the Context, the facade, runOnUiThread and startActivityForResult, and
	 * receives snapCalendarOut when back is pressed.
	 */
	public MainScreen mParentCtx;
	private WorkSpace mCalendarSpace;
	private ImageView mPreIv, mNowIv, mNextIv, mBackIv, mBoyAvatarIv,
			mGirlAvatarIv;
	private TextView mDateTV, mSignupCountTv, mLoveCountTv, mBoyOnlineTime,
			mGirlOnlineTime;
	/**
	 * Selected date as yyyy-MM-dd. It is the key looked up in the response JSON and the extra sent
	 * to CalendarAddTag, and every navigation path rewrites it from mCurrentCalendar.
	 */
	private String mCurrentDate = "";
	/**
	 * Date string captured at snap-in; tomorrow's entries are parsed only while the selected date
	 * equals it.
	 */
	private String mToday = "";
	/**
	 * Null until initOnSnapIn; the previous/next handlers and the love-count update dereference
	 * it.
	 */
	private Calendar mCurrentCalendar = null;
	private DateUtil mDataUtil;
	private LinearLayout mChooseDateLayout;
	private String mTags = "";
	private Bitmap mTaAvatarBmp;
	private Bitmap mMyAvatarBmp;
	private ResourceManager mResourceManager;
	private ICwFacade mCwFacade;
	private GestureDetector detector;
	private Handler mHandler;
	/**
	 * Selected date's DateModel entries; together with mAnniList they form the first section of
	 * list rows.
	 */
	private ArrayList<DateModel> mDateList;
	private ArrayList<AnniItem> mAnniList;
	/**
	 * Tomorrow's entries, filled only when the selected date is mToday; they form the second
	 * section of list rows.
	 */
	private ArrayList<DateModel> mPostDateList;
	private ArrayList<AnniItem> mPostAnniList;
	/**
	 * Tags of the selected date split on commas; null means no tags, and the tag row then shows
	 * the empty prompt.
	 */
	private String[] mTagArray;
	private LayoutInflater mInflater;
	ListView mList;
	CalendarListAdapter mListAdapter;

	/**
	 * Order matters here: initListener and initData use views found by initUI, and initData
	 * attaches the adapter to mList. No data is loaded here; loading waits for initOnSnapIn.
	 */
	public CalendarActivity(WorkSpace calendarSpace, MainScreen parentCtx) {
		this.mParentCtx = parentCtx;
		this.mCalendarSpace = calendarSpace;
		initUI();
		initListener();
		initData();
	}

	private void initListener() {
		mNowIv.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mPreIv.setOnClickListener(this);
		mChooseDateLayout.setOnClickListener(this);
		mNextIv.setOnClickListener(this);
	}

	/**
	 * The GestureDetector is built with this object as its listener, so onTouchEvent works only
	 * after this runs. A failure is logged and leaves the later fields null.
	 */
	private void initData() {
		try {
			detector = new GestureDetector(this);
			mInflater = LayoutInflater.from(mParentCtx);
			mDateList = new ArrayList<DateModel>();
			mAnniList = new ArrayList<AnniItem>();
			mPostDateList = new ArrayList<DateModel>();
			mPostAnniList = new ArrayList<AnniItem>();
			mHandler = new Handler(mParentCtx.getMainLooper()) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};

			// The adapter reads the shared lists directly, so the lists must exist before
			// setAdapter can trigger getCount.
			mListAdapter = new CalendarListAdapter();
			mList.setAdapter(mListAdapter);
			mList.setOnItemClickListener(this);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Only the last row reacts. getCount always ends with the tag row, so tapping it opens
	 * CalendarAddTag for the selected date, and request code 10001 returns through
	 * onActivityResult.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position == mList.getCount()-1){
			Intent intent = new Intent(mParentCtx, CalendarAddTag.class);
			intent.putExtra("date", mCurrentDate);
			mParentCtx.startActivityForResult(intent, 10001);
		}
		
	}

	/**
	 * Every view is looked up in the hosted WorkSpace rather than in an Activity layout.
	 */
	private void initUI() {
		try {
			mBackIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calendar_back_iv);
			mNowIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calendar_now_iv);
			mChooseDateLayout = (LinearLayout) mCalendarSpace
					.findViewById(R.id.calendar_choose_date);
			mDateTV = (TextView) mCalendarSpace
					.findViewById(R.id.calendar_current_date);
			mPreIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calendar_goto_yesterday_iv);
			mNextIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calendar_goto_tomorrow_iv);
			mSignupCountTv = (TextView) mCalendarSpace
					.findViewById(R.id.calendar_total_day);
			mLoveCountTv = (TextView) mCalendarSpace
					.findViewById(R.id.calendar_love_day);
			mBoyAvatarIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calenar_boy_avatar);
			mGirlAvatarIv = (ImageView) mCalendarSpace
					.findViewById(R.id.calenar_girl_avatar);
			mBoyOnlineTime = (TextView) mCalendarSpace
					.findViewById(R.id.calenar_boy_online_time);
			mGirlOnlineTime = (TextView) mCalendarSpace
					.findViewById(R.id.calenar_girl_online_time);
			mList = (ListView) mCalendarSpace
					.findViewById(R.id.calendar_listview);

			// The progress dialog is created once here, reused by every getCalendarData call and
			// dismissed in mCallBack.
			dialog = new ProgressDialog(mParentCtx);
			dialog.setMessage("获取数据中……");

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Runs each time the page is shown. It refetches the facade, creates the helpers once, resets
	 * the selection to today and loads it, then fills the counters and avatars from LocalData and
	 * SystemInfos.
	 */
	@Override
	public void initOnSnapIn() {
		try {
			mCwFacade = mParentCtx.getCwFacade();
			if (mDataUtil == null) {
				mDataUtil = new DateUtil(mParentCtx);
			}

			if (mResourceManager == null) {
				mResourceManager = new ResourceManager(
						mParentCtx.getResources());
			}
			// Because the calendar is reset here, the selected date is not kept across snap-outs.
			mCurrentCalendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			mCurrentDate = sdf.format(mCurrentCalendar.getTime());
			mToday = mCurrentDate;
			mDateTV.setText(mCurrentDate);

			getCalendarData(mCurrentDate);

			// Both counters come from LocalData and default to 0 when absent.
			mSignupCountTv.setText("二人世界 "
					+ LocalData.getInstance().getInt("signup_count", 0) + " 天");
			mLoveCountTv.setText(""
					+ LocalData.getInstance().getInt("love_count", 0));

			// Values under 60 are shown with the minute label. Larger values are integer-divided
			// by 60 and shown with the hour label, so 150 shows as 2. The user's own time goes to
			// the boy or girl view according to isMeBoy.
			int myTime = LocalData.getInstance().getInt("my_duration", 0);
			if (myTime < 60) {
				if (SystemInfos.getInstance().isMeBoy()) {
					mBoyOnlineTime.setText("在线 " + myTime + " 分");
				} else {
					mGirlOnlineTime.setText("在线 " + myTime + " 分");
				}
			} else {
				if (SystemInfos.getInstance().isMeBoy()) {
					mBoyOnlineTime.setText("在线 " + myTime / 60 + " 小时");
				} else {
					mGirlOnlineTime.setText("在线 " + myTime / 60 + " 小时");
				}
			}

			// Mirror of the block above for the partner: when isMeBoy is true, the partner's time
			// goes to the girl view.
			int taTime = LocalData.getInstance().getInt("match_duration", 0);
			if (taTime < 60) {
				if (SystemInfos.getInstance().isMeBoy()) {
					mGirlOnlineTime.setText("在线 " + taTime + " 分");
				} else {
					mBoyOnlineTime.setText("在线 " + taTime + " 分");
				}
			} else {
				if (SystemInfos.getInstance().isMeBoy()) {
					mGirlOnlineTime.setText("在线 " + taTime / 60 + " 小时");
				} else {
					mBoyOnlineTime.setText("在线 " + taTime / 60 + " 小时");
				}
			}

			// Same side mapping for the avatars: the user's own picture sits on the user's own
			// side.
			if (SystemInfos.getInstance().isMeBoy()) {
				setTaAvatarView(mGirlAvatarIv);
				setMyAvatarView(mBoyAvatarIv);
			} else {
				setTaAvatarView(mBoyAvatarIv);
				setMyAvatarView(mGirlAvatarIv);
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 
	 * 获取两天之间间隔的“天数”
	 * 
	 * */
	static int getDaysBetween(Calendar d1, Calendar d2) {
		// The arguments are swapped when needed so the result is never negative. Only DAY_OF_YEAR
		// and YEAR are compared, so the time of day is ignored.
		if (d1.after(d2)) {
			Calendar swap = d1;
			d1 = d2;
			d2 = swap;
		}
		// Within one year the result is the day-of-year difference. Across years, each year from
		// d1's up to d2's adds its length. For example, d1 on day 364 of a 365-day year and d2 on
		// day 2 of the next give 2 - 364 = -362, then +365 = 3.
		int days = d2.get(Calendar.DAY_OF_YEAR)
				- d1.get(Calendar.DAY_OF_YEAR);
		int y2 = d2.get(Calendar.YEAR);
		if (d1.get(Calendar.YEAR) != y2) {
			// d1 is cloned before it is advanced, so the caller's Calendar, such as
			// mCurrentCalendar, does not move.
			d1 = (Calendar) d1.clone();
			do {
				days += d1.getActualMaximum(Calendar.DAY_OF_YEAR);
				d1.add(Calendar.YEAR, 1);
			} while (d1.get(Calendar.YEAR) != y2);
		}
		return days;
	}

	/**
	 * Nothing is released on snap-out; the bitmaps are freed only in destroy.
	 */
	@Override
	public void clearOnSnapOut() {
	}

	/**
	 * Returns a new ARGB_8888 bitmap 10 px smaller in each dimension. The source is scaled into it
	 * and clipped to a centred circle whose diameter is the shorter side, so a 100x80 source gives
	 * 90x70 with radius 35. The input is recycled, so callers must use only the returned bitmap.
	 * On any exception, including a null input, it logs and returns null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bmp) {
		Bitmap output = null;
		try {
			// A source of 10 px or less in either dimension makes createBitmap throw, which ends
			// in the null return.
			int width = bmp.getWidth() - 10;
			int height = bmp.getHeight() - 10;
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(output);

			Path path = new Path();
			path.addCircle(((float) width - 1) / 2, ((float) height - 1) / 2,
					Math.min((float) width, (float) height) / 2, Path.Direction.CCW);

			canvas.clipPath(path);
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp
					.getHeight()), new Rect(0, 0, width, height), null);

			// The source is recycled only after drawing, so it is still valid for drawBitmap.
			bmp.recycle();
		} catch (Exception e) {
			CwLog.e(e);
			output = null;
		}
		return output;
	}

	/**
	 * Picks the partner avatar in this order: a non-empty cached file named after the head URL,
	 * then the gender default drawable, with the partner's gender taken as the opposite of the
	 * user's. When the file is absent or does not decode, a DownloadAsyncTask is started with the
	 * local path and the URL, but this call still shows the default.
	 */
	private void setTaAvatarView(ImageView view) {
		if (view != null) {
			// Cleared first so a bitmap from an earlier snap-in is not reused.
			mTaAvatarBmp = null;
			User ta = SystemInfos.getInstance().getUserTa();

			if (ta != null) {
				String taUrl = ta.getHeadUrl();

				if (!UtilFuncs.isStrNullOrEmpty(taUrl)) {
					String fileName = UtilFuncs.getFileNameFromUrl(taUrl);

					String filePath = SystemInfos.getInstance()
							.getLocalFilePath()
							+ File.separator
							+ fileName;
					File file = new File(filePath);
					if (file != null && file.exists() && file.length() > 0) {
						mTaAvatarBmp = UtilFuncs.compression(file, 4);
					}
					if (mTaAvatarBmp == null) {
						DownloadAsyncTask task = new DownloadAsyncTask(filePath);
						task.execute(taUrl);
					}

				}
			}

			if (mTaAvatarBmp == null) {
				boolean isMeBoy = SystemInfos.getInstance().isMeBoy();

				if (!isMeBoy) {
					mTaAvatarBmp = mResourceManager
							.getBitmapByResId(R.drawable.avatar_boy);
				} else {
					mTaAvatarBmp = mResourceManager
							.getBitmapByResId(R.drawable.avatar_girl);
				}
			}

			// The field is replaced by its circular copy, so it holds the bitmap the view
			// displays, which is the one destroy recycles.
			mTaAvatarBmp = getRoundedCornerBitmap(mTaAvatarBmp);
			view.setImageBitmap(mTaAvatarBmp);
			view.postInvalidate();

		}
	}

	/**
	 * Follows the same steps as setTaAvatarView with one extra source tried first: the file whose
	 * path encodeAvatarPath builds from the user's id. Decoding here passes 1 to compression where
	 * the partner path passes 4. The default drawable matches the user's own gender.
	 */
	private void setMyAvatarView(ImageView view) {

		if (view != null) {
			mMyAvatarBmp = null;
			User me = SystemInfos.getInstance().getUserMe();
			String mPath_avatar = UtilFuncs.encodeAvatarPath(SystemInfos
					.getInstance().getMyId());
			File avatarFile = new File(mPath_avatar);
			if (avatarFile.exists() && avatarFile.length() > 0) {
				mMyAvatarBmp = UtilFuncs.compression(avatarFile, 1);
			}

			// The head URL is consulted only when the id-based file produced no bitmap.
			if (me != null && mMyAvatarBmp == null) {
				String myUrl = me.getHeadUrl();

				if (!UtilFuncs.isStrNullOrEmpty(myUrl)) {
					String fileName = UtilFuncs.getFileNameFromUrl(myUrl);

					String filePath = SystemInfos.getInstance()
							.getLocalFilePath()
							+ File.separator
							+ fileName;
					File file = new File(filePath);
					if (file != null && file.exists() && file.length() > 0) {
						mMyAvatarBmp = UtilFuncs.compression(file, 1);
					}
					if (mMyAvatarBmp == null) {
						DownloadAsyncTask task = new DownloadAsyncTask(filePath);
						task.execute(myUrl);
					}

				}
			}

			if (mMyAvatarBmp == null) {
				boolean isMeBoy = SystemInfos.getInstance().isMeBoy();

				if (isMeBoy) {
					mMyAvatarBmp = mResourceManager
							.getBitmapByResId(R.drawable.avatar_boy);
				} else {
					mMyAvatarBmp = mResourceManager
							.getBitmapByResId(R.drawable.avatar_girl);
				}
			}

			mMyAvatarBmp = getRoundedCornerBitmap(mMyAvatarBmp);
			view.setImageBitmap(mMyAvatarBmp);
			view.postInvalidate();
		}
	}

	/**
	 * Releases the ResourceManager bitmaps, then the two avatars. If recycleAll throws, neither
	 * avatar is recycled. An exception on the partner avatar also skips the user's avatar.
	 */
	@Override
	public void destroy() {
		try {
			mResourceManager.recycleAll();
			try {
				if (!mTaAvatarBmp.isRecycled()) {
					mTaAvatarBmp.recycle();
				}
				if (!mMyAvatarBmp.isRecycled()) {
					mMyAvatarBmp.recycle();
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		} catch (Exception e) {
			CwLog.e(e);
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
	 * Dispatches on the id of the clicked view; ids without a case are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back hands control to the host, which snaps the page out.
		case R.id.calendar_back_iv:
			mParentCtx.snapCalendarOut();
			break;
		case R.id.calendar_now_iv:
			Intent intent = new Intent(mParentCtx, SettingLoveData.class);
			mParentCtx.startActivity(intent);
			break;
		// Previous and next shift mCurrentCalendar by one day in place, rewrite mCurrentDate from
		// it and reload. Calendar.add rolls over month and year ends.
		case R.id.calendar_goto_yesterday_iv:
			mCurrentCalendar.add(Calendar.DATE, -1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			mCurrentDate = sdf.format(mCurrentCalendar.getTime());
			mDateTV.setText(mCurrentDate);
			getCalendarData(mCurrentDate);
			break;
		case R.id.calendar_choose_date:
			// The picker always opens on the real current date, not on the selected one.
			Calendar c = Calendar.getInstance();
			DatePickerDialog dateDialog = new DatePickerDialog(mParentCtx,
					onDateSetListener, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DATE));
			dateDialog.show();
			break;
		case R.id.calendar_goto_tomorrow_iv:
			mCurrentCalendar.add(Calendar.DATE, 1);
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			mCurrentDate = sdf2.format(mCurrentCalendar.getTime());
			mDateTV.setText(mCurrentDate);
			getCalendarData(mCurrentDate);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a fresh Calendar for the picked day, keeping the current time of day, and replaces
	 * mCurrentCalendar so later previous/next steps start from it. monthOfYear is zero-based like
	 * Calendar.MONTH, so it is passed through unchanged.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Calendar temp = Calendar.getInstance();
				temp.set(year, monthOfYear, dayOfMonth);
				mCurrentCalendar = temp;
				mCurrentDate = sdf.format(mCurrentCalendar.getTime());
				mDateTV.setText(mCurrentDate);
				getCalendarData(mCurrentDate);
			} catch (Exception e) {
				CwLog.e(e);
			}

		}
	};

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Reports a fling as handled when the vertical travel exceeds 200 px in either direction.
	 * Horizontal travel and velocity are ignored, and no navigation happens here.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return (e1.getY() - e2.getY() > 200.0F || e1.getY() - e2.getY() < -200.0F);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The host must call this with touch events; otherwise the gesture callbacks above never run.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/**
	 * Receives the raw response string from the IHttpEvent callback rather than from the UI, so
	 * all view work is posted with runOnUiThread.
	 */
	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(Object obj) {
			try {
				final String result = (String) obj;
				mParentCtx.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Shifts the love counter by the distance between the selected date and
						// now: forward for future dates, back for past ones, and clamped at 0.
						// With love_count 100, a date 3 days ahead shows 103 and one 3 days back
						// shows 97. This runs even when the response is empty.
						int days = getDaysBetween(mCurrentCalendar,
								Calendar.getInstance());
						int love_days = LocalData.getInstance().getInt(
								"love_count", 0);
						if (mCurrentCalendar.after(Calendar.getInstance())) {
							mLoveCountTv.setText(love_days + days + "");
						} else {
							int temp = love_days - days;
							if (temp < 0) {
								mLoveCountTv.setText("0");
							} else {
								mLoveCountTv.setText(temp + "");
							}
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						// A null or empty response only shows a toast, and the lists keep the
						// previous date's entries.
						if (result == null || "".equals(result)) {
							Toast.makeText(mParentCtx,
									R.string.calendar_data_error,
									Toast.LENGTH_SHORT).show();
						} else {
							parseCalendarData(result);
							CwLog.d(true, "getCalendarData", result);
						}
					}

				});

			} catch (Exception e) {
				CwLog.e(e);
			}
		}

	};

	/**
	 * Last started fetch, kept so a running one can be cancelled before the next one starts.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;
	ProgressDialog dialog;

	/**
	 * Single entry point for loading a date. It shows the progress dialog and starts a new
	 * GetCalendarDataTask with the current mCwFacade. The result reaches mCallBack asynchronously,
	 * and mCallBack dismisses the dialog.
	 */
	private void getCalendarData(String date) {
		try {
			// cancel(true) stops only this AsyncTask; it does not remove an IHttpEvent the task
			// has already passed to the facade.
			if (mTask != null
					&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}

			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog.show();
			}
			dialog.show();
			mTask = new GetCalendarDataTask(date);
			mTask.execute(mCwFacade);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Lists and tags are cleared before the success check, so a date with no entries never keeps
	 * the previous date's data. The adapter is notified whether or not the response contains "成功".
	 */
	private void parseCalendarData(String res) {
		try {
			mTagArray = null;
			mDateList.clear();
			mAnniList.clear();
			mPostDateList.clear();
			mPostAnniList.clear();

			if (res.contains("成功")) {
				// Expected shape: data.calendar is an object keyed by yyyy-MM-dd, and each day
				// holds annis, tags and dateModel. A missing data object throws here and is
				// caught, so the lists stay empty.
				JSONObject root = new JSONObject(res);

				JSONObject node = root.optJSONObject("data");

				JSONObject dataNode = node.optJSONObject("calendar");
				if (dataNode != null) {
					parseDataOnDate(mCurrentDate, dataNode, mDateList,
							mAnniList, mTagArray);

					// Tomorrow is computed from the real clock, not from mCurrentCalendar. It is
					// loaded only while mToday is selected, and it feeds the second list section.
					if (mToday.equals(mCurrentDate)) {
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, 1);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd", Locale.CHINA);
						String tomorrow = sdf.format(c.getTime());
						parseDataOnDate(tomorrow, dataNode, mPostDateList,
								mPostAnniList, mTagArray);
					}
				}

			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends the day's anniversaries and DateModel to the given lists, and sets mTagArray only
	 * for the selected date so tomorrow's tags never replace it. getJSONObject throws when the day
	 * key is absent; the exception is caught and the lists stay as they were.
	 */
	private void parseDataOnDate(String date, JSONObject dateNode,
			ArrayList<DateModel> dateList, ArrayList<AnniItem> anniList,
			String[] tagArray) {
		try {
			JSONObject node = dateNode.getJSONObject(date);
			JSONArray anniNode = node.optJSONArray("annis");
			// Each anniversary takes the day key as its happen time, and a missing pageId, type or
			// title falls back to the opt defaults.
			if (anniNode != null && anniNode.length() > 0) {
				for (int j = 0; j < anniNode.length(); j++) {
					JSONObject anni = anniNode.getJSONObject(j);
					AnniItem ai = new AnniItem();
					ai.mPageId = anni.optLong("pageId");
					ai.mType = anni.optInt("type");
					ai.mHappenTime = date;
					ai.mTitle = anni.optString("title");

					if (ai != null) {
						anniList.add(ai);
					}

				}
			}

			if (date.equals(mCurrentDate)) {
				// tags is comma-separated, and an empty string leaves mTagArray null. getString
				// throws when tags is absent, so in that case the dateModel below is not read for
				// the selected date.
				String tags = node.getString("tags");
				if (tags.length() > 0) {
					mTagArray = tags.split(",");
				}
			}

			// dateModel is itself a JSON string, parsed by DateModel.buildFromJson; a null result
			// is dropped.
			if (node.has("dateModel")) {
				String dateStr = node.getString("dateModel");

				DateModel dm = DateModel.buildFromJson(dateStr);
				if (dm != null) {
					dateList.add(dm);
				}
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Wraps one request for mDate without fetching anything itself. It registers an IHttpEvent
	 * whose onEvent calls getCalendarData on the connection it is given and forwards the string to
	 * mCallBack. It always returns false, and onPostExecute does nothing.
	 */
	public class GetCalendarDataTask extends
			AsyncTask<ICwFacade, Integer, Boolean> {

		private final String tag = "[GetCalendarDataTask]";
		private String mDate;

		public GetCalendarDataTask(String date) {
			super();
			mDate = date;
		}

		@Override
		protected Boolean doInBackground(
				com.meldeto.service.aidl.ICwFacade... params) {
			Boolean bret = false;

			try {
				// Only the first facade is used. A null facade skips registration, so mCallBack
				// never runs and the dialog stays shown.
				if (params != null) {
					ICwFacade facade = params[0];

					if (facade != null) {
						IHttpEvent event = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								// mDate is captured per task, so each event requests the date that
								// was selected when the task was created.
								String result = httpConn
										.getCalendarData(mDate);
								mCallBack.onPostExecute(result);
							}
						};
						facade.addHttpEvent(event);

					}
				} else {
					CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
				}

			} catch (Exception e) {
				CwLog.e(e);
			}
			return bret;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	}

	/**
	 * The host must forward results here. Any RESULT_OK reloads the selected date regardless of
	 * the request code; every launch in this class uses 10001.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == MainScreen.RESULT_OK) {
			getCalendarData(mCurrentDate);
		} 
	}

	/**
	 * Lays rows out in this order: a header plus one row per entry for the selected date if it has
	 * any, the same for tomorrow if it has any, then the tag header and the tag row, which always
	 * exist. getView walks a position through these sections by subtracting each section's size.
	 */
	class CalendarListAdapter extends BaseAdapter {

		/**
		 * getCount recomputes these fields and getView reads them; getView calls getCount itself
		 * before using them.
		 */
		int count = 2;
		int todayCount = 0;
		int postCount = 0;

		@Override
		public int getCount() {
			// Each non-empty section adds its entries plus one header. With one DateModel and two
			// anniversaries today and nothing tomorrow, todayCount is 3 and count is 2 + 4 = 6:
			// header at 0, entries at 1 to 3, tag header at 4, tag row at 5.
			try {
				count = 2;
				todayCount = mDateList.size() + mAnniList.size();
				postCount = mPostDateList.size() + mPostAnniList.size();
				if (todayCount > 0) {
					count += todayCount + 1;
				}
				if (postCount > 0) {
					count += postCount + 1;
				}
				return count;
			} catch (Exception e) {
				CwLog.e(e);
			}
			return 0;
		}

		/**
		 * Rows are built straight from the outer lists, so no item objects or ids are exposed.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int cur, View convertView, ViewGroup parent) {
			try {
				int position = cur;
				if (cur < getCount()) {
					Holder holder;
					// All row types share one layout, and each branch below sets the visibility of
					// all three sections, so a recycled view can serve any row.
					if (convertView == null) {
						convertView = LayoutInflater.from(mParentCtx).inflate(
								R.layout.calendar_list_item, null);
						holder = new Holder();
						holder.titleLayout = (LinearLayout) convertView
								.findViewById(R.id.title_layout);
						holder.eventLayout = (LinearLayout) convertView
								.findViewById(R.id.event_layout);
						holder.tagLayout = (LinearLayout) convertView
								.findViewById(R.id.tag_layout);

						holder.arrowBtn = (ImageView) convertView
								.findViewById(R.id.right_arrow);
						holder.eventIcon = (ImageView) convertView
								.findViewById(R.id.event_icon);
						holder.eventContent = (TextView) convertView
								.findViewById(R.id.event_content);
						holder.eventTime = (TextView) convertView
								.findViewById(R.id.event_time);
						holder.itemTitle = (TextView) convertView
								.findViewById(R.id.item_title);

						// Three tag lines hold four tag views each, twelve in all, so tagTv index
						// i sits on line i / 4.
						holder.tagLine
								.add((LinearLayout) convertView
										.findViewById(R.id.calendar_tag_line_1));
						holder.tagLine
								.add((LinearLayout) convertView
										.findViewById(R.id.calendar_tag_line_2));
						holder.tagLine
								.add((LinearLayout) convertView
										.findViewById(R.id.calendar_tag_line_3));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_1));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_2));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_3));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_4));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_5));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_6));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_7));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_8));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_9));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_10));

						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_11));
						holder.tagTv.add((TextView) convertView
								.findViewById(R.id.calendar_tag_12));

						holder.emptyTv = (TextView) convertView
								.findViewById(R.id.calendar_add_new_tag_tv);

						convertView.setTag(holder);

					} else {
						holder = (Holder) convertView.getTag();
					}

					if (holder != null) {
						// The arrow is hidden by default and shown only on the tag row.
						holder.arrowBtn.setVisibility(View.INVISIBLE);
						if (todayCount > 0) {

							// The pre-decrement consumes the header: position 0 becomes -1, which
							// selects the header.
							if (--position < 0) {
								holder.eventLayout.setVisibility(View.GONE);
								holder.tagLayout.setVisibility(View.GONE);
								holder.titleLayout.setVisibility(View.VISIBLE);
								holder.itemTitle.setText("今日大事情");
							} else {
								// Subtracting todayCount shows whether the row falls inside the
								// entries. The count is then added back to index them, with
								// DateModels first and anniversaries at position minus the
								// DateModel count.
								position -= todayCount;
								if (position < 0) {
									holder.eventLayout
											.setVisibility(View.VISIBLE);
									holder.tagLayout.setVisibility(View.GONE);
									holder.titleLayout.setVisibility(View.GONE);
									position += todayCount;
									if (position < mDateList.size()) {
										holder.eventContent.setText(mDateList
												.get(position).getTitle());
										holder.eventIcon
												.setBackgroundResource(R.drawable.calendar_date_icon);
									} else if (position - mDateList.size() < mAnniList
											.size()) {
										holder.eventContent
												.setText(mAnniList
														.get(position
																- mDateList
																		.size()).mTitle);
										holder.eventIcon
												.setBackgroundResource(R.drawable.calendar_anni_icon);
									}

									holder.eventTime
											.setVisibility(View.INVISIBLE);

								} else {

									// Past the first section, the same header-then-entries step
									// repeats for tomorrow's lists. These rows also set
									// eventTime's text but keep it invisible.
									if (postCount > 0) {
										if (--position < 0) {
											holder.eventLayout
													.setVisibility(View.GONE);
											holder.tagLayout
													.setVisibility(View.GONE);
											holder.titleLayout
													.setVisibility(View.VISIBLE);
											holder.itemTitle.setText("即将发生的事");
										} else {
											position -= postCount;
											if (position < 0) {
												holder.eventLayout
														.setVisibility(View.VISIBLE);
												holder.tagLayout
														.setVisibility(View.GONE);
												holder.titleLayout
														.setVisibility(View.GONE);
												position += postCount;
												if (position < mPostDateList
														.size()) {
													holder.eventContent
															.setText(mPostDateList
																	.get(position)
																	.getTitle());
													holder.eventIcon
															.setBackgroundResource(R.drawable.calendar_date_icon);
												} else if (position
														- mPostDateList.size() < mPostAnniList
														.size()) {
													holder.eventContent
															.setText(mPostAnniList
																	.get(position
																			- mPostDateList
																					.size()).mTitle);
													holder.eventIcon
															.setBackgroundResource(R.drawable.calendar_anni_icon);
												}
												holder.eventTime
														.setVisibility(View.INVISIBLE);
												holder.eventTime
														.setText("明天");

											} else {
												// What remains is 0 for the tag header and 1 for the
												// tag row.
												if (position == 0) {
													holder.eventLayout
															.setVisibility(View.GONE);
													holder.tagLayout
															.setVisibility(View.GONE);
													holder.titleLayout
															.setVisibility(View.VISIBLE);
													holder.itemTitle
															.setText("当日标签");
												} else {

													for (int i = 0; i < holder.tagLine
															.size(); i++) {
														holder.tagLine.get(i)
																.setVisibility(
																		View.GONE);
													}

													if (mTagArray != null
															&& mTagArray.length > 0) {
														holder.eventLayout
																.setVisibility(View.GONE);
														holder.tagLayout
																.setVisibility(View.VISIBLE);
														holder.titleLayout
																.setVisibility(View.GONE);
														holder.emptyTv
																.setVisibility(View.GONE);

														for (int i = 0; i < mTagArray.length
																&& i < holder.tagTv
																		.size(); i++) {
															if (i % 4 == 0) {
																int line = i / 4;
																holder.tagLine
																		.get(line)
																		.setVisibility(
																				View.VISIBLE);

															}

															holder.tagTv
																	.get(i)
																	.setVisibility(
																			View.VISIBLE);
															holder.tagTv.get(i)
																	.setText(
																			mTagArray[i]);

														}

														if (mTagArray.length < holder.tagTv
																.size()) {
															for (int j = mTagArray.length; j < holder.tagTv
																	.size(); j++) {
																holder.tagTv
																		.get(j)
																		.setVisibility(
																				View.INVISIBLE);
															}

														}

													} else {
														holder.eventLayout
																.setVisibility(View.GONE);
														holder.tagLayout
																.setVisibility(View.VISIBLE);
														holder.titleLayout
																.setVisibility(View.GONE);
														// With no tags, the tag section shows only the
														// prompt view.
														holder.emptyTv
																.setVisibility(View.VISIBLE);
													}

													// The arrow opens CalendarAddTag for the selected
													// date, just like tapping the last row in
													// onItemClick.
													holder.arrowBtn
															.setVisibility(View.VISIBLE);

													holder.arrowBtn
															.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(
																		View view) {
																	Intent intent = new Intent(
																			mParentCtx,
																			CalendarAddTag.class);
																	intent.putExtra(
																			"date",
																			mCurrentDate);
																	mParentCtx
																			.startActivityForResult(
																					intent,
																					10001);
																}
															});

												}
											}
										}
									} else {
										// Entries today but none tomorrow: after the today rows,
										// position is 0 for the tag header and 1 for the tag row,
										// and tags are filled as in the branch above.
										if (position == 0) {
											holder.eventLayout
													.setVisibility(View.GONE);
											holder.tagLayout
													.setVisibility(View.GONE);
											holder.titleLayout
													.setVisibility(View.VISIBLE);
											holder.itemTitle.setText("当日标签");
										} else {

											for (int i = 0; i < holder.tagLine
													.size(); i++) {
												holder.tagLine.get(i)
														.setVisibility(
																View.GONE);
											}

											if (mTagArray != null
													&& mTagArray.length > 0) {
												holder.eventLayout
														.setVisibility(View.GONE);
												holder.tagLayout
														.setVisibility(View.VISIBLE);
												holder.titleLayout
														.setVisibility(View.GONE);
												holder.emptyTv
														.setVisibility(View.GONE);

												for (int i = 0; i < mTagArray.length
														&& i < holder.tagTv
																.size(); i++) {
													if (i % 4 == 0) {
														int line = i / 4;
														holder.tagLine
																.get(line)
																.setVisibility(
																		View.VISIBLE);

													}

													holder.tagTv
															.get(i)
															.setVisibility(
																	View.VISIBLE);
													holder.tagTv
															.get(i)
															.setText(
																	mTagArray[i]);

												}

												if (mTagArray.length < holder.tagTv
														.size()) {
													for (int j = mTagArray.length; j < holder.tagTv
															.size(); j++) {
														holder.tagTv
																.get(j)
																.setVisibility(
																		View.INVISIBLE);
													}

												}

											} else {
												holder.eventLayout
														.setVisibility(View.GONE);
												holder.tagLayout
														.setVisibility(View.VISIBLE);
												holder.titleLayout
														.setVisibility(View.GONE);
												holder.emptyTv
														.setVisibility(View.VISIBLE);
											}

											holder.arrowBtn
													.setVisibility(View.VISIBLE);

											holder.arrowBtn
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View view) {
															Intent intent = new Intent(
																	mParentCtx,
																	CalendarAddTag.class);
															intent.putExtra(
																	"date",
																	mCurrentDate);
															mParentCtx
																	.startActivityForResult(
																			intent,
																			10001);
														}
													});

										}
									}

								}
							}

						} else {
							// No entries today, so the sequence starts directly with tomorrow's
							// section when there is one.
							if (postCount > 0) {
								if (--position < 0) {
									holder.eventLayout.setVisibility(View.GONE);
									holder.tagLayout.setVisibility(View.GONE);
									holder.titleLayout
											.setVisibility(View.VISIBLE);
									holder.itemTitle.setText("即将发生的事");
								} else {
									position = position - postCount;
									if (position < 0) {
										holder.eventLayout
												.setVisibility(View.VISIBLE);
										holder.tagLayout
												.setVisibility(View.GONE);
										holder.titleLayout.setVisibility(View.GONE);
										position = position +postCount ;
										if (position < mPostDateList.size()) {
											holder.eventContent
													.setText(mPostDateList
															.get(position)
															.getTitle());
											holder.eventIcon
													.setBackgroundResource(R.drawable.calendar_date_icon);
										} else if (position
												- mPostDateList.size() < mPostAnniList
												.size()) {
											holder.eventContent
													.setText(mPostAnniList
															.get(position
																	- mPostDateList
																			.size()).mTitle);
											holder.eventIcon
													.setBackgroundResource(R.drawable.calendar_anni_icon);
										}
										holder.eventTime
												.setVisibility(View.INVISIBLE);
										holder.eventTime.setText("明天");

									} else {
										if (position == 0) {
											holder.eventLayout
													.setVisibility(View.GONE);
											holder.tagLayout
													.setVisibility(View.GONE);
											holder.titleLayout
													.setVisibility(View.VISIBLE);
											holder.itemTitle.setText("当日标签");
										} else {

											for (int i = 0; i < holder.tagLine
													.size(); i++) {
												holder.tagLine.get(i)
														.setVisibility(
																View.GONE);
											}

											if (mTagArray != null
													&& mTagArray.length > 0) {
												holder.eventLayout
														.setVisibility(View.GONE);
												holder.tagLayout
														.setVisibility(View.VISIBLE);
												holder.titleLayout
														.setVisibility(View.GONE);
												holder.emptyTv
														.setVisibility(View.GONE);

												for (int i = 0; i < mTagArray.length
														&& i < holder.tagTv
																.size(); i++) {
													if (i % 4 == 0) {
														int line = i / 4;
														holder.tagLine
																.get(line)
																.setVisibility(
																		View.VISIBLE);

													}

													holder.tagTv
															.get(i)
															.setVisibility(
																	View.VISIBLE);
													holder.tagTv
															.get(i)
															.setText(
																	mTagArray[i]);

												}

												if (mTagArray.length < holder.tagTv
														.size()) {
													for (int j = mTagArray.length; j < holder.tagTv
															.size(); j++) {
														holder.tagTv
																.get(j)
																.setVisibility(
																		View.INVISIBLE);
													}

												}

											} else {
												holder.eventLayout
														.setVisibility(View.GONE);
												holder.tagLayout
														.setVisibility(View.VISIBLE);
												holder.titleLayout
														.setVisibility(View.GONE);
												holder.emptyTv
														.setVisibility(View.VISIBLE);
											}

											holder.arrowBtn
													.setVisibility(View.VISIBLE);

											holder.arrowBtn
													.setOnClickListener(new View.OnClickListener() {

														@Override
														public void onClick(
																View view) {
															Intent intent = new Intent(
																	mParentCtx,
																	CalendarAddTag.class);
															intent.putExtra(
																	"date",
																	mCurrentDate);
															mParentCtx
																	.startActivityForResult(
																			intent,
																			10001);
														}
													});

										}

									}

								}

							}else{
								// Neither section has entries, so the list is just the tag header
								// at 0 and the tag row at 1.
								if (position == 0) {
									holder.eventLayout
											.setVisibility(View.GONE);
									holder.tagLayout
											.setVisibility(View.GONE);
									holder.titleLayout
											.setVisibility(View.VISIBLE);
									holder.itemTitle.setText("当日标签");
								} else {

									for (int i = 0; i < holder.tagLine
											.size(); i++) {
										holder.tagLine.get(i)
												.setVisibility(
														View.GONE);
									}

									if (mTagArray != null
											&& mTagArray.length > 0) {
										holder.eventLayout.setVisibility(View.GONE);
										holder.tagLayout.setVisibility(View.VISIBLE);
										holder.titleLayout.setVisibility(View.GONE);
										holder.emptyTv.setVisibility(View.GONE);

										for (int i = 0; i < mTagArray.length
												&& i < holder.tagTv
														.size(); i++) {
											if (i % 4 == 0) {
												int line = i / 4;
												holder.tagLine
														.get(line)
														.setVisibility(
																View.VISIBLE);

											}

											holder.tagTv
													.get(i)
													.setVisibility(
															View.VISIBLE);
											holder.tagTv
													.get(i)
													.setText(
															mTagArray[i]);

										}

										if (mTagArray.length < holder.tagTv
												.size()) {
											for (int j = mTagArray.length; j < holder.tagTv
													.size(); j++) {
												holder.tagTv
														.get(j)
														.setVisibility(
																View.INVISIBLE);
											}

										}

									} else {
										holder.eventLayout
												.setVisibility(View.GONE);
										holder.tagLayout
												.setVisibility(View.VISIBLE);
										holder.titleLayout
												.setVisibility(View.GONE);
										holder.emptyTv
												.setVisibility(View.VISIBLE);
									}

									holder.arrowBtn
											.setVisibility(View.VISIBLE);

									holder.arrowBtn
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(
														View view) {
													Intent intent = new Intent(
															mParentCtx,
															CalendarAddTag.class);
													intent.putExtra(
															"date",
															mCurrentDate);
													mParentCtx
															.startActivityForResult(
																	intent,
																	10001);
												}
											});

								}
							}

						}
					}
				}

			} catch (Exception e) {
				CwLog.e(e);
			}
			return convertView;
		}

		/**
		 * Caches a row's views on the row through setTag, so findViewById runs only once per
		 * inflated view.
		 */
		class Holder {
			LinearLayout titleLayout;
			LinearLayout eventLayout;
			LinearLayout tagLayout;
			/**
			 * Filled in layout order, which the line index i / 4 used in getView relies on.
			 */
			ArrayList<LinearLayout> tagLine = new ArrayList<LinearLayout>();
			ArrayList<TextView> tagTv = new ArrayList<TextView>();
			ImageView arrowBtn;
			ImageView eventIcon;
			TextView eventContent;
			TextView eventTime;
			TextView itemTitle;
			TextView emptyTv;
		}

	}
}
