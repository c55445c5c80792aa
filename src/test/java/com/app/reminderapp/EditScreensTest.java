/*
 * Tests the SMS and email edit screens through the list screen and Robolectric activity
 * controllers. Helpers type text, tap a day in the calendar by its accessibility node, confirm the
 * time dialog, and read the single scheduled alarm and single database row. The tests cover new
 * and edited rows, lifecycle cycles and recreation that must keep the typed text and the row id,
 * default email preferences, and address validation. Times are compared to the minute.
 */
package com.app.reminderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Comparing to the minute sidesteps seconds and milliseconds. 14:30 on 15 March formats as
	 * "...-03-15 14:30", and kk here gives 14.
	 */
	private final SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd kk:mm");

	/** 15 March next year, 14:30: a date and time that the screens' pickers must set. */
	private Calendar picked() {
		Calendar when = Calendar.getInstance();
		// Using next year keeps the date in the future. Seconds and milliseconds keep their
		// current values, which is why the comparisons use minutes.
		when.set(when.get(Calendar.YEAR) + 1, Calendar.MARCH, 15, 14, 30);
		return when;
	}

	private RemindersDbAdapter db() {
		// Each call returns a new, opened adapter, so reads see what the screens wrote.
		return new RemindersDbAdapter(app).open();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the day in the calendar's month view, as a user does, after paging to its month. */
	private static void pickDate(Activity screen, Calendar when) {
		CalendarView calendar = screen.findViewById(R.id.date_calender);
		// setDate pages the calendar to that month, and idling lets it lay out before the day is
		// searched for. The assertion fails if no matching day is found, for example "15 March
		// ..." in the "dd MMMM yyyy" form.
		calendar.setDate(when.getTimeInMillis());
		idle();
		assertTrue(tapDay(calendar, when.get(Calendar.DAY_OF_MONTH),
				DateFormat.format("dd MMMM yyyy", when)));
	}

	/**
	 * Searches the view tree depth first. For each laid-out view with a node provider, it asks for
	 * the virtual node whose id is the day number. It clicks that node only if its description
	 * matches, which rules out a view that only shares the number.
	 */
	private static boolean tapDay(View view, int day, CharSequence description) {
		AccessibilityNodeProvider days = view.getAccessibilityNodeProvider();
		// A zero width means the view has not been laid out, so its virtual nodes are skipped.
		if (days != null && view.getWidth() > 0) {
			AccessibilityNodeInfo node = days.createAccessibilityNodeInfo(day);
			if (node != null && description.toString().equals(String.valueOf(node.getContentDescription()))) {
				return days.performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapDay(((ViewGroup) view).getChildAt(i), day, description)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void pickTime(Activity screen, int timeButton, Calendar when) {
		screen.findViewById(timeButton).performClick();
		// The time button's showDialog made this the latest dialog.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		// The positive button is what calls onTimeSet, so only then are the picked hour and minute
		// written into the screen's Calendar.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The time of the one alarm scheduled: saving a row again must replace its earlier alarm. */
	private long alarmAt() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Activity.ALARM_SERVICE);
		// Exactly one alarm must be scheduled, so an earlier alarm for the same row has to have
		// been replaced.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
	}

	/** The user edits the row some minutes after its first save, whose alarm is still set. */
	private void earlierAlarmSet(long id, boolean email) {
		Calendar stored = Calendar.getInstance();
		stored.set(2040, Calendar.JUNE, 1, 9, 15);
		if (email) {
			new ReminderManager(app).setEmail(id, stored);
		} else {
			new ReminderManager(app).setReminder(id, stored);
		}
		// Moving the clock five minutes on makes the edit happen later than the first save, as it
		// would for a real user.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
	}

	/**
	 * Fails unless the cursor holds exactly one row, then reads the column from that row.
	 */
	private static String only(Cursor rows, String column) {
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		return rows.getString(rows.getColumnIndexOrThrow(column));
	}

	@Test
	public void newReminderIsSavedScheduledAndListed() {
		ActivityController<ReminderListActivity> list = Robolectric.buildActivity(ReminderListActivity.class).setup();
		list.get().findViewById(R.id.bNewMessage).performClick();
		// The list starts the edit screen for a result, and this captures that intent so it can be
		// built and later answered.
		IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();

		// The intent carries no row id, so the screen treats it as a new reminder.
		Activity edit = Robolectric.buildActivity(ReminderEditActivity.class, started.intent).setup().get();
		type(edit, R.id.number, "5551234");
		type(edit, R.id.message, "call back");
		pickDate(edit, picked());
		pickTime(edit, R.id.reminder_time, picked());
		edit.findViewById(R.id.confirm).performClick();

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		String due = minutes.format(picked().getTime());
		// The alarm must fire at the picked minute, not at the moment the screen was opened.
		assertEquals(due, minutes.format(alarmAt()));
		Cursor rows = db().fetchAllReminders();
		assertEquals("call back", only(rows, RemindersDbAdapter.KEY_BODY));
		// startsWith is used because the stored text also holds seconds.
		assertTrue(only(rows, RemindersDbAdapter.KEY_DATE_TIME).startsWith(due));

		// RESULT_OK is passed back to the list, and the first row is then expected to show the new
		// number.
		shadowOf(list.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
		ListView listView = list.get().findViewById(android.R.id.list);
		shadowOf(listView).populateItems();
		assertEquals("5551234", ((TextView) listView.getChildAt(0).findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void tappedReminderOpensFilledAndSavesItsUpdate() {
		RemindersDbAdapter db = db();
		earlierAlarmSet(db.createReminder("5551234", "call back", "2040-06-01 09:15:00"), false);
		ReminderListActivity list = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		ListView listView = list.findViewById(android.R.id.list);
		shadowOf(listView).populateItems();
		// Clicking the first row must open the edit screen with that row's id.
		shadowOf(listView).performItemClick(0);

		Intent started = shadowOf(list).getNextStartedActivity();
		ActivityController<ReminderEditActivity> screen = Robolectric.buildActivity(ReminderEditActivity.class, started).setup();
		Activity edit = screen.get();
		assertEquals("5551234", text(edit, R.id.number));
		assertEquals("call back", text(edit, R.id.message));
		// The stored 09:15:00 shows as "9:15 AM" in the button's h:mm a format.
		assertEquals("9:15 AM", text(edit, R.id.reminder_time));
		type(edit, R.id.message, "call back now");
		// The database closes and reopens, but the fields are not filled again, so the typed
		// message survives until save.
		screen.pause().stop().restart().start().resume();
		edit.findViewById(R.id.confirm).performClick();

		assertEquals("call back now", only(db.fetchAllReminders(), RemindersDbAdapter.KEY_BODY));
		// The update keeps the stored time and leaves one alarm at 09:15.
		assertEquals("2040-06-01 09:15", minutes.format(alarmAt()));
	}

	@Test
	public void newEmailTakesTheDefaultPreferencesAndIsScheduled() {
		// These preferences prefill the default address and set the offset of 30 minutes from now
		// that a new email starts at.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_task_title_key), "me@home.org")
				.putString(app.getString(R.string.pref_default_time_from_now_key), "30").commit();
		ReminderListActivity list = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		list.findViewById(R.id.bNewEmail).performClick();

		// now is taken before setup, so the 29 to 31 minute window covers the time setup takes.
		long now = System.currentTimeMillis();
		ActivityController<EmailEditActivity> screen = Robolectric.buildActivity(EmailEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		Activity edit = screen.get();
		assertEquals("me@home.org", text(edit, R.id.address));
		type(edit, R.id.address, "you@work.org");
		type(edit, R.id.subject, "Invoice");
		type(edit, R.id.body, "attached");
		// Back from another app: the edits and the time stay as they were.
		screen.pause().stop().restart().start().resume();
		edit.findViewById(R.id.confirm).performClick();

		assertEquals("Email has been Scheduled", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		long ahead = alarmAt() - now;
		// Thirty minutes is 1,800,000 ms, and the allowed range is 1,740,000 to 1,860,000.
		assertTrue(ahead >= 29 * 60000 && ahead <= 31 * 60000);
		Cursor rows = db().fetchAllEmails();
		assertEquals("you@work.org", only(rows, "address"));
		assertEquals("Invoice", only(rows, RemindersDbAdapter.SUBJECT));
		// The first 16 characters, yyyy-MM-dd HH:mm, must match the alarm's minute.
		assertEquals(minutes.format(alarmAt()), only(rows, RemindersDbAdapter.KEY_DATE_TIME).substring(0, 16));
	}

	@Test
	public void addressWithoutExactlyOneAtIsRefusedAndNothingSaved() {
		Activity edit = Robolectric.buildActivity(EmailEditActivity.class).setup().get();
		// An address with two @ signs must be refused.
		type(edit, R.id.address, "me@home@org");
		edit.findViewById(R.id.confirm).performClick();

		assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals(0, db().fetchAllEmails().getCount());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Activity.ALARM_SERVICE);
		// No alarm may be set when the save is refused.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void tappedEmailOpensFilledKeepsItsRowWhenRecreatedAndSavesItsUpdate() {
		RemindersDbAdapter db = db();
		earlierAlarmSet(db.createEmail("a@b.com", "Invoice", "attached", "2040-06-01 09:15:00"), true);
		ReminderListActivity list = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		// This switches the list to emails, so item 0 is the email row.
		list.findViewById(R.id.bViewEmail).performClick();
		ListView listView = list.findViewById(android.R.id.list);
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);

		ActivityController<EmailEditActivity> screen = Robolectric.buildActivity(EmailEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		// After recreation the row id has to come from saved state, so the fields fill again and
		// saving updates rather than inserts.
		screen.recreate();
		Activity edit = screen.get();
		assertEquals("a@b.com", text(edit, R.id.address));
		assertEquals("Invoice", text(edit, R.id.subject));
		assertEquals("attached", text(edit, R.id.body));
		pickDate(edit, picked());
		pickTime(edit, R.id.email_time, picked());
		edit.findViewById(R.id.confirm).performClick();

		String due = minutes.format(picked().getTime());
		assertEquals(due, minutes.format(alarmAt()));
		// Exactly one email row must remain, holding the new time, which shows the save was an
		// update.
		assertTrue(only(db.fetchAllEmails(), RemindersDbAdapter.KEY_DATE_TIME).startsWith(due));
	}

	@Test
	public void recreatedNewEmailScreenStillSavesANewRow() {
		ActivityController<EmailEditActivity> screen = Robolectric.buildActivity(EmailEditActivity.class).setup();
		// A new screen saves no row id, so after recreation it must still insert, and exactly one
		// row appears.
		screen.recreate();
		Activity edit = screen.get();
		type(edit, R.id.address, "a@b.com");
		type(edit, R.id.subject, "Invoice");
		type(edit, R.id.body, "attached");
		edit.findViewById(R.id.confirm).performClick();

		assertEquals("Invoice", only(db().fetchAllEmails(), RemindersDbAdapter.SUBJECT));
	}
}
