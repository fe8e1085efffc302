package au.com.mivonix.franchise.webservices;

import android.util.Base64;

import au.com.mivonix.franchise.BuildConfig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the JSON web service at BuildConfig.WS_URL. Every answer is {"d": value}.
 */
public class WebServices {
	static final String TAG = "WebServices";

	/**
	 * GET WS_URL/method?name=value&... where each value is already a JSON literal.
	 * 
	 * @param params
	 *            the method name, then optionally a List of NameValuePair, then optionally the
	 *            class to parse "d" into
	 * @return "d" parsed into the class (null when "d" is null), or the answer text without a
	 *         class
	 */
	@SuppressWarnings("unchecked")
	public static Object httpGet(Object... params) throws IOException {
		StringBuilder address = new StringBuilder(resolveAddress(BuildConfig.WS_URL))
				.append('/').append(params[0]);
		if (params.length > 1 && params[1] != null) {
			String separator = "?";
			for (NameValuePair pair : (List<NameValuePair>) params[1]) {
				address.append(separator).append(URLEncoder.encode(pair.getName(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
				separator = "&";
			}
		}
		String answer = request(address.toString(), null);
		if (params.length > 2 && params[2] != null) {
			JsonElement d = new JsonParser().parse(answer).getAsJsonObject().get("d");
			if (d == null || d.isJsonNull()) {
				return null;
			}
			return new Gson().fromJson(d, (Class<?>) params[2]);
		}
		return answer;
	}

	/**
	 * POST WS_URL/method with a JSON body.
	 * 
	 * @param params
	 *            the method name, then the JSON body text
	 * @return the answer text
	 */
	public static Object httpPost(Object... params) throws IOException {
		return request(resolveAddress(BuildConfig.WS_URL) + "/" + params[0], (String) params[1]);
	}

	/**
	 * Replaces the scheme and host[:port] of an address by the system property noq.server when it
	 * is set.
	 */
	public static String resolveAddress(String address) {
		String server = System.getProperty("noq.server");
		if (server == null || server.length() == 0) {
			return address;
		}
		int path = address.indexOf('/', address.indexOf("://") + 3);
		return server + (path < 0 ? "" : address.substring(path));
	}

	/** Sends a GET (body null) or a POST with Basic credentials; an HTTP error is an IOException. */
	private static String request(String address, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			String credentials = BuildConfig.WS_USER + ":" + BuildConfig.WS_PASS;
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + address);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
