package com.torveria.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.torveria.android.PushLink;
import com.torveria.android.StrategyEnum;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric hosts the example app against the stubs/ stand-in, with the strategy of
 * -Dstrategy (STATUS_BAR by default), and prints the offer as a user would see it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part, which a device does: an ANDROID_ID, an installed APK, a default handler.
		install(write("target/example-installed.apk", "example app, version 1"));
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> System.out.println("Crash: " + t));

		try (StubServers servers = new StubServers(write("target/example-new.apk", "example app, version 2"))) {
			PushLink.setCurrentStrategy(StrategyEnum.valueOf(System.getProperty("strategy", "STATUS_BAR")));
			Robolectric.buildActivity(ExampleActivity.class).setup();
			NotificationManager notifications = app.getSystemService(NotificationManager.class);
			long deadline = System.currentTimeMillis() + 150_000;
			while (System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				if (notifications.getActiveNotifications().length > 0) {
					Notification notification = notifications.getActiveNotifications()[0].getNotification();
					System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
							+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));
					return;
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
							+ (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() : "") + "]");
					return;
				}
				for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
					System.out.println("Broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
					return;
				}
				Thread.sleep(500);
			}
			System.out.println("No offer within the time limit.");
		}
	}

	/** Gives the app an ANDROID_ID and the APK file behind its ApplicationInfo.sourceDir. */
	public static void install(File apk) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
	}

	/** Writes a file under the given path, such as an APK that the example installs or serves. */
	public static File write(String path, String content) {
		try {
			File file = new File(path);
			Files.write(file.toPath(), content.getBytes("UTF-8"));
			return file;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
