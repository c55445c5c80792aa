package com.app.reminderapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets one-shot alarms that broadcast the row id and a table type to OnAlarmReceiver.
 */
public class ReminderManager {

	private Context mContext;
	private AlarmManager mAlarmManager;

	public ReminderManager(Context context) {
		mContext = context;
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	public void setReminder(long taskId, Calendar when) {

		Intent i = new Intent(mContext, OnAlarmReceiver.class);
		i.putExtra(RemindersDbAdapter.KEY_ROWID, taskId);
		// "Message" and "Email" must match the strings ReminderService compares against.
		i.putExtra(RemindersDbAdapter.TABLE_TYPE, "Message");
		// The row id is the request code and the type the action, so saving a row again replaces
		// its earlier alarm, and a reminder and an email with the same id stay apart.
		i.setAction("Message");
		int id = (int) taskId;
		PendingIntent pi = PendingIntent.getBroadcast(mContext, id, i,
				PendingIntent.FLAG_ONE_SHOT);
		// RTC_WAKEUP uses wall-clock time and wakes the device.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);

	}

	public void setEmail(long taskId, Calendar when) {
		Intent i = new Intent(mContext, OnAlarmReceiver.class);
		i.putExtra(RemindersDbAdapter.KEY_ROWID, taskId);
		i.putExtra(RemindersDbAdapter.TABLE_TYPE, "Email");

		// One alarm per row, as in setReminder.
		i.setAction("Email");
		int id = (int) taskId;
		PendingIntent pi = PendingIntent.getBroadcast(mContext, id, i,
				PendingIntent.FLAG_ONE_SHOT);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);

	}

}
