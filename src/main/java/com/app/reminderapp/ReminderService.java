/*
 * Does the work for a fired alarm. It reads the row id and table type from the intent extras,
 * opens the database, and then either sends an SMS with the stored number and text ("Message") or
 * opens an email compose screen filled with the stored address, subject and body ("Email"). Each
 * path then builds a notification and deletes its row. Any exception is logged, and the finally
 * block closes the database.
 */
package com.app.reminderapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

public class ReminderService extends WakeReminderIntentService {

	RemindersDbAdapter mDbHelper;

	public ReminderService() {
		super("ReminderService");
	}

	@Override
	void doReminderWork(Intent intent) {
		Log.d("ReminderService", "Doing work.");

		try {

			// Narrowed to int because the getters take int, and it also serves as the
			// PendingIntent request code and the notification id.
			int rowId = (int) intent.getExtras().getLong(
					RemindersDbAdapter.KEY_ROWID);
			String type = intent.getExtras().getString(
					RemindersDbAdapter.TABLE_TYPE);
			// Opened once here; the fetch methods reuse this connection because it is still open.
			mDbHelper = new RemindersDbAdapter(this).open();

			NotificationManager mgr = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);

			// Tapping the notification opens the app's list.
			Intent notificationIntent = new Intent(this,
					ReminderListActivity.class);
			notificationIntent.putExtra(RemindersDbAdapter.KEY_ROWID, rowId);

			// With FLAG_ONE_SHOT, this pending intent can be used only once.
			PendingIntent pi = PendingIntent.getActivity(this, rowId,
					notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);

			Notification notification = null;
			if (type.equals("Message")) {
				String num = mDbHelper.getNumber(rowId);
				String msg = mDbHelper.getMessage(rowId);
				SmsManager sm = SmsManager.getDefault();
				// Null sent and delivery intents mean no send status comes back to the app.
				sm.sendTextMessage(num, null, msg, null, null);
				
				notification = builder
						.setContentIntent(pi)
						.setSmallIcon(R.drawable.notification_icon)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								getString(R.string.notify_new_task_title))
						.setContentText(
								getString(R.string.notify_new_task_message))
						.build();
				
				// The reminder is removed after sending, so it fires once and leaves the list.
				mDbHelper.deleteReminder(rowId);
			} else if (type.equals("Email")) {
				Log.d("ReminderService", "Into Email Part");
				Log.d("ReminderService", "Rows in Email table = "
						+ mDbHelper.emailCount());
				// EXTRA_EMAIL expects an array of recipients, hence the one-element array.
				String[] address = { mDbHelper.getAddress(rowId) };
				String subject = mDbHelper.getSubject(rowId);
				String body = mDbHelper.getEmailBody(rowId);
				
				Intent gmailIntent = new Intent();
				gmailIntent
						.setClassName("com.google.android.gm",
								"com.google.android.gm.ComposeActivityGmail");
				
				gmailIntent.putExtra(Intent.EXTRA_EMAIL, address);
				gmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				gmailIntent.putExtra(Intent.EXTRA_TEXT, body);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				gmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				gmailIntent.setType("plain/text");

				startActivity(gmailIntent);
				
				notification = builder
						.setContentIntent(pi)
						.setSmallIcon(R.drawable.notification_icon)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(
								getString(R.string.notify_new_task_title))
						.setContentText("Confirm to send a scheduled email")
						.build();
				mDbHelper.deleteEmail(rowId);
			}

			// Tapping the notification dismisses it, and it plays the default sound.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Uses the row id as the notification id, so a later notification with the same id
			// replaces this one.
			mgr.notify(rowId, notification);

		} catch (Exception e) {
			Log.e("Error", "Deleted One");
			e.printStackTrace();
		} finally {
			// The database is closed after every alarm, whether it succeeded or failed.
			if (mDbHelper != null) {
				mDbHelper.close();
			}
		}
	}
}
