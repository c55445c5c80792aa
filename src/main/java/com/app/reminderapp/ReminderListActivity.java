/*
 * Opens the database once in onCreate and keeps it open until onDestroy. Each fill method binds a
 * managed cursor to a SimpleCursorAdapter that shows one column per row: the phone number for
 * reminders, the subject for emails. The two view buttons swap adapters and change their colours.
 * Tapping a row opens the matching editor with the row's id, and a long press offers delete.
 * onActivityResult reloads whichever list is current.
 */
package com.app.reminderapp;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Main list. It shows either SMS reminders or emails, and mListId decides which table clicks and
 * deletes act on.
 */
public class ReminderListActivity extends ListActivity {

	/**
	 * Request codes for the editors; onActivityResult does not tell them apart.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;

	private RemindersDbAdapter mDbHelper;
	private Button bNewMessage, bNewEmail;
	private Button bViewMsg, bViewEmail;
	/**
	 * 0 means reminders and 1 means emails; it must change together with the fill call that shows
	 * that list.
	 */
	private int mListId = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_list);
		bNewMessage = (Button) findViewById(R.id.bNewMessage);
		bNewMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createReminder();
			}
		});

		bNewEmail = (Button) findViewById(R.id.bNewEmail);
		bNewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createEmail();

			}
		});

		bViewMsg = (Button) findViewById(R.id.bViewMsg);
		bViewEmail = (Button) findViewById(R.id.bViewEmail);

		mDbHelper = new RemindersDbAdapter(this);
		// The reminders list is shown first, matching mListId's initial value of 0.
		mDbHelper.open();
		fillDataforMessage();

		bViewMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fillDataforMessage();
				bViewMsg.setBackgroundColor(getResources().getColor(
						R.color.btnColor));
				bViewEmail.setBackgroundColor(getResources().getColor(
						R.color.btnInactive));
				// Set after the refill, so clicks and deletes follow the list now on screen.
				mListId = 0;
			}
		});

		bViewEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fillDataforEmail();
				bViewEmail.setBackgroundColor(getResources().getColor(
						R.color.btnColor));
				bViewMsg.setBackgroundColor(getResources().getColor(
						R.color.btnInactive));
				mListId = 1;
			}
		});

		// Long-pressing a row opens the delete menu that onContextItemSelected handles.
		registerForContextMenu(getListView());
	}

	private void fillDataforMessage() {
		Cursor remindersCursor = mDbHelper.fetchAllReminders();
		// Ties the cursor to the activity lifecycle, and every refill adds another managed cursor.
		startManagingCursor(remindersCursor);

		// SimpleCursorAdapter needs an _id column, which the query supplies through KEY_ROWID.
		String[] from = new String[] { RemindersDbAdapter.KEY_NUMBER };
		int[] to = new int[] { R.id.text1 };

		SimpleCursorAdapter reminders = new SimpleCursorAdapter(this,
				R.layout.reminder_row, remindersCursor, from, to);
		setListAdapter(reminders);
	}

	private void fillDataforEmail() {

		Cursor emailCursor = mDbHelper.fetchAllEmails();
		startManagingCursor(emailCursor);
		String[] from = new String[] { RemindersDbAdapter.SUBJECT };
		int[] to = new int[] { R.id.text1 };
		SimpleCursorAdapter emails = new SimpleCursorAdapter(this,
				R.layout.reminder_row, emailCursor, from, to);
		setListAdapter(emails);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database that onCreate opened.
		mDbHelper.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu_item_longpress, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			// info.id is the _id of the pressed row, taken from the adapter's cursor.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Deletes from the table that matches the list on screen, then reloads it so the row
			// disappears.
			if (mListId == 0) {
				mDbHelper.deleteReminder(info.id);
				fillDataforMessage();
			} else if (mListId == 1) {
				mDbHelper.deleteEmail(info.id);
				fillDataforEmail();
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void createReminder() {
		Intent i = new Intent(this, ReminderEditActivity.class);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	public void createEmail() {
		Intent i = new Intent(this, EmailEditActivity.class);
		startActivity(i);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = null;
		if (mListId == 0) {
			i = new Intent(this, ReminderEditActivity.class);
		} else if (mListId == 1) {
			i = new Intent(this, EmailEditActivity.class);
		}
		// Sent as a long, which EmailEditActivity reads back with getLong.
		i.putExtra(RemindersDbAdapter.KEY_ROWID, id);
		startActivityForResult(i, ACTIVITY_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Reloads the current list on any return, whatever the request or result code.
		if (mListId == 0) {
			fillDataforMessage();
		} else {
			fillDataforEmail();
		}
	}
}
