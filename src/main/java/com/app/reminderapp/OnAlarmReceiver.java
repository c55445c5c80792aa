/*
 * Turns an alarm broadcast into a start of ReminderService, passing on the row id and table type
 * extras. It first takes the shared wake lock, which the service releases when its work ends.
 */
package com.app.reminderapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts of ReminderManager's alarms. It keeps the device awake and hands the row
 * id and table type on to ReminderService.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long rowId = intent.getExtras().getLong(RemindersDbAdapter.KEY_ROWID);
		String type = intent.getExtras().getString(RemindersDbAdapter.TABLE_TYPE);

		// The lock is taken before startService because the device may sleep once onReceive
		// returns and before the service gets to run.
		WakeReminderIntentService.acquireStaticLock(context);

		Intent i = new Intent(context, ReminderService.class);
		i.putExtra(RemindersDbAdapter.KEY_ROWID, rowId);
		i.putExtra(RemindersDbAdapter.TABLE_TYPE, type);
		context.startService(i);
	}
}
