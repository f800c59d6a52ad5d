/*
 * Holds helpers shared by the handler and PushLink tests. Two APK files with different contents
 * are written once, when the class loads, and md5 hashes them through HashHandler. configuration
 * lets handlers be built without PushLink.start. waitFor polls while idling the main looper, and
 * logged counts matching PUSHLINK log lines.
 */
package com.torveria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torveria.android.example.ExampleRun;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** The host's part that a device does, and waits that keep the main looper running. */
final class TestHost {

	/**
	 * Written under target/ when the class is first used. Their different contents give different
	 * MD5s, which the tests rely on to tell installed from served.
	 */
	static final File INSTALLED = ExampleRun.write("target/test-installed.apk", "installed version");
	static final File SERVED = ExampleRun.write("target/test-served.apk", "new version served by the stand-in");

	static String md5(File file) throws Throwable {
		return HashHandler.md5(new FileInputStream(file));
	}

	/** A Configuration filled in as PushLink.start fills it. */
	static Configuration configuration(Context context) {
		Configuration configuration = new Configuration(Strategy.createStrategy(StrategyEnum.STATUS_BAR, context));
		configuration.setApiKey("test-key");
		configuration.setDeviceId("test-device");
		configuration.setPackageName(context.getPackageName());
		configuration.setAndroidId("test-android-id");
		return configuration;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of idling the looper and sleeping 200 ms, about 20 s in all, before
		// failing. Idling first lets main-thread work posted by the code under test run before
		// each check.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(200);
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * Counts PUSHLINK messages that contain the text, so a test can assert that a line was logged
	 * exactly once.
	 */
	static int logged(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PUSHLINK")) {
			if (item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}
}
