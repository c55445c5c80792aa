/*
 * Bridges the gap between an alarm's receiver and the worker thread with one static partial wake
 * lock. The receiver calls acquireStaticLock. onHandleIntent runs the subclass's doReminderWork
 * and releases the lock in finally, so the device can sleep again even when the work throws.
 * Because the lock is reference counted, each acquire is matched by one release from a handled
 * intent.
 */
package com.app.reminderapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that runs doReminderWork for each intent and then releases the partial wake lock
 * that OnAlarmReceiver took before starting it, so the device stays awake until the work is done.
 */
public abstract class WakeReminderIntentService extends IntentService {

	/**
	 * Subclasses do their work here. It runs on IntentService's worker thread, one intent at a
	 * time.
	 */
	abstract void doReminderWork(Intent intent);

	private static final String LOCK_NAME = "com.app.reminderapp.WakeReminderIntentService";
	private static PowerManager.WakeLock lockStatic = null;

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * One reference-counted lock is shared while any alarm's work is pending; once it is no longer
	 * held, the next alarm takes a new one.
	 */
	private static synchronized PowerManager.WakeLock getLock(Context context) {
		// getLock is synchronized, so the receiver's thread and the worker thread always get the
		// same lock object while it is held.
		if (lockStatic == null || !lockStatic.isHeld()) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					LOCK_NAME);
			// With reference counting, two alarms that fire close together acquire twice, and the
			// lock stays held until both of their intents have released it.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public WakeReminderIntentService(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doReminderWork(intent);
		} finally {
			getLock(this).release();
		}
	}
}
