/*
 * Lets the user pick at most one icon in each of five grids and sends the picked titles as one
 * comma-joined string through an HTTP event queued on mCwFacade. Each StateAdapter holds its
 * grid's titles, icons and selected index, and grid clicks update that index and redraw. The reply
 * reaches mCallBack, which posts to mHandler, dismisses the progress dialog and parses the JSON.
 * On success it queues a database event that inserts the built DynamicItem, then sets RESULT_OK
 * and finishes. Grid 2's data depends on the mIsBoy flag read in onCreate.
 */
package com.meldeto.ui.Home;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.StretchGridView;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.StateReport;

import org.json.JSONObject;

public class SendStateActivity extends CwActivity {
	private ImageView mBackBtn;
	StretchGridView mGridView1;
	StretchGridView mGridView2;
	StretchGridView mGridView3;
	StretchGridView mGridView4;
	StretchGridView mGridView5;
	StateAdapter mAdapter1;
	StateAdapter mAdapter2;
	StateAdapter mAdapter3;
	StateAdapter mAdapter4;
	StateAdapter mAdapter5;
	private TextView mShowGrid2;
	/**
	 * Defaults to true but is overwritten in onCreate before initView runs, so grid 2 is built
	 * from the right arrays.
	 */
	private boolean mIsBoy = true;
	private ImageView mCommitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_state);
		// Must run before initView, because initView branches on mIsBoy to pick grid 2's titles,
		// icons and highlight.
		mIsBoy = SystemInfos.getInstance().isMeBoy();
		initView();
		// Created after initView; commit and mCallBack use it, and they are only reachable through
		// clicks after onCreate returns.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage("发送中，请稍侯……");
		mProgress.setCancelable(true);
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.post_pay_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mShowGrid2 = (TextView) findViewById(R.id.show_gridview_2);
		// Tapping this text hides it and shows grid 2; nothing here shows the text again.
		mShowGrid2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowGrid2.setVisibility(View.GONE);
				mGridView2.setVisibility(View.VISIBLE);
			}
		});
		mCommitBtn = (ImageView) findViewById(R.id.post_pay_commit_imageview);
		mCommitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commit();
			}
		});
		mGridView1 = (StretchGridView) findViewById(R.id.gridview_1);
		mGridView2 = (StretchGridView) findViewById(R.id.gridview_2);
		mGridView3 = (StretchGridView) findViewById(R.id.gridview_3);
		mGridView4 = (StretchGridView) findViewById(R.id.gridview_4);
		mGridView5 = (StretchGridView) findViewById(R.id.gridview_5);

		mAdapter1 = new StateAdapter(this, StateReport.STATE_NAME_1,
				StateReport.STATE_PIC_1, R.drawable.state_1_selected);
		mGridView1.setAdapter(mAdapter1);
		mGridView1.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position becomes the grid's single selection, replacing any earlier
				// one. notifyDataSetChanged makes getView redraw every cell, so only that cell
				// gets the highlight background. Tapping the same cell again keeps it selected; no
				// click clears a selection.
				mAdapter1.mState = position;
				mAdapter1.notifyDataSetChanged();
			}
		});

		// Both branches attach the same kind of click handling; they differ only in the title
		// array, icon array and highlight drawable given to the adapter.
		if (mIsBoy) {
			mAdapter2 = new StateAdapter(this, StateReport.STATE_NAME_2,
					StateReport.STATE_PIC_2, R.drawable.state_2_selected);
			mGridView2.setAdapter(mAdapter2);
			mGridView2.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mAdapter2.mState = position;
					mAdapter2.notifyDataSetChanged();
				}
			});
		} else {
			mAdapter2 = new StateAdapter(this, StateReport.STATE_FEMALE_NAME_2,
					StateReport.STATE_FEMALE_PIC_2,
					R.drawable.state_female_2_selected);
			mGridView2.setAdapter(mAdapter2);
			mGridView2.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mAdapter2.mState = position;
					mAdapter2.notifyDataSetChanged();
				}
			});
		}

		mAdapter3 = new StateAdapter(this, StateReport.STATE_NAME_3,
				StateReport.STATE_PIC_3, R.drawable.state_3_selected);
		mGridView3.setAdapter(mAdapter3);
		mGridView3.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter3.mState = position;
				mAdapter3.notifyDataSetChanged();
			}
		});

		mAdapter4 = new StateAdapter(this, StateReport.STATE_NAME_4,
				StateReport.STATE_PIC_4, R.drawable.state_4_selected);
		mGridView4.setAdapter(mAdapter4);
		mGridView4.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter4.mState = position;
				mAdapter4.notifyDataSetChanged();
			}
		});

		mAdapter5 = new StateAdapter(this, StateReport.STATE_NAME_5,
				StateReport.STATE_PIC_5, R.drawable.state_5_selected);
		mGridView5.setAdapter(mAdapter5);
		mGridView5.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter5.mState = position;
				mAdapter5.notifyDataSetChanged();
			}
		});
	}

	private void commit() {
		try {
			// Collects the title of each grid's selection in grid order. For example, grid 1 at
			// index 2 and grid 3 at index 0 give "T1,T3," before the trailing comma is removed,
			// where T1 and T3 are those titles.
			String state = "";
			if (mAdapter1.mState != -1) {
				state += mAdapter1.mStateTitle[mAdapter1.mState] + ",";
			}
			if (mAdapter2.mState != -1) {
				state += mAdapter2.mStateTitle[mAdapter2.mState] + ",";
			}
			if (mAdapter3.mState != -1) {
				state += mAdapter3.mStateTitle[mAdapter3.mState] + ",";
			}
			if (mAdapter4.mState != -1) {
				state += mAdapter4.mStateTitle[mAdapter4.mState] + ",";
			}
			if (mAdapter5.mState != -1) {
				state += mAdapter5.mStateTitle[mAdapter5.mState] + ",";
			}
			// Removes the one separator left after the last title, so the result is "T1,T3".
			if (state.endsWith(",")) {
				state = state.substring(0, state.length() - 1);
			}
			// Empty only when no grid has a selection; then a toast is shown and no request is
			// made.
			if (state.length() < 1) {
				Toast.makeText(this, "请选择状态图标后再提交", Toast.LENGTH_LONG).show();
			} else {
				// Copied into a final local so the anonymous IHttpEvent can read it.
				final String selected = state;
				mProgress.show();
				// The request is only queued when the facade is present.
				if (mCwFacade != null) {
					IHttpEvent event = new IHttpEvent.Stub() {

						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							try {
								// The response string goes to mCallBack for UI handling.
								// Exceptions here are logged and not passed on.
								String res = httpConn.sendState(selected, 1);
								if (mCallBack != null) {
									mCallBack.onPostExecute(res);
								}
							} catch (Exception e) {
								CwLog.e(e);
							}
						}
					};
					mCwFacade.addHttpEvent(event);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Feeds one grid from parallel title and icon arrays. mState holds the selected position, or
	 * -1 when nothing is chosen; commit reads mStateTitle at that index directly.
	 */
	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public String[] mStateTitle;
		private int[] mStateIcon;
		private int mStateSelected;
		public int mState = -1;

		public StateAdapter(Context context, String[] stateTitle,
				int[] stateIcon, int stateSelected) {
			mInflater = LayoutInflater.from(context);
			mStateTitle = stateTitle;
			mStateIcon = stateIcon;
			mStateSelected = stateSelected;
		}

		@Override
		public int getCount() {
			// The count comes from the titles, so mStateIcon must be at least as long or getView
			// would go out of bounds.
			return mStateTitle.length;
		}

		@Override
		public Object getItem(int position) {
			// Items and ids are unused; selection is tracked by position in mState.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a cell only when there is no recycled view. The holder caches its two child
			// views in the tag so reused cells skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.send_state_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				holder.title = (TextView) convertView
						.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setImageResource(mStateIcon[position]);
			// Every cell's background is set on each bind, so a recycled cell never keeps a stale
			// highlight.
			if (position == mState) {
				holder.img.setBackgroundResource(mStateSelected);
			} else {
				holder.img.setBackgroundResource(R.drawable.state_not_selected);
			}
			holder.title.setText(mStateTitle[position]);
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView title;
	}

	/**
	 * Handles the sendState reply passed from the HTTP event.
	 */
	private ICallBack mCallBack = new ICallBack() {
		@Override
		public void onPostExecute(final Object obj) {
			// The UI work is posted through mHandler instead of running on the thread that called
			// onPostExecute.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mProgress.dismiss();
						// A null or empty reply shows the failure toast. A non-empty reply that
						// fails the checks below just closes the dialog.
						if (obj != null && ((String) obj).length() > 0) {
							String data = (String) obj;
							CwLog.d(true, "[sendState]", data);
							JSONObject feedBack = new JSONObject(data);
							// Continues only when the reply text contains the success word, has a
							// flag key, and that flag is 0.
							if (data.contains("成功")
									&& feedBack.has("flag")) {
								int flag = feedBack.getInt("flag");
								if (flag == 0) {
									JSONObject dataJson = feedBack
											.getJSONObject("data");
									if (dataJson != null
											&& dataJson.has("ugcType")) {
										int ugcType = dataJson
												.getInt("ugcType");
										// Builds a model from the data object according to its
										// ugcType, then copies it into a new DynamicItem for local
										// storage.
										UgcModel ugc = UgcModel.jsonToUgcModel(
												ugcType, dataJson.toString());
										if (ugc != null) {
											final DynamicItem dItem = new DynamicItem();
											ugc.toDynamicItem(dItem);
											if (dItem != null) {
												IDBEvent dbEvent = new IDBEvent.Stub() {
													@Override
													public void onEvent(
															IDataBaseProcessor dbProcessor)
															throws RemoteException {
														// Shows the toast, sets RESULT_OK and closes the
														// screen only when the insert reports true.
														if (dbProcessor != null
																&& dbProcessor
																		.insertDynamic(dItem)) {
															Toast.makeText(
																	SendStateActivity.this,
																	"发送状态成功",
																	Toast.LENGTH_LONG)
																	.show();
															setResult(RESULT_OK);
															finish();
														}
													}
												};
												if (mCwFacade != null) {
													try {
														mCwFacade
																.addDBEvent(dbEvent);
													} catch (RemoteException e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
							}
						} else {
							Toast.makeText(SendStateActivity.this, "发送状态失败，请重试",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Catches JSON parse errors and a failed cast of the reply to String, and
						// logs them.
						CwLog.e(e);
					}
				}
			});
		}
	};
	private ProgressDialog mProgress;
}
