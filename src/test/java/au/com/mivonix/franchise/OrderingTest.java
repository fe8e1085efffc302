/*
 * Robolectric tests of finding stores, menus, products, the cart and orders, in two groups. The
 * job tests begin at the home screen, click through it, and build each next screen from the intent
 * the app started. The rule tests build a single screen directly after putting stores, carts, a
 * temp store or signed-in members straight into the application object. That application object,
 * fetched before each test, is the state every screen built in a test shares. Web answers arrive
 * asynchronously and are awaited with TestSupport.waitFor and TestSupport.idle. call reaches the
 * web services without any screen.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

/** Ordering: finding stores, menus, products, the cart, placing and viewing orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
	/**
	 * The application object shared by every screen a test builds. Tests read and set its stores,
	 * carts, temp store and current orders, and read the intents its shadow has recorded.
	 */
	private NoQ noq;

	@Before
	public void startServer() {
		TestSupport.startServer();
		noq = (NoQ) RuntimeEnvironment.getApplication();
	}

	// ---- following the app as a user would

	private FlavorHomeActivity home() {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// Stores load after the home screen opens. Later store lists and menus need them, so
		// helpers that start from home wait here.
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		return home;
	}

	/** The next activity the app started, which must be of class cls. */
	private Intent next(Class<? extends Activity> cls) {
		// Reads from the application's shadow, which records intents started by any of the test's
		// screens. Each call removes the oldest one.
		Intent next = shadowOf(noq).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private <T extends Activity> T follow(Class<T> cls) {
		// setup() runs the new activity through create, start and resume with the intent the app
		// actually sent.
		return Robolectric.buildActivity(cls, next(cls)).setup().get();
	}

	private void waitForStart() {
		// Only peeks, so the intent stays queued for the next() or follow() that comes after.
		TestSupport.waitFor("the next screen", () -> shadowOf(noq).peekNextStartedActivity() != null);
	}

	/**
	 * Depth-first search that returns the first view whose whole text equals text, or null. For a
	 * view that is not a group, the loop condition is false at once.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int position, int id) {
		// Builds a fresh row from the adapter instead of reading a laid-out child, so any position
		// can be read even if the list was never drawn.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	private static void clickRowWithId(ListView list, long id) {
		// Turns an item id into a list position by searching all rows from position 0, then clicks
		// that row.
		shadowOf(list).performItemClick(rowIds(list, 0).indexOf(id));
	}

	/**
	 * Callers pass 1 to skip the header row at position 0 of the store lists; for example, the
	 * postcode header "Close to - 2021" sits there.
	 */
	private static List<Long> rowIds(ListView list, int from) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = from; i < list.getAdapter().getCount(); i++) {
			ids.add(list.getAdapter().getItemId(i));
		}
		return ids;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	/** Taps a wheel's lower half (one item forward); returns the item it then shows in full. */
	private static String turn(WheelView wheel) {
		// Three quarters of the height lies in the lower half, which the wheel treats as the next
		// item.
		float y = wheel.getHeight() * 3 / 4f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		// A down and an up at the same point, 50 ms apart, read as a tap, not a drag.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, y, 0));
		assertEquals(1, wheel.getCurrentItem());
		// There is no upper bound: the loop stops at the first child with full alpha, and a wheel
		// without one ends in an exception from a missing child.
		for (int i = 0;; i++) {
			if (wheel.getChildAt(i).getAlpha() == 1f) {
				return ((TextView) wheel.getChildAt(i)).getText().toString();
			}
		}
	}

	private void signIn(Activity login, String email, String pin) {
		((EditText) login.findViewById(R.id.usernameText)).setText(email);
		((EditText) login.findViewById(R.id.passwordText)).setText(pin);
		login.findViewById(R.id.sign_in_button).performClick();
		// Sign-in completes asynchronously and is done once the application reports a logged-in
		// member.
		TestSupport.waitFor("sign in", () -> noq.isLoggedIn());
	}

	/** Robolectric's TabHost starts no tab activity: this starts the tab's own intent. */
	private static <T extends Activity> T tab(StoresTabActivity tabs, String tag, Class<T> cls) {
		return Robolectric.buildActivity(cls, tabSpec(tabs, tag).getContentAsIntent()).setup().get();
	}

	private static ShadowTabHost.ShadowTabSpec tabSpec(StoresTabActivity tabs, String tag) {
		// Shadow.extract gives the spec's Robolectric shadow, which holds the tab's content intent
		// and indicator view.
		return (ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs.tabHost).getSpecByTag(tag));
	}

	private static ListView storesList(StoresTabActivity tabs) {
		final ListView list = list(tab(tabs, "StoresList", StoresListActivity.class));
		// The list holds a header row, so more than one row means at least one store has arrived.
		TestSupport.waitFor("the store list", () -> list.getCount() > 1);
		return list;
	}

	private static AlertDialog locateMe(StoresTabActivity tabs) {
		// The locate-me button sits in the StoresList tab's indicator view, not in the tab's
		// content.
		tabSpec(tabs, "StoresList").getIndicatorAsView().findViewById(R.id.locate_me).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Home → Stores → the store's row → its menu with its entries loaded. */
	private StoreProductCategoriesActivity storeMenu(FlavorHomeActivity home, int storeId, int entries) {
		home.findViewById(R.id.stores_button).performClick();
		clickRowWithId(storesList(follow(StoresTabActivity.class)), storeId);
		final StoreProductCategoriesActivity menu = follow(StoreProductCategoriesActivity.class);
		TestSupport.waitFor("the menu", () -> list(menu).getCount() == entries);
		return menu;
	}

	private StoreProductsActivity category(StoreProductCategoriesActivity menu, String title) {
		// Finds the row by its visible text, so callers name the category as the menu shows it.
		shadowOf(list(menu)).performItemClick(shadowOf(list(menu)).findIndexOfItemContainingText(title));
		final StoreProductsActivity products = follow(StoreProductsActivity.class);
		TestSupport.waitFor("the products", () -> products.lstImages.getCount() > 0);
		return products;
	}

	private static void add(StoreProductsActivity products, int position) {
		// The click goes to a freshly built row, so this relies on the adapter wiring the add
		// button inside getView.
		products.lstImages.getAdapter().getView(position, null, products.lstImages)
				.findViewById(R.id.button_product_add).performClick();
	}

	/** A web call straight to the replacement (pairs of name, JSON literal); raw answer text without a class. */
	private static Object call(String method, Class<?> result, String... pairs) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments come in name and value pairs, and an odd count throws. Each value is sent as a
		// JSON literal, so strings are passed already quoted, as in "\"Drinks\"", and numbers
		// bare.
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return WebServices.httpGet(method, params, result);
	}

	/** For the rule tests: signs the member in and caches the category's products without the screens. */
	private AppProduct[] signedInWithProducts(String email, String pin, int storeId, String category) throws Exception {
		AuthenticateUserResponse user = (AuthenticateUserResponse) call("AuthenticateUser",
				AuthenticateUserResponse.class, "email", "\"" + email + "\"", "userPin", "\"" + pin + "\"");
		// Puts the PIN used for sign-in onto the member before the response is stored. The card
		// test expects PinVerificationActivity's saved_pin extra to equal it.
		user.getMember().setPin(pin);
		noq.setAuthenticateUserResponse(user);
		noq.signIn();
		AppProduct[] products = (AppProduct[]) call("GetStoreProducts", AppProduct[].class, "storeId", "" + storeId,
				"category", "\"" + category + "\"", "startIndex", "0", "maxCount", "100");
		// Puts the products where the screens look them up, so a screen opened with this store and
		// category needs no web call of its own.
		noq.setProductsByStoreIdAndCategory(storeId, category, products);
		return products;
	}

	private static AppStore store(String json) {
		// Gson's fromJson on a string reads leniently, which accepts the unquoted keys and
		// single-quoted strings used in the rule tests.
		return new Gson().fromJson(json, AppStore.class);
	}

	// ---- jobs

	/** The list nearest first with distances; the map tab opens a store's menu; locate-me and a postcode re-sort. */
	@Test
	public void findStoresByListMapLocationAndPostcode() {
		home().findViewById(R.id.stores_button).performClick();
		StoresTabActivity tabs = follow(StoresTabActivity.class);
		ListView stores = storesList(tabs);
		// Position 0 is the header, and stores 1, 2 and 3 follow nearest first.
		assertEquals(Arrays.asList(1L, 2L, 3L), rowIds(stores, 1));
		// The distance is shown in kilometres to one decimal with a "km" suffix; for example, 1250
		// m becomes "1.3km".
		assertEquals(String.format("%.1fkm", noq.getMyLocation().distanceTo(noq.getStoreById(1).getLocation()) / 1000),
				rowText(stores, 1, R.id.distance));

		// Tapping the view labelled with store 3's name on the map tab opens that store's menu.
		withText(tab(tabs, "StoresMap", StoresMapActivity.class).getWindow().getDecorView(), "Bondi Beach").performClick();
		assertEquals(3, follow(StoreProductCategoriesActivity.class).getIntent().getIntExtra("storeId", 0));

		locateMe(tabs).findViewById(R.id.button_locate_me).performClick();
		Location bondi = new Location(LocationManager.GPS_PROVIDER);
		bondi.setLatitude(-33.8908);
		bondi.setLongitude(151.2743);
		LocationManager locationManager = (LocationManager) noq.getSystemService(Context.LOCATION_SERVICE);
		// The same fix goes to every provider, so whichever one the app listens on receives it.
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).simulateLocation(provider, bondi);
		}
		// The new fix restarts the stores tabs asynchronously, so the started intent is awaited
		// before it is followed.
		waitForStart();
		StoresTabActivity atBondi = follow(StoresTabActivity.class);
		// From Bondi, store 3 moves to the first store row.
		assertEquals(3L, storesList(atBondi).getItemIdAtPosition(1));

		AlertDialog postcode = locateMe(atBondi);
		((EditText) postcode.findViewById(R.id.edittext_post_code)).setText("202");
		postcode.findViewById(R.id.button_submit_postcode).performClick();
		// A three-digit postcode is refused with a toast and starts nothing.
		assertEquals("Please enter a 4 digit postcode", ShadowToast.getTextOfLatestToast());
		((EditText) postcode.findViewById(R.id.edittext_post_code)).setText("2021");
		postcode.findViewById(R.id.button_submit_postcode).performClick();
		waitForStart();
		// Postcode 2021 sets the app's location to latitude -33.8843, the latitude the rule test
		// gives store 2, which is then the nearest store.
		assertEquals(-33.8843, noq.getMyLocation().getLatitude(), 0.0001);
		ListView atPaddington = storesList(follow(StoresTabActivity.class));
		assertEquals(2L, atPaddington.getItemIdAtPosition(1));
		assertEquals("Close to - 2021", rowText(atPaddington, 0, R.id.headerText));
	}

	/** A member's store menu: previous orders, specials, categories; the header opens the hours, the map the store's popup. */
	@Test
	public void storeMenuShowsCategoriesAndOpensHoursAndMap() {
		FlavorHomeActivity home = home();
		home.findViewById(R.id.btn_signin).performClick();
		signIn(follow(LoginActivity.class), "anna@example.com", "1234");
		StoreProductCategoriesActivity menu = storeMenu(home, 1, 5);
		// With a member signed in, Previous Orders and Specials come before the store's own
		// categories.
		String[] titles = { "Previous Orders", "Specials", "Frozen Yogurt", "Smoothies", "Drinks" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AppProductCategory) list(menu).getItemAtPosition(i)).getTitle());
		}
		// store 1 is open round the clock
		assertTrue(menu.findViewById(R.id.closed_sign).getVisibility() != View.VISIBLE);

		// The header area opens the store's hours.
		menu.findViewById(R.id.relativeLayout).performClick();
		assertEquals("Woolloomooloo Wharf", text(follow(StoreHoursActivity.class), R.id.storeName));

		menu.findViewById(R.id.btn_map).performClick();
		withText(follow(SingleStoreMapActivity.class).getWindow().getDecorView(), "Woolloomooloo Wharf").performClick();
		// The marker's details open in a popup window, which the application shadow records as its
		// latest.
		View popup = shadowOf(noq).getLatestPopupWindow().getContentView();
		assertEquals("Woolloomooloo Wharf", text(popup, R.id.textview_popup_store_name));
		assertEquals("6 Cowper Wharf Roadway\nWoolloomooloo NSW 2011", text(popup, R.id.textview_popup_store_details));
	}

	/** A category's products; Add puts one in the cart; the product's size, extras, removals, notes and price go in with it. */
	@Test
	public void productsGoIntoTheCartWithTheirChoices() {
		// Store 1 without a member shows 4 menu rows.
		StoreProductsActivity products = category(storeMenu(home(), 1, 4), "Frozen Yogurt");
		// Add on the list row puts the product in the cart directly, with no product screen, so it
		// becomes store 1's first cart line.
		add(products, 0);
		assertEquals("Original Tart", noq.getCart(1).get(0).getName());

		// Row 2 opens the product screen instead, where the choices are made.
		shadowOf(products.lstImages).performItemClick(2);
		ProductActivity product = follow(ProductActivity.class);
		assertEquals("$5.00", text(product, R.id.product_price));
		ViewGroup groups = (ViewGroup) product.findViewById(R.id.product_groups);
		// The size spinner is reached by opening group 0, the sizes.
		groups.getChildAt(0).findViewById(R.id.textview_product_group_name).performClick();
		((Spinner) groups.getChildAt(0).findViewById(R.id.product_size_spin)).setSelection(1);
		assertEquals("Large", text(product, R.id.product_size));
		// group 1 holds the extras (tick "Extra berries"), group 2 the removables (tick "Raspberries")
		for (int group = 1; group <= 2; group++) {
			groups.getChildAt(group).findViewById(R.id.textview_product_group_name).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(group - 1);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets the dialog's dismissal and the screen's refresh run before the price and notes
			// are read.
			TestSupport.idle();
		}
		assertEquals("$8.00", text(product, R.id.product_price));
		assertEquals("+ Extra berries\n- Raspberries\n", text(product, R.id.order_notes_field));

		product.findViewById(R.id.button_add_product).performClick();
		AppProduct added = noq.getCart(1).get(1);
		// The chosen size comes back as the product's default size, and the ticked items are
		// flagged at the same indexes as in the dialogs.
		assertEquals("Large", Util.getDefaultSize(added.getSizes()).getName());
		assertTrue(added.getOptionalExtras()[0].isSelected());
		assertTrue(added.getRemovableIngredients()[1].isRemoved());
		assertEquals("+ Extra berries\n- Raspberries\n", added.getOrderNotes());
	}

	/**
	 * The same product twice keeps each line's own choices; the cart lists each line's price (size plus extras,
	 * a free item nothing) and the total; remove an item; delete the order.
	 */
	@Test
	public void cartShowsLinesAndTotalRemovesAnItemAndDeletesTheOrder() {
		FlavorHomeActivity home = home();
		StoreProductCategoriesActivity paddington = storeMenu(home, 2, 3);
		StoreProductsActivity tarts = category(paddington, "Frozen Yogurt");
		// Runs twice, first with size 1 and then with size 0. The first line is Large with the
		// first extra ticked, and the second is a plain Small of the same product.
		for (int size = 1; size >= 0; size--) {
			shadowOf(tarts.lstImages).performItemClick(0);
			ProductActivity tart = follow(ProductActivity.class);
			// Each new product screen starts at Small, so the first line's choices do not carry
			// over to the product shown for the second.
			assertEquals("Small", text(tart, R.id.product_size));
			ViewGroup groups = (ViewGroup) tart.findViewById(R.id.product_groups);
			groups.getChildAt(0).findViewById(R.id.textview_product_group_name).performClick();
			((Spinner) groups.getChildAt(0).findViewById(R.id.product_size_spin)).setSelection(size);
			if (size == 1) {
				groups.getChildAt(1).findViewById(R.id.textview_product_group_name).performClick();
				AlertDialog strawberries = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(strawberries).clickOnItem(0);
				strawberries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				TestSupport.idle();
			}
			tart.findViewById(R.id.button_add_product).performClick();
		}
		StoreProductsActivity paddingtonDrinks = category(paddington, "Drinks");
		add(paddingtonDrinks, 0);
		paddingtonDrinks.findViewById(R.id.cart_total).performClick();
		OrderActivity cart = follow(OrderActivity.class);
		// Expected lines in cart order; the total is 7.30 + 4.50 + 3.80 = $15.60.
		String[][] lines = { { "Large", "$7.30" }, { "Small", "$4.50" }, { "Small", "$3.80" } };
		for (int i = 0; i < lines.length; i++) {
			assertEquals(lines[i][0], rowText(list(cart), i, R.id.text_product_size));
			assertEquals(lines[i][1], rowText(list(cart), i, R.id.text_product_price));
		}
		assertEquals("$15.60", text(cart, R.id.order_total));

		// Carts are kept per store id, so store 1's cart starts apart from store 2's.
		StoreProductsActivity drinks = category(storeMenu(home, 1, 4), "Drinks");
		add(drinks, 0);
		add(drinks, 1);
		noq.getCart(1).get(0).getOptionalExtras()[1].setSelected(true);
		noq.getCart(1).get(1).setMakeItFree(true);
		drinks.findViewById(R.id.cart_total).performClick();
		OrderActivity order = follow(OrderActivity.class);
		assertEquals("$4.50", rowText(list(order), 0, R.id.text_product_price));
		assertEquals("FREE", rowText(list(order), 1, R.id.text_product_price));
		assertEquals("$4.50", text(order, R.id.order_total));

		order.onContextItemSelected(contextItem(R.id.remove_item, 0));
		assertEquals("$0.00", text(order, R.id.order_total));
		assertEquals("Iced Chocolate", noq.getCart(1).get(0).getName());

		// Deleting the order drops store 1's cart entirely (getCart returns null) and closes the
		// screen.
		order.onContextItemSelected(contextItem(R.id.delete_order, 0));
		assertNull(noq.getCart(1));
		assertTrue(order.isFinishing());
	}

	/** The long-press menu's item for a row (Robolectric opens no context menu). */
	private static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The position is the only part of the info that matters here; the screen reads it
				// to know which row was long-pressed.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** Place order signs in first, takes a pickup time, the saved card and the PIN (a wrong one places nothing). */
	@Test
	public void placeOrderThroughTimeCardAndPin() {
		StoreProductsActivity drinks = category(storeMenu(home(), 1, 4), "Drinks");
		add(drinks, 0);
		drinks.findViewById(R.id.cart_total).performClick();
		OrderActivity order = follow(OrderActivity.class);
		// No member is signed in yet, so placing the order goes to the login screen first.
		order.findViewById(R.id.button_place_order).performClick();
		signIn(follow(LoginActivity.class), "anna@example.com", "1234");
		// Hands the login result back to the order screen, as Android would after LoginActivity
		// finishes.
		shadowOf(order).receiveResult(new Intent(order, LoginActivity.class), Activity.RESULT_OK, null);

		VerifyOrderActivity verify = follow(VerifyOrderActivity.class);
		verify.findViewById(R.id.selectTime).performClick();
		Intent pickerIntent = next(WheelDatePicker.class);
		WheelDatePicker picker = Robolectric.buildActivity(WheelDatePicker.class, pickerIntent).setup().get();
		// Each wheel moves one item forward from its first, and the labels then shown are the
		// expected day and time.
		String day = turn((WheelView) picker.findViewById(R.id.wheelview_day));
		String time = turn((WheelView) picker.findViewById(R.id.wheelview_time));
		picker.findViewById(R.id.button_accept_times).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		long pickup = picked.getLongExtra("recommendedTime", 0);
		// A day label of "Today " gives offset 0 and "Tomorrow " gives 1. Any other label gives
		// -1, and that label with the year appended must equal the pickup's full date.
		int offset = Arrays.asList("Today ", "Tomorrow ").indexOf(day);
		Calendar named = Calendar.getInstance();
		named.add(Calendar.DAY_OF_YEAR, offset);
		SimpleDateFormat label = new SimpleDateFormat("E ',' dd-MMM yyyy");
		assertEquals(offset < 0 ? day + named.get(Calendar.YEAR) : label.format(named.getTime()), label.format(pickup));
		// The time label keeps its leading space, as in " 7:00 AM".
		assertEquals(time, new SimpleDateFormat(" h:mm a").format(pickup));
		shadowOf(verify).receiveResult(pickerIntent, Activity.RESULT_OK, picked);

		PinVerificationActivity pin = follow(PinVerificationActivity.class);
		assertEquals(pickup, pin.getIntent().getLongExtra("OrderDate", 0));
		// Seven digits: four nines, then 1, 2 and 3. The assertion after the loop shows that
		// nothing has been started by this point.
		for (int digit : new int[] { R.id.button_pin_entry_9, R.id.button_pin_entry_9, R.id.button_pin_entry_9,
				R.id.button_pin_entry_9, R.id.button_pin_entry_1, R.id.button_pin_entry_2, R.id.button_pin_entry_3 }) {
			pin.findViewById(digit).performClick();
		}
		assertNull(shadowOf(noq).peekNextStartedActivity());
		// The final 4 completes the PIN and starts FinalOrder.
		pin.findViewById(R.id.button_pin_entry_4).performClick();
		follow(FinalOrder.class);
		// FinalOrder starts the order screen asynchronously.
		waitForStart();
		ShowOrderActivity shown = follow(ShowOrderActivity.class);
		TableLayout rows = (TableLayout) shown.findViewById(R.id.tableLayout1);
		assertEquals(1, rows.getChildCount());
		assertEquals("Flat White", text(rows.getChildAt(0), R.id.itemDescriptionTextView));
		assertEquals("$3.80", text(rows.getChildAt(0), R.id.itemPriceTextView));
		assertEquals("$3.80", text(shown, R.id.orderTotalTextView));
		assertEquals("Woolloomooloo Wharf", text(shown, R.id.storeName));
		assertEquals("Anna Example", text(shown, R.id.orderCustomerTextView));
		assertEquals("Due: " + new SimpleDateFormat("E, dd-MMM 'at' h:mm a").format(pickup), text(shown, R.id.orderDetailsTextView));
		// A placed order empties the store's cart.
		assertNull(noq.getCart(1));
		// the order kept and answered by the replacement has FinalOrder's GST, one eleventh of $3.80, not rounded
		JsonObject kept = new Gson().toJsonTree(noq.getCurrentOrders().get(0)).getAsJsonObject();
		// For example, 3.80 / 11 is about 0.34545, compared to five decimals.
		assertEquals(3.80f / 11f, kept.get("gstAmount").getAsFloat(), 0.00001f);
	}

	/** A member without a saved card goes through UpdateCreditCard before the PIN; with the card saved, the next order does not. */
	@Test
	public void memberWithoutCardGoesThroughTheCardPageFirst() throws Exception {
		// The second member has no saved card; the first drink of store 1 goes in the cart.
		noq.addToCart(1, signedInWithProducts("ben@example.com", "5678", 1, "Drinks")[0]);
		// The same steps run twice. Only the first pass, before a card is saved, expects the card
		// page.
		for (boolean first : new boolean[] { true, false }) {
			final VerifyOrderActivity verify = Robolectric.buildActivity(VerifyOrderActivity.class,
					new Intent().putExtra("storeId", 1)).setup().get();
			// The recommended time loads asynchronously, and tapping it continues toward payment.
			TestSupport.waitFor("the order time", () -> text(verify, R.id.recommendedTime).length() > 0);
			verify.findViewById(R.id.recommendedTime).performClick();
			if (first) {
				final UpdateCreditCard card = follow(UpdateCreditCard.class);
				TestSupport.saveCard((WebView) card.findViewById(R.id.webview), "4111111111111111", "12", "2035");
				TestSupport.waitFor("the member fetched again", () -> card.isFinishing());
				// Returns the card page's own result code and intent to the order check, as
				// Android would.
				shadowOf(verify).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
			}
			// Both passes end at PIN entry, carrying the member's PIN that was set during sign-in.
			assertEquals("5678", follow(PinVerificationActivity.class).getIntent().getStringExtra("saved_pin"));
		}
	}

	/** The menu's Orders: current (just placed) and past; a store's Previous Orders; each opens the order. */
	@Test
	public void ordersListsCurrentAndPastAndStorePreviousOrders() throws Exception {
		FlavorHomeActivity home = home();
		noq.addToCart(1, signedInWithProducts("anna@example.com", "1234", 1, "Drinks")[1]);
		// Places the order by building FinalOrder directly, with the store, a request id and the
		// current time.
		Robolectric.buildActivity(FinalOrder.class, new Intent().putExtra("storeId", 1).putExtra("uUID", "j12")
				.putExtra("OrderDate", System.currentTimeMillis())).setup();
		waitForStart();
		follow(ShowOrderActivity.class);
		// The new order is taken from the application's current orders, and its id is compared
		// with the list rows below.
		long placed = noq.getCurrentOrders().get(0).getId();

		shadowOf(home).clickMenuItem(R.id.orders);
		final OrdersListActivity orders = follow(OrdersListActivity.class);
		// Current orders list only the order just placed.
		assertEquals(Arrays.asList(placed), rowIds(list(orders), 0));
		clickRowWithId(list(orders), placed);
		assertEquals(placed, next(ShowOrderActivity.class).getIntExtra("orderId", 0));

		orders.findViewById(R.id.pastOrdersButton).performClick();
		// Past orders arrive asynchronously, and order 9001 comes from the server's data.
		TestSupport.waitFor("the past orders", () -> rowIds(list(orders), 0).contains(9001L));
		clickRowWithId(list(orders), 9001);
		final ShowOrderActivity past = follow(ShowOrderActivity.class);
		final TableLayout pastRows = (TableLayout) past.findViewById(R.id.tableLayout1);
		// The order's rows load asynchronously; there are two, and the first is checked.
		TestSupport.waitFor("the past order", () -> pastRows.getChildCount() == 2);
		assertEquals("Original Tart", text(pastRows.getChildAt(0), R.id.itemDescriptionTextView));
		assertEquals("$10.10", text(past, R.id.orderTotalTextView));

		// Position 0 of a signed-in member's store menu is Previous Orders.
		shadowOf(list(storeMenu(home, 1, 5))).performItemClick(0);
		final ListView previous = (ListView) follow(ShowOrdersListActivity.class).findViewById(R.id.listView);
		// The store's previous orders hold both server orders and the one placed above.
		TestSupport.waitFor("the previous orders", () -> rowIds(previous, 0).containsAll(Arrays.asList(9001L, 9002L, placed)));
		clickRowWithId(previous, 9002);
		next(ShowOrderActivity.class);
	}

	/** StoreSearchActivity finds a store by name; ItemsActivity lists store types; the custom list and product screens. */
	@Test
	public void storeSearchStoreTypesAndCustomScreens() throws Exception {
		home();
		StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
		final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView);
		box.setText("bondi");
		// Waits until the suggestions hold exactly one match, store 3.
		TestSupport.waitFor("the match", () -> box.getAdapter().getCount() == 1 && box.getAdapter().getItemId(0) == 3);
		// Calls the listener directly with position 0 and id 3, as tapping the suggestion would.
		box.getOnItemClickListener().onItemClick(null, null, 0, 3);
		assertEquals(3, follow(StoreProductCategoriesActivity.class).getIntent().getIntExtra("storeId", 0));

		final ListView types = list(Robolectric.buildActivity(ItemsActivity.class).setup().get());
		TestSupport.waitFor("the store types", () -> types.getCount() > 0);
		shadowOf(types).performItemClick(shadowOf(types).findIndexOfItemContainingText("Cafe"));
		// The "Cafe" type lists stores 3 and 1 after the header row.
		assertEquals(Arrays.asList(3L, 1L), rowIds(list(follow(StoresListActivity.class)), 1));

		CustomStoresListActivity custom = Robolectric.buildActivity(CustomStoresListActivity.class).setup().get();
		// One row for each known store plus one extra row.
		assertEquals(noq.getStores().size() + 1, list(custom).getCount());
		clickRowWithId(list(custom), 3);
		final StoreProductsActivity flavours = follow(StoreProductsActivity.class);
		// Row id 3 opens a product list named Flavours with two products.
		TestSupport.waitFor("the flavours", () -> flavours.lstImages.getCount() == 2);
		assertEquals("Flavours", flavours.getIntent().getStringExtra("categoryName"));
		// Caches store 1's Smoothies so the custom product screen finds product 104 there.
		signedInWithProducts("ben@example.com", "5678", 1, "Smoothies");
		CustomProductActivity product = Robolectric.buildActivity(CustomProductActivity.class, new Intent()
				.putExtra("storeId", 1).putExtra("categoryName", "Smoothies").putExtra("productId", 104)).setup().get();
		assertEquals("Green Smoothie", text(product, R.id.viewDescription));
		assertTrue(text(product, R.id.product_description).startsWith("Spinach"));
	}

	// ---- rules

	/** Alphabetical order puts a separator before each new initial; otherwise the nearest store comes first. */
	@Test
	public void storesSortAlphabeticallyWithSeparatorsOrByDistance() {
		// Each store's JSON ends with the same listing-logo field and its closing brace.
		String logo = ",logoListingUrl:'http://127.0.0.1:1/logo.png'}";
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(store("{id:1,name:'Paddington',latitude:-33.8843,longitude:151.23" + logo),
				store("{id:2,name:'Bronte',latitude:-33.9037,longitude:151.2642" + logo),
				store("{id:3,name:'Bondi',latitude:-33.8908,longitude:151.2743" + logo))));
		ListView list = list(Robolectric.buildActivity(StoresListActivity.class, new Intent().putExtra("SortByAlphabet", true)).setup().get());
		// Alphabetical order: Bondi (3), Bronte (2), Paddington (1), after the header row.
		assertEquals(Arrays.asList(3L, 2L, 1L), rowIds(list, 1));
		// A separator shows only on the first row of each initial: Bondi opens "B", Bronte shares
		// it, and Paddington opens "P".
		int[] separators = { View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < 3; i++) {
			assertEquals(separators[i], list.getAdapter().getView(i + 1, null, list).findViewById(R.id.separator).getVisibility());
		}
		assertEquals("B", rowText(list, 1, R.id.separator));

		Location bronte = new Location("test");
		bronte.setLatitude(-33.9037);
		bronte.setLongitude(151.2642);
		noq.setMyLocation(bronte);
		// Without the alphabet extra the list sorts by distance from Bronte: Bronte, then Bondi,
		// then Paddington.
		assertEquals(Arrays.asList(2L, 3L, 1L), rowIds(list(Robolectric.buildActivity(StoresListActivity.class).setup().get()), 1));
	}

	/** Before today's opening a store is open while yesterday's hours run on past midnight, and closed once they end. */
	@Test
	public void closedSignFollowsHoursAcrossMidnight() {
		TimeZone saved = TimeZone.getDefault();
		// a zone where it is now between noon and 1 pm, so the hours below stay within the day
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is 12 minus the UTC hour, always from +12 down to -11. For example, at 03:xx
		// UTC the zone is GMT+9, where it is 12:xx.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		try {
			Calendar now = Calendar.getInstance();
			// Time of day as hhmm; at 12:30 this gives 1230.
			int hhmm = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
			// Hours ending an hour ago (1130 at 12:30) mean yesterday's 23:00 opening has run out,
			// so the store is closed. Ending an hour ahead (1330) means it is still open.
			assertTrue(closedSignShown(hhmm - 100));
			assertFalse(closedSignShown(hhmm + 100));
		} finally {
			// The default zone is restored even when an assertion fails, so later tests see the
			// real zone.
			TimeZone.setDefault(saved);
		}
	}

	/** Menu of a temp store open every day from 23:00 until end the next day. */
	private boolean closedSignShown(int end) {
		// The same 23:00-to-end hours for each of the days numbered 0 to 6.
		StringBuilder days = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			days.append(day == 0 ? "" : ",").append("{day:" + day + ",open:{start:2300,end:" + end + "}}");
		}
		// The store goes in as the temp store, so the menu finds id 99 without it being in the
		// store list.
		noq.setTempStore(store("{id:99,name:'Night Owl',operationTimes:[" + days + "]}"));
		StoreProductCategoriesActivity menu = Robolectric.buildActivity(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 99)).setup().get();
		// the menu's loading ends within this test, not in the next one
		TestSupport.waitFor("the menu's loading", () -> !ShadowDialog.getLatestDialog().isShowing());
		return menu.findViewById(R.id.closed_sign).getVisibility() == View.VISIBLE;
	}

	/** Hours, menu and order check of a store not in the list show it, not the temp store held for another; map and call wait for it. */
	@Test
	public void hoursAndMenuShowTheirOwnStore() throws Exception {
		// The temp store held is store 4, while the screens below open stores 3 and 2.
		noq.setTempStore((AppStore) call("GetStore", AppStore.class, "storeId", "\"4\""));
		// create() only: the hours screen is not started or resumed.
		StoreHoursActivity hours = Robolectric.buildActivity(StoreHoursActivity.class, new Intent().putExtra("storeId", 3)).create().get();
		hours.findViewById(R.id.btn_call).performClick();
		hours.findViewById(R.id.btn_map).performClick();
		// Until store 3 has loaded, neither call nor map starts anything.
		assertNull(shadowOf(noq).getNextStartedActivity());
		TestSupport.waitFor("Bondi Beach", () -> "Bondi Beach".equals(text(hours, R.id.storeName)));
		hours.findViewById(R.id.btn_call).performClick();
		// Once the name shows, call starts a dial intent.
		assertEquals(Intent.ACTION_DIAL, shadowOf(noq).getNextStartedActivity().getAction());

		StoreProductCategoriesActivity menu = Robolectric.buildActivity(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 2)).setup().get();
		// Store 2's own menu, with its 3 rows, not store 4's.
		TestSupport.waitFor("store 2's menu", () -> list(menu).getCount() == 3);
		assertEquals("Paddington Oxford Street", text(menu, R.id.storeName));

		VerifyOrderActivity verify = Robolectric.buildActivity(VerifyOrderActivity.class, new Intent().putExtra("storeId", 4)).setup().get();
		TestSupport.waitFor("store 4", () -> "Campbelltown Mall".equals(text(verify, R.id.storeName)));
	}

	/** A store with specials and no categories still lists its specials. */
	@Test
	public void menuListsSpecialsWithoutCategories() {
		noq.setTempStore(store("{id:98,name:'Pop-up'}"));
		// A single empty product as store 98's specials, for a store with no categories.
		noq.addRecommendedProducts(98, new AppProduct[] { new AppProduct() });
		StoreProductCategoriesActivity menu = Robolectric.buildActivity(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 98)).setup().get();
		TestSupport.waitFor("the menu's loading", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The one row is the Specials entry.
		assertEquals(1, list(menu).getCount());
	}

	/** A product screen opened with no extras closes. */
	@Test
	public void customProductWithoutExtrasCloses() {
		assertTrue(Robolectric.buildActivity(CustomProductActivity.class).setup().get().isFinishing());
	}

	/** FinalOrder sends the items with only their chosen extras and removals, their notes, the coupon and the GST. */
	@Test
	public void finalOrderSendsTheChosenItemsCouponAndGst() throws Exception {
		AppProduct[] yogurts = signedInWithProducts("anna@example.com", "1234", 1, "Frozen Yogurt");
		yogurts[2].getOptionalExtras()[0].setSelected(true);
		yogurts[2].getRemovableIngredients()[0].setRemoved(true);
		yogurts[2].setOrderNotes("no spoon");
		noq.addToCart(1, yogurts[2]);
		noq.addToCart(1, yogurts[0]);
		// nanoTime makes the request id unique, so the lookup below finds only this order among
		// the member's previous orders.
		String uuid = "rule-" + System.nanoTime();
		// due on a day of one digit, which goes out with two
		long due = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-03-05 12:00").getTime();
		Robolectric.buildActivity(FinalOrder.class, new Intent().putExtra("storeId", 1).putExtra("uUID", uuid)
				.putExtra("OrderDate", due).putExtra("couponId", 7)).setup();
		waitForStart();

		JsonObject sent = null;
		// Passing null as the class returns the raw answer text, parsed here by hand.
		String orders = (String) call("GetPreviousOrders", null, "email", "\"anna@example.com\"", "userPin", "\"1234\"", "storeId", "1");
		for (JsonElement order : JsonParser.parseString(orders).getAsJsonObject().getAsJsonArray("d")) {
			if (uuid.equals(order.getAsJsonObject().get("requestId").getAsString())) {
				sent = order.getAsJsonObject();
			}
		}
		// The first 19 characters are the date and time, without any fraction or zone, with the
		// day sent as "05".
		assertEquals("2030-03-05T12:00:00", sent.get("dateDue").getAsString().substring(0, 19));
		// The amount is the whole cart. The GST is one eleventh, 11.5 / 11 ≈ 1.045, within half a
		// cent.
		assertEquals(11.5, sent.get("amount").getAsDouble(), 0.001);
		assertEquals(11.5 / 11, sent.get("gstAmount").getAsDouble(), 0.005);
		assertTrue(sent.get("hasDiscountCoupon").getAsBoolean());
		JsonArray items = sent.getAsJsonArray("items");
		JsonObject berries = items.get(0).getAsJsonObject();
		// Only the one ticked extra and the one removed ingredient go out for that item.
		assertEquals(1, berries.getAsJsonArray("optionalExtras").size());
		assertEquals(1, berries.getAsJsonArray("removableIngredients").size());
		assertEquals("no spoon", berries.get("orderNotes").getAsString());
		// The coupon id goes on the second item, the untouched tart, which sends no extras.
		assertEquals(7, items.get(1).getAsJsonObject().get("couponID").getAsInt());
		assertEquals(0, items.get(1).getAsJsonObject().getAsJsonArray("optionalExtras").size());
	}

	/** A store reached through the temporary store (not in the list) still gets its cart, order time and coupon screens. */
	@Test
	public void tempStoreScreensShowTheirLayout() throws Exception {
		// Store 4's products are cached before store 4 is made the temp store.
		AppProduct[] yogurts = signedInWithProducts("anna@example.com", "1234", 4, "Frozen Yogurt");
		noq.setTempStore((AppStore) call("GetStore", AppStore.class, "storeId", "\"4\""));
		noq.addToCart(4, yogurts[0]);
		Intent store4 = new Intent().putExtra("storeId", 4);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, store4).setup().get();
		// The cart's total equals the single product's default-size price, formatted as currency.
		assertEquals(Util.formatCurrency(Util.getDefaultSize(yogurts[0].getSizes()).getPrice()), text(order, R.id.order_total));
		assertEquals(1, list(order).getCount());
		VerifyOrderActivity verify = Robolectric.buildActivity(VerifyOrderActivity.class, store4).setup().get();
		assertEquals("Campbelltown Mall", text(verify, R.id.storeName));
		assertTrue(text(verify, R.id.recommendedTime).length() > 0);
		// The coupon screen reads the group cart, which holds the same single product, so its
		// total must match the cart's.
		noq.setGroupCart(new ArrayList<AppProduct>(Arrays.asList(yogurts[0])));
		CouponOrderActivity coupon = Robolectric.buildActivity(CouponOrderActivity.class, store4).setup().get();
		assertEquals(text(order, R.id.order_total), text(coupon, R.id.order_total));
	}

	/** A special whose answer has no extras or no removals (null) shows its price and takes the other group's choice. */
	@Test
	public void specialWithoutExtrasOrRemovalsTakesTheOtherGroup() {
		// The tart's removables are null and the tea's extras are null, so each special has just
		// one group of choices.
		noq.addRecommendedProducts(1, new Gson().fromJson("[{id:1,name:'Tart',sizes:[{isDefault:true,price:5}],"
				+ "optionalExtras:[{name:'Mango',price:1}],removableIngredients:null},"
				+ "{id:2,name:'Tea',sizes:[{isDefault:true,price:3}],optionalExtras:null,removableIngredients:[{name:'Milk'}]}]",
				AppProduct[].class));
		// The tart gains Mango and the price rises from $5 to $6. The tea loses Milk and stays at
		// $3.
		String[][] expected = { { "+ Mango\n", "$6.00" }, { "- Milk\n", "$3.00" } };
		for (int i = 0; i < 2; i++) {
			ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("storeId", 1)
					.putExtra("categoryName", "Specials").putExtra("specialsNum", i)).setup().get();
			((ViewGroup) product.findViewById(R.id.product_groups)).getChildAt(0)
					.findViewById(R.id.textview_product_group_name).performClick();
			AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(choices).clickOnItem(0);
			choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
			assertEquals(expected[i][0], text(product, R.id.order_notes_field));
			assertEquals(expected[i][1], text(product, R.id.product_price));
		}
	}

	/** The time picker restarts the app for a store it cannot find; past the year's end it lists that day's own hours. */
	@Test
	public void pickerRestartsWithoutItsStoreAndListsDaysIntoTheNextYear() {
		// Store 7 is not among the known stores, so the picker finishes and starts NoQActivity.
		Intent toPicker = new Intent().putExtra("storeId", 7).putExtra("recommendedTime", System.currentTimeMillis());
		assertTrue(Robolectric.buildActivity(WheelDatePicker.class, toPicker).setup().get().isFinishing());
		next(NoQActivity.class);

		StringBuilder days = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			// Ordering hours are 07:00 to 22:00 on every day.
			days.append(day == 0 ? "" : ",").append("{day:" + day + ",order:{start:700,end:2200}}");
		}
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(store("{id:7,operationTimes:[" + days + "]}"))));
		Calendar lastDay = Calendar.getInstance();
		// From 10:00 on the year's last day, day wheel item 1 is the first day of the next year.
		lastDay.set(lastDay.get(Calendar.YEAR), Calendar.DECEMBER, 31, 10, 0);
		WheelDatePicker picker = Robolectric.buildActivity(WheelDatePicker.class,
				toPicker.putExtra("recommendedTime", lastDay.getTimeInMillis())).setup().get();
		((WheelView) picker.findViewById(R.id.wheelview_day)).setCurrentItem(1);
		WheelView times = (WheelView) picker.findViewById(R.id.wheelview_time);
		assertEquals(10, times.getChildCount());
		// That day's times start at its own opening, 7:00 AM.
		assertEquals(" 7:00 AM", ((TextView) times.getChildAt(0)).getText().toString());
	}

	/** CustomiseProductActivity: a tick selects an extra or removes an ingredient on the product; the price follows. */
	@Test
	public void customisingTicksSetTheProductAndPrice() throws Exception {
		signedInWithProducts("ben@example.com", "5678", 1, "Frozen Yogurt");
		CustomiseProductActivity customise = Robolectric.buildActivity(CustomiseProductActivity.class, new Intent()
				.putExtra("storeId", 1).putExtra("categoryName", "Frozen Yogurt").putExtra("productId", 103)).setup().get();
		assertEquals("$5.00", text(customise, R.id.product_price));
		ListView options = (ListView) customise.findViewById(R.id.optionGroups);
		// Ticking options rows 0 and 2 sets them on the product, and the shown price goes from
		// $5.00 to $6.00.
		shadowOf(options).performItemClick(0);
		shadowOf(options).performItemClick(2);
		assertEquals("$6.00", text(customise, R.id.product_price));
	}
}
