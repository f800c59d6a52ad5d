/*
 * Checks DownloadHandler against a StubServers process. A partial APK named after the served
 * file's MD5 is resumed with a Range request and completed, and the handler records that hash as
 * the last download. A hash that the served bytes do not match leaves no file and keeps the
 * earlier recorded hash.
 */
package com.torveria.android;

import static com.torveria.android.TestHost.INSTALLED;
import static com.torveria.android.TestHost.SERVED;
import static com.torveria.android.TestHost.logged;
import static com.torveria.android.TestHost.md5;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torveria.android.example.ExampleRun;
import com.torveria.android.example.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

	@Test
	public void resumesWithRangeKeepsAMatchAndDeletesAMismatch() throws Throwable {
		Context context = RuntimeEnvironment.getApplication();
		ExampleRun.install(INSTALLED);
		HashHandler hashHandler = new HashHandler(context);
		DownloadHandler downloadHandler = new DownloadHandler(context, hashHandler, TestHost.configuration(context));
		byte[] served = Files.readAllBytes(SERVED.toPath());
		String hash = md5(SERVED);
		File apk = new File(context.getFilesDir(), hash + ".apk");
		// Seeds the first 10 bytes so the download has to resume; the server's printed line then
		// ends in range=bytes=10-.
		Files.write(apk.toPath(), Arrays.copyOf(served, 10));
		try (StubServers servers = new StubServers(SERVED)) {
			downloadHandler.download(hash);
			String request = servers.await("download ", 5);
			assertTrue(request, request.endsWith("range=bytes=10-"));
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
			assertEquals(hash, hashHandler.getLastDownloadHash());

			// A well-formed 32-hex hash that differs from the served file's MD5.
			String wrong = "0123456789abcdef0123456789abcdef";
			downloadHandler.download(wrong);
			// The mismatch is logged once and its file is gone, while getLastDownloadHash still
			// gives the earlier good hash.
			assertEquals(1, logged("Hash mismatch. Old file deleted."));
			assertFalse(new File(context.getFilesDir(), wrong + ".apk").exists());
			assertEquals(hash, hashHandler.getLastDownloadHash());
		}
	}
}
