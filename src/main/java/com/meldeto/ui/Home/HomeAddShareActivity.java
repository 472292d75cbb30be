/*
 * Lets the user compose and post a text, photo or location post in one of three modes (normal,
 * mood saying, album photo upload), chosen by the SHARE_MODE extra. Clicks, the map SDK's location
 * and search callbacks, and activity results all feed shared fields: the current location, the
 * last resolved address, and the temp picture path. Slow work such as bitmap decoding and
 * publishing is queued as IEvent objects on mProcessor. Bitmaps reach the UI only through
 * MyHandler on the main looper. Committing builds a DynamicItem, sends it through an IHttpEvent,
 * and on a success flag stores the server's copy through an IDBEvent before finishing.
 */
package com.meldeto.ui.Home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.meldeto.CwApplication;
import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.IEvent;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.ui.activity.chat.Expression;
import com.meldeto.ui.activity.chat.ExpressionGroup;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.CwLog;
import com.meldeto.util.GsonUtil;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeAddShareActivity extends CwActivity {
	/**
	 * Intent extra key read in onCreate; its value should be one of the three SHARE_* codes below,
	 * and a missing bundle falls back to SHARE_NORMAL.
	 */
	public static final String SHARE_MODE = "share_mode";
	public static final int SHARE_NORMAL = 3100;
	public static final int SHARE_FOR_SAYING = SHARE_NORMAL + 1;
	public static final int SHARE_FOR_CAPTURE = SHARE_NORMAL + 2;
	private final boolean isLog = true;
	private final String LOGTAG = "[HomeAddShareActivity]";
	/**
	 * Message code for MyHandler; the message's obj carries the new thumbnail bitmap.
	 */
	private final int HANDLE_UPDATE_THUMB_PIC_IV = 4000 + 1;
	private int mShareMode;
	private EventProcessor mProcessor;
	private ResourceManager mResourceManager;
	private MyHandler mHandler;
	private ViewGroup mRootViewGroup;
	/**
	 * title bar
	 */
	private View mTitleBackTv;
	private View mTitleShareCommitTv;
	private TextView mTitleShareTipsTv;

	private ImageView mHeadIv;
	private ImageView mLocationIv;
	private View mNewCaptureIv;
	private View mNewPictureIv;
	private EditText mInputEt;
	private ImageView mNewExpressionIv;

	private ViewGroup mLocationArea;
	private TextView mLocationAddrTv;
	private ImageView mThumbPicIv;
	private ViewGroup mBtnAreaVg;
	private ProgressBar mLoadingLocationProgressBar;
	private MKSearch mMkSearch;

	private ViewGroup mExpressionPanel;
	private boolean mIsExpShowed = false;
	private ExpressionGroup mExpressionGroup;
	/**
	 * Last fix from the location listener; genDynamicItem reads its latitude and longitude when
	 * attaching a location.
	 */
	private Location mLastLocation;
	/**
	 * Set by updateLocation and used as the centre of nearby POI searches, so searches depend on a
	 * fix having arrived first.
	 */
	private GeoPoint mCurrentGeoPoint;
	/**
	 * Guards startMapService so location updates are requested and the manager is started only
	 * once per activity.
	 */
	private boolean mIsMapServiceStarted = false;
	/**
	 * Last address placed in the text box; an empty value means no location is attached and makes
	 * clearing skip the text edit.
	 */
	private String mLastAddressString = "";
	private BMapManager mBMapManager;
	/**
	 * Path of the picture to post; empty until a capture or album pick sets it, and genDynamicItem
	 * treats a missing or zero-length file as no picture.
	 */
	private String mTempPicPath = "";
	/**
	 * Becomes true once reverse geocoding returns an address; startMapService then shows the saved
	 * address instead of the loading spinner.
	 */
	private boolean mHasGetAddress = false;

	private ListView mSearchPoiResultListView;

	private EditText mSearchPoiEt;

	private TextView mSearchPoiBtnTv;

	private PopupWindow mSearchPoiPopupWindow;
	private List<PoiResultItem> mPoiResultList;
	private LocationListAdapter mLocationListAdapter;

	private View mResultListHeaderView;

	/**
	 * Target album id sent with the upload in capture mode; 0 when the extra is absent.
	 */
	private long mAlbumID = 0L;
	/**
	 * In capture mode, true opens the camera on first start; false opens the gallery picker.
	 */
	private boolean mGotoCapture = false;
	/**
	 * Makes onStart launch the camera or picker only on the first start, not each time the
	 * activity comes back from them.
	 */
	private boolean mIsFirstTimeOpen = true;
	private String mId;
	/**
	 * Main click router for the title bar, the tool buttons, the location strip and the thumbnail.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.home_new_share_back:
				onClickBack();
				break;
			case R.id.home_new_share_commit:
				// Drops a second tap that comes right after the first, so one post is not queued
				// twice.
				if (!UtilFuncs.isFastDoubleClick()) {
					onClickCommit();
				}
				break;
			case R.id.home_new_share_capture_tv:
				startCaptureImage();
				break;
			case R.id.home_new_share_location_iv:
				onClickLocationIv();
				break;
			case R.id.home_new_share_picture_tv:
				startChoosePicFromAlbum();
				break;
			case R.id.home_new_share_expression_tv:
				onClickExpression();
				break;
			case R.id.new_share_location_area:
				showSearchPoiWindow();
				break;
			case R.id.new_share_thumb_pic_iv: {
				onClickThumbPicIv();
			}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles the back and search buttons inside the POI search popup.
	 */
	private View.OnClickListener mSearchPoiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.add_share_search_poi_back_btn:
				dissmisSearchPoiWindow();
				break;
			case R.id.add_share_search_poi_btn: {
				String searchString = mSearchPoiEt.getEditableText().toString();
				if (!"".equals(searchString)) {
					// A query with spaces becomes several keywords, e.g. "coffee bank" gives two
					// keys and uses the multi-keyword search.
					String[] keys = searchString.split(" ");
					// Old results are cleared and the searching header is shown; onGetPoiResult
					// hides the header when results come back.
					mPoiResultList.clear();
					mLocationListAdapter.notifyDataSetChanged();
					mResultListHeaderView.setVisibility(View.VISIBLE);

					// Lazily created and shared with updateLocation, so whichever runs first owns
					// the listener that routes results to mMapCallBack.
					if (mMkSearch == null) {
						mMkSearch = new MKSearch();
						AddShareLocationListener listener = new AddShareLocationListener(
								mMapCallBack);
						mMkSearch.init(mBMapManager, listener);
					}
					int result = 0;
					// Both branches search within 3000 of mCurrentGeoPoint; only the keyword form
					// differs.
					if (keys.length > 1) {
						result = mMkSearch.poiMultiSearchNearBy(keys,
								mCurrentGeoPoint, 3000);
						CwLog.d(isLog, LOGTAG, "poiMultiSearchNearBy result="
								+ result);
					} else {
						result = mMkSearch.poiSearchNearBy(searchString,
								mCurrentGeoPoint, 3000);
						CwLog.d(isLog, LOGTAG, "poiMultiSearchNearBy result="
								+ result);
					}
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_new_share);
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mShareMode = bundle.getInt(SHARE_MODE);
			} else {
				mShareMode = SHARE_NORMAL;
			}
			initTitleBar();
			initMainArea();
			initResource();
			// The album id and the capture-or-album flag only matter in capture mode.
			if (mShareMode == SHARE_FOR_CAPTURE) {
				if (bundle.containsKey("albumID")) {
					mAlbumID = bundle.getLong("albumID", 0L);
					CwLog.d(true, "homeAddShareActivity", "albumID: " + mAlbumID);
				}
				if (bundle.containsKey("capture_or_album")) {
					mGotoCapture = bundle.getBoolean("capture_or_album");
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initResource() {
		try {
			mProcessor = new EventProcessor("HomeAddShareActivity");
			mResourceManager = new ResourceManager(getResources());
			// Bound to the main looper so work queued on mProcessor can post bitmaps and view
			// updates back to the UI thread.
			mHandler = new MyHandler(Looper.getMainLooper());
			mId = LocalData.getLocalData(this).getMyId();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initMainArea() {
		try {
			mHeadIv = (ImageView) findViewById(R.id.home_new_share_head_iv);
			mNewCaptureIv = findViewById(R.id.home_new_share_capture_tv);
			mNewCaptureIv.setOnClickListener(mClickListener);
			mLocationIv = (ImageView) findViewById(R.id.home_new_share_location_iv);
			mLocationIv.setOnClickListener(mClickListener);
			mNewPictureIv = findViewById(R.id.home_new_share_picture_tv);
			mNewPictureIv.setOnClickListener(mClickListener);
			mNewExpressionIv = (ImageView) findViewById(R.id.home_new_share_expression_tv);
			mNewExpressionIv.setOnClickListener(mClickListener);
			mInputEt = (EditText) findViewById(R.id.home_new_share_et);
			// Touching the text box swaps the emoji panel for the keyboard; returning false lets
			// the EditText still handle the touch for focus and cursor placement.
			mInputEt.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == mInputEt.getId()
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						hideExpressPanel();
						showInputMethod(v);
					}
					return false;
				}
			});
			mInputEt.setVerticalScrollBarEnabled(true);
			initExpPanel();
			mLocationArea = (ViewGroup) findViewById(R.id.new_share_location_area);
			mLocationArea.setOnClickListener(mClickListener);
			mLocationAddrTv = (TextView) findViewById(R.id.new_share_location_address_tv);
			// thumb pic
			mThumbPicIv = (ImageView) findViewById(R.id.new_share_thumb_pic_iv);
			mThumbPicIv.setOnClickListener(mClickListener);
			mLoadingLocationProgressBar = (ProgressBar) findViewById(R.id.new_share_loading_location_pb);
			mBtnAreaVg = (ViewGroup) findViewById(R.id.home_new_share_btn_area);
			// Mood mode hides the picture, location and emoji buttons and caps input at 40
			// characters.
			if (mShareMode == SHARE_FOR_SAYING) {
				mBtnAreaVg.setVisibility(View.GONE);
				mInputEt.setHint(getResources().getString(
						R.string.home_add_share_saying_tips));
				InputFilter[] filters = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(40);
				mInputEt.setFilters(filters);
			} else if (mShareMode == SHARE_FOR_CAPTURE) {
				mLocationIv.setVisibility(View.GONE);
				mLocationArea.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Puts the avatar bitmap from AvatarUtil into the header image; called from onStart.
	 */
	private void fillAvatarIv() {
		LocalData.getLocalData(this);
		AvatarCallBack callBack = new AvatarCallBack() {
			@Override
			public void onPostExe(final Object obj) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		};
		Bitmap avatarBitmap = AvatarUtil.getInstance().getHeadViewBmp(true,
				mResourceManager, callBack);
		mHeadIv.setImageBitmap(avatarBitmap);
	}

	/**
	 * Replaces the shared mPoiResultList with one entry per POI, keeping type, name, address and
	 * E6 coordinates. A null input leaves the list empty; callers must notify the adapter
	 * themselves.
	 */
	private void fillPoiResult(List<MKPoiInfo> resultList) {
		if (mPoiResultList == null) {
			mPoiResultList = new ArrayList<PoiResultItem>();
		}
		if (mPoiResultList.size() > 0) {
			mPoiResultList.clear();
		}
		if (resultList != null) {
			for (MKPoiInfo poiInfo : resultList) {
				PoiResultItem resultItem = new PoiResultItem(poiInfo.ePoiType,
						poiInfo.name, poiInfo.address,
						poiInfo.pt.getLatitudeE6(), poiInfo.pt.getLongitudeE6());
				mPoiResultList.add(resultItem);
			}
		}
	}

	/**
	 * Shows addr in the location strip and writes it into the post text between the prefix and a
	 * closing '#', replacing an earlier tagged address if one is found, otherwise appending it.
	 */
	private void setLocationAddrTv(String addr) {
		String addrPrefix = "我在这里:#";
		String addressText = addrPrefix + addr + "#";
		mLocationAddrTv.setText(addr);
		String oldText = mInputEt.getText().toString();
		/**
		 * if input text already contains a address, replace it
		 */
		if (oldText.contains("#")) {
			int start = oldText.indexOf(addrPrefix);
			int len = start == -1 ? -1 : oldText.substring(
					start + addrPrefix.length()).indexOf("#");
			// The prefix is 6 characters. For "ab" + prefix + "X#", start is 2, len is 1 and end
			// is 2+1+1+6=10, so characters 2 to 9 (prefix, X and '#') are replaced.
			int end = start + len + 1 + addrPrefix.length();
			// When the text has a '#' but no prefix, start is -1 and the new tag is appended
			// instead.
			if (start < end && start != -1) {
				mInputEt.getEditableText().replace(start, end, addressText);
			} else {// if not, append it
				mInputEt.append(addressText);
			}
		} else {// if not, append it
			mInputEt.append(addressText);
		}
		// Saved so clearing the location and reopening the map service can find or restore the
		// same address.
		mLastAddressString = addr;
		/**
		 * set the cursor locate at the end of the text 
		 */
		mInputEt.setSelection(mInputEt.getText().toString().length());
	}

	/**
	 * when get location from LocationListener like GPS, use this method
	 * 
	 * @param location
	 */
	private void updateLocation(Location location) {
		if (location != null) {
			try {
				if (mLastLocation != location) {
					mLastLocation = location;
				}
				// reverseGeocode needs lat and lon as int values (E6)
				double dlatitude = location.getLatitude();
				double dlongitude = location.getLongitude();
				// Truncating conversion to microdegrees, e.g. 39.915 gives 39915000.
				int ilatitude = (int) (dlatitude * 1E6);
				int ilongitude = (int) (dlongitude * 1E6);
				CwLog.d(isLog, LOGTAG, "[updateLocation]" + "[ilatitude="
						+ ilatitude + ",ilongitude=" + ilongitude + "]");
				if (mMkSearch == null) {
					mMkSearch = new MKSearch();
					AddShareLocationListener listener = new AddShareLocationListener(
							mMapCallBack);
					mMkSearch.init(mBMapManager, listener);
				}
				if (mMkSearch != null) {
					// Stored before the reverse geocode so later POI searches centre on this
					// point.
					mCurrentGeoPoint = new GeoPoint(ilatitude, ilongitude);
					int result = mMkSearch.reverseGeocode(mCurrentGeoPoint);
					CwLog.d(isLog, LOGTAG, "reverseGeocode result=" + result);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	/**
	 * Acts as a toggle: with an address shown and the service running it asks to clear the
	 * location, otherwise it starts locating.
	 */
	private void onClickLocationIv() {
		if (mLocationArea.getVisibility() == View.VISIBLE
				&& mIsMapServiceStarted) {
			showClearLocationInfo();
		} else {
			startMapService(true);
		}
	}

	/**
	 * The confirm action hides the location UI, removes the tagged address span from the text
	 * using the same index arithmetic as setLocationAddrTv, and resets the toggle icon.
	 */
	private void showClearLocationInfo() {
		IEvent confirmEvent = new IEvent() {
			@Override
			public void process() {
				mLocationArea.setVisibility(View.GONE);
				mLoadingLocationProgressBar.setVisibility(View.GONE);
				if (!"".equals(mLastAddressString)) {
					String oldText = mInputEt.getText().toString();
					/**
					 * if input text already contains a address, remove it
					 */
					if (oldText.contains("#")) {
						String addrPrefix = "我在这里:#";
						int start = oldText.indexOf(addrPrefix);
						int len = start == -1 ? -1 : oldText.substring(
								start + addrPrefix.length()).indexOf("#");
						int end = start + len + 1 + addrPrefix.length();
						if (start < end && start != -1) {
							mInputEt.getEditableText()
									.replace(start, end, "");
						}
					}
				}
				stopMapService(true);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mLocationArea.getVisibility() == View.GONE) {
							mLocationIv
									.setImageResource(R.drawable.new_share_location_unchecked);
							mLocationIv.postInvalidate();
						}
					}
				});
			}
		};
		// The user is asked to confirm only when an address is visible; otherwise the reset runs
		// directly.
		if (mLocationArea.getVisibility() == View.VISIBLE) {
			UtilFuncs.createConfireAlertDialog("提示", "清除位置信息？", this,
					confirmEvent, null);
		} else {
			confirmEvent.process();
		}
	}

	/**
	 * The map manager lives on the application object and is created and initialised with the API
	 * key only once, so every screen reuses it. The flag decides whether a location listener is
	 * registered; the POI popup passes false.
	 */
	private void startMapService(boolean requestLocationUpdate) {
		if (mBMapManager == null) {
			CwApplication cwApplication = (CwApplication) getApplication();
			if (cwApplication != null) {
				if (cwApplication.mBMapMan == null) {
					cwApplication.mBMapMan = new BMapManager(cwApplication);
					cwApplication.mBMapMan.init(
							getResources().getString(R.string.maps_api_key),
							null);
				}
				mBMapManager = cwApplication.mBMapMan;
			}
		}
		// Listener registration and start happen once; later calls only refresh the location UI.
		if (!mIsMapServiceStarted) {
			if (requestLocationUpdate) {
				mBMapManager.getLocationManager().requestLocationUpdates(
						mLocationListener);
			}
			mBMapManager.start();
			mIsMapServiceStarted = true;
		}
		// With no address yet the spinner shows and the strip stays hidden; with a saved address
		// and fix the strip and text tag are restored.
		if (!mHasGetAddress) {
			mLoadingLocationProgressBar.setVisibility(View.VISIBLE);
			mLocationArea.setVisibility(View.GONE);
			mLocationIv
					.setImageResource(R.drawable.new_share_location_checked);
		} else if (mLastLocation != null && !"".equals(mLastAddressString)) {
			mLocationArea.setVisibility(View.VISIBLE);
			setLocationAddrTv(mLastAddressString);
			mLocationIv
					.setImageResource(R.drawable.new_share_location_checked);
		}
	}

	private void stopMapService(boolean removeLocationListener) {
	}

	/**
	 * mIsExpShowed tracks the panel; the button icon switches between emoji and keyboard images to
	 * show what a tap will open.
	 */
	private void hideExpressPanel() {
		if (mIsExpShowed) {
			mExpressionGroup.hide();
			mNewExpressionIv
					.setImageResource(R.drawable.new_share_expression_btn);
			mIsExpShowed = false;
		}
	}

	private void showExpressPanel() {
		mNewExpressionIv
				.setImageResource(R.drawable.new_share_keyboard_btn);
		mExpressionGroup.show();
		mIsExpShowed = true;
	}

	/**
	 * Keyboard and emoji panel are kept exclusive: opening one hides the other.
	 */
	private void onClickExpression() {
		try {
			if (!mIsExpShowed) {
				// hide input method
				hideInputMethod();
				showExpressPanel();
			} else {
				hideExpressPanel();
				showInputMethod(mInputEt);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void showInputMethod(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initExpPanel() {
		try {
			mExpressionPanel = (ViewGroup) findViewById(R.id.new_share_expression_panel);
			// Inserts the chosen emoji code at the cursor, or appends it when the cursor is
			// missing (-1) or already at the end.
			Expression.IExpCallBack callBack = new Expression.IExpCallBack() {
				@Override
				public void onItemClicked(String expCode) {
					try {
						int index = mInputEt.getSelectionStart();
						Editable edit = mInputEt.getEditableText();
						if (index < 0 || index >= edit.length()) {
							edit.append(expCode);
						} else {
							edit.insert(index, expCode);
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			};
			mExpressionGroup = new ExpressionGroup(this, mExpressionPanel,
					callBack);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initTitleBar() {
		try {
			mTitleBackTv = findViewById(R.id.home_new_share_back);
			mTitleShareTipsTv = (TextView) findViewById(R.id.home_new_share_tip);
			// The title text is set by share mode; an unknown mode keeps the layout's default.
			if (mShareMode == SHARE_FOR_SAYING) {
				mTitleShareTipsTv.setText(getResources().getString(
						R.string.home_add_share_saying));
			} else if (mShareMode == SHARE_FOR_CAPTURE) {
				mTitleShareTipsTv
						.setText(getResources().getString(R.string.home_upload_photo));
			} else if (mShareMode == SHARE_NORMAL) {
				mTitleShareTipsTv.setText("心里话");
			}
			mTitleShareCommitTv = findViewById(R.id.home_new_share_commit);
			mTitleBackTv.setOnClickListener(mClickListener);
			mTitleShareCommitTv.setOnClickListener(mClickListener);
			mRootViewGroup = (ViewGroup) findViewById(R.id.home_new_share_root);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void onClickBack() {
		finish();
	}

	/**
	 * Builds the post from the current UI state, or returns null after a toast when it would be
	 * empty. Normal and mood posts need text; capture posts may have empty text if a non-empty
	 * picture file exists.
	 */
	private DynamicItem genDynamicItem() {
		DynamicItem item = null;
		if (mShareMode == SHARE_NORMAL || mShareMode == SHARE_FOR_CAPTURE
				|| mShareMode == SHARE_FOR_SAYING) {
			String dynamicText = mInputEt.getEditableText().toString();
			boolean isTextEmpty = false;
			if ("".equals(dynamicText)) {
				if (mShareMode == SHARE_FOR_SAYING
						|| mShareMode == SHARE_NORMAL) {
					String emptyTips = getResources().getString(
							R.string.home_add_share_text_is_empty);
					UtilFunc.getInstance().showToastTip(this, emptyTips);
					return null;
				}
				isTextEmpty = true;
			}
			boolean bContainsPic = false;
			// A picture counts only if the temp file exists and has a length greater than zero, so
			// an empty file created before the camera ran does not count.
			if (!"".equals(mTempPicPath)) {
				File file = new File(mTempPicPath);
				if (file.exists() && file.length() > 0) {
					bContainsPic = true;
				}
			}
			if (isTextEmpty && !bContainsPic) {
				String emptyTips = getResources().getString(
						R.string.home_add_share_text_is_empty);
				UtilFunc.getInstance().showToastTip(this, emptyTips);
			} else {
				// The type starts as text, becomes photo with a picture, and becomes location when
				// a location is attached, even if there is also a picture.
				String dynamicType = "type_text";
				if (bContainsPic) {
					dynamicType = "type_photo";
				}
				int commentNum = 0;
				int likeThis = 0;
				long updateTime = new Date().getTime();
				/**
				 * change to second 
				 */
				updateTime /= 1000;
				item = new DynamicItem(updateTime, -1L,
						mId, dynamicText, dynamicType, commentNum, likeThis,
						new DynamicComment(), new DynamicComment());
				if (bContainsPic) {
					item.setLargePicFilePath(mTempPicPath);
				}
				// A location is attached only when the strip is visible, an address is known, a
				// fix exists and neither coordinate is exactly 0.
				if (mLocationArea.getVisibility() == View.VISIBLE
						&& !"".equals(mLastAddressString)
						&& mLastLocation != null) {
					double latitude = mLastLocation.getLatitude();
					double longitude = mLastLocation.getLongitude();
					if (latitude != 0 && longitude != 0) {
						item.setLatitude(latitude);
						item.setLongitude(longitude);
						item.setDynamicType("type_location");
					}
				}
				item.setState(0);
			}
		}
		return item;
	}

	/**
	 * Handles the server reply. null shows a failure toast. On flag 0 the "data" object becomes a
	 * UgcModel by ugcType, then a DynamicItem that is stored through the database service; other
	 * flags, missing keys and parse errors end without a message.
	 */
	private void onPostResult(String result) {
		try {
			if (result == null) {
				String tips = getResources().getString(
						R.string.home_add_share_failed);
				UtilFunc.getInstance().showToastTip(this, tips);
			} else {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					if (jsonObject.has("flag")) {
						int flag = jsonObject.getInt("flag");
						if (flag == 0) {
							JSONObject data = jsonObject
									.getJSONObject("data");
							if (data != null) {
								if (data.has("ugcType")) {
									int ugcType = data.getInt("ugcType");
									UgcModel model = UgcModel
											.jsonToUgcModel(ugcType,
													data.toString());
									if (model != null) {
										DynamicItem dynamicItem = new DynamicItem();
										model.toDynamicItem(dynamicItem);
										final DynamicItem dItem = dynamicItem;
										if (dItem != null) {
											// Runs when the database service hands over a
											// processor; a successful insert shows the success
											// toast, sets RESULT_OK and closes the screen.
											IDBEvent dbEvent = new IDBEvent.Stub() {
												@Override
												public void onEvent(
														IDataBaseProcessor dbProcessor)
														throws RemoteException {
													if (dbProcessor != null) {
														boolean result = dbProcessor
																.insertDynamic(dItem);
														if (result) {
															String tips = getResources()
																	.getString(
																			R.string.home_add_share_success);
															UtilFunc.getInstance()
																	.showToastTip(
																			HomeAddShareActivity.this,
																			tips);
															setResult(RESULT_OK);
															finish();
														} else {
															String tips = getResources()
																	.getString(
																			R.string.home_add_share_failed);
															UtilFunc.getInstance()
																	.showToastTip(
																			HomeAddShareActivity.this,
																			tips);
														}
													}
												}
											};
											if (mCwFacade != null) {
												try {
													mCwFacade.addDBEvent(dbEvent);
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Post building and sending happen in an event on mProcessor, not in the click handler. The
	 * HTTP call runs later through the facade, and its reply goes to onPostResult.
	 */
	private void onClickCommit() {
		IEvent event = new IEvent() {
			@Override
			public void process() {
				final DynamicItem dynamicItem = genDynamicItem();
				if (dynamicItem != null) {
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							if (httpConn != null && dynamicItem != null) {
								String result = "";
								// Each mode uses a different endpoint; the default case returns
								// before onPostResult, so an unknown mode produces no result
								// handling.
								switch (mShareMode) {
								case SHARE_NORMAL: {
									String latitude = "";
									String picFilePath = dynamicItem
											.getLargePicFilePath();
									String address = "";
									// Coordinates are sent as a JSON map with "longitude" and
									// "latitude" keys, together with the saved address, only when
									// both values are positive; otherwise both strings stay empty.
									if (dynamicItem.getLatitude() > 0
											&& dynamicItem.getLongitude() > 0) {
										Map<String, Double> map = new HashMap<String, Double>();
										map.put("longitude",
												dynamicItem.getLongitude());
										map.put("latitude",
												dynamicItem.getLatitude());
										GsonUtil util = new GsonUtil();
										latitude = util.toJson(map);
										address = mLastAddressString;
									}
									String sayingStr = dynamicItem
											.getDynamicText();
									result = httpConn.publishNews(sayingStr,
											picFilePath, latitude, address);

									break;
								}
								case SHARE_FOR_SAYING:
									result = httpConn.pubMood(dynamicItem
											.getDynamicText());
									break;
								case SHARE_FOR_CAPTURE: {
									String filePath = dynamicItem
											.getLargePicFilePath();
									String desc = dynamicItem.getDynamicText();
									File file = new File(filePath);
									if (file.exists()) {
										// Files over 2 MiB (2097152 bytes) are recompressed with
										// factor 4 and files over 1 MiB with factor 2, overwriting
										// the original at quality 90. For example, a 1.5 MiB file
										// uses factor 2.
										final long maxSize = 2097152L;
										final long difSize = 1048576L;
										if (file.length() > maxSize) {
											UtilFuncs.saveBitmapToFile(
													UtilFuncs.compression(
															file, 4),
													filePath, 90);
										} else if (file.length() > difSize) {
											UtilFuncs.saveBitmapToFile(
													UtilFuncs.compression(
															file, 2),
													filePath, 90);
										}
										// If the file is missing, result stays "" and is still
										// passed to onPostResult.
										result = httpConn.uploadPicToAlbum(
												filePath, desc, mAlbumID);
									}
								}
									break;

								default: {
									CwLog.e(new Exception("unkown share mode!"));
									return;
								}
								}
								onPostResult(result);
								CwLog.d(isLog, LOGTAG, "publish result="
										+ result);
							}
						}
					};
					if (mCwFacade != null) {
						try {
							mCwFacade.addHttpEvent(httpEvent);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					/**
					 * after this action, close this screen after a short delay.
					 */
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						    finish();
						}
					}, 1000);
				}
			}
		};
		mProcessor.addEvent(event);
	}

	/**
	 * Opens the temp picture in an external viewer when a path is set and the file exists.
	 */
	private void onClickThumbPicIv() {
		try {
			if (!"".equals(mTempPicPath)) {
				File file = new File(mTempPicPath);
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mBMapManager != null) {
				mBMapManager.getLocationManager().removeUpdates(
						mLocationListener);
				mBMapManager.stop();
			}
			BitmapDrawable bitmapDrawable = (BitmapDrawable) mThumbPicIv
					.getDrawable();
			if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
				bitmapDrawable.getBitmap().recycle();
			}
			if (mProcessor != null) {
				mProcessor.destroy();
			}
			if (mResourceManager != null) {
				mResourceManager.recycleAll();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}	

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		fillAvatarIv();
		if (mIsFirstTimeOpen && mShareMode == SHARE_FOR_CAPTURE) {
			mIsFirstTimeOpen = false;
			if (mGotoCapture) {
				startCaptureImage();
			} else {
				startChoosePicFromAlbum();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Request codes 3001 and 3002 tell camera results from gallery results in onActivityResult.
	 */
	private static final int ADD_SHARE_REQUEST_FOR_CAPTURE = 3001;
	private static final int ADD_SHARE_REQUEST_FOR_ALBUM = ADD_SHARE_REQUEST_FOR_CAPTURE + 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		CwLog.d(isLog, LOGTAG, "[onActivityResult]" + "[requestCode="
				+ requestCode + "]" + "[resultCode=" + resultCode + "]");
		switch (requestCode) {
		case ADD_SHARE_REQUEST_FOR_CAPTURE:
			onResultFromCapture(requestCode, resultCode, data);
			break;
		case ADD_SHARE_REQUEST_FOR_ALBUM:
			onResultFromChoosePic(requestCode, resultCode, data);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs only when the picker returned an Intent. Decoding happens on mProcessor in two passes
	 * over the content URI, and the scaled bitmap is re-saved to a fresh temp path before being
	 * shown.
	 */
	private void onResultFromChoosePic(int requestCode, int resultCode,
			final Intent data) {
		if (requestCode == ADD_SHARE_REQUEST_FOR_ALBUM && data != null) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					ContentResolver resolver = HomeAddShareActivity.this
							.getContentResolver();
					Uri uri = data.getData();
					CwLog.d(isLog, LOGTAG,
							"[onResultFromChoosePic::Event::process]" + "[uri="
									+ uri.toString() + "]");
					Bitmap bitmap = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					InputStream inputStream = null;
					InputStream secondStream = null;
					try {
						// The first pass reads only the image size; the stream is used up, so a
						// second stream is opened for the real decode.
						inputStream = resolver.openInputStream(uri);
						final int MAX_HEIGHT = 400;
						options.outHeight = MAX_HEIGHT;
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(inputStream, null, options);
						options.inJustDecodeBounds = false;
						int height = options.outHeight;
						int w = 1;
						// Sample size is the integer ratio to 400 px height: a 1000 px image gives
						// 2, a 1199 px image gives 2, and under 400 gives 1.
						if (height < MAX_HEIGHT) {
							w = 1;
						} else {
							w = height / MAX_HEIGHT;
						}
						options = new BitmapFactory.Options();
						options.inSampleSize = w;
						secondStream = resolver.openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(
								secondStream, null, options);
						initTempPicPath();
						boolean result = UtilFuncs.saveBitmapToFile(bitmap,
								mTempPicPath, 90);
						if (result) {
							// The bitmap goes to MyHandler so the ImageView is changed on the main
							// thread.
							Message msg = mHandler.obtainMessage();
							msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
							msg.obj = bitmap;
							msg.sendToTarget();
						} else {
							CwLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" +mTempPicPath));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						UtilFuncs.closeQuietly(inputStream);
						UtilFuncs.closeQuietly(secondStream);
					}
				}
			};
			mProcessor.addEvent(event);
		}
	}

	/**
	 * A millisecond timestamp in the name gives each capture or pick its own file in the local
	 * album folder.
	 */
	private void initTempPicPath() {
		mTempPicPath = SystemInfos.getInstance().getmLocalAlbumImages()
				+ "/add_share_tmp_pic_" + System.currentTimeMillis() + ".png";
	}

	/**
	 * On RESULT_OK the photo the camera wrote to mTempPicPath is downsampled and saved back over
	 * the same file, then shown as the thumbnail.
	 */
	private void onResultFromCapture(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_SHARE_REQUEST_FOR_CAPTURE) {
			// if start capture anctivity for result return OK, do some thing
			// actions
			if (resultCode == RESULT_OK) {
				IEvent captureEvent = new IEvent() {
					@Override
					public void process() {
						File file = new File(mTempPicPath);
						if (file.exists()) {
							/*压缩图片*/
							final long maxSize = 131072L;
							long size = file.length();
							// Scale is floor(sqrt(size / 128 KiB)) + 1 with integer division, e.g.
							// 500000 bytes gives 500000/131072=3, sqrt 1.73, so scale 2; files up
							// to 131072 bytes keep scale 1.
							int scaleSize = 1;
							if (size > maxSize) {
								scaleSize = (int) Math.sqrt(size / maxSize) + 1;
							}
							Bitmap bitmap = mResourceManager
									.getBitmapByFile(file,scaleSize);
							boolean result = UtilFuncs.saveBitmapToFile(bitmap,
									mTempPicPath, 90);
							if (result) {
								File scaleFile = new File(mTempPicPath);
								
								CwLog.d(isLog,LOGTAG,"源文件大小："+size/1024+"K,压缩比："+scaleSize+",压缩后大小："+scaleFile.length()/1024+"K");
								Message msg = mHandler.obtainMessage();
								msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
								msg.obj = bitmap;
								msg.sendToTarget();
							} else {
								CwLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" +mTempPicPath));
							}
						}
					}
				};
				mProcessor.addEvent(captureEvent);
			} else {//如果是从专辑进来的，点击拍照又取消的，则退出
				if(mShareMode  == SHARE_FOR_CAPTURE){
					finish();
				}
			}
		}
	}

	/**
	 * Creates a new empty file at a fresh temp path and passes its URI as the camera's output, so
	 * the full image lands where onResultFromCapture reads it.
	 */
	private void startCaptureImage() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			initTempPicPath();
			File photo = new File(mTempPicPath);
			if (photo.exists()) {
				photo.delete();
			}
			photo.createNewFile();
			Uri uri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_CAPTURE);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Opens any app that can return an image; the result comes back under
	 * ADD_SHARE_REQUEST_FOR_ALBUM.
	 */
	private void startChoosePicFromAlbum() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_ALBUM);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Receives reverse geocode and POI search results from AddShareLocationListener and applies
	 * them to the shared fields and views.
	 */
	private MapCallBack mMapCallBack = new MapCallBack() {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (result == null) {
				CwLog.d(isLog, LOGTAG, "onGetAddrResult:: result is null, "
						+ "iError = " + iError);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The address is shown right away, while the nearby list is filled on the
						// UI thread.
						fillPoiResult(result.poiList);
						if (mLocationListAdapter != null) {
							mLocationListAdapter.notifyDataSetChanged();
						}
					}
				});
				// The strip gets the resolved address and the spinner is hidden; mHasGetAddress
				// lets later startMapService calls restore this address.
				String addr = (result.strAddr);
				setLocationAddrTv(addr);
				mLoadingLocationProgressBar.setVisibility(View.GONE);
				mLocationArea.setVisibility(View.VISIBLE);
				mHasGetAddress = true;
				/**
				 * stop if get information
				 */
				stopMapService(false);
			}
		}

		@Override
		public void onGetPoiResult(final MKPoiResult result, int type,
				int iError) {
			// The list is filled here and only the adapter refresh is posted; a null result leaves
			// the old list as it is.
			if (result != null) {
				fillPoiResult(result.getAllPoi());
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				     mResultListHeaderView.setVisibility(View.GONE);
					mLocationListAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Narrow callback used so the search listener only forwards the two result types this screen
	 * uses.
	 */
	interface MapCallBack {
		public void onGetAddrResult(MKAddrInfo result, int iError);

		public void onGetPoiResult(final MKPoiResult result, int type,
				int iError);
	}

	/**
	 * Forwards address and POI results to the given MapCallBack and ignores all route and bus
	 * results.
	 */
	class AddShareLocationListener implements MKSearchListener {

		private MapCallBack mMapCallBack;

		AddShareLocationListener(MapCallBack callBack) {
			mMapCallBack = callBack;
		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			if (mMapCallBack != null) {
				mMapCallBack.onGetAddrResult(result, iError);
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
			if (mMapCallBack != null) {
				mMapCallBack.onGetPoiResult(result, type, iError);
			}
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		}
	}

	/**
	 * Every location fix goes to updateLocation, which starts a reverse geocode for it.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}
	};

	/**
	 * One row of the POI list; coordinates are the E6 integers from the POI's point.
	 */
	private class PoiResultItem {
		private String mPoiName;
		private String mPoiAddr;
		private int mPoiType;
		private long mLantitude;
		private long mLongitude;

		public PoiResultItem(int type, String name, String address,
				long lantitude, long longitude) {
			mPoiType = type;
			mPoiName = name;
			mPoiAddr = address;
			mLantitude = lantitude;
			mLongitude = longitude;
		}
	}

	/**
	 * Closes the popup only if it is showing, and clears the query so the next opening starts
	 * empty.
	 */
	private void dissmisSearchPoiWindow() {
		if (mSearchPoiPopupWindow != null && mSearchPoiPopupWindow.isShowing()) {
			mSearchPoiPopupWindow.dismiss();
			stopMapService(false);
			mSearchPoiEt.setText("");
		}
	}

	/**
	 * Builds the popup and its list adapter on first use and reuses them afterwards. Each opening
	 * shows it full screen over the root view and starts the map service without adding a location
	 * listener.
	 */
	private void showSearchPoiWindow() {
		if (mSearchPoiPopupWindow == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View rootView = layoutInflater.inflate(
					R.layout.home_new_share_search_poi, null);
			mResultListHeaderView = rootView.findViewById(R.id.add_share_search_poi_searching);
			mSearchPoiEt = (EditText) rootView
					.findViewById(R.id.add_share_search_poi_et);
			mSearchPoiEt.setSelectAllOnFocus(true);
			mSearchPoiBtnTv = (TextView) rootView
					.findViewById(R.id.add_share_search_poi_btn);
			mSearchPoiBtnTv.setOnClickListener(mSearchPoiClickListener);
			View backBtnTextView = rootView
					.findViewById(R.id.add_share_search_poi_back_btn);
			backBtnTextView.setOnClickListener(mSearchPoiClickListener);
			mSearchPoiResultListView = (ListView) rootView
					.findViewById(R.id.add_share_search_poi_listview);
			mResultListHeaderView.setVisibility(View.GONE);
			if (mPoiResultList == null) {
				mPoiResultList = new ArrayList<HomeAddShareActivity.PoiResultItem>();
			}
			if (mLocationListAdapter == null) {
				mLocationListAdapter = new LocationListAdapter();
			}
			mSearchPoiResultListView.setAdapter(mLocationListAdapter);
			mSearchPoiPopupWindow = new PopupWindow(rootView,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mSearchPoiPopupWindow.setFocusable(true);
			mSearchPoiPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The back key closes the popup and is consumed; other keys pass through.
			rootView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					boolean isConsumed = false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (mSearchPoiPopupWindow != null
								&& mSearchPoiPopupWindow.isShowing()) {
							mSearchPoiPopupWindow.dismiss();
							isConsumed = true;
						}
						break;
					default:
						break;
					}
					return isConsumed;
				}
			});
		}
		if (!mSearchPoiPopupWindow.isShowing()) {
			mSearchPoiPopupWindow.setAnimationStyle(R.style.PopupAnimation);
			mSearchPoiEt.requestFocus();
			mSearchPoiPopupWindow.update();
			mSearchPoiPopupWindow.showAtLocation(mRootViewGroup,
					Gravity.FILL,
					0, 0);
			// Results left from an earlier search are shown again.
			if (mPoiResultList.size() > 0) {
				mLocationListAdapter.notifyDataSetChanged();
			}
			startMapService(false);
		}
	}

	/**
	 * Runs on the main looper. It swaps in the new thumbnail, recycling the previous bitmap first.
	 */
	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_UPDATE_THUMB_PIC_IV: {
				Bitmap bitmap = (Bitmap) msg.obj;
				BitmapDrawable bitmapDrawable = (BitmapDrawable) mThumbPicIv
						.getDrawable();
				/**
				 * recycle the old thumbnail bitmap
				 */
				if (bitmapDrawable != null && !bitmapDrawable.getBitmap().isRecycled()) {
					bitmapDrawable.getBitmap().recycle();
				}
				if (bitmap != null) {
					mThumbPicIv.setImageBitmap(bitmap);
					mThumbPicIv.invalidate();
					mThumbPicIv.setVisibility(View.VISIBLE);
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Shows mPoiResultList rows. It relies on callers calling notifyDataSetChanged after each
	 * change to the list.
	 */
	class LocationListAdapter extends BaseAdapter{
		
		LayoutInflater mInflater  = LayoutInflater.from(HomeAddShareActivity.this);
		
		public LocationListAdapter() {
			
		}
		
		@Override
		public int getCount() {
			return mPoiResultList != null ? mPoiResultList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mPoiResultList != null ? mPoiResultList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView with a Holder tag, so a row's views are looked up only when the row
		 * is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			Holder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_poi_result_list_item,null);
				holder = new Holder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.search_poi_result_list_item_place_iv);
				holder.placeNameTv = (TextView) convertView
						.findViewById(R.id.search_poi_result_item_place_name);
				holder.placeAddrTv = (TextView) convertView
						.findViewById(R.id.search_poi_result_item_place_addr);
				holder.rootViewGroup = (ViewGroup) convertView
						.findViewById(R.id.search_poi_result_item_root);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The size check keeps a row from reading past a list that shrank before the adapter
			// was notified.
			if (mPoiResultList != null && mPoiResultList.size() > position) {
				final PoiResultItem item = mPoiResultList.get(position);
				if (item != null) {
					holder.placeNameTv.setText(item.mPoiName);
					holder.placeAddrTv.setText(item.mPoiAddr);
					switch (item.mPoiType) {
					// bus types
					case 1:
					case 2:
						holder.imageView
								.setBackgroundResource(R.drawable.bus_station);
						break;
					// subway types
					case 3:
					case 4:
						holder.imageView
								.setBackgroundResource(R.drawable.railway);
						break;
					default:
						holder.imageView
								.setBackgroundResource(R.drawable.normal_location);
						break;
					}
					// Tapping a row writes the place name, not its address, into the text and
					// strip, then closes the popup.
					holder.rootViewGroup
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String addr = item.mPoiName;
							setLocationAddrTv(addr);
							dissmisSearchPoiWindow();
						}
					});
				}
			}
			return convertView;
		}
		class Holder {
			ImageView imageView;
			TextView placeNameTv;
			TextView placeAddrTv;
			ViewGroup rootViewGroup;
		};
		
	}

}
