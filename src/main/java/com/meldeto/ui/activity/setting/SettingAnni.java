/*
 * Lets the user pick up to six anniversary dates, one per table row, and stores them in LocalData
 * under keys anni_1 to anni_6. onCreate binds the views. initData then reads the "title" and
 * "relation" extras, reveals rows by relation, attaches one shared listener and fills each row
 * from storage. Tapping a row opens a date picker; the chosen date is saved, shown in that row and
 * reported to the caller as RESULT_OK.
 */
package com.meldeto.ui.activity.setting;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.ui.activity.CwActivity;

public class SettingAnni extends CwActivity {

	private ImageView mCancelBtn;
	private TextView mTitleTV;
	private TableRow mAnniTR1, mAnniTR2, mAnniTR3, mAnniTR4, mAnniTR5, mAnniTR6;
	private TextView mAnniTV1, mAnniTV2, mAnniTV3, mAnniTV4, mAnniTV5, mAnniTV6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_anni);

		// initView must run first because initData dereferences every field it assigns.
		initView();
		initData();
	}

	private void initData() {
		String title = getIntent().getStringExtra("title");
		mTitleTV.setText(title);
		// A missing extra defaults to 1. Only 2 reveals row 4 and only 3 reveals rows 4 to 6; any
		// other value changes no visibility, leaving rows as the layout defines them.
		int relation = getIntent().getIntExtra("relation", 1);
		switch (relation) {
		case 1:
			break;

		case 2:
			mAnniTR4.setVisibility(View.VISIBLE);
			break;

		case 3:
			mAnniTR4.setVisibility(View.VISIBLE);
			mAnniTR5.setVisibility(View.VISIBLE);
			mAnniTR6.setVisibility(View.VISIBLE);
			break;
		}
		mCancelBtn.setOnClickListener(mListener);
		mAnniTR1.setOnClickListener(mListener);
		mAnniTR2.setOnClickListener(mListener);
		mAnniTR3.setOnClickListener(mListener);
		mAnniTR4.setOnClickListener(mListener);
		mAnniTR5.setOnClickListener(mListener);
		mAnniTR6.setOnClickListener(mListener);

		LocalData sp = LocalData.getInstance();
		// The empty default means a row with no stored date shows blank text.
		mAnniTV1.setText(sp.getString("anni_1", ""));
		mAnniTV2.setText(sp.getString("anni_2", ""));
		mAnniTV3.setText(sp.getString("anni_3", ""));
		mAnniTV4.setText(sp.getString("anni_4", ""));
		mAnniTV5.setText(sp.getString("anni_5", ""));
		mAnniTV6.setText(sp.getString("anni_6", ""));
	}

	private void initView() {
		mCancelBtn = (ImageView) findViewById(R.id.setting_cancel_btn);
		mTitleTV = (TextView) findViewById(R.id.setting_title_textview);
		mAnniTR1 = (TableRow) findViewById(R.id.setting_anni_tr1);
		mAnniTR2 = (TableRow) findViewById(R.id.setting_anni_tr2);
		mAnniTR3 = (TableRow) findViewById(R.id.setting_anni_tr3);
		mAnniTR4 = (TableRow) findViewById(R.id.setting_anni_tr4);
		mAnniTR5 = (TableRow) findViewById(R.id.setting_anni_tr5);
		mAnniTR6 = (TableRow) findViewById(R.id.setting_anni_tr6);
		mAnniTV1 = (TextView) findViewById(R.id.setting_anni_tv1);
		mAnniTV2 = (TextView) findViewById(R.id.setting_anni_tv2);
		mAnniTV3 = (TextView) findViewById(R.id.setting_anni_tv3);
		mAnniTV4 = (TextView) findViewById(R.id.setting_anni_tv4);
		mAnniTV5 = (TextView) findViewById(R.id.setting_anni_tv5);
		mAnniTV6 = (TextView) findViewById(R.id.setting_anni_tv6);
	}

	/**
	 * The listener is created with the instance, so it already exists when initData attaches it
	 * during onCreate.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setting_cancel_btn:
				finish();
				break;
			// Every id other than the cancel button is one of the six rows, so the row id is
			// passed on to select the key and label to update.
			default:
				setAnni(v.getId());
			}
		}
	};

	/**
	 * The id is final so the listener, which runs later when the user confirms, still knows which
	 * row opened the dialog. Time.month is zero-based like the picker's month argument, so the
	 * current date passes through unchanged.
	 */
	private void setAnni(final int id) {
		Time t = new Time();
		t.setToNow();
		int year = t.year;
		int month = t.month;
		int day = t.monthDay;
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String birthday;
						// The month is shifted from zero-based and nothing is padded, so
						// monthOfYear 0 and dayOfMonth 7 give "-1-7" after the year.
						birthday = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						switch (id) {
						case R.id.setting_anni_tr1:
							LocalData sp = LocalData.getInstance();
							sp.putString("anni_1", birthday);
							mAnniTV1.setText(birthday);
							break;

						case R.id.setting_anni_tr2:
							sp = LocalData.getInstance();
							sp.putString("anni_2", birthday);
							mAnniTV2.setText(birthday);
							break;

						case R.id.setting_anni_tr3:
							sp = LocalData.getInstance();
							sp.putString("anni_3", birthday);
							mAnniTV3.setText(birthday);
							break;

						case R.id.setting_anni_tr4:
							sp = LocalData.getInstance();
							sp.putString("anni_4", birthday);
							mAnniTV4.setText(birthday);
							break;

						case R.id.setting_anni_tr5:
							sp = LocalData.getInstance();
							sp.putString("anni_5", birthday);
							mAnniTV5.setText(birthday);
							break;

						case R.id.setting_anni_tr6:
							sp = LocalData.getInstance();
							sp.putString("anni_6", birthday);
							mAnniTV6.setText(birthday);
							break;
						}
						// The result is set after any confirmed pick; closing the dialog without
						// confirming sets no result.
						setResult(RESULT_OK);
					}
				}, year, month, day);
		dateDialog.show();
	}
}
