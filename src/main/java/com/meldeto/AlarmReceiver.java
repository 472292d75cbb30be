/*
 * Relays each alarm broadcast it receives as a new event-alarm broadcast, putting the incoming
 * intent's action string into the id extra.
 */
package com.meldeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldeto.util.CwLog;

public class AlarmReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Intent eventAlarmIntent = new Intent();
			eventAlarmIntent.setAction("coupleworld_event_alarm");
			eventAlarmIntent.putExtra("id", intent.getAction());
			context.sendBroadcast(eventAlarmIntent);
		}
		catch (Exception e) {
			CwLog.e(e);
		}
	}
}
