/*
 * Finds the launcher activity from the package manager's launch intent and builds it through the
 * full Robolectric lifecycle. It prints the activity's name, the labels of its four buttons and
 * the list's row count, giving a text view of the starting screen. It asserts nothing and fails
 * only if a step throws, such as a missing launch intent or a view of another type.
 */
package com.app.reminderapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=StartApp): launches the manifest's
 * launcher activity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.app.reminderapp");
		// asSubclass throws if the launcher class is not an Activity.
		Class<? extends Activity> screen = Class.forName(
				launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		System.out.println("Started " + screen.getSimpleName());
		for (int id : new int[] { R.id.bNewMessage, R.id.bNewEmail, R.id.bViewMsg, R.id.bViewEmail }) {
			System.out.println("  [" + ((Button) activity.findViewById(id)).getText() + "]");
		}
		ListView list = activity.findViewById(android.R.id.list);
		// The count shown is whatever the list's adapter holds after setup.
		System.out.println("  rows: " + list.getAdapter().getCount());
	}
}
