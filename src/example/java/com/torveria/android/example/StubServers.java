package com.torveria.android.example;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: runs stubs/PushLinkServers.java in a JVM of its own (its TLS server side can't
 * run inside the Robolectric sandbox), on the ports and keystore that the build's system
 * properties name, and keeps the lines it prints.
 */
public final class StubServers implements Closeable {

	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	public StubServers(File apk) throws Exception {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PushLinkServers.java", apk.getPath(),
				System.getProperty("pushlink.tcpPort"), System.getProperty("pushlink.httpPort"),
				System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println("[stand-in] " + line);
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (Exception e) {
				// the stand-in was stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("ready", 60);
	}

	/**
	 * The next line the stand-in printed that contains text, waiting up to the given seconds; null if
	 * none. That line and those before it are then dropped.
	 */
	public String await(String text, int seconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		synchronized (lines) {
			while (true) {
				for (int i = 0; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						String line = lines.get(i);
						lines.subList(0, i + 1).clear();
						return line;
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0 || !process.isAlive()) {
					return null;
				}
				lines.wait(left);
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
