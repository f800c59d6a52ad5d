/*
 * Checks ExceptionHandler's queue across its whole life with a cap of one entry. A second async
 * exception is logged and dropped while the first waits in the DAO. A lazy send with no server
 * reachable keeps that entry. A lazy send while StubServers runs posts it and empties the queue.
 * An uncaught exception reaches the handed-on handler only after it has been stored.
 */
package com.torveria.android;

import static com.torveria.android.TestHost.INSTALLED;
import static com.torveria.android.TestHost.SERVED;
import static com.torveria.android.TestHost.logged;
import static com.torveria.android.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.torveria.android.example.ExampleRun;
import com.torveria.android.example.StubServers;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void theQueueIsCappedAFailedPostKeepsTheExceptionAndACrashIsQueuedBeforeItIsHandedOn() throws Throwable {
		Context context = RuntimeEnvironment.getApplication();
		ExampleRun.install(INSTALLED);
		Configuration configuration = TestHost.configuration(context);
		// A cap of 1 makes the second sendAsyncException hit the limit at once, so its log line
		// can be counted exactly.
		configuration.setMaxExceptionQueueSize(1);
		DAO dao = new DAO(context);
		AtomicInteger queuedWhenHandedOn = new AtomicInteger(-1);
		// The handed-on handler records the queue size at the moment it is called, which is how
		// the test later checks that the crash was queued first.
		ExceptionHandler exceptionHandler = new ExceptionHandler(new HashHandler(context), (thread, t) -> queuedWhenHandedOn.set(dao.findExceptionQueueSize()), new HashMap<String, String>(),
				new HashMap<String, String>(), dao, configuration);
		exceptionHandler.sendAsyncException(new IllegalStateException("first"), new HashMap<String, String>(), true);
		waitFor("the first queued", () -> dao.findExceptionQueueSize() == 1);
		exceptionHandler.sendAsyncException(new IllegalStateException("second"), new HashMap<String, String>(), true);
		waitFor("the second discarded", () -> logged("You have reached the max exception queue size of 1.") == 1);

		// No server is up yet, so the send fails, is logged once, and the queued "first" stays in
		// place.
		exceptionHandler.sendLazyException();
		assertEquals(1, logged("Exception not sent but queued due to:"));
		assertEquals(1, dao.findExceptionQueueSize());
		try (StubServers servers = new StubServers(SERVED)) {
			exceptionHandler.sendLazyException();
			assertNotNull(servers.await("IllegalStateException: first", 5));
		}
		assertEquals(0, dao.findExceptionQueueSize());

		// The queue is empty before this call, so a recorded size of 1 can only be this crash,
		// stored before the handler it wraps was called.
		exceptionHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
		assertEquals(1, queuedWhenHandedOn.get());
	}
}
