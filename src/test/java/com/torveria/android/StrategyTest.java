/*
 * Drives two strategies directly on a bare Activity, with no PushLink start or servers involved.
 * The friendly pop-up is checked for its reminder timing after "Not now" and for starting the
 * given install intent on "Update". The status-bar strategy is checked for removing only the
 * notification it posted itself, leaving one the app posted under id 7.
 */
package com.torveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torveria.android.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

	@Test
	public void friendlyPopUpRemindsAfterNotNowAndUpdateStartsTheInstall() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FriendlyPopUpStrategy strategy = (FriendlyPopUpStrategy) Strategy.createStrategy(StrategyEnum.FRIENDLY_POPUP, activity);
		// With a 1 s reminder, the 2.1 s sleep below is enough for remind to turn true.
		strategy.setReminderTimeInSeconds(1);
		Intent install = new Intent(Intent.ACTION_VIEW);
		strategy.notifyUser(install, activity, R.drawable.icon, "hash");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// remind stays false while the dialog is still showing, before the user has answered it.
		assertFalse(strategy.remind());

		// The positive button is "Not now": it dismisses the dialog and starts the reminder wait.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(strategy.remind());
		Thread.sleep(2100);
		// remind gives true once the wait has passed, then false on the very next call.
		assertTrue(strategy.remind());
		assertFalse(strategy.remind());

		strategy.notifyUser(install, activity, R.drawable.icon, "hash");
		// The negative button is "Update"; it starts the exact intent passed to notifyUser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(install, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void statusBarTakesBackOnlyItsOwnNotification() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		// The app's own notification under id 7 must survive unNotifyUser.
		notifications.notify(7, new Notification.Builder(activity, "app").setSmallIcon(R.drawable.icon).build());
		Strategy strategy = Strategy.createStrategy(StrategyEnum.STATUS_BAR, activity);
		strategy.notifyUser(new Intent(Intent.ACTION_VIEW), activity, R.drawable.icon, "hash");
		assertEquals(2, notifications.getActiveNotifications().length);
		strategy.unNotifyUser(activity);
		assertEquals(1, notifications.getActiveNotifications().length);
		assertEquals(7, notifications.getActiveNotifications()[0].getId());
	}
}
