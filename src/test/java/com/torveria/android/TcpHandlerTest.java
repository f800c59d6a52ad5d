/*
 * Checks that TcpHandler reconnects. While StubServers serves one APK, getNewHash returns the
 * server's JSON line with that APK's MD5. After the process is closed it returns null. A new
 * process serving another file receives a fresh subscribe line and answers with the new MD5.
 */
package com.torveria.android;

import static com.torveria.android.TestHost.INSTALLED;
import static com.torveria.android.TestHost.SERVED;
import static com.torveria.android.TestHost.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.torveria.android.example.ExampleRun;
import com.torveria.android.example.StubServers;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpHandlerTest {

	@Test
	public void aDroppedSocketReconnectsWithANewSubscribeLine() throws Throwable {
		Context context = RuntimeEnvironment.getApplication();
		ExampleRun.install(INSTALLED);
		TcpHandler tcpHandler = new TcpHandler(TestHost.configuration(context), new HashHandler(context), new HashMap<String, String>());
		try (StubServers servers = new StubServers(SERVED)) {
			// The whole JSON line is returned as read, not just the hash.
			assertEquals("{\"mt\":\"0\",\"msg\":\"" + md5(SERVED) + "\"}", tcpHandler.getNewHash());
		}
		// With the server gone, the call gives null rather than throwing.
		assertNull(tcpHandler.getNewHash());
		File other = ExampleRun.write("target/test-other.apk", "another version");
		try (StubServers servers = new StubServers(other)) {
			assertEquals("{\"mt\":\"0\",\"msg\":\"" + md5(other) + "\"}", tcpHandler.getNewHash());
			// The new process saw a subscribe line of its own, so the handler connected again
			// instead of keeping the dropped socket.
			assertNotNull(servers.await("push subscribe", 5));
		}
	}
}
