/*
 * Tests the list screen with one SMS row and one email row. The view buttons switch the list
 * between reminder numbers and email subjects and swap the two buttons' background colours. The
 * context menu's Delete entry removes the row from the list currently shown. The rows are written
 * and the database closed before the activity is built.
 */
package com.app.reminderapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderListActivityTest {

	private ReminderListActivity activity;
	private ListView list;

	@Before
	public void startWithOneRowInEachTable() {
		// The rows go in before setup, so the list loads them when the activity starts.
		RemindersDbAdapter db = new RemindersDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createReminder("5551234", "call back", "2030-01-02 10:00:00");
		db.createEmail("a@b.com", "Invoice", "attached", "2030-01-02 10:00:00");
		db.close();
		activity = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
		list = activity.findViewById(android.R.id.list);
	}

	private String rowText(int position) {
		// Without populateItems the ListView has no child views to read.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(position).findViewById(R.id.text1)).getText().toString();
	}

	private int background(int buttonId) {
		// The buttons' backgrounds are expected to be plain ColorDrawables.
		return ((ColorDrawable) activity.findViewById(buttonId).getBackground()).getColor();
	}

	@Test
	public void viewButtonsSwitchBetweenNumbersAndSubjectsAndSwapColours() {
		int active = activity.getResources().getColor(R.color.btnColor);
		int inactive = activity.getResources().getColor(R.color.btnInactive);
		// The list starts on messages and shows the number.
		assertEquals("5551234", rowText(0));

		activity.findViewById(R.id.bViewEmail).performClick();
		assertEquals("Invoice", rowText(0));
		assertEquals(active, background(R.id.bViewEmail));
		assertEquals(inactive, background(R.id.bViewMsg));

		activity.findViewById(R.id.bViewMsg).performClick();
		assertEquals("5551234", rowText(0));
		assertEquals(active, background(R.id.bViewMsg));
		assertEquals(inactive, background(R.id.bViewEmail));
	}

	private void deleteFirstRow() {
		shadowOf(list).populateItems();
		// A long click opens the context menu as an alert dialog, and idling lets it show.
		list.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		View delete = shadowOf(menu.getListView()).findItemContainingText("Delete");
		// Clicks the "Delete" entry at position 0 of the menu.
		menu.getListView().performItemClick(delete, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuDeleteRemovesTheRowFromTheListShowing() {
		deleteFirstRow();
		// Deleting the only message empties that list, while the email row is still there.
		assertEquals(0, list.getAdapter().getCount());

		activity.findViewById(R.id.bViewEmail).performClick();
		assertEquals(1, list.getAdapter().getCount());
		deleteFirstRow();
		assertEquals(0, list.getAdapter().getCount());
	}
}
