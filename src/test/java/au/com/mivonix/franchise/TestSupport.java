package au.com.mivonix.franchise;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import au.com.mivonix.franchise.replacement.ServiceReplacement;

/** Starts the web service replacement for the tests and waits for the app's background work. */
public final class TestSupport {
	private static ServiceReplacement server;

	private TestSupport() {
	}

	/** Starts the replacement once per JVM on a free loopback port and points noq.server at it. */
	public static synchronized void startServer() {
		if (server == null) {
			try {
				server = ServiceReplacement.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("noq.server", "http://127.0.0.1:" + server.getPort());
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until done holds; fails after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
