/*
 * Drives the app's screens and the shared NoQ application object under Robolectric to check the
 * behaviour behind the store list, settings, search, location, carts, product caches and the HTTP
 * client. Tests that reach the network call TestSupport.startServer first, then wait on a
 * condition over the application's store list or the latest toast, because that work finishes
 * after the call that starts it. The web service test instead starts its own JDK HttpServer on a
 * free port and points the noq.server property at it, restoring the previous value in a finally
 * block. Other tests seed the application's lists directly, so no request is needed.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreType;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The app's core: the store list from the home screen and the settings, carts, caches, the web service client. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/** 2 km: the seed's store 1 lies within 2 km of the fallback location, store 4 beyond 25 km. */
	private static final int RADIUS_INDEX = 1;
	/**
	 * Index into store_query_values for the results dialog. The chosen entry, parsed as an int,
	 * caps how many stores home may load.
	 */
	private static final int COUNT_INDEX = 1;

	/**
	 * A store counts as loaded when the application finds its id; null means it is absent from the
	 * current list.
	 */
	private static boolean hasStore(NoQ noq, int id) {
		return noq.getStoreById(id) != null;
	}

	/** The home screen loads the stores round the current location; far from every store the code's toast shows. */
	@Test
	public void homeLoadsNearbyStoresOrSaysNoneFound() {
		TestSupport.startServer();
		final NoQ noq = (NoQ) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(FlavorHomeActivity.class).setup();
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		assertTrue(hasStore(noq, 1));
		// Entry 6 of search_radii_values is used as the bound every loaded store must fall within.
		// Entries are kilometres, so an entry of 25 would become 25000, the metres that distanceTo
		// returns.
		float radius = Float.parseFloat(noq.getResources().getStringArray(R.array.search_radii_values)[6]) * 1000;
		for (AppStore store : noq.getStores()) {
			assertTrue(store.getName(), noq.getMyLocation().distanceTo(store.getLocation()) <= radius);
		}

		// Moving the location to London and emptying the list before the second home start leaves
		// nothing from the first load. Any stores after it could only come from the new location.
		Location london = new Location("test");
		london.setLatitude(51.5072);
		london.setLongitude(-0.1276);
		noq.setMyLocation(london);
		noq.setStores(new ArrayList<AppStore>());
		Robolectric.buildActivity(FlavorHomeActivity.class).setup();
		// The toast appears asynchronously, hence the wait. Only its prefix is checked.
		TestSupport.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No stores found"));
		assertTrue(noq.getStores().isEmpty());
	}

	/** Settings from the home menu; each dialog saves the choice and clears the stores; home then lists what they give. */
	@Test
	public void settingsRadiusAndResultsDecideTheNextStoreList() {
		TestSupport.startServer();
		final NoQ noq = (NoQ) RuntimeEnvironment.getApplication();
		// The controller is kept because the same home is paused before settings and resumed
		// afterwards.
		ActivityController<FlavorHomeActivity> home = Robolectric.buildActivity(FlavorHomeActivity.class).setup();
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		assertTrue(hasStore(noq, 1));

		// Robolectric records the started intent instead of launching it, so the settings activity
		// is built here from that intent.
		shadowOf(home.get()).clickMenuItem(R.id.settings);
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(UserPreferencesActivity.class.getName(), next.getComponent().getClassName());
		// Pausing home matches a real switch to settings, so the later resume is the one that must
		// reload the cleared list.
		home.pause();
		UserPreferencesActivity settings = Robolectric.buildActivity(UserPreferencesActivity.class, next).setup().get();
		String[] radii = settings.getResources().getStringArray(R.array.search_radii_values);
		String[] counts = settings.getResources().getStringArray(R.array.store_query_values);

		// Each row opens a single-choice dialog. Clicking an item stores the string at that index
		// under its key in default shared preferences and empties the store list.
		settings.findViewById(R.id.searchRadiusTableRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(RADIUS_INDEX);
		assertEquals(radii[RADIUS_INDEX], PreferenceManager.getDefaultSharedPreferences(noq).getString("search_radius", null));
		assertTrue(noq.getStores().isEmpty());

		// A placeholder store is put back so the next emptiness check shows that the results
		// dialog also clears the list, not only the radius one.
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(new AppStore())));
		settings.findViewById(R.id.searchResultsTableRow).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(COUNT_INDEX);
		assertEquals(counts[COUNT_INDEX], PreferenceManager.getDefaultSharedPreferences(noq).getString("max_stores", null));
		assertTrue(noq.getStores().isEmpty());

		home.resume();
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		// Both new settings apply: no more stores than the chosen count, and none beyond the
		// chosen radius once its kilometres are turned into metres.
		assertTrue(noq.getStores().size() <= Integer.parseInt(counts[COUNT_INDEX]));
		for (AppStore store : noq.getStores()) {
			assertTrue(store.getName(), noq.getMyLocation().distanceTo(store.getLocation()) <= Float.parseFloat(radii[RADIUS_INDEX]) * 1000);
		}
		assertTrue(hasStore(noq, 1));
		assertTrue(!hasStore(noq, 4));
	}

	/** A stores list's header opens no store; a store type row without an image shows no other type's picture. */
	@Test
	public void listRowsShowAndOpenOnlyTheirOwnEntry() {
		TestSupport.startServer();
		ListView stores = (ListView) Robolectric.buildActivity(StoresListActivity.class).setup().get().findViewById(R.id.listView1);
		// Position 0 is the header, and isEnabled false means a tap on it is no store click.
		assertFalse("the header row opens a store", stores.getAdapter().isEnabled(0));

		ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class).setup().get();
		// The result goes straight into the background-task callback, so no request runs. The
		// literal gives two types with titles and no image.
		items.onBackgroundTaskCompleted(0, new Gson().fromJson("[{title:'Cafe'},{title:'Kiosk'}]", AppStoreType[].class));
		ListView types = (ListView) items.findViewById(R.id.listView1);
		// Row 0 gets a red picture by hand and is then reused as convertView for row 1. The
		// adapter must clear the image for a type without one, or the stale drawable stays.
		View row = types.getAdapter().getView(0, null, types);
		((ImageView) row.findViewById(R.id.ic_store)).setImageDrawable(new ColorDrawable(Color.RED));
		types.getAdapter().getView(1, row, types);
		assertNull("the recycled row's picture", ((ImageView) row.findViewById(R.id.ic_store)).getDrawable());
	}

	/** Store search by postcode: a lookup answered with an empty body says it found nothing. */
	@Test
	public void storeSearchPostcodeWithAnEmptyLookupAnswer() throws Exception {
		// The store list is seeded directly, so the search screen has entries without startServer.
		noq().setStores(new ArrayList<AppStore>(Arrays.asList(new Gson().fromJson(
				"[{id:1,name:'Bondi',storeType:'Cafe'},{id:2,name:'Bronte',storeType:'Cafe'}]", AppStore[].class))));
		StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
		// TestSupport.serve supplies a server that answers with an empty body. Stopping it in
		// finally keeps it from outliving a failed wait.
		HttpServer empty = TestSupport.serve("", new CountDownLatch(0));
		try {
			((AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView)).setText("2021");
			// Typing the postcode starts the lookup. The wait passes only once the retry toast is
			// the latest one.
			TestSupport.waitFor("the toast", () -> "Couldn't retrieve results, please try again".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			empty.stop(0);
		}
	}

	/** Locate me with no fix: after its timeout the default location is used and the app listens no more. */
	@Test
	public void locateMeTimeoutStopsListening() {
		TestSupport.startServer();
		// The locate-me button lives in the StoresList tab's indicator view, not in the tab
		// content, so it is reached through the shadow's tab spec.
		StoresTabActivity tabs = Robolectric.buildActivity(StoresTabActivity.class).setup().get();
		((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs.tabHost).getSpecByTag("StoresList")))
				.getIndicatorAsView().findViewById(R.id.locate_me).performClick();
		// Robolectric's location manager reports no fix unless a test supplies one, so this click
		// can only end through the timeout.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_locate_me).performClick();
		// The tab activity finishing marks that the default location was taken. The wait covers
		// the whole timeout delay.
		TestSupport.waitFor("the default location", () -> tabs.isFinishing());
		LocationManager locations = (LocationManager) noq().getSystemService(Context.LOCATION_SERVICE);
		// Every provider must have had its request removed; a leftover one would keep updates
		// coming after the screen is gone.
		for (String provider : locations.getAllProviders()) {
			assertTrue(provider + " still listened to", shadowOf(locations).getLocationRequests(provider).isEmpty());
		}
	}

	@Test
	public void emailDomainMayHaveHyphens() {
		// A hyphen inside a domain label passes, while one ending a label fails.
		assertTrue(Util.checkEmail("jo@my-shop.com.au"));
		assertFalse(Util.checkEmail("jo@shop-.com"));
	}

	private static NoQ noq() {
		return (NoQ) RuntimeEnvironment.getApplication();
	}

	/**
	 * Gson's fromJson(String) reads leniently, which is what lets the single quotes and unquoted
	 * names in these literals parse.
	 */
	private static AppProduct product(String json) {
		return new Gson().fromJson(json, AppProduct.class);
	}

	@Test
	public void cartTotalCountsDefaultSizeAndSelectedExtrasButNotFreeItems() {
		NoQ noq = (NoQ) RuntimeEnvironment.getApplication();
		// Both products share sizes and extras, and the free one differs only by makeItFree, so
		// its share of the total is what gets checked.
		String json = "{'id':7,'sizes':[{'name':'S','price':3.0},{'name':'L','price':4.5,'isDefault':true}],"
				+ "'optionalExtras':[{'name':'Nuts','price':0.5,'selected':true},{'name':'Syrup','price':1.25}]";
		AppProduct paid = product(json + "}");
		AppProduct free = product(json + ",'makeItFree':true}");
		assertEquals(0, noq.getCartTotal(3), 0.001);
		noq.addToCart(3, paid);
		noq.addToCart(3, free);
		// Paid item: default size L 4.5 plus selected Nuts 0.5 gives 5.0. Size S and unselected
		// Syrup don't count, and the free item adds nothing.
		assertEquals(5.0, noq.getCartTotal(3), 0.001);
		// Selecting Syrup on the product already in the cart changes the total at once (4.5 + 0.5
		// + 1.25 = 6.25). So the total is read from the product's current extras, not a price
		// fixed when it was added.
		paid.getOptionalExtras()[1].setSelected(true);
		assertEquals(6.25, noq.getCartTotal(3), 0.001);
		// Removing the paid item leaves the free one in store 3's cart, so the size stays 1 while
		// the total drops to 0.
		noq.removeFromCart(3, paid);
		assertEquals(0, noq.getCartTotal(3), 0.001);
		assertEquals(1, noq.getCart(3).size());
	}

	@Test
	public void productByIdLooksInItsCategoryTheSpecialsAndLoyalty() {
		NoQ noq = (NoQ) RuntimeEnvironment.getApplication();
		AppProduct cone = product("{'id':1}");
		AppProduct special = product("{'id':2}");
		AppProduct loyal = product("{'id':3,'loyaltyGroupId':1}");
		// The same product may sit in several categories: cone is put in both Cones and Loyalty
		// for store 5.
		noq.setProductsByStoreIdAndCategory(5, "Cones", new AppProduct[] { cone });
		noq.addRecommendedProducts(5, new AppProduct[] { special });
		noq.setProductsByStoreIdAndCategory(5, "Loyalty", new AppProduct[] { cone, loyal });
		assertEquals(1, noq.getProductById(5, "Cones", 1).getId());
		// Recommended products are found under the category name Specials.
		assertEquals(2, noq.getProductById(5, "Specials", 2).getId());
		// Only loyal sets loyaltyGroupId in its JSON, so a group id of 1 shows that id 3 found it.
		assertEquals(1, noq.getProductById(5, "Loyalty", 3).getLoyaltyGroupId());
		// Lookups are per store and category: id 2 is in Specials, not Cones, and store 6 has
		// nothing cached.
		assertNull(noq.getProductById(5, "Cones", 2));
		assertNull(noq.getProductById(6, "Cones", 1));
	}

	@Test
	public void webServicesGetSendsJsonLiteralsWithCredentialsAndReadsD() throws Exception {
		// The handler appends the raw path, the decoded query and the Authorization header, in
		// that order, so indexes 0 to 2 all describe the first request.
		final List<String> seen = new ArrayList<String>();
		// A one-element array lets the handler lambda see a reply changed later. The payload sits
		// under d.
		final String[] answer = { "{\"d\":{\"id\":4,\"name\":\"Bondi\"}}" };
		// Port 0 lets the system pick a free port, which is read back through getAddress for the
		// base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestURI().getRawPath());
			seen.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
			seen.add(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = answer[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Saved so the property can be restored at the end, even when an assertion fails.
		String previous = System.getProperty("noq.server");
		System.setProperty("noq.server", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "4"));
			// A value with quotes, a space and an ampersand. The decoded query below shows it
			// arrives exactly as given.
			params.add(new BasicNameValuePair("category", "\"Hot & Cold\""));
			params.add(new BasicNameValuePair("member", "null"));
			AppStore store = (AppStore) WebServices.httpGet("GetStore", params, AppStore.class);
			assertEquals("Bondi", store.getName());
			assertEquals("/WebServices/iPhoneService.asmx/GetStore", seen.get(0));
			assertEquals("storeId=4&category=\"Hot & Cold\"&member=null", seen.get(1));
			// Basic auth built from the build-time credentials: Base64 of user:pass with no line
			// breaks.
			assertEquals("Basic " + Base64.encodeToString((BuildConfig.WS_USER + ":" + BuildConfig.WS_PASS).getBytes("UTF-8"),
					Base64.NO_WRAP), seen.get(2));
			// The two-argument form returns the whole response body, d wrapper included.
			assertEquals(answer[0], WebServices.httpGet("GetStore", params));

			answer[0] = "{\"d\":null}";
			// A null d gives null rather than an empty object.
			assertNull(WebServices.httpGet("GetStore", params, AppStore.class));
		} finally {
			server.stop(0);
		}

		// Binding to port 0 and closing at once gives a local port that nothing listens on, so
		// connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("noq.server", "http://127.0.0.1:" + closed.getLocalPort());
		try {
			WebServices.httpGet("GetStore", new ArrayList<NameValuePair>(), AppStore.class);
			fail("a refused connection must be an IOException");
		} catch (IOException expected) {
		} finally {
			if (previous == null) {
				System.clearProperty("noq.server");
			} else {
				System.setProperty("noq.server", previous);
			}
		}
	}
}
