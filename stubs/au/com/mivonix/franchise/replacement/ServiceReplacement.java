/*
 * Web service replacement: a small working stand-in, on this machine, for the outside services the app
 * talks to, so that the app and its tests run without them. It replaces
 * - the app's JSON web service at BuildConfig.WS_URL: GET and POST /WebServices/iPhoneService.asmx/<Method>,
 *   each answer {"d": value};
 * - the card page at BuildConfig.CC_URL: /App/OrderCCDetails.aspx?RequestType=member&RequestId=<member guid>,
 *   a form whose submit saves the card on the member and ends on /App/OrderCCDone.aspx;
 * - Google's geocoding: /maps/api/geocode/json?address=... or ?latlng=..., from a small postcode/suburb table;
 * - the promotion pages and images: the game and privacy pages under /public/app/promotion/origin/106/, the QR
 *   code of the reward's id at /images/qr/<reward id>.png and a placeholder PNG for every other /images/... path.
 * JDK com.sun.net.httpserver, Gson and ZXing; its state lives in memory, seeded from the JSON file named by the
 * system property noq.seed (default stubs/seed.json). It listens on 127.0.0.1 at the port it is given.
 * Start alone: java -cp <classes>:<gson and zxing jars> au.com.mivonix.franchise.replacement.ServiceReplacement <port>
 */
package au.com.mivonix.franchise.replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every request goes through one synchronized handler, chosen by path, so requests run one at a
 * time against one shared in-memory JSON tree. Web methods gather their parameters from the query
 * and from a JSON body into a map with lower-case names. They answer from that tree and wrap the
 * result in d, with /images/ paths made absolute on the request's Host. Sign-up, account updates,
 * orders and the card form change the tree in place, so later calls see those changes until the
 * process ends, and order ids continue from one above the largest seeded id. Any RuntimeException
 * becomes a 500 answer carrying its text.
 */
public class ServiceReplacement {
	private static final String SERVICE = "/WebServices/iPhoneService.asmx/";
	private static final String CARD_PAGE = "/App/OrderCCDetails.aspx";
	private static final String CARD_DONE = "/App/OrderCCDone.aspx";
	private static final String PROMOTION = "/public/app/promotion/origin/106/";
	/** The app's string score_url_start: the game page ends by opening it followed by the score. */
	private static final String SCORE_URL_START = "https://www.promo.example/score/";
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern QR_CODE = Pattern.compile("/images/qr/(\\d+)\\.png");
	private static final double EARTH_RADIUS_KM = 6371.0;
	/** A latlng farther than this from every place of the table has no address. */
	private static final double PLACE_RADIUS_KM = 5.0;

	private final HttpServer server;
	private final JsonObject data;
	private int nextOrderId = 1;
	private byte[] placeholder;

	private ServiceReplacement(HttpServer server, JsonObject data) {
		this.server = server;
		this.data = data;
		for (JsonElement member : data.getAsJsonArray("members")) {
			for (JsonElement order : array(member.getAsJsonObject(), "orders")) {
				nextOrderId = Math.max(nextOrderId, order.getAsJsonObject().get("id").getAsInt() + 1);
			}
		}
	}

	/** Starts serving on 127.0.0.1 at port (0 = a free port), with the seed data read afresh. */
	public static ServiceReplacement start(int port) throws IOException {
		String seed = System.getProperty("noq.seed", "stubs/seed.json");
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8))
				.getAsJsonObject();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ServiceReplacement replacement = new ServiceReplacement(server, data);
		server.createContext("/", replacement::handle);
		server.start();
		return replacement;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServiceReplacement replacement = start(Integer.parseInt(args[0]));
		System.out.println("Web service replacement at http://127.0.0.1:" + replacement.getPort());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Matcher qrCode = QR_CODE.matcher(path);
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (path.startsWith(SERVICE)) {
				service(exchange, path.substring(SERVICE.length()), query);
			} else if (path.equals(CARD_PAGE)) {
				cardPage(exchange, query);
			} else if (path.equals(CARD_DONE)) {
				send(exchange, 200, "text/html; charset=utf-8", page("Card saved", "<p>Your card has been saved.</p>"));
			} else if (path.equals("/maps/api/geocode/json")) {
				send(exchange, 200, "application/json; charset=utf-8", geocode(query).toString());
			} else if (path.equals(PROMOTION + "game.html")) {
				send(exchange, 200, "text/html; charset=utf-8", page("Tap game", "<p>Tap as often as you can in 5 seconds!</p>"
						+ "<button id=\"tap\" style=\"font-size:2em\">Tap!</button><p id=\"score\">0</p><script>"
						+ "var score = 0, started = false;"
						+ "document.getElementById('tap').onclick = function () {"
						+ " if (!started) { started = true;"
						+ "  setTimeout(function () { location.href = '" + SCORE_URL_START + "' + score; }, 5000); }"
						+ " score++; document.getElementById('score').textContent = score; };</script>"));
			} else if (path.equals(PROMOTION + "privacy.html")) {
				send(exchange, 200, "text/html; charset=utf-8", page("Privacy policy",
						"<p>We keep your name, email, phone, address and orders to run your account and your orders.</p>"
								+ "<p>We never sell them. Write to privacy@example.com to see or delete them.</p>"));
			} else if (qrCode.matches()) {
				send(exchange, 200, "image/png", qrCode(qrCode.group(1)));
			} else if (path.startsWith("/images/")) {
				send(exchange, 200, "image/png", placeholder());
			} else {
				send(exchange, 404, "text/plain", "Not found: " + path);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** A web method: parameters from the query (JSON literals) and from a POSTed JSON body, names in lower case. */
	private void service(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
		Map<String, JsonElement> params = new HashMap<>();
		for (Map.Entry<String, String> entry : query.entrySet()) {
			params.put(entry.getKey(), literal(entry.getValue()));
		}
		String body = read(exchange);
		if (!body.trim().isEmpty()) {
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
				params.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
			}
		}
		JsonElement d = answer(method, params);
		if (d == null) {
			send(exchange, 404, "text/plain", "Unknown web method: " + method);
			return;
		}
		JsonObject answer = new JsonObject();
		answer.add("d", absolute(d, "http://" + exchange.getRequestHeaders().getFirst("Host")));
		send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	/** The value of d, JsonNull for null; Java null for an unknown method. */
	private JsonElement answer(String method, Map<String, JsonElement> params) {
		JsonObject member;
		switch (method) {
		case "GetStores":
			return stores(number(params, "latitude"), number(params, "longitude"), number(params, "radius"),
					(int) number(params, "maxresults"));
		case "GetStore":
			JsonObject store = store(integer(params, "storeid"));
			return store == null ? JsonNull.INSTANCE : without(store, "categories", "recommended");
		case "GetStoreTypes":
			return storeTypes();
		case "GetStoreProductCategories":
			return categories(integer(params, "storeid"));
		case "GetStoreProducts":
			return products(integer(params, "storeid"), text(params, "category"), integer(params, "startindex"),
					integer(params, "maxcount"));
		case "GetRecommendedProducts":
			return recommended(integer(params, "storeid"));
		case "AuthenticateUser":
			member = member(params);
			JsonObject response = new JsonObject();
			response.add("member", member == null ? JsonNull.INSTANCE : without(member, "userPin", "rewards", "orders"));
			return response;
		case "GetSecurityQuestions":
			return data.get("securityQuestions");
		case "CreateUserAccountV2":
			return createMember(params.get("member").getAsJsonObject(), text(params, "userpin"));
		case "UpdateUserAccount":
			member = member(params);
			if (member == null) {
				return JsonNull.INSTANCE;
			}
			for (String key : new String[] { "streetAddress", "suburb", "state", "postcode", "contactPhone" }) {
				member.addProperty(key, field(params.get("member").getAsJsonObject(), key));
			}
			return without(member, "userPin", "rewards", "orders");
		case "RequestOrder":
			member = member(params);
			return member == null ? JsonNull.INSTANCE : keepOrder(member, params.get("order").getAsJsonObject().deepCopy());
		case "GetPreviousOrders":
			return ofStore(member(params), "orders", integer(params, "storeid"));
		case "GetRewards":
			return ofStore(member(params), "rewards", integer(params, "storeid"));
		case "GetAboutContent":
			return data.get("about");
		case "GetFaq":
			return data.get("faq");
		default:
			return null;
		}
	}

	/** The stores within radius km of the point, nearest first, at most max; the count of those within. */
	private JsonObject stores(final double latitude, final double longitude, double radius, int max) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement store : data.getAsJsonArray("stores")) {
			if (distance(store.getAsJsonObject(), latitude, longitude) <= radius) {
				found.add(store.getAsJsonObject());
			}
		}
		found.sort(Comparator.comparingDouble(store -> distance(store, latitude, longitude)));
		JsonArray stores = new JsonArray();
		for (JsonObject store : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
			stores.add(without(store, "categories", "recommended"));
		}
		JsonObject result = new JsonObject();
		result.addProperty("totalOnlineStores", found.size());
		result.add("stores", stores);
		return result;
	}

	private static double distance(JsonObject store, double latitude, double longitude) {
		return haversine(latitude, longitude, store.get("latitude").getAsDouble(), store.get("longitude").getAsDouble());
	}

	/** Great-circle distance in km. */
	static double haversine(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLatitude = Math.toRadians(latitude2 - latitude1);
		double dLongitude = Math.toRadians(longitude2 - longitude1);
		double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
				* Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}

	private JsonObject store(int storeId) {
		for (JsonElement store : data.getAsJsonArray("stores")) {
			if (store.getAsJsonObject().get("id").getAsInt() == storeId) {
				return store.getAsJsonObject();
			}
		}
		return null;
	}

	/** The distinct store types of the stores, in store order. */
	private JsonArray storeTypes() {
		Set<String> titles = new LinkedHashSet<>();
		for (JsonElement store : data.getAsJsonArray("stores")) {
			titles.add(store.getAsJsonObject().get("storeType").getAsString());
		}
		JsonArray types = new JsonArray();
		for (String title : titles) {
			JsonObject type = new JsonObject();
			type.addProperty("title", title);
			type.addProperty("imageUrl", "/images/storetypes/" + title.toLowerCase(Locale.ROOT).replace(' ', '-') + ".png");
			types.add(type);
		}
		return types;
	}

	private JsonArray categories(int storeId) {
		JsonArray categories = new JsonArray();
		JsonObject store = store(storeId);
		for (JsonElement category : store == null ? new JsonArray() : store.getAsJsonArray("categories")) {
			JsonObject counted = without(category.getAsJsonObject(), "products");
			counted.addProperty("totalProducts", category.getAsJsonObject().getAsJsonArray("products").size());
			categories.add(counted);
		}
		return categories;
	}

	/** The store's products of the category (null: all), from startIndex, at most maxCount. */
	private JsonArray products(int storeId, String category, int startIndex, int maxCount) {
		List<JsonElement> products = new ArrayList<>();
		JsonObject store = store(storeId);
		for (JsonElement each : store == null ? new JsonArray() : store.getAsJsonArray("categories")) {
			if (category == null || category.equalsIgnoreCase(each.getAsJsonObject().get("title").getAsString())) {
				each.getAsJsonObject().getAsJsonArray("products").forEach(products::add);
			}
		}
		JsonArray page = new JsonArray();
		for (int i = Math.max(startIndex, 0); i < products.size() && i < startIndex + maxCount; i++) {
			page.add(products.get(i));
		}
		return page;
	}

	private JsonArray recommended(int storeId) {
		JsonArray recommended = new JsonArray();
		JsonObject store = store(storeId);
		if (store != null) {
			for (JsonElement id : store.getAsJsonArray("recommended")) {
				JsonObject product = product(storeId, id.getAsInt());
				if (product != null) {
					recommended.add(product);
				}
			}
		}
		return recommended;
	}

	/** The store's product with this id, or null. */
	private JsonObject product(int storeId, int productId) {
		for (JsonElement product : products(storeId, null, 0, Integer.MAX_VALUE)) {
			if (product.getAsJsonObject().get("id").getAsInt() == productId) {
				return product.getAsJsonObject();
			}
		}
		return null;
	}

	/** The member whose email (any case) and PIN match the parameters, or null. */
	private JsonObject member(Map<String, JsonElement> params) {
		JsonObject member = memberByEmail(text(params, "email"));
		return member != null && member.get("userPin").getAsString().equals(text(params, "userpin")) ? member : null;
	}

	private JsonObject memberByEmail(String email) {
		for (JsonElement member : data.getAsJsonArray("members")) {
			if (member.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
				return member.getAsJsonObject();
			}
		}
		return null;
	}

	/** Creates the member from the sign-up JSON (keys in any case); errorMessage "" on success. */
	private JsonObject createMember(JsonObject given, String pin) {
		String email = field(given, "email");
		String message = "";
		if (email == null || !EMAIL.matcher(email).matches()) {
			message = "Please enter a valid email address";
		} else if (memberByEmail(email) != null) {
			message = "This email address is already registered";
		} else if (pin == null || pin.isEmpty()) {
			message = "Please choose a PIN";
		} else {
			JsonObject member = new JsonObject();
			member.addProperty("_type", "AppMember");
			member.addProperty("email", email);
			member.addProperty("userPin", pin);
			member.addProperty("name", field(given, "name"));
			member.addProperty("contactPhone", field(given, "contactPhone"));
			member.addProperty("userGuid", UUID.randomUUID().toString());
			JsonObject loyalty = new JsonObject();
			loyalty.add("groups", new JsonArray());
			member.add("appMemberLoyalty", loyalty);
			data.getAsJsonArray("members").add(member);
		}
		JsonObject result = new JsonObject();
		result.addProperty("errorMessage", message);
		return result;
	}

	/** Gives the order a new id, uses up a redemption of the loyalty group of each free item's product, and keeps it. */
	private JsonObject keepOrder(JsonObject member, JsonObject order) {
		order.addProperty("id", nextOrderId++);
		for (JsonElement item : array(order, "items")) {
			if (!flag(item.getAsJsonObject(), "redeemLoyalty")) {
				continue;
			}
			JsonObject product = product(order.get("storeId").getAsInt(), item.getAsJsonObject().get("id").getAsInt());
			for (JsonElement each : array(member.getAsJsonObject("appMemberLoyalty"), "groups")) {
				JsonObject group = each.getAsJsonObject();
				int left = group.get("redemptionsAvailable").getAsInt();
				if (product != null && group.get("id").equals(product.get("loyaltyGroupId")) && left > 0) {
					group.addProperty("redemptionsAvailable", left - 1);
				}
			}
		}
		array(member, "orders").add(order);
		return order;
	}

	/** The member's orders or rewards at the store; JsonNull when email and PIN don't match. */
	private JsonElement ofStore(JsonObject member, String key, int storeId) {
		if (member == null) {
			return JsonNull.INSTANCE;
		}
		JsonArray found = new JsonArray();
		for (JsonElement each : array(member, key)) {
			if (each.getAsJsonObject().get("storeId").getAsInt() == storeId) {
				found.add(key.equals("rewards") ? without(each.getAsJsonObject(), "storeId") : each);
			}
		}
		return found;
	}

	/** Shows the card form; its submit saves number, type and expiry on the member, then goes to the done page. */
	private void cardPage(HttpExchange exchange, Map<String, String> query) throws IOException {
		Map<String, String> form = new HashMap<>(query);
		form.putAll(form(read(exchange)));
		JsonObject member = null;
		for (JsonElement each : data.getAsJsonArray("members")) {
			if (each.getAsJsonObject().get("userGuid").getAsString().equals(form.get("requestid"))) {
				member = each.getAsJsonObject();
			}
		}
		if (member == null) {
			send(exchange, 404, "text/html; charset=utf-8", page("Card details", "<p>Unknown member.</p>"));
		} else if (form.containsKey("number")) {
			String number = form.get("number").replaceAll("\\D", "");
			member.addProperty("CCNumber", "XXXX-XXXX-XXXX-" + number.substring(Math.max(0, number.length() - 4)));
			member.addProperty("CCType", form.get("type"));
			member.addProperty("CCExpiryMonth", form.get("month"));
			member.addProperty("CCExpiryYear", form.get("year"));
			exchange.getResponseHeaders().set("Location", CARD_DONE);
			send(exchange, 302, "text/html; charset=utf-8", page("Card saved", "<a href=\"" + CARD_DONE + "\">Continue</a>"));
		} else {
			StringBuilder months = new StringBuilder();
			for (int month = 1; month <= 12; month++) {
				months.append(String.format("<option>%02d</option>", month));
			}
			StringBuilder years = new StringBuilder();
			int year = Calendar.getInstance().get(Calendar.YEAR);
			for (int i = 0; i <= 10; i++) {
				years.append("<option>").append(year + i).append("</option>");
			}
			send(exchange, 200, "text/html; charset=utf-8", page("Card details", "<form method=\"post\">"
					+ "<p>Card number <input name=\"number\" inputmode=\"numeric\"></p>"
					+ "<p>Card type <select name=\"type\"><option>Visa</option><option>MasterCard</option>"
					+ "<option>American Express</option></select></p>"
					+ "<p>Expiry <select name=\"month\">" + months + "</select> <select name=\"year\">" + years + "</select></p>"
					+ "<p><input type=\"submit\" value=\"Save card\"></p></form>"));
		}
	}

	/** Google-shaped geocoding: places whose postcode or suburb the address names, or the place nearest a latlng. */
	private JsonObject geocode(Map<String, String> query) {
		JsonArray results = new JsonArray();
		// Any key parameter in the query is ignored here, while Google's Geocoding API refuses a
		// request without a valid key with status REQUEST_DENIED.
		String address = query.get("address");
		String latlng = query.get("latlng");
		JsonObject nearest = null;
		double nearestKm = PLACE_RADIUS_KM;
		for (JsonElement each : data.getAsJsonArray("places")) {
			JsonObject place = each.getAsJsonObject();
			if (address != null) {
				// An address matches only on a whole-word postcode or suburb found in the places
				// table, and every matching place is returned without street parts; Google
				// geocodes full street addresses anywhere. For example "12 Main St, Carlton 3053"
				// yields each place whose suburb is Carlton or whose postcode is 3053.
				String words = " " + address.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ") + " ";
				if (words.contains(" " + place.get("postcode").getAsString() + " ")
						|| words.contains(" " + place.get("suburb").getAsString().toLowerCase(Locale.ROOT) + " ")) {
					results.add(geocodeResult(place, false));
				}
			} else if (latlng != null) {
				String[] point = latlng.split(",");
				// A latlng without a comma makes point[1] throw, which the handler turns into a
				// 500, whereas Google answers a malformed latlng with INVALID_REQUEST.
				double km = haversine(Double.parseDouble(point[0].trim()), Double.parseDouble(point[1].trim()),
						place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
				// Only the single nearest place within PLACE_RADIUS_KM comes back, as a street
				// address. Google's reverse geocoding answers a point with several results of
				// different types, such as street address, locality and postal code.
				if (km <= nearestKm) {
					nearest = place;
					nearestKm = km;
				}
			}
		}
		if (nearest != null) {
			results.add(geocodeResult(nearest, true));
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		// With neither address nor latlng, or with no place found, the status is ZERO_RESULTS;
		// Google answers a request that lacks both parameters with INVALID_REQUEST.
		answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		return answer;
	}

	private static JsonObject geocodeResult(JsonObject place, boolean street) {
		JsonArray components = new JsonArray();
		String formatted = place.get("suburb").getAsString() + " " + place.get("state").getAsString() + " "
				+ place.get("postcode").getAsString() + ", Australia";
		if (street) {
			components.add(component(place.get("streetNumber").getAsString(), place.get("streetNumber").getAsString(), "street_number"));
			components.add(component(place.get("route").getAsString(), place.get("route").getAsString(), "route"));
			formatted = place.get("streetNumber").getAsString() + " " + place.get("route").getAsString() + ", " + formatted;
		}
		components.add(component(place.get("suburb").getAsString(), place.get("suburb").getAsString(), "locality"));
		components.add(component(place.get("stateName").getAsString(), place.get("state").getAsString(), "administrative_area_level_1"));
		// The country is fixed as Australia, AU, for every result, where Google gives the country
		// of the place found.
		components.add(component("Australia", "AU", "country"));
		components.add(component(place.get("postcode").getAsString(), place.get("postcode").getAsString(), "postal_code"));
		JsonObject location = new JsonObject();
		location.add("lat", place.get("lat"));
		location.add("lng", place.get("lng"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		geometry.addProperty("location_type", street ? "ROOFTOP" : "APPROXIMATE");
		JsonObject result = new JsonObject();
		result.add("address_components", components);
		result.addProperty("formatted_address", formatted);
		result.add("geometry", geometry);
		JsonArray types = new JsonArray();
		types.add(street ? "street_address" : "postal_code");
		result.add("types", types);
		return result;
	}

	private static JsonObject component(String longName, String shortName, String type) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		JsonArray types = new JsonArray();
		types.add(type);
		component.add("types", types);
		return component;
	}

	/** A 48x48 PNG in one colour, made once. */
	private byte[] placeholder() throws IOException {
		if (placeholder == null) {
			placeholder = png(48, (x, y) -> 0xE06C9F);
		}
		return placeholder;
	}

	/** A PNG of the QR code of the text, black on white. */
	private static byte[] qrCode(String text) throws IOException {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			return png(matrix.getWidth(), (x, y) -> matrix.get(x, y) ? 0 : 0xFFFFFF);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A size x size PNG, each pixel in the RGB colour given for it. */
	private static byte[] png(int size, IntBinaryOperator rgb) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, rgb.applyAsInt(x, y));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	/** A copy of the tree with every "/images/..." string made absolute on base. */
	private static JsonElement absolute(JsonElement element, String base) {
		if (element.isJsonObject()) {
			JsonObject copy = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				copy.add(entry.getKey(), absolute(entry.getValue(), base));
			}
			return copy;
		}
		if (element.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement each : element.getAsJsonArray()) {
				copy.add(absolute(each, base));
			}
			return copy;
		}
		if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/images/")) {
			return new JsonPrimitive(base + element.getAsString());
		}
		return element;
	}

	/** A shallow copy of the object without the keys. */
	private static JsonObject without(JsonObject object, String... keys) {
		JsonObject copy = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			copy.add(entry.getKey(), entry.getValue());
		}
		for (String key : keys) {
			copy.remove(key);
		}
		return copy;
	}

	/** The object's array at key, added empty when missing. */
	private static JsonArray array(JsonObject object, String key) {
		if (!object.has(key) || !object.get(key).isJsonArray()) {
			object.add(key, new JsonArray());
		}
		return object.getAsJsonArray(key);
	}

	private static boolean flag(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
	}

	/** The text of the object's key matched without regard to case, or null. */
	private static String field(JsonObject object, String key) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(key) && !entry.getValue().isJsonNull()) {
				return entry.getValue().getAsString();
			}
		}
		return null;
	}

	/** A parameter value as a JSON literal; text that is no JSON stays text. */
	private static JsonElement literal(String value) {
		try {
			return JsonParser.parseString(value);
		} catch (JsonParseException e) {
			return new JsonPrimitive(value);
		}
	}

	private static String text(Map<String, JsonElement> params, String name) {
		JsonElement value = params.get(name);
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static int integer(Map<String, JsonElement> params, String name) {
		return Integer.parseInt(text(params, name).trim());
	}

	private static double number(Map<String, JsonElement> params, String name) {
		return Double.parseDouble(text(params, name).trim());
	}

	/** name=value pairs of a query or form body, URL-decoded, names in lower case. */
	private static Map<String, String> form(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				values.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
