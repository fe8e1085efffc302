package au.com.mivonix.franchise.replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The replacement's own rules that the app's tests cannot see: radius and order of stores, sign-up refusals, order totals. */
public class ServiceReplacementTest {
	private static ServiceReplacement server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = ServiceReplacement.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static JsonElement call(String method, String query, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/WebServices/iPhoneService.asmx/" + method + "?" + query).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("d");
		}
	}

	private static String storeIds(double radius, int maxResults) throws IOException {
		JsonObject result = call("GetStores", "latitude=-33.8535146&longitude=151.2229549&radius=" + radius
				+ "&maxResults=" + maxResults, null).getAsJsonObject();
		StringBuilder ids = new StringBuilder().append(result.get("totalOnlineStores").getAsInt()).append(':');
		for (JsonElement store : result.getAsJsonArray("stores")) {
			ids.append(' ').append(store.getAsJsonObject().get("id").getAsInt());
		}
		return ids.toString();
	}

	@Test
	public void storesWithinTheRadiusNearestFirstAtMostMaxResults() throws IOException {
		assertEquals("3: 1 2 3", storeIds(25, 10));
		assertEquals("3: 1 2", storeIds(25, 2));
		assertEquals("4: 1 2 3 4", storeIds(50, 10));
		assertEquals("1: 1", storeIds(1, 10));
	}

	private static String signUp(String email, String pin) throws IOException {
		return call("CreateUserAccountV2", "member=" + URLEncoder.encode("{\"Email\":\"" + email
				+ "\",\"Name\":\"Dana\",\"ContactPhone\":\"0400\"}", "UTF-8") + "&userPin=" + pin, null)
				.getAsJsonObject().get("errorMessage").getAsString();
	}

	@Test
	public void signUpRefusesMalformedOrTakenEmailAndTheNewMemberSignsIn() throws IOException {
		assertFalse(signUp("dana.example.com", "4321").isEmpty());
		assertFalse(signUp("ANNA@example.com", "4321").isEmpty());
		assertEquals("", signUp("dana@example.com", "4321"));
		JsonObject member = call("AuthenticateUser", "email=%22Dana@example.com%22&userPin=%224321%22", null)
				.getAsJsonObject().getAsJsonObject("member");
		assertEquals("Dana", member.get("name").getAsString());
		assertFalse(member.has("userPin"));
		assertTrue(call("AuthenticateUser", "email=%22dana@example.com%22&userPin=%221234%22", null)
				.getAsJsonObject().get("member").isJsonNull());
	}

	@Test
	public void orderGetsANewIdAndItsTotalFromItemsAndIsListedBack() throws IOException {
		String order = "{\"storeId\":3,\"isDelivery\":true,\"deliveryCharge\":7.5,\"amount\":1,\"items\":["
				+ "{\"id\":301,\"itemQty\":1,\"itemPrice\":5.0,\"optionalExtras\":[{\"price\":0.5,\"selected\":true}]},"
				+ "{\"id\":301,\"itemQty\":1,\"itemPrice\":0,\"redeemLoyalty\":true,\"optionalExtras\":[{\"price\":0.5,\"selected\":true}]}]}";
		JsonObject kept = call("RequestOrder", "", "{\"email\":\"ben@example.com\",\"userPin\":\"5678\",\"saveToken\":false,"
				+ "\"order\":" + order + "}").getAsJsonObject();
		assertEquals(13.0f, kept.get("amount").getAsFloat(), 0.001f);
		assertEquals(1.18f, kept.get("gstAmount").getAsFloat(), 0.001f);
		assertTrue(kept.get("id").getAsInt() > 9002);
		JsonArray listed = call("GetPreviousOrders", "email=%22ben@example.com%22&userPin=%225678%22&storeId=3", null)
				.getAsJsonArray();
		assertEquals(1, listed.size());
		assertEquals(kept.get("id"), listed.get(0).getAsJsonObject().get("id"));
		assertTrue(call("RequestOrder", "", "{\"email\":\"ben@example.com\",\"userPin\":\"1234\",\"order\":" + order + "}")
				.isJsonNull());
	}
}
