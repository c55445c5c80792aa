/*
 * Lets the user schedule an email, with its address, subject, body and a send time held in
 * mCalendar. onCreate binds the views and restores a saved row id. onResume opens the database,
 * takes the row id from the intent if none was restored, and fills the fields once, either from
 * the stored email or from preference defaults. The calendar view and time picker both write into
 * mCalendar, which the time button displays. Saving needs exactly one '@' in the address; it then
 * inserts or updates the email row, sets an alarm for it at mCalendar's time and finishes the
 * screen.
 */
package com.app.reminderapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EmailEditActivity extends Activity {

	private EditText etAddress;
	private EditText etSubject;
	private EditText etBody;
	private CalendarViewScrollable mDateCalendar;
	private Button timebtn;
	private Button savebtn;
	private RemindersDbAdapter mDbHelper;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int TIME_PICKER_DIALOG = 1;
	/**
	 * Null for an email not yet stored; otherwise the emails row being edited.
	 */
	private Long mRowId;
	/**
	 * The chosen send time: the date comes from the calendar view, the hour and minute from the
	 * picker.
	 */
	private Calendar mCalendar;
	/**
	 * The fields are filled once per screen, so resuming keeps the user's edits and chosen time.
	 */
	private boolean mFieldsPopulated;
	/**
	 * 12-hour clock with AM/PM, so 14:05 shows as "2:05 PM".
	 */
	private static final String TIME_FORMAT = "h:mm a";
	/**
	 * Stored text form of the send time; populateFields parses it back with the same pattern, and
	 * kk writes hours as 1 to 24.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_edit);
		// Only created here; onResume opens it before any query runs.
		mDbHelper = new RemindersDbAdapter(this);
		// Defaults to now, so a new email starts at the current time.
		mCalendar = Calendar.getInstance();

		etAddress = (EditText) findViewById(R.id.address);
		etSubject = (EditText) findViewById(R.id.subject);
		etBody = (EditText) findViewById(R.id.body);
		timebtn = (Button) findViewById(R.id.email_time);
		savebtn = (Button) findViewById(R.id.confirm);
		mDateCalendar = (CalendarViewScrollable) findViewById(R.id.date_calender);

		// A restored id takes precedence, because setRowIdFromIntent only reads the extras while
		// mRowId is still null. Saved state holds an id only for an existing email.
		mRowId = (savedInstanceState != null && savedInstanceState
				.containsKey(RemindersDbAdapter.KEY_ROWID)) ? savedInstanceState
				.getLong(RemindersDbAdapter.KEY_ROWID) : null;

		// Runs before populateFields, so the time button shows the current time until onResume
		// loads the stored values.
		registerButtonListenersAndSetDefaultText();
	}

	private void setRowIdFromIntent() {
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			// createEmail starts this screen without extras, which leaves mRowId null and makes
			// saving insert a new row; the list passes the tapped row's id.
			mRowId = (extras != null) ? extras
					.getLong(RemindersDbAdapter.KEY_ROWID) : null;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the open in onResume, so database calls are made only while the screen is in
		// the foreground.
		mDbHelper.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must come before populateFields, which reads the email through this adapter.
		mDbHelper.open();

		//
		// Get any information from the Intent.
		//
		setRowIdFromIntent();
		if (!mFieldsPopulated) {
			populateFields();
			mFieldsPopulated = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// showDialog builds each dialog once and reuses it afterwards, so the picker starts at
		// mCalendar's hour and minute as they were when it first opened.
		switch (id) {
		case TIME_PICKER_DIALOG:
			dialog = showTimePicker();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Ask the user what time they want to be reminded.
	 */
	private TimePickerDialog showTimePicker() {
		// The false argument selects a 12-hour picker, matching TIME_FORMAT.
		TimePickerDialog dialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						// Only hour and minute change; the date chosen on the calendar stays as it
						// was.
						mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mCalendar.set(Calendar.MINUTE, minute);
						updateTimeButtonText();

					}
				}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar
						.get(Calendar.MINUTE), false);

		return dialog;
	}

	public void registerButtonListenersAndSetDefaultText() {

		mDateCalendar
				.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

					@Override
					public void onSelectedDayChange(CalendarView view,
							int year, int month, int dayOfMonth) {

						// CalendarView and Calendar both count months from 0, so month is passed
						// through unchanged.
						mCalendar.set(Calendar.YEAR, year);
						mCalendar.set(Calendar.MONTH, month);
						mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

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
				// Validation of Address, checks if it contains just one @
				int c = 0;
				String ad = etAddress.getText().toString();
				for (int i = 0; i < ad.length(); i++) {
					if (ad.charAt(i) == '@') {
						c++;
					}
				}

				if (c == 1) {
					// Saves and schedules the alarm before finishing, so the row exists when the
					// list reloads.
					saveState();
					setResult(RESULT_OK);
					Toast.makeText(EmailEditActivity.this,
							"Email has been Scheduled", Toast.LENGTH_SHORT)
							.show();
					Log.d("EmailEditActivity",
							"Rows in Email Table = "
									+ mDbHelper.emailCount());
					finish();
				} else {
					Toast.makeText(EmailEditActivity.this,
							"Invalid Email Address", Toast.LENGTH_SHORT).show();
				}

			}

		});

		// Initial label taken from mCalendar, which still holds the current time.
		updateTimeButtonText();

	}

	/**
	 * Fills out the task information based upon either a pre-existing task to
	 * be edited, or just the default properties.
	 */
	public void populateFields() {

		if (mRowId != null) {
			// fetchEmail returns the cursor already moved to the first row. It is closed once read,
			// since onPause closes its database and a managed cursor could not be requeried.
			Cursor email = mDbHelper.fetchEmail(mRowId);
			// The literal "address" is used for this column.
			etAddress.setText(email.getString(email
					.getColumnIndex("address")));
			etSubject.setText(email.getString(email
					.getColumnIndex(RemindersDbAdapter.SUBJECT)));
			etBody.setText(email.getString(email
					.getColumnIndex(RemindersDbAdapter.KEY_BODY)));
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
					DATE_TIME_FORMAT);
			try {
				String dateString = email.getString(email
						.getColumnIndexOrThrow(RemindersDbAdapter.KEY_DATE_TIME));
				// If parsing fails, mCalendar keeps the current time and the error is only logged.
				Date date = dateTimeFormat.parse(dateString);
				mCalendar.setTime(date);

			} catch (ParseException e) {
				Log.e("EmailEditActivity", e.getMessage(), e);
			}
			email.close();

		} else {
			// A new email takes its defaults from the shared preferences.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String defaultTitleKey = getString(R.string.pref_task_title_key);
			String defaultTimeKey = getString(R.string.pref_default_time_from_now_key);
			String defaultTitle = prefs.getString(defaultTitleKey, null);
			String defaultTime = prefs.getString(defaultTimeKey, null);

			if (defaultTitle != null) {
				// The task-title preference is placed in the address field.
				etAddress.setText(defaultTitle);
			}

			if (defaultTime != null) {
				// The preference holds minutes as text: "30" moves the send time to 30 minutes
				// from now. Text that is not a number throws NumberFormatException.
				mCalendar.add(Calendar.MINUTE, Integer.parseInt(defaultTime));

			}
		}

		updateTimeButtonText();
	}

	private void updateTimeButtonText() {
		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
		String timeForButton = timeFormat.format(mCalendar.getTime());
		timebtn.setText(timeForButton);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// putLong needs a primitive, so a null mRowId (an unsaved email) throws here; the
			// catch lets state saving finish, and no id is stored.
			outState.putLong(RemindersDbAdapter.KEY_ROWID, mRowId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void saveState() {
		String address = etAddress.getText().toString();
		String subject = etSubject.getText().toString();
		String body = etBody.getText().toString();
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
		String emailDateTime = dateTimeFormat.format(mCalendar.getTime());

		// insert returns -1 on failure, which leaves mRowId null.
		if (mRowId == null) {
			long id = mDbHelper.createEmail(address, subject, body,
					emailDateTime);
			if (id > 0) {
				mRowId = id;
			}
		} else {

			mDbHelper.updateEmail(mRowId, address, subject, body, emailDateTime);
		}
		// Saving an existing row again replaces its alarm, because ReminderManager uses the row id
		// as the request code.
		new ReminderManager(this).setEmail(mRowId, mCalendar);

	}

}
