/*
 * Tests the alarm path end to end under Robolectric. A row is created and ReminderManager sets its
 * alarm. fireAlarm sends the scheduled PendingIntent and idles the main looper so OnAlarmReceiver
 * runs. It then builds ReminderService from the intent the receiver started and handles that
 * intent on the test thread. The tests check the effects for each table type: an SMS sent or a
 * compose screen started, exactly one notification, the row deleted and the wake lock released.
 */
package com.app.reminderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test opens its own adapter on the
	 * application's database.
	 */
	private final RemindersDbAdapter db = new RemindersDbAdapter(app).open();

	/** Fires the app's scheduled alarm and runs the service that its receiver started. */
	private void fireAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// This sends the PendingIntent that ReminderManager registered, just as the AlarmManager
		// would when the alarm is due.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		// The broadcast reaches OnAlarmReceiver only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver must already hold the lock before the service has done anything.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Intent started = shadowOf(app).getNextStartedService();
		// The service is only created and onHandleIntent is called directly, so the work has
		// finished before the assertions below run.
		Robolectric.buildService(ReminderService.class, started).create().get().onHandleIntent(started);
	}

	private Notification onlyNotification() {
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// There must be exactly one notification, so extra notifications for the same alarm fail
		// the test.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void reminderAlarmSendsTheSmsNotifiesAndDeletesTheRow() throws Exception {
		long id = db.createReminder("5551234", "call back", "2040-06-01 09:15:00");
		// The alarm is set for now, so it is the next one scheduled. The far-off date stored in
		// the row plays no part in firing it.
		new ReminderManager(app).setReminder(id, Calendar.getInstance());

		fireAlarm();

		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("call back", sms.getText());
		assertEquals(app.getString(R.string.notify_new_task_title),
				onlyNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, db.fetchAllReminders().getCount());
		// The release in onHandleIntent's finally block must bring the count back to zero.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void emailAlarmStartsTheComposeScreenNotifiesAndDeletesTheRow() throws Exception {
		long id = db.createEmail("a@b.com", "Invoice", "attached", "2040-06-01 09:15:00");
		new ReminderManager(app).setEmail(id, Calendar.getInstance());

		fireAlarm();

		Intent compose = shadowOf(app).getNextStartedActivity();
		assertArrayEquals(new String[] { "a@b.com" }, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Invoice", compose.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("attached", compose.getStringExtra(Intent.EXTRA_TEXT));
		onlyNotification();
		assertEquals(0, db.fetchAllEmails().getCount());
	}
}
