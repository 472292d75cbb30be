/*
 * Shows the stored sign-up count as a day total and closes on the back button.
 */
package com.meldeto.ui.activity.calendar;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.ui.activity.CwActivity;

public class CalendarNoMatch extends CwActivity {
	ImageView backBtn;
	TextView totalDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen_calendar_no_match);
		totalDay = (TextView) findViewById(R.id.calendar_love_day);
		// Falls back to 1 when "signup_count" is not stored; the number is shown as plain text.
		int total = LocalData.getInstance().getInt("signup_count", 1);
		totalDay.setText(total + "");
		backBtn = (ImageView) findViewById(R.id.calendar_back_iv);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CalendarNoMatch.this.finish();
			}
		});
	}
}
