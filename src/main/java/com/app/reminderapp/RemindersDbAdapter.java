package com.app.reminderapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Simple reminders database access helper class. Defines the basic CRUD
 * operations for reminders and emails, and gives the ability to list all
 * entries as well as retrieve or modify a specific one.
 */
public class RemindersDbAdapter {

	/**
	 * Column names. KEY_BODY and KEY_DATE_TIME are shared by both tables.
	 */
	public static final String KEY_NUMBER = "number";
	public static final String KEY_BODY = "body";
	/**
	 * CursorAdapter needs a column named "_id".
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATE_TIME = "message_date_time";
	// EMAIL COLUMNS
	private static final String ADDRESS = "address";
	public static final String SUBJECT = "subject";

	/**
	 * An intent extra key, not a column.
	 */
	public static final String TABLE_TYPE = "TYPE";

	private static final String TAG = "ReminderDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = "create table reminders (_id integer primary key autoincrement "
			+ "not null, number text not null, body text not null, message_date_time text not null);";

	/**
	 * Every column is NOT NULL, so an insert that puts a null value fails and returns -1.
	 */
	private static final String EMAIL_TABLE_CREATE = "Create table emails (_id integer primary key autoincrement not null,"
			+ "address text not null,subject text not null,body text not null,message_date_time text not null);";

	private static final String DATABASE_NAME = "data";
	private static final String DATABASE_TABLE = "reminders";
	private static final String EMAIL_TABLE = "emails";

	/**
	 * Raising this runs onUpgrade, which drops both tables.
	 */
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Runs only when the database file does not yet exist, and creates both tables
			// together.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(EMAIL_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Every upgrade discards all rows in both tables, whatever the old version was.
			db.execSQL("DROP TABLE IF EXISTS reminders");
			db.execSQL("DROP TABLE IF EXISTS emails");
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public RemindersDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the reminders database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public RemindersDbAdapter open() throws SQLException {
		// Each call builds a new helper. close() closes only the most recent one.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Needs open() or a fetch method to have run first, since mDbHelper is null until then.
		mDbHelper.close();
	}

	/**
	 * Create a new reminder using the number and body provided. If the reminder
	 * is successfully created return the new rowId for that note, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @param number
	 *            the phone number of the reminder
	 * @param body
	 *            the body of the reminder
	 * @param reminderDateTime
	 *            the date and time the reminder should remind the user
	 * @return rowId or -1 if failed
	 */
	public long createReminder(String number, String body,
			String reminderDateTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NUMBER, number);
		initialValues.put(KEY_BODY, body);
		initialValues.put(KEY_DATE_TIME, reminderDateTime);

		// Returns the new row id, or -1 on failure.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public long createEmail(String address, String subject, String body,
			String emailDateTime) {
		ContentValues iv = new ContentValues();
		iv.put(ADDRESS, address);
		iv.put(SUBJECT, subject);
		iv.put(KEY_BODY, body);
		iv.put(KEY_DATE_TIME, emailDateTime);
		return mDb.insert(EMAIL_TABLE, null, iv);
	}

	/**
	 * Delete the reminder with the given rowId
	 * 
	 * @param rowId
	 *            id of reminder to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteReminder(long rowId) {

		// The numeric id is concatenated into the where clause. Returns true if at least one row
		// was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteEmail(long rowId) {
		return mDb.delete(EMAIL_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all reminders in the database
	 * 
	 * @return Cursor over all reminders
	 */
	public Cursor fetchAllReminders() {

		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NUMBER,
				KEY_BODY, KEY_DATE_TIME }, null, null, null, null, null);
	}

	public Cursor fetchAllEmails() {
		return mDb.query(EMAIL_TABLE, new String[] { KEY_ROWID, ADDRESS,
				SUBJECT, KEY_BODY, KEY_DATE_TIME }, null, null, null, null,
				null);
	}

	/**
	 * Return a Cursor positioned at the reminder that matches the given rowId
	 * 
	 * @param rowId
	 *            id of note to retrieve
	 * @return Cursor positioned to matching note, if found
	 * @throws SQLException
	 *             if note could not be found/retrieved
	 */
	public Cursor fetchReminder(long rowId) throws SQLException {
		Log.d("Recieved Id ", "In fetchReminder = " + rowId);
		// Opens a connection when none is open, so this works even when open() was never called,
		// as in ReminderService. Later calls share it, and close() closes it.
		if (mDb == null || !mDb.isOpen()) {
			open();
		}
		Log.d("DB status", "Got DB");

		Cursor c = mDb.rawQuery("Select * from reminders where _id = " + rowId,
				null);

		if (c != null) {
			// With no matching row the cursor has no current row, and reading a column then
			// throws.
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchEmail(long rowId) throws SQLException {
		if (mDb == null || !mDb.isOpen()) {
			open();
		}

		Cursor c = mDb.rawQuery("Select * from emails where _id = " + rowId,
				null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}
	

	public int emailCount()
	{
		// Same self-opening as the fetch methods, so this is callable without open().
		if (mDb == null || !mDb.isOpen()) {
			open();
		}
		
		// Counts by fetching every row.
		Cursor c = mDb.rawQuery("Select * from emails",null );
		
		int cnt = c.getCount();
		c.close();
		return cnt;
	}

	/**
	 * Update the reminder using the details provided. The reminder to be
	 * updated is specified using the rowId, and it is altered to use the number,
	 * body and reminderDateTime values passed in
	 * 
	 * @param rowId
	 *            id of note to update
	 * @param number
	 *            value to set reminder number to
	 * @param body
	 *            value to set reminder body to
	 * @param reminderDateTime
	 *            value to set the date and time of the reminder to
	 * @return true if the note was successfully updated, false otherwise
	 */

	public boolean updateReminder(long rowId, String number, String body,
			String reminderDateTime) {
		ContentValues args = new ContentValues();
		args.put(KEY_NUMBER, number);
		args.put(KEY_BODY, body);
		args.put(KEY_DATE_TIME, reminderDateTime);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateEmail(long rowId, String address, String subject,
			String body, String emailDateTime) {
		ContentValues args = new ContentValues();
		args.put(ADDRESS, address);
		args.put(SUBJECT, subject);
		args.put(KEY_BODY, body);
		args.put(KEY_DATE_TIME, emailDateTime);
		return mDb.update(EMAIL_TABLE, args, KEY_ROWID + " = " + rowId, null) > 0;
	}

	/**
	 * The int id is widened to long. Throws if no reminder has that id.
	 */
	public String getNumber(int id) {
		Log.d("Recieved Id ", "In getNumber int = " + id);
		Log.d("Recieved Id ", "In getNumber long= " + id);

		Cursor c = fetchReminder(id);

		String number = c.getString(c.getColumnIndex(KEY_NUMBER));
		c.close();
		return number;
	}

	public String getMessage(int id) {

		Cursor c = fetchReminder(id);

		String message = c.getString(c.getColumnIndex(KEY_BODY));
		c.close();
		return message;
	}

	/**
	 * The email getters each read and close a fresh cursor, and throw if no email has that id.
	 */
	public String getAddress(int id) {
		Cursor c = fetchEmail(id);
		String address = c.getString(c.getColumnIndex(ADDRESS));
		c.close();
		return address;
	}

	public String getSubject(int id) {
		Cursor c = fetchEmail(id);
		String subject = c.getString(c.getColumnIndex(SUBJECT));
		c.close();
		return subject;
	}

	public String getEmailBody(int id) {
		Cursor c = fetchEmail(id);
		String body = c.getString(c.getColumnIndex(KEY_BODY));
		c.close();
		return body;
	}
}
