/*
 * Sends NinjaReceiver a broadcast carrying the served APK's MD5, twice. While the installed APK
 * still differs, it only logs that it is waiting and starts nothing. Once ExampleRun.install
 * points sourceDir at the served APK, it starts ExampleActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.torveria.android;

import static com.torveria.android.TestHost.INSTALLED;
import static com.torveria.android.TestHost.SERVED;
import static com.torveria.android.TestHost.logged;
import static com.torveria.android.TestHost.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torveria.android.example.ExampleActivity;
import com.torveria.android.example.ExampleRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NinjaReceiverTest {

	@Test
	public void restartsTheAppOnceTheInstalledApkHasTheHash() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		ExampleRun.install(INSTALLED);
		app.sendBroadcast(new Intent(app, NinjaReceiver.class).putExtra("hash", md5(SERVED)));
		// Idling the main looper delivers the broadcast before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logged("NINJA - waiting for the new package installation..."));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Makes the installed APK's content match the hash that the broadcast carries.
		ExampleRun.install(SERVED);
		app.sendBroadcast(new Intent(app, NinjaReceiver.class).putExtra("hash", md5(SERVED)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
