/*
 * Walks PushLink through its whole offer cycle on the example app, with every test sharing one
 * started instance and one StubServers. Test b starts the servers and waits for the subscribe
 * line, the download and the status-bar offer. Tests c to f switch idle state, strategies,
 * metadata and exception reporting on that pending update. Test g installs the served APK so the
 * offer is withdrawn. Tests c to g rely on the servers, heartbeat and handler set up in b, so they
 * cannot pass alone.
 */
package com.torveria.android;

import static com.torveria.android.TestHost.INSTALLED;
import static com.torveria.android.TestHost.SERVED;
import static com.torveria.android.TestHost.logged;
import static com.torveria.android.TestHost.md5;
import static com.torveria.android.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.torveria.android.example.ExampleActivity;
import com.torveria.android.example.ExampleRun;
import com.torveria.android.example.R;
import com.torveria.android.example.StubServers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs through PushLink as the example app starts it. PushLink starts once per process, so
 * the tests run in order on the one started in the second test, with a 1 s heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushLinkTest {

	/**
	 * The example app's package name, which reappears in content URIs, broadcast actions and
	 * exception report fields.
	 */
	private static final String PACKAGE = "com.torveria.android.example";
	/**
	 * The last throwable that reached the default handler installed in b, set before PushLink
	 * wraps it; f reads it to see that crashes are still passed on.
	 */
	private static final AtomicReference<Throwable> previousHandler = new AtomicReference<Throwable>();
	private static StubServers servers;
	/**
	 * The APK that host() installs before each test; g switches it to SERVED.
	 */
	private static File installed = INSTALLED;

	@Before
	public void host() {
		// Robolectric gives each test a fresh application, so the ANDROID_ID and sourceDir must be
		// set again before every test.
		ExampleRun.install(installed);
	}

	@AfterClass
	public static void stopServers() {
		servers.close();
	}

	/**
	 * Each call brings up a new ExampleActivity to the resumed state; later tests use it as the
	 * current activity that dialogs and notifications attach to.
	 */
	private static Activity resume() {
		return Robolectric.buildActivity(ExampleActivity.class).setup().get();
	}

	/**
	 * Passing the previous dialog as other makes this wait for a newly shown one rather than
	 * return the old dialog again; null accepts any showing dialog.
	 */
	private static AlertDialog shownDialog(AlertDialog other) throws InterruptedException {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != other && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void a_refusedStartsAreLoggedAndHasPendingUpdateAsksForStart() {
		// Each of the four calls breaks one rule: a null activity, a zero icon, a blank key (a
		// single space counts as empty) and an empty device id. So the refusal is logged four
		// times.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PushLink.start(null, R.drawable.icon, "key", "device");
		PushLink.start(activity, 0, "key", "device");
		PushLink.start(activity, R.drawable.icon, " ", "device");
		PushLink.start(activity, R.drawable.icon, "key", "");
		assertEquals(4, logged("PushLink not initialized. None of the parameter can be null, zero or empty"));
		assertFalse(PushLink.hasPendingUpdate());
		assertEquals(1, logged("You must call PushLink.start before calling PushLink.hasPendingUpdate"));
	}

	@Test
	public void b_startSubscribesDownloadsAndOffersInTheStatusBar() throws Throwable {
		// The private static configuration gets a 1 s heartbeat before the first resume starts
		// PushLink, so e sees a heartbeat within its 10 s wait.
		Field field = PushLink.class.getDeclaredField("configuration");
		field.setAccessible(true);
		((Configuration) field.get(null)).setHeartbeatIntervalInSeconds(1);
		// Installed before PushLink starts, so PushLink's crash handler wraps this one and f can
		// see crashes still arrive here.
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> previousHandler.set(t));
		servers = new StubServers(SERVED);
		// A leftover APK named like an MD5 in the files dir; it must be gone once the new download
		// is stored.
		File older = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0123456789abcdef0123456789abcdef.apk");
		Files.write(older.toPath(), new byte[] {1});

		Activity activity = resume();
		// The resumed ExampleActivity has already started PushLink, so this is the second call and
		// is only logged. That is also why the subscribe line carries the example's ids, not "key"
		// and "device".
		PushLink.start(activity, R.drawable.icon, "key", "device");
		assertEquals(1, logged("PushLink.start ignored. (Called twice from the same process)"));

		String subscribe = servers.await("push subscribe", 30);
		for (String expected : new String[] {"\"deviceId\":\"example-device\"", "\"apiKey\":\"example-api-key\"", "\"package\":\"" + PACKAGE + "\"",
				"\"hash\":\"" + md5(INSTALLED) + "\"", "\"metadata\":{}", "\"currentStrategy\":\"STATUS_BAR\""}) {
			assertTrue(subscribe, subscribe.contains(expected));
		}
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		waitFor("the notification", () -> notifications.getActiveNotifications().length == 1);
		Notification notification = notifications.getActiveNotifications()[0].getNotification();
		assertEquals("New version of PushLink Example", notification.extras.getString(Notification.EXTRA_TITLE));
		// The offer's content intent points at the downloaded APK through a content URI named by
		// the served file's MD5. Reading it back through the resolver checks the stored bytes
		// match.
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Uri.parse("content://" + PACKAGE + "/" + md5(SERVED) + ".apk"), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(Files.readAllBytes(SERVED.toPath()), apk.readAllBytes());
		}
		assertFalse(older.exists());
		assertTrue(PushLink.hasPendingUpdate());
	}

	@Test
	public void c_idleTrueKeepsTheOfferHiddenAndIdleFalseShowsIt() throws Exception {
		NotificationManager notifications = resume().getSystemService(NotificationManager.class);
		// While idle is true the offer stays pending but nothing is posted, even after the main
		// looper runs.
		PushLink.idle(true);
		assertTrue(PushLink.hasPendingUpdate());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications.getActiveNotifications().length);
		// Leaving idle posts the pending offer once the main looper has run.
		PushLink.idle(false);
		assertTrue(PushLink.hasPendingUpdate());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications.getActiveNotifications().length);
	}

	@Test
	public void d_popUpStrategiesShowTheirDialogsAgainOnTheCurrentActivity() throws Exception {
		resume();
		PushLink.setCurrentStrategy(StrategyEnum.FRIENDLY_POPUP);
		assertEquals("FRIENDLY_POPUP", PushLink.getCurrentStrategy().toString());
		AlertDialog friendly = shownDialog(null);
		assertEquals("New version of PushLink Example. Do you want to update it?", shadowOf(friendly).getMessage());
		// In the friendly pop-up "Not now" is the positive button and "Update" the negative one.
		assertEquals("Not now", friendly.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Update", friendly.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		Activity second = resume();
		// A new resumed activity makes PushLink dismiss the dialog on the old one and show it
		// again here. The dialog wraps its activity in a themed context, hence getBaseContext.
		AlertDialog again = shownDialog(friendly);
		assertFalse(friendly.isShowing());
		assertEquals(second, ((ContextWrapper) again.getContext()).getBaseContext());

		PushLink.setCurrentStrategy(StrategyEnum.ANNOYING_POPUP);
		AlertDialog annoying = shownDialog(again);
		assertEquals("For security reasons PushLink Example needs to be updated!", shadowOf(annoying).getMessage());
		assertEquals("Update", annoying.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The annoying pop-up hides its negative button and cannot be cancelled, leaving "Update"
		// as the only way out.
		assertEquals(View.GONE, annoying.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(annoying).isCancelable());
	}

	@Test
	public void e_customStrategyBroadcastsAndTheSubscribeLineCarriesItWithNewMetadata() throws Throwable {
		Activity activity = resume();
		// CUSTOM shows nothing itself; it broadcasts APPLY with the APK's URI, icon, hash, package
		// and pid for the app to act on.
		PushLink.setCurrentStrategy(StrategyEnum.CUSTOM);
		waitFor("the APPLY broadcast", () -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		Intent apply = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(PACKAGE + ".pushlink.APPLY", apply.getAction());
		Bundle extras = apply.getExtras();
		assertEquals(Uri.parse("content://" + PACKAGE + "/" + md5(SERVED) + ".apk"), extras.get("uri"));
		assertEquals(R.drawable.icon, extras.getInt("icon"));
		assertEquals(md5(SERVED), extras.getString("hash"));
		assertEquals(PACKAGE, extras.getString("package"));
		assertTrue(extras.containsKey("pid"));

		// Waiting for a heartbeat first shows the push connection is live, so the subscribe line
		// that follows can only come from addMetadata.
		assertNotNull(servers.await("push heartbeat", 10));
		PushLink.addMetadata("plan", "gold");
		String subscribe = servers.await("push subscribe", 10);
		assertTrue(subscribe, subscribe.contains("\"metadata\":{\"plan\":\"gold\"}") && subscribe.contains("\"currentStrategy\":\"CUSTOM\""));
	}

	@Test
	public void f_exceptionsAreQueuedAndPostedWithMetadataAndTheScreen() throws Throwable {
		resume();
		PushLink.addExceptionMetadata("build", "42");
		PushLink.sendAsyncException(new IllegalStateException("handled-one"), Collections.singletonMap("where", "checkout"));
		String report = servers.await("handled-one", 20);
		// Report fields arrive as form pairs: stack lines under st[], and per-call and global
		// metadata as alternating "key | " and value entries. That is why "plan" from e shows up
		// here as a key.
		for (String field : new String[] {"package=" + PACKAGE, "api_key=example-api-key", "hash=" + md5(INSTALLED), "deviceId=example-device",
				"st[]=java.lang.IllegalStateException: handled-one", "[]=where | ", "[]=checkout", "[]=build | ", "[]=42", "[]=plan | ", "handled=true"}) {
			assertTrue(field + " in " + report, report.contains(field));
		}
		// A handled exception sent this way carries no screen field.
		assertFalse(report.contains("screen="));
		waitFor("the answer logged", () -> logged("Exception received by the stand-in.") == 1);

		Thread crash = new Thread(() -> { throw new IllegalArgumentException("uncaught-one"); });
		crash.start();
		crash.join();
		// PushLink's handler still passes the crash on to the handler from b before or while
		// reporting it; the report that follows is marked unhandled and has a screen.
		assertEquals("uncaught-one", previousHandler.get().getMessage());
		report = servers.await("uncaught-one", 20);
		assertTrue(report, report.contains("handled=false") && report.contains("screen="));

		PushLink.disableExceptionNotification();
		crash = new Thread(() -> { throw new IllegalArgumentException("uncaught-off"); });
		crash.start();
		crash.join();
		assertEquals("uncaught-off", previousHandler.get().getMessage());
		PushLink.enableExceptionNotification();
		// The marker is posted after notification is turned back on; waiting for it gives any
		// report of uncaught-off time to arrive before the 3 s check that none did.
		PushLink.sendAsyncException(new IllegalStateException("marker"));
		assertNotNull(servers.await("marker", 20));
		assertNull(servers.await("uncaught-off", 3));
	}

	@Test
	public void g_theOfferIsTakenBackOnceTheNewVersionIsInstalled() throws Exception {
		Activity activity = resume();
		// Installing the served APK makes the installed hash equal the offered one; installed is
		// updated too so host() would install the same file.
		installed = SERVED;
		ExampleRun.install(SERVED);
		waitFor("the GIVEUP broadcast", () -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> intent.getAction().equals(PACKAGE + ".pushlink.GIVEUP")));
		assertFalse(PushLink.hasPendingUpdate());
	}
}
