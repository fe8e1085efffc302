package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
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

	/** Points noq.server at a server that answers every call with body once gate opens (or 10 s pass); startServer points it back. */
	public static HttpServer serve(String body, CountDownLatch gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("noq.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/**
	 * Saves a card on the card page the web view shows, as its form would (Robolectric's WebView loads no page),
	 * then tells the app that the page reached the done page.
	 */
	public static void saveCard(WebView webView, String number, String month, String year) throws IOException {
		HttpURLConnection form = (HttpURLConnection) new URL(Shadows.shadowOf(webView).getLastLoadedUrl()).openConnection();
		form.setInstanceFollowRedirects(false);
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("number=" + number + "&type=Visa&month=" + month + "&year=" + year).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, form.getResponseCode());
		Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView,
				System.getProperty("noq.server") + form.getHeaderField("Location"));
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
