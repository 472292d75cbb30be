/*
 * Lets the user enter tags for a date taken from the "date" extra; the eight preset tag views
 * append their text to the input. On commit, the text is normalised into a comma-separated list
 * and AddTagTask queues an HTTP event on the facade. The event calls addTag and passes the server
 * reply to mCallBack. mCallBack dismisses the progress dialog and, when the reply contains "成功"
 * (success), sets RESULT_OK and closes the screen.
 */
package com.meldeto.ui.activity.calendar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;

public class CalendarAddTag extends CwActivity {
	private EditText mTagET;
	private ImageView mBackIv;
	private ImageView mAddIv;
	private TextView mTagTV_1, mTagTV_2, mTagTV_3, mTagTV_4;
	private TextView mTagTV_5, mTagTV_6, mTagTV_7, mTagTV_8;
	/**
	 * Created in onCreateDialog; mCallBack checks it to decide whether to dismiss.
	 */
	ProgressDialog dialog;
	/**
	 * Dialog id shared by showDialog, onCreateDialog and dismissDialog.
	 */
	private final int PROGRESS = 5;
	String mDate = "";
	/**
	 * Latest add-tag task; AddTag cancels it while it is still running before starting a new one.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_add_tag);
		// Null when the launching intent has no "date" extra; passed unchanged to the server
		// request.
		mDate = getIntent().getStringExtra("date");
		initView();

	}

	private void initView() {
		try {

			mTagET = (EditText) findViewById(R.id.calendar_tag_et);
			mBackIv = (ImageView) findViewById(R.id.calendar_tag_back);
			mAddIv = (ImageView) findViewById(R.id.calendar_add_commit);

			mTagTV_1 = (TextView) findViewById(R.id.calendar_tag_1);
			mTagTV_2 = (TextView) findViewById(R.id.calendar_tag_2);
			mTagTV_3 = (TextView) findViewById(R.id.calendar_tag_3);
			mTagTV_4 = (TextView) findViewById(R.id.calendar_tag_4);

			mTagTV_5 = (TextView) findViewById(R.id.calendar_tag_5);
			mTagTV_6 = (TextView) findViewById(R.id.calendar_tag_6);
			mTagTV_7 = (TextView) findViewById(R.id.calendar_tag_7);
			mTagTV_8 = (TextView) findViewById(R.id.calendar_tag_8);

			mTagET.setOnClickListener(onClickListener);
			mBackIv.setOnClickListener(onClickListener);
			mAddIv.setOnClickListener(onClickListener);
			mTagTV_1.setOnClickListener(onClickListener);
			mTagTV_2.setOnClickListener(onClickListener);
			mTagTV_3.setOnClickListener(onClickListener);
			mTagTV_4.setOnClickListener(onClickListener);

			mTagTV_5.setOnClickListener(onClickListener);
			mTagTV_6.setOnClickListener(onClickListener);
			mTagTV_7.setOnClickListener(onClickListener);
			mTagTV_8.setOnClickListener(onClickListener);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.calendar_tag_back:
				finish();
				break;
			case R.id.calendar_add_commit:
				String tag = mTagET.getText().toString();
				// The length is checked after trimming, so input of only spaces shows the
				// empty-tag message.
				if (tag.trim().length() > 0) {
					// 多个空白合并为一个，再以逗号分隔
					String tagStr = tag.trim().replaceAll("\\s{2,}", " ");
					tagStr = tagStr.replace("\r\n", "");
					// Example: "  love  trip food " becomes "love trip food" and then
					// "love,trip,food"; a single newline is kept, because only spaces become
					// commas.
					tagStr = tagStr.replace(" ", ",");
					AddTag(mDate, tagStr);
				} else {
					Toast.makeText(CalendarAddTag.this,
							getString(R.string.calendar_tag_null),
							Toast.LENGTH_LONG).show();
				}

				break;
			case R.id.calendar_tag_1:
			case R.id.calendar_tag_2:
			case R.id.calendar_tag_3:
			case R.id.calendar_tag_4:
			case R.id.calendar_tag_5:
			case R.id.calendar_tag_6:
			case R.id.calendar_tag_7:
			case R.id.calendar_tag_8:
				// Adds a leading space, so the first preset added to an empty field starts with a
				// space, which the commit's trim removes.
				String tagAdd = ((TextView) v).getText().toString();
				mTagET.append(" " + tagAdd);
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS builds a dialog; any other id, or a failure while building, returns null.
		switch (id) {
		case PROGRESS:
			try {
				dialog = new ProgressDialog(this);
				String msg = getResources().getString(
						R.string.calendar_saving);
				dialog.setMessage(msg);
				return dialog;
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return null;

	}

	private void AddTag(String date, String tag) {
		try {
			// The dialog is shown before the task runs and is dismissed only in mCallBack.
			showDialog(PROGRESS);
			if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
			mTask = new AddTagTask(date, tag);
			// The inherited facade becomes params[0]; when it is null, no event is queued.
			mTask.execute(mCwFacade);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Runs in the background and queues an HTTP event that sends the date and tags; the reply goes
	 * to mCallBack.
	 */
	public class AddTagTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		private String mDate = "";
		private String mTags = "";
		private final String tag = "[AddTagTask]";

		public AddTagTask(String date, String tags) {
			this.mDate = date;
			this.mTags = tags;
		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			// The outcome reaches the screen through mCallBack, not through this return value.
			Boolean bret = false;
			try {
				if (params != null) {
					ICwFacade mCwFacade = params[0];

					if (mCwFacade != null) {
						// When the service runs this event with a connection, the addTag reply
						// string goes to mCallBack.
						IHttpEvent mHttpEvent = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection con)
									throws RemoteException {
								String recall = con.addTag(mDate, mTags);
								mCallBack.onPostExecute(recall);
							}

						};

						mCwFacade.addHttpEvent(mHttpEvent);
					}
				} else {
					// Logged only when the params array itself is null; a null facade skips
					// silently.
					CwLog.d(true, tag, "doInBackground:mCwFacade is null");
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
	 * 处理添加标签的服务器返回结果
	 */
	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			try {
				// A reply that is not a String throws here; the catch logs it and the dialog stays
				// open.
				final String result = (String) obj;
				// The dialog and toasts are handled on the UI thread, since the callback can come
				// from elsewhere.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (dialog.isShowing()) {
							dismissDialog(PROGRESS);
						}
						// An empty reply, and a non-empty one without "成功", both show the same
						// error toast.
						if (result == null || "".equals(result)) {
							Toast.makeText(CalendarAddTag.this,
									R.string.calendar_add_tag_error,
									Toast.LENGTH_SHORT).show();
						} else {
							if (result.contains("成功")) {
								Toast.makeText(CalendarAddTag.this,
										R.string.calendar_add_tag_done,
										Toast.LENGTH_SHORT).show();
								// The result is set before finish so the calling screen receives
								// RESULT_OK.
								setResult(RESULT_OK);
								CalendarAddTag.this.finish();
							} else {
								Toast.makeText(CalendarAddTag.this,
										R.string.calendar_add_tag_error,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	};

}
