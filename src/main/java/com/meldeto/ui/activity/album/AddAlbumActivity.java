/*
 * Lets the user create a new album: the confirm button checks that name and description are filled
 * in, shows a progress dialog and starts AddAlbumTask with the activity's facade. The task only
 * registers an HTTP event; when the facade runs it, the server reply goes to mCallBack. mCallBack
 * parses the JSON reply and reports failures with a toast. On success it registers a database
 * event that saves the album locally, returns it to the caller as a result and finishes the
 * activity. The PROGRESS id ties showDialog, onCreateDialog and both dismissDialog calls together.
 */
package com.meldeto.ui.activity.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.events.ICallBack;
import com.meldeto.model.ugc.AlbumModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAlbumActivity extends CwActivity {
	private ImageView mCancelBtn;
	private ImageButton mConfirmBtn;
	private EditText mNameET;
	private EditText mDescriptionET;
	private EditText mDateEt;
	
	/**
	 * Holds the running AddAlbumTask; saveAlbum replaces it each time validation passes.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;
	/**
	 * Dialog id shared by showDialog, onCreateDialog and dismissDialog; onCreateDialog builds a
	 * dialog only for this id.
	 */
	private final int PROGRESS = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_album);
		initView();
	}
	
	private void initView(){
		mCancelBtn = (ImageView)findViewById(R.id.add_album_cancel);
		mConfirmBtn = (ImageButton)findViewById(R.id.add_album_confirm);
		
		mNameET = (EditText)findViewById(R.id.album_name);
		mDescriptionET = (EditText)findViewById(R.id.album_description);
		mDateEt = (EditText)findViewById(R.id.album_time);
		//设置当前日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
		// The date field is filled with today's date, but saveAlbum never reads it, so only name
		// and description are sent.
		String date = sdf.format(System.currentTimeMillis());
		mDateEt.setText(date);
		
		mCancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();				
			}
		});
		
		mConfirmBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				saveAlbum();
			}
		});
	}
	
	/**
	 * 保存新建相册内容到服务器
	 */
	private void saveAlbum(){
		// An empty name is reported before an empty description. Only when both are non-empty is
		// the request started. Text made only of spaces counts as non-empty.
		try {
			final String name = mNameET.getText().toString();
			final String description = mDescriptionET.getText().toString();
			if ("".equals(name)) {
				createErrorDialog(getResources().getString(
						R.string.album_name_error));
			} else if("".equals(description)){
				createErrorDialog(getResources().getString(
						R.string.album_description_error));
			} else {
				// The dialog is shown before the task starts because mCallBack dismisses it once
				// the server replies.
				showDialog(PROGRESS);
				mTask = new AddAlbumTask(name, description);
				// mCwFacade is inherited from CwActivity and becomes the task's single parameter.
				mTask.execute(mCwFacade);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * doInBackground only registers an HTTP event with the facade. The request runs later, when
	 * the facade calls onEvent with a connection, and the reply goes to mCallBack rather than to
	 * this task's onPostExecute. That is why the task returns no value.
	 */
	class AddAlbumTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		String mName = "";
		String mDescription = "";

		public AddAlbumTask(String name,String description) {
			mName = name;
			mDescription = description;
		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			if (params != null) {
				try {
					// Only the first facade passed to execute is used.
					ICwFacade facade = params[0];
					if (facade != null) {
						IHttpEvent httpEvent = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								if (httpConn != null) {
									// addAlbum returns the raw reply string, which mCallBack
									// parses as JSON.
									String result = httpConn.addAlbum(mName,mDescription);
									mCallBack.onPostExecute(result);
								}
							}
						};
						facade.addHttpEvent(httpEvent);
					}
				} catch (Exception e) {
					CwLog.e(e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}
	};
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		switch (id) {
		case PROGRESS:/* 正在保存 */
			try {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getResources().getString(R.string.album_saving));
				result = pd;
			} catch (Exception e) {
				CwLog.e(e);
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	private void createErrorDialog(String errMsg) {
		try {
			// Shows the message with an alert icon and a single close button that cancels the
			// dialog; failures while building it are logged, not thrown.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errMsg).setCancelable(true).setIcon(
					android.R.drawable.ic_dialog_alert);
			builder.setNeutralButton(R.string.create_account_close_dialog_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog settingsErrDialog = builder.create();

			settingsErrDialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 新建相册请求的回调函数
	 */
	private ICallBack mCallBack = new ICallBack(){
		
		// Called from onEvent on the facade's thread, so every UI change is posted with
		// runOnUiThread. An empty or unparseable reply gives a plain Failed toast. A reply with
		// flag 0 has its data object turned into an AlbumModel, which is then saved locally.
		@Override
		public void onPostExecute(Object obj) {
			try {
				String content = (String)obj;
				JSONObject jsonObj = null;
				if (!TextUtils.isEmpty(content)) {
					try {
						jsonObj = new JSONObject(content);
					} catch (JSONException e) {
						CwLog.e(e);
					}
				}
				// Empty content also leaves jsonObj null, so both empty and malformed replies take
				// this branch and return early.
				if (jsonObj == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissDialog(PROGRESS);
							Toast.makeText(AddAlbumActivity.this, "Failed", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				final JSONObject jsonObject = jsonObj;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int flag = jsonObject.optInt("flag", -1);
						// A non-zero or missing flag always stops here.
						if (flag != 0) {
							String err = jsonObject.optString("description","");
							Toast.makeText(AddAlbumActivity.this, "Failed:"+err, Toast.LENGTH_SHORT).show();
							return;
						}
						// If data is absent, json stays empty and is still passed to
						// jsonToUgcModel.
						String json = "";
						try {
							JSONObject data = jsonObject.getJSONObject("data");
							if (data != null) {
								json = data.toString();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final AlbumModel am = (AlbumModel) UgcModel.jsonToUgcModel(6,json);
						// The insert, the result and finish happen only when the facade hands over
						// a processor. The caller gets the saved AlbumBean under the extra key
						// album, with RESULT_OK.
						IDBEvent dbEvent = new IDBEvent.Stub(){
							public void onEvent(IDataBaseProcessor dbProcessor) throws android.os.RemoteException {
								if(dbProcessor != null){
									//保存到本地的数据库
									AlbumBean ab = new AlbumBean();
									am.toAlbumBean(ab);
									List<AlbumBean> albumList = new ArrayList<AlbumBean>();
									albumList.add(ab);
									dbProcessor.insertAlbums(albumList,null);
									
									Intent data = new Intent();
									data.putExtra("album", ab);
									setResult(RESULT_OK, data);
									finish();
								}
							};
						};
						
						if(mCwFacade != null){
							try {
								mCwFacade.addDBEvent(dbEvent);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
			} catch (Exception e) {
				CwLog.e(e);
			}
			// Reached after the posted work, or after an exception is logged, so the progress
			// dialog is dismissed on those paths too.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialog(PROGRESS);
				}
			});
		}
	};
}
