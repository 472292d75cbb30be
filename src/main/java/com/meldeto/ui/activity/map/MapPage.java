/*
 * Shows a map with one marker for the user's own position and one for the partner's, and in online
 * mode trades live positions through a bound background service. Started with coordinate extras,
 * it runs offline: it hides the request controls, skips binding, and in onStart places a single
 * marker built from those extras. Otherwise onStart binds the service, and on connection it builds
 * the map view, attaches a message listener to the chat adapter, reads the cached own fix and
 * sends a location request. Own fixes from the location listener and partner fixes from incoming
 * LOCATION messages both go through updateOverlay and updateDistanceTextView on the UI thread.
 * Partner coordinates and a timestamp are saved in LocalData so a later visit can show an aged
 * marker, and the reverse-geocoded partner address becomes mPoi, which finish returns as the
 * result.
 */
package com.meldeto.ui.activity.map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.meldeto.CwApplication;
import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.activity.AvatarCallBack;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.AvatarUtil;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

public class MapPage extends MapActivity {

	private static String LOGTAG = "[MapPage]";
	private boolean isLog = true;

	// Toast的不同参数
	private final String IS_IN_PROGRESS = "in_progress";
	/**
	 * Local showToast key used when the partner's point is not known yet; showToast also receives
	 * raw command strings taken from incoming location messages.
	 */
	private final String LOCATION_WAIT = "location_wait";
	public static final int FIRST_LOCATION = 1002;
	public static final int ROUTE_SEARCH_RESULT = 1003;

	// UI组件
	private RelativeLayout mBottomRelativeLayout;

	private ImageView mCancelBtn;
	private ImageButton mRequestLocationBtn;
	private TextView mMyLocationBtn;
	private TextView mHerLocationBtn;
	private ImageButton mZoomInBtn;
	private ImageButton mZoomOutBtn;

	private LocationMessageListener mMessageListener = null;
	private ServiceConnection mServiceConn;

	/**
	 * Gets its explicit component only in online mode in onCreate; onStart binds with it.
	 */
	private Intent SERVICE_INTENT = new Intent();

	private ICwFacade mCwFacade;
	private IChatAdapter mChat;

	/**
	 * Bound to the main looper so runnables posted from service and listener callbacks touch views
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private MapView mMapView;
	/**
	 * Every fix goes to setMyLocation; the listener is registered in onResume and removed in
	 * onPause and onDestroy, all three only in online mode.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setMyLocation(location);
		}
	};
	private MKLocationManager mLocationManager;
	private MapController mMapController;
	private View mMyPopView;
	private View mTaPopView;
	private ImageView mHeartBeatImage;// 心心
	/**
	 * Current marker overlays; updateOverlay removes and rebuilds them on each call.
	 */
	private Overlays mMyOverlays;
	private Overlays mTaOverlays;
	private EventProcessor mProcessor;
	private AnimationDrawable mHeartAnimation = null;

	/**
	 * Applied when the map view is built and again on the first own fix.
	 */
	private final static int ZOOM_LEVEL = 16;
	/**
	 * Own position in microdegrees, degrees times 1E6 cast to int, so 30.5 becomes 30500000.
	 */
	private GeoPoint mGeoPoint = null;
	/**
	 * Stays null until a partner fix arrives; while null the partner button shows the wait text
	 * instead of centring.
	 */
	private GeoPoint mHerGeoPoint = null;
	// //Bitmaps
	private Drawable myMarker;
	private Drawable herMarker;
	private Bitmap mMyAvatar;// 左右气泡中的头像
	private Bitmap mHerAvatar;// 左右气泡中的头像
	private ResourceManager mResourceManager;// The resource manager (for
												// keeping track of our bitmaps)

	private TextView mToastTV;
	private RelativeLayout mToastLayout;
	/**
	 * mLatitude, mLongitude and mDescription are filled only from intent extras in offline mode
	 * and read by initOverlay.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mDescription = "";
	/**
	 * Makes only the first own point in updateOverlay reset the zoom and centre the map.
	 */
	private boolean mIsFirstFix = true;
	private boolean mIsOfflineMode;// 是否是离线模式
	/**
	 * Filled only from a reverse-geocoded address while mIsInLocation is true; finish hands it
	 * back when it is non-empty.
	 */
	private String mPoi = "";// poi
	/**
	 * Once a partner coordinate has arrived, LOCATION_UNRECEIVED messages no longer trigger the
	 * retry.
	 */
	private boolean mHasGetTaPosition = false;
	/**
	 * Caps the automatic re-request after LOCATION_UNRECEIVED at one per activity instance.
	 */
	private int mRequireTimes = 0;

	private boolean mIsBinded;
	private boolean mIsUpdatingOverlay = false; // 在 updateOverlay中防止进入多次
	private boolean mIsHeartBeating = false;
	private boolean mHasSendStart = false;// 发送请求定位指令

	/**
	 * In offline mode chooses whether the extras become the own marker or the partner marker.
	 */
	private boolean mIsMyLocation = false;
	/**
	 * While true, own fixes are sent to the partner and reverse-geocoded addresses are kept; set
	 * by the start_location extra or a permit command, cleared by stop.
	 */
	private boolean mIsInLocation = false;
	/**
	 * Last own coordinates passed on; setMyLocation compares against them to skip unchanged fixes,
	 * and a zero longitude means no fix yet when a permit arrives.
	 */
	private double mMyLastLongitude;
	private double mMyLastLatitude;
	
	/**
	 * Last partner coordinates applied; an identical repeat message skips the redraw.
	 */
	private double mTaLatesLong;
	private double mTaLatesLant;

	private ViewGroup mTitleBarGroup;

	/**
	 * Intent extra keys for offline mode; the presence of LONGITUDE alone selects it.
	 */
	public static final String IS_MY_LOCATION = "is_my_location";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DESCRIPTION = "description";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_screen_map_page);
			CwApplication app = (CwApplication) this.getApplication();

			// The map manager lives on the application object and is created and initialised only
			// once; later pages reuse it and only call start.
			if (app.mBMapMan == null) {
				app.mBMapMan = new BMapManager(this.getApplication());
				app.mBMapMan.init(getResources().getString(R.string.maps_api_key),
						null);
			}
			app.mBMapMan.start();
			// 如果使用地图SDK，请初始化地图Activity
			super.initMapActivity(app.mBMapMan);

			mLocationManager = app.mBMapMan.getLocationManager();

			if (mLocationManager != null) {
				mLocationManager.enableProvider(1);
				mLocationManager.enableProvider(0);
			}
			mResourceManager = new ResourceManager(this.getResources());
			// init must run before initTheme, which colours the title bar view that init looks up.
			init();
			initTheme();
			// With start_location present, own fixes are sent from the very first one instead of
			// waiting for a permit.
			if (getIntent().hasExtra("start_location")) {
				mIsInLocation = true;
			}

			if (getIntent().hasExtra(LONGITUDE)) {

				// Missing extras fall back to 0 for coordinates and false for the marker choice.
				mIsOfflineMode = true;
				mLongitude = getIntent().getDoubleExtra(LONGITUDE, 0);
				mLatitude = getIntent().getDoubleExtra(LATITUDE, 0);
				mIsMyLocation = getIntent().getBooleanExtra(IS_MY_LOCATION, false);
				mDescription = getIntent().getStringExtra(DESCRIPTION);
				// 隐藏
				mBottomRelativeLayout.setVisibility(View.INVISIBLE);
				mRequestLocationBtn.setVisibility(View.INVISIBLE);

			} else {
				// Binding is left to onStart; mIsBinded false lets it bind once.
				mIsBinded = false;
				SERVICE_INTENT.setComponent(new ComponentName(
						"com.meldeto", "com.meldeto.CwService"));
				mServiceConn = new CwServiceConnection();
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Colours the title bar from the theme; any failure is only logged, leaving the layout
	 * default.
	 */
	private void initTheme() {
		try {
			int themeResourcId = ThemeResource.geThemeResource(this)
					.getTitleBarColorId();
			int bgColor = this.getResources().getColor(themeResourcId);
			mTitleBarGroup.setBackgroundColor(bgColor);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	void init() {
		try {

			mCancelBtn = (ImageView) this.findViewById(R.id.map_cancel);
			mRequestLocationBtn = (ImageButton) this
					.findViewById(R.id.map_request_location);
			mMyLocationBtn = (TextView) this.findViewById(R.id.my_location_btn);
			mHerLocationBtn = (TextView) this.findViewById(R.id.her_location_btn);
			mZoomInBtn = (ImageButton) this.findViewById(R.id.map_zoom_in_btn);
			mZoomOutBtn = (ImageButton) this.findViewById(R.id.map_zoom_out_btn);
			mBottomRelativeLayout = (RelativeLayout) this
					.findViewById(R.id.relativelayout_location_btn);
			mToastTV = (TextView) this.findViewById(R.id.location_toast);
			mToastLayout = (RelativeLayout) this
					.findViewById(R.id.location_toast_layout);
			mTitleBarGroup = (ViewGroup) this.findViewById(R.id.map_titlebar);
			mCancelBtn.setOnClickListener(mBtnClickListener);
			mRequestLocationBtn.setOnClickListener(mBtnClickListener);
			mHerLocationBtn.setOnClickListener(mBtnClickListener);
			mMyLocationBtn.setOnClickListener(mBtnClickListener);
			mZoomInBtn.setOnClickListener(mBtnClickListener);
			mZoomOutBtn.setOnClickListener(mBtnClickListener);

			// The own and partner marker drawables and button backgrounds swap on isMeBoy, so the
			// two sides always get opposite images.
			if (SystemInfos.getInstance().isMeBoy()) {
				myMarker = getResources().getDrawable(R.drawable.location_his);
				herMarker = getResources().getDrawable(R.drawable.location_her);
				mMyLocationBtn
						.setBackgroundResource(R.drawable.map_boy_my_location_btn);
				mHerLocationBtn
						.setBackgroundResource(R.drawable.map_girl_ta_location_btn);
			} else {
				myMarker = getResources().getDrawable(R.drawable.location_her);
				herMarker = getResources().getDrawable(R.drawable.location_his);
				mMyLocationBtn
						.setBackgroundResource(R.drawable.map_girl_my_location_btn);
				mHerLocationBtn
						.setBackgroundResource(R.drawable.map_boy_ta_location_btn);
			}

			mHeartBeatImage = (ImageView) this.findViewById(R.id.map_heart_beat_imageview);

			// The image view's drawable must be an AnimationDrawable, otherwise the cast throws
			// and the avatars and event processor below are never set.
			mHeartAnimation = (AnimationDrawable) mHeartBeatImage.getDrawable();

			// true fetches the own avatar and false the partner's; these bitmaps feed every
			// overlay built later.
			mMyAvatar = AvatarUtil.getInstance().getHeadViewBmp(true,
					mResourceManager, mUpdateAvatarCallBack);
			mHerAvatar = AvatarUtil.getInstance().getHeadViewBmp(false,
					mResourceManager, mUpdateAvatarCallBack);

			mProcessor = new EventProcessor("MapPage");
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "init()");
		}
	}

	void initMapView() {
		try {
			CwLog.d(isLog, LOGTAG, "[initMapView]");

			// The null check makes this idempotent; initOther and updateOverlay both call it.
			if (mMapView == null) {
				mMapView = (MapView) findViewById(R.id.mapview);
				mMapController = mMapView.getController();

				// 我所在位置的泡泡
				mMyPopView = getLayoutInflater().inflate(R.layout.overlay_pop, null);
				// Both pop views come from one layout, are attached once with no map point and
				// start hidden; each Overlays instance receives one of them.
				mTaPopView = getLayoutInflater().inflate(R.layout.overlay_pop, null);

				mMapView.setSatellite(false);
				mMapView.setTraffic(false);

				mMapView.addView(mMyPopView, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, null,
						MapView.LayoutParams.BOTTOM_CENTER));
				mMyPopView.setVisibility(View.GONE);

				mMapView.addView(mTaPopView, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, null,
						MapView.LayoutParams.BOTTOM_CENTER));
				mTaPopView.setVisibility(View.GONE);

				mMapController.setZoom(ZOOM_LEVEL);
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "initMapView");
		}
	}

	View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {// 防止连续点击
				// Taps that isFastDoubleClick reports as too quick are dropped entirely.
				if (!UtilFuncs.isFastDoubleClick()) {
					switch (v.getId()) {
						case R.id.map_cancel :
							MapPage.this.finish();
							break;

						case R.id.map_request_location :// 请求定位
							// mHasSendStart is set so finish may return the POI.
							requestLocation();
							mHasSendStart = true;
							break;
						case R.id.my_location_btn :// 我在哪里
							// With a known own point, centre on it; otherwise reread the cached
							// fix, which draws the marker through setMyLocation.
							if (mGeoPoint != null) {
								if (mMyPopView != null) {
									mMyPopView.bringToFront();
								}
								mMapController.animateTo(mGeoPoint);

							} else {
								enableMyLocation();// 开启监听自身位置
							}
							break;

						case R.id.her_location_btn :// 她在哪里
							if (mHerGeoPoint != null) {
								if (mTaPopView != null) {
									mTaPopView.bringToFront();
								}
								mMapController.animateTo(mHerGeoPoint);
							} else {
								showToast(LOCATION_WAIT);
							}
							break;

						case R.id.map_zoom_in_btn :// 放大
							mMapController.zoomIn();
							break;

						case R.id.map_zoom_out_btn :// 缩小
							mMapController.zoomOut();
							break;

						default :
							break;
					}

				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	};

	private void requestLocation() {// 定位请求

		try {
			// The body runs only when the facade calls it with an XMPP connection, and reads
			// mChat, which initChat sets.
			IXmppEvent event = new IXmppEvent.Stub() {
				@Override
				public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {// 相当于runOn提交事件
					try {
						// Partner not sharing yet: send a start command through
						// SendLocationCommandTask.
						if (mChat.isInLocationProgress() == false) {
							mHasSendStart = true;
							startLocation(); // 发送定位请求
							showToast("start");
						} else {
							// 对方已开启定位，直接定位到对方
							showToast(IS_IN_PROGRESS);
							// Partner already sharing: reuse the adapter's last partner
							// coordinates and save them with a timestamp under the same keys the
							// message listener writes.
							double latitude = mChat.getHerLastLatitude();
							double longitude = mChat.getHerLastLongitude();
							LocalData.getInstance().putString(
									"ta_last_latitude",
									String.valueOf(latitude));
							LocalData.getInstance().putString(
									"ta_last_longitudet",
									String.valueOf(longitude));
							LocalData.getInstance().putString(
									"lastLocationUpdateTime",
									String.valueOf(System.currentTimeMillis()));
							// A latitude of 0 is taken as no known position, so no marker is
							// drawn.
							if (latitude != 0) {
								mHerGeoPoint = new GeoPoint((int) (latitude * 1E6),
										(int) (longitude * 1E6));
								if (mMapView != null) {
									mMapView.post(new Runnable() {
										@Override
										public void run() {
											updateOverlay();
											updateDistanceTextView();
										}
									});
								}
							}
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			};

			// The push alert built from the user's nickname is queued right after the request
			// event.
			mCwFacade.addXmppEvent(event);
			sendIosPush("\u6709\u4e00\u6761\u6765\u81ea" + SystemInfos.getInstance().getMyNickName()
					+ "\u7684\u5b9a\u4f4d\u8bf7\u6c42");

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void sendIosPush(final String alert) {
		try {
			// IOSPush is called only when the facade supplies a non-null HTTP connection; its
			// failures are just logged.
			IHttpEvent httpEvent = new IHttpEvent.Stub() {
				@Override
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
					if (httpConn != null) {
						try {
							httpConn.IOSPush(alert);
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				}
			};
			try {
				mCwFacade.addHttpEvent(httpEvent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "sendCwMessage");
		}
	}

	public void enableMyLocation() {
		CwLog.d(isLog, LOGTAG, "[enableMyLocation()]");
		try {

			Location lastLocation = mLocationManager.getLocationInfo();
			if (lastLocation != null) {
				// Zeroing the last coordinates forces the cached fix past setMyLocation's change
				// check even if it equals the previous one; a null cached fix changes nothing.
				mMyLastLongitude = 0;
				mMyLastLatitude = 0;
				setMyLocation(lastLocation);
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "enableMyLocation");
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	// //Lifecycle methods

	@Override
	public void onStart() {
		super.onStart();
		CwLog.d(isLog, LOGTAG, "[onStart]" + this.toString());

		// 绑定服务
		try {
			// Online mode binds once per start; offline mode calls initOther on each start, which
			// adds the extras' marker to the map.
			if (!mIsOfflineMode) {
				if (mServiceConn != null && mIsBinded == false) {

					mIsBinded = bindService(SERVICE_INTENT, mServiceConn,
							Context.BIND_AUTO_CREATE);
					if (!mIsBinded) {
						CwLog.e(isLog, LOGTAG, "bind Service failed!");
					}
				}
			} else {
				initOther();
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CwLog.d(isLog, LOGTAG, "[onPause]" + this.toString());
		try {
			// Stops own fixes while hidden; offline mode never registered the listener.
			if (!mIsOfflineMode) {
				((CwApplication) this.getApplication()).mBMapMan.getLocationManager()
						.removeUpdates(mLocationListener);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		CwApplication app;
		try {
			app = (CwApplication) this.getApplication();

			if (!mIsOfflineMode) {
				// The listener is registered before super.onResume; the map manager is restarted
				// in both modes.
				app.mBMapMan.getLocationManager().requestLocationUpdates(
						mLocationListener);
			}
			app.mBMapMan.start();
		} catch (Exception e) {
			CwLog.e(e);
		}
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onStop() {
		try {
			CwLog.d(isLog, LOGTAG, "Map:onStop");
			// 结束分享地图后，发送停止共享消息
			super.onStop();
			if (!mIsOfflineMode) {
				// Tells the partner sharing stopped, then detaches the listener and clears chat,
				// listener and facade so the next bind builds them afresh.
				IXmppEvent event = new IXmppEvent.Stub() {
					@Override
					public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
						try {
							xmppConn.getChatAdapter().sendLocationCommand(false, false);

							if (mChat != null) {
								mChat.removeMessageListener(mMessageListener);
							}
							mChat = null;
							mMessageListener = null;
							mCwFacade = null;
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				};

				// Without a facade no stop command can be sent; only the unbind below happens.
				if (mCwFacade != null) {
					mCwFacade.addXmppEvent(event);
				} else {
					CwLog.d(isLog, LOGTAG, "map.onstop: mCwFacade == null");
				}
				// Unbinding here lets onStart bind again, so onServiceConnected sets up the chat
				// listener and request once more.
				if (mServiceConn != null && mIsBinded == true) {
					unbindService(mServiceConn);
					mIsBinded = false;
				}
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "onStop");
		}
	}

	@Override
	public void onDestroy() {
		try {
			CwLog.d(isLog, LOGTAG, "destroy()");
			super.onDestroy();
			// Clearing the last coordinates means the next instance's first fixes are never taken
			// as unchanged.
			mTaLatesLong = 0;
			mTaLatesLant = 0;
			mMyLastLongitude = 0;
			mMyLastLatitude = 0;
			mMapView = null;
			if (mProcessor != null) {
				mProcessor.destroy();
			}
			if (mResourceManager != null) {
				// Frees the bitmaps tracked by the resource manager, including the avatars used in
				// the bubbles.
				mResourceManager.recycleAll();
			}
			CwLog.d(isLog, LOGTAG, "[onDestroy]" + this.toString());
			if (!mIsOfflineMode) {
				if (mServiceConn != null && mIsBinded == true) {
					unbindService(mServiceConn);
					mIsBinded = false;
				}
				CwApplication app;
				app = (CwApplication) this.getApplication();
				// Online mode also drops the location listener and stops the shared map manager.
				app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
				app.mBMapMan.stop();
			}

			mServiceConn = null;
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "onDestroy");
		}
	}

	private void initChat() {
		try {
			if (mCwFacade != null) {
				// Fetches the chat adapter from the connection and attaches mMessageListener,
				// which initOther creates before calling this.
				IXmppEvent event = new IXmppEvent.Stub() {
					@Override
					public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
						mChat = xmppConn.getChatAdapter();
						if (mChat != null) {
							mChat.addMessageListener(mMessageListener);
						}
					}
				};

				mCwFacade.addXmppEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void initOther() {
		try {
			initMapView();
			if (!mIsOfflineMode) {
				if (mCwFacade != null) {
					// The listener is kept across rebinds; after onStop sets it to null a new one
					// is made here.
					if (mMessageListener == null) {
						mMessageListener = new LocationMessageListener();
					}

					initChat();
					// 开启自身监听
					enableMyLocation();
				}
			} else {
				initOverlay();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Offline only: draws one marker with the description from the extras and centres on it;
	 * mMapView must exist, which initOther ensures by calling initMapView first.
	 */
	private void initOverlay() {
		try {
			if (mIsMyLocation) {
				mGeoPoint = new GeoPoint((int) (mLatitude * 1E6),
						(int) (mLongitude * 1E6));

				mMyOverlays = new Overlays(myMarker, mGeoPoint, this, true,
						mMyPopView, mMyAvatar, mDescription);

				mMapView.getOverlays().add(mMyOverlays);
				mMapController.animateTo(mGeoPoint);

			} else {
				mHerGeoPoint = new GeoPoint((int) (mLatitude * 1E6),
						(int) (mLongitude * 1E6));

				mTaOverlays = new Overlays(herMarker, mHerGeoPoint, this,
						false, mTaPopView, mHerAvatar, mDescription);

				mMapView.getOverlays().add(mTaOverlays);
				mMapController.animateTo(mHerGeoPoint);

			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	// 计算距离是否是1公里
	private void updateDistanceTextView() {

		try {
			// Microdegrees are converted back to degrees, so 30500000 becomes 30.5.
			if (mGeoPoint != null && mHerGeoPoint != null) {
				// 获得我的位置坐标
				double myLatitude = mGeoPoint.getLatitudeE6() * 1e-6;
				double myLongitude = mGeoPoint.getLongitudeE6() * 1e-6;
				// 获得她的位置坐标
				double herLatitude = mHerGeoPoint.getLatitudeE6() * 1e-6;
				double herLongitude = mHerGeoPoint.getLongitudeE6() * 1e-6;
				// 获得两人间的距离 单位米
				final int distance = getDistance(myLatitude, myLongitude,
						herLatitude, herLongitude);
				// Text is posted to the handler because this also runs from binder callbacks.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Over 1000 m the distance shows in kilometres, 2500 becoming 2.5 with
						// map_distance_2; 1000 m or less shows metres with map_distance_3.
						if (distance > 1000) {
							mToastTV.setText(new StringBuilder(MapPage.this
									.getResources().getString(
											R.string.map_distance_1))
									.append(" ").append((float) distance * 1.0f / 1000)
									.append(" ")
									.append(MapPage.this.getResources().getString(
											R.string.map_distance_2))
									.toString());
						} else {
							mToastTV.setText(new StringBuilder(MapPage.this
									.getResources().getString(
											R.string.map_distance_1))
									.append(" ").append(distance).append(" ")
									.append(MapPage.this.getResources().getString(
											R.string.map_distance_3))
									.toString());
						}
						mToastLayout.setVisibility(View.VISIBLE);
					}

				});

				// Below 1000 m the heart animation plays; mIsHeartBeating blocks new runs until
				// the delayed runnable stops it 4000 ms later, and exactly 1000 m shows metres but
				// no heart.
				if (distance < 1000 && mIsHeartBeating == false) {

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mIsHeartBeating = true;
							mHeartBeatImage.setVisibility(View.VISIBLE);
							mHeartAnimation.start();
						}
					});

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHeartAnimation.stop();
							mIsHeartBeating = false;
							mHeartBeatImage.setVisibility(View.GONE);
						}
					}, 4000);
				}
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}

	// //Location support methods

	// 开始实时定位
	public void startLocation() {
		// true asks the partner to start sharing; stopLocation sends false through the same task.
		new SendLocationCommandTask().execute(true);
	}

	// 停止定位
	public void stopLocation() {
		new SendLocationCommandTask().execute(false);
	}

	private void updateOverlay() {
		CwLog.d(isLog, LOGTAG, "[updateOverlay]");
		// Guards against re-entry; the flag is cleared after the try so an exception never leaves
		// it stuck.
		if (mIsUpdatingOverlay == false) {
			try {
				mIsUpdatingOverlay = true;
				/*********** 初始化 OverlayItem **************/
				if (mMapView == null || mMapView.getOverlays() == null) {
					initMapView();
					mMapView.getOverlays().clear();
				} else {
					mMapView.getOverlays().clear();
				}

				// 第一次进入地图界面
				if (this.mGeoPoint != null) {
					if (mMyOverlays != null) {
						mMapView.getOverlays().remove(mMyOverlays);
					}
					mMyOverlays = new Overlays(myMarker, mGeoPoint, this,
							true, mMyPopView, mMyAvatar, "");
					mMapView.getOverlays().add(mMyOverlays);
					// Only the first own point zooms and centres, so later fixes never pull the
					// map away from where the user moved it.
					if (mIsFirstFix) {
						mIsFirstFix = false;
						// 地图缩放等级
						mMapController.setZoom(ZOOM_LEVEL);
						mMapController.animateTo(mGeoPoint);

					}
				}

				if (this.mHerGeoPoint != null) {
					// Each partner update also starts a reverse geocode of the partner point,
					// which fills mPoi later.
					updateLocationPoi();
					if (mTaOverlays != null) {
						mMapView.getOverlays().remove(mTaOverlays);
					}
					mTaOverlays = new Overlays(herMarker, mHerGeoPoint, this,
							false, mTaPopView, mHerAvatar, "");
					mMapView.getOverlays().add(mTaOverlays);
				} else {
					// 第一次进入的时候，判断TA是否发送位置信息,如果发送的话加载离线位置
					long lastLocationUpdateTime = Long.parseLong(LocalData
							.getInstance().getString(
									"lastLocationUpdateTime",
									"0"));
					// No partner point this session: show the saved last position labelled with
					// its age; a saved time of 0 means nothing was ever stored.
					if (lastLocationUpdateTime != 0) {// 证明她有发送位置信息
						// Age in whole minutes; 5400000 ms gives 90, which the else branch shows
						// as 1 hour and 30 minutes.
						long offlineTime = (System.currentTimeMillis() - lastLocationUpdateTime)
								/ (1000 * 60);// 计算离线时间

						String timeTo = "";
						if (offlineTime < 60) {
							timeTo = new StringBuilder(MapPage.this.getResources()
									.getString(R.string.map_old_1))
									.append(" ").append(offlineTime).append(" ")
									.append(MapPage.this.getResources().getString(
											R.string.map_old_2))
									.toString();
						} else {
							int hour = (int) (offlineTime / 60);
							int minute = (int) (offlineTime % 60);
							timeTo = new StringBuilder(MapPage.this.getResources()
									.getString(R.string.map_old_1))
									.append(" ").append(hour).append(" ")
									.append(MapPage.this.getResources().getString(
											R.string.map_old_3))
									.append(" ").append(minute).append(" ")
									.append(MapPage.this.getResources().getString(
											R.string.map_old_2))
									.toString();
						}

						// These keys must match those written by requestLocation and the message
						// listener, and 0 is the default when absent.
						double latitude = Double.parseDouble(LocalData
								.getInstance().getString(
										"ta_last_latitude", "0"));
						double longitude = Double.parseDouble(LocalData
								.getInstance().getString(
										"ta_last_longitudet", "0"));
						GeoPoint gp = new GeoPoint((int) (latitude * 1E6),
								(int) (longitude * 1E6));

						if (mTaOverlays != null) {
							mMapView.getOverlays().remove(mTaOverlays);
						}
						mTaOverlays = new Overlays(herMarker, gp, this,
								false, mTaPopView, mHerAvatar, timeTo);
						mMapView.getOverlays().add(mTaOverlays);
					}
				}
				// postInvalidate lets the map redraw the rebuilt overlays whatever thread this
				// runs on.
				mMapView.postInvalidate();
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "");
			}

			mIsUpdatingOverlay = false;
		}

	}

	private void showToast(final String command) {

		// Commands come either from local calls or straight from incoming location messages; an
		// empty one does nothing.
		if (command.equals("")) {
			return;
		} else {
			if (command.equals(IS_IN_PROGRESS)) {// 定位进行中
				mHandler.post(new Runnable() {
					@Override
					public void run() {

					}
				});
			} else if (command.equals("permit")) { // 定位开启
				// permit means the partner accepted: own fixes are forwarded from now on, and
				// after 1000 ms the last known fix is sent if a longitude was recorded.
				mIsInLocation = true;
				if (mMyLastLongitude != 0) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sendMyLocation(mMyLastLatitude, mMyLastLongitude);
						}
					}, 1000);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}

				});
			} else if (command.equals("deny")) { // 定位被拒绝
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else if (command.equals("start")) { // 定位开始
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else if (command.equals("stop")) { // 定位停止
				// stop ends forwarding of own fixes until the next permit.
				mIsInLocation = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else if (command.equals("unreceived")) {
				// 对方没有接收
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mRequireTimes != 0) {

						}
						// Shows the retry hint and makes the text layout visible.
						mToastTV.setText("\u5982\u679c\u6ca1\u6709\u5b9a\u4f4d\u5230\u5bf9\u65b9\uff0c\u53ef\u4ee5\u70b9\u51fb\u53f3\u4e0a\u89d2\u6309\u94ae\u91cd\u65b0\u5c1d\u8bd5\u5b9a\u4f4d\u5bf9\u65b9");
						mToastLayout.setVisibility(View.VISIBLE);
					}
				});
			} else if (command.equals(LOCATION_WAIT)) {
				// 等待对方的位置
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Changes only the text; the layout's visibility is left as it is.
						mToastTV.setText(getString(R.string.location_wait));
					}
				});
			}
		}
	}

	private void setMyLocation(Location location) {
		if (location != null) {
			try {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				CwLog.d(isLog, LOGTAG, "[setMyLocation][" + latitude + "," + longitude + "]");
				// 位置有变化时才更新
				if (mMyLastLongitude != longitude || mMyLastLatitude != latitude) {
					mMyLastLongitude = longitude;
					mMyLastLatitude = latitude;
					mGeoPoint = new GeoPoint((int) (latitude * 1E6),
							(int) (longitude * 1E6));
					if (mMapView != null) {
						// Posted to the map view so updateOverlay runs on the UI thread.
						mMapView.post(new Runnable() {
							@Override
							public void run() {
								updateOverlay();
								updateDistanceTextView();
							}
						});
					}
					// Own fixes go to the partner only while sharing is active.
					if (mIsInLocation) {
						sendMyLocation(latitude, longitude);
					}
				}
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "[setMyLocation]");
			}
		}
	}

	private MapCallBack mMapCallBack = new MapCallBack() {

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {

		}

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {

			if (result == null) {
				CwLog.d(isLog, LOGTAG, "onGetAddrResult:: result is null, iError = "
						+ iError);
			} else {
				String addr = result.strAddr;
				CwLog.d(true, "MapPage", "POI: " + mPoi);
				// 只有在定位中才更新POI
				if (mIsInLocation) {
					mPoi = addr;
					CwLog.d(true, "MapPage", "POI: " + mPoi);
				}
			}
		}
	};

	public void sendMyLocation(final double latitude, final double longitude) {
		try {
			// With no chat adapter the coordinates are dropped; the event reads mChat again when
			// it runs.
			if (mChat != null) {// 发出经纬度
				IXmppEvent event = new IXmppEvent.Stub() {
					@Override
					public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {

						mChat.sendLocationData(latitude, longitude);
					}
				};
				mCwFacade.addXmppEvent(event);
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 获得两个经纬度之间的距离
	 * 
	 * @param startLati
	 * @param startLong
	 * @param endLati
	 * @param endLong
	 * @return 米
	 */
	public static int getDistance(double startLati, double startLong,
			double endLati, double endLong) {
		// Location.distanceBetween writes the metres into results[0], and the cast truncates, so
		// 1234.9 becomes 1234.
		float[] results = new float[1];
		Location.distanceBetween(startLati, startLong, endLati, endLong, results);

		return (int) results[0];
	}

	/**
	 * Receives chat messages from the service; LOCATION messages carry either coordinates or a
	 * command, and LOCATION_UNRECEIVED reports the request was not taken.
	 */
	private class LocationMessageListener extends IMessageListener.Stub {
		private final String LOGTAG = "[Map:ChatMessageListener]";

		private LocationMessageListener() {

		}

		@Override
		public void processMessage(IChatAdapter chat, CwMessage msg)
				throws RemoteException {
			try {
				CwLog.d(isLog, LOGTAG, "map location: " + msg.getLatitude() + "--");
				if (msg != null) {
					if (msg.getType() == CwMessage.LOCATION) {

						// An empty command marks a coordinate payload; any other command except
						// start goes to showToast.
						String command = msg.getLocationCommand();
						if (command.equals("")) {

							mHasGetTaPosition = true;
							final double latitude = msg.getLatitude();
							final double longitude = msg.getLongitude();

							// Saved with a timestamp so updateOverlay can show an aged marker on a
							// later visit.
							LocalData.getInstance()
									.putString("ta_last_latitude",
											String.valueOf(latitude));
							LocalData.getInstance().putString(
									"ta_last_longitudet",
									String.valueOf(longitude));
							LocalData.getInstance().putString(
									"lastLocationUpdateTime",
									String.valueOf(System.currentTimeMillis()));

							mHerGeoPoint = new GeoPoint((int) (latitude * 1E6),
									(int) (longitude * 1E6));

							CwLog.d(isLog, LOGTAG, latitude + " " + longitude);

							// Only a changed partner position redraws and recentres on the
							// partner.
							if (mTaLatesLong != longitude || mTaLatesLant != latitude) {
								// 赋值
								mTaLatesLong = longitude;
								mTaLatesLant = latitude;

								if (mMapView != null) {
									mMapView.post(new Runnable() {
										@Override
										public void run() {
											updateOverlay();
											updateDistanceTextView();
											mMapController.animateTo(mHerGeoPoint);
										}
									});
								}
							} else {
								CwLog.d(isLog, LOGTAG,
										"mTaLatesLong == longitude && mTaLatesLant == latitude");
							}
						} else if (!command.equals("start")) {
							showToast(command);
						}
					} else if (msg.getType() == CwMessage.LOCATION_UNRECEIVED) {
						// Until a partner coordinate arrives, show the hint and send one more
						// start command.
						if (mHasGetTaPosition == false) {

							// 没有获取到对方的位置信息时再请求一次定位
							showToast("unreceived");
							if (mRequireTimes == 0) {
								startLocation();
								mRequireTimes++;
							}
						}
					}
				}

			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "");
			}
		}

		@Override
		public void stateChanged(IChatAdapter chat) throws RemoteException {
			CwLog.d(isLog, LOGTAG, "stateChanged");
		}
	}

	/**
	 * Passes a start (true) or stop (false) command to the chat; doInBackground returns true once
	 * the event is queued and false with no chat or on a RemoteException.
	 */
	public class SendLocationCommandTask extends AsyncTask<Boolean, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(final Boolean... params) {
			if (mChat != null) {
				try {
					IXmppEvent event = new IXmppEvent.Stub() {
						@Override
						public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {
							// mChat is checked again because onStop can clear it before the event
							// runs.
							if (mChat != null) {
								mChat.sendLocationCommand(params[0], true);
							}
						}
					};
					mCwFacade.addXmppEvent(event);
					return true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

	}

	protected class CwServiceConnection implements ServiceConnection {

		public CwServiceConnection() {
			CwLog.d(isLog, "CwServiceConnection", "new CwServiceConnection()");
		}

		@Override
		public void onServiceConnected(ComponentName component, IBinder service) {
			CwLog.d(isLog, LOGTAG, "[WeiboLoginServiceConnection][onServiceConnected]");
			// initOther queues initChat's event before requestLocation queues its own, whose body
			// reads mChat.
			mCwFacade = ICwFacade.Stub.asInterface(service);
			initOther();
			requestLocation();// 连接上服务后初始化窗体并请求定位
			mHasSendStart = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the facade is cleared; mIsBinded stays true, so onStart will not bind again
			// until onStop or onDestroy unbinds.
			mCwFacade = null;
		}
	}

	/**
	 * Ignores later avatar results; overlays keep the bitmaps obtained in init.
	 */
	private AvatarCallBack mUpdateAvatarCallBack = new AvatarCallBack() {

		@Override
		public void onPostExe(Object result) {
		}

	};

	/**
	 * Forwards only address and POI results to the MapCallBack; the route and bus callbacks do
	 * nothing.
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
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
			if (mMapCallBack != null) {
				mMapCallBack.onGetPoiResult(result, type, iError);
			}
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		}
	}

	private void updateLocationPoi() {
		if (mHerGeoPoint != null) {
			try {// 逆地理编码
				// The search object is created once and bound to the shared map manager; each
				// later call reuses it.
				if (mMkSearch == null) {
					mMkSearch = new MKSearch();
					AddShareLocationListener listener = new AddShareLocationListener(
							mMapCallBack);

					CwApplication app;
					app = (CwApplication) this.getApplication();

					mMkSearch.init(app.mBMapMan, listener);
				}
				if (mMkSearch != null) {
					// The returned int is only logged; the address arrives later through
					// onGetAddrResult.
					int result = mMkSearch.reverseGeocode(mHerGeoPoint);
					CwLog.d(isLog, LOGTAG, "reverseGeocode result=" + result);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

	}

	private MKSearch mMkSearch;

	@Override
	public void finish() {
		try {
			// A result is set only when an address was found and a location request was sent;
			// otherwise the caller gets no result data.
			if (!mPoi.equals("") && mHasSendStart == true) {
				Intent intent = new Intent();
				intent.putExtra("poi", mPoi);
				this.setResult(Activity.RESULT_OK, intent);
			}
			super.finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Lets the search listener pass address and POI results to the activity without holding a
	 * reference to it.
	 */
	interface MapCallBack {
		void onGetPoiResult(MKPoiResult result, int type, int iError);

		void onGetAddrResult(MKAddrInfo result, int iError);

	}

}
