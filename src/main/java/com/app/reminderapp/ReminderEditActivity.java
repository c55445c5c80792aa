/*
 * Runs the edit screen for an SMS reminder. onCreate decides whether a row is being edited.
 * onResume opens the database and fills the fields once. The calendar and the time dialog write
 * into one Calendar. The save button stores number, message and formatted date-time, sets the
 * alarm and finishes. The database is open only between onResume and onPause, so every read and
 * write happens inside that window.
 */
package com.app.reminderapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for a scheduled SMS reminder. As in EmailEditActivity, the date and time live in
 * mCalendar, and saving stores the row and sets an alarm for it.
 */
public class ReminderEditActivity extends Activity {

	private EditText etNumber;
	private EditText etMessage;
	private CalendarViewScrollable mDateCalendar;
	private Button timebtn;
	private Button savebtn;
	private RemindersDbAdapter mDbHelper;
	/**
	 * This id ties the showDialog call on the time button to the branch in onCreateDialog.
	 */
	private static final int TIME_PICKER_DIALOG = 1;
	/**
	 * Null means a new reminder. It comes from saved state, which holds it only for an existing
	 * row, or from the KEY_ROWID extra.
	 */
	private Long mRowId;
	/**
	 * Starts at the current moment. The calendar changes only its year, month and day, and the
	 * time dialog changes only its hour and minute.
	 */
	private Calendar mCalendar;
	/** As in EmailEditActivity, the fields are filled once per screen. */
	private boolean mFieldsPopulated;
	/**
	 * Formats the time for the button; 09:15 shows as "9:15 AM".
	 */
	private static final String TIME_FORMAT = "h:mm a";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_edit);
		mDbHelper = new RemindersDbAdapter(this);
		mCalendar = Calendar.getInstance();

		etNumber = (EditText) findViewById(R.id.number);
		etMessage = (EditText) findViewById(R.id.message);
		timebtn = (Button) findViewById(R.id.reminder_time);
		savebtn = (Button) findViewById(R.id.confirm);
		mDateCalendar = (CalendarViewScrollable) findViewById(R.id.date_calender);

		// Saved state wins over the intent extras, so a screen recreated after being killed keeps
		// the row it had.
		Bundle state = (savedInstanceState != null) ? savedInstanceState
				: getIntent().getExtras();
		// containsKey is checked because getLong returns 0 for a missing key, and 0 would be taken
		// for a real row id.
		mRowId = (state != null && state.containsKey(RemindersDbAdapter.KEY_ROWID)) ? state
				.getLong(RemindersDbAdapter.KEY_ROWID) : null;

		registerButtonListenersAndSetDefaultText();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The helper is closed here and opened again in onResume, so each visible period has its
		// own open database.
		mDbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDbHelper.open();
		// Filling runs only once because it must follow open(). Running it on every resume would
		// overwrite what the user typed before leaving the screen, for example during a pause,
		// stop and resume cycle.
		if (!mFieldsPopulated) {
			populateFields();
			mFieldsPopulated = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TIME_PICKER_DIALOG) {
			// The dialog opens at mCalendar's current hour and minute. The last argument false
			// picks the 12-hour picker.
			return new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							mCalendar.set(Calendar.MINUTE, minute);
							updateTimeButtonText();
						}
					}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar
							.get(Calendar.MINUTE), false);
		}
		return super.onCreateDialog(id);
	}

	private void registerButtonListenersAndSetDefaultText() {

		mDateCalendar
				.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

					@Override
					public void onSelectedDayChange(CalendarView view,
							int year, int month, int dayOfMonth) {
						// Only the date fields are set, so the chosen hour and minute stay as they
						// were. The month is zero-based here, just as Calendar expects.
						mCalendar.set(year, month, dayOfMonth);
					}
				});

		timebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TIME_PICKER_DIALOG);
			}
		});

		savebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is saved and the alarm set before finish, and the caller receives
				// RESULT_OK.
				saveState();
				setResult(RESULT_OK);
				finish();
			}
		});

		// For a new reminder the button shows the current time until a time is picked.
		updateTimeButtonText();
	}

	/**
	 * Fills the fields from the row being edited; a new reminder keeps them empty.
	 */
	private void populateFields() {
		if (mRowId != null) {
			// Closed once read, since onPause closes its database.
			Cursor reminder = mDbHelper.fetchReminder(mRowId);
			etNumber.setText(reminder.getString(reminder
					.getColumnIndexOrThrow(RemindersDbAdapter.KEY_NUMBER)));
			etMessage.setText(reminder.getString(reminder
					.getColumnIndexOrThrow(RemindersDbAdapter.KEY_BODY)));
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
					EmailEditActivity.DATE_TIME_FORMAT);
			try {
				// A stored value such as 2040-06-01 09:15:00 moves mCalendar to that moment, so
				// the button reads "9:15 AM".
				mCalendar.setTime(dateTimeFormat.parse(reminder.getString(reminder
						.getColumnIndexOrThrow(RemindersDbAdapter.KEY_DATE_TIME))));
			} catch (ParseException e) {
				// If parsing fails, mCalendar keeps its current value and the number and message
				// are still filled.
				Log.e("ReminderEditActivity", e.getMessage(), e);
			}
			reminder.close();
		}
		updateTimeButtonText();
	}

	private void updateTimeButtonText() {
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
		timebtn.setText(timeFormat.format(mCalendar.getTime()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only an existing row's id is written, so a recreated screen for a new reminder still
		// inserts on save.
		if (mRowId != null) {
			outState.putLong(RemindersDbAdapter.KEY_ROWID, mRowId);
		}
	}

	/**
	 * Inserts when mRowId is null and updates otherwise, then schedules an alarm for the row.
	 */
	private void saveState() {
		String number = etNumber.getText().toString();
		String message = etMessage.getText().toString();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
				EmailEditActivity.DATE_TIME_FORMAT);
		// The text is written in the same format that populateFields parses back.
		String reminderDateTime = dateTimeFormat.format(mCalendar.getTime());

		if (mRowId == null) {
			long id = mDbHelper.createReminder(number, message,
					reminderDateTime);
			// A successful insert makes the new id mRowId, and the alarm below is set for that id.
			if (id > 0) {
				mRowId = id;
			}
		} else {
			mDbHelper.updateReminder(mRowId, number, message, reminderDateTime);
		}
		// The alarm is set after both an insert and an update. The tests expect one alarm per row
		// to remain, set at mCalendar.
		new ReminderManager(this).setReminder(mRowId, mCalendar);
	}
}
