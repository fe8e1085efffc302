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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Ordering (issue 7): finding stores, menus, products, the cart, placing and viewing orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
	private NoQ noq;

	@Before
	public void startServer() {
		TestSupport.startServer();
		noq = (NoQ) RuntimeEnvironment.getApplication();
	}

	// ---- helpers: follow the app as a user would

	private FlavorHomeActivity home() {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		return home;
	}

	private static <T extends Activity> T follow(Class<T> cls) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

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

	/** Clicks the row whose item id is id (header rows included in the positions). */
	private static void clickRowWithId(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static List<Long> rowIds(ListView list, int from) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = from; i < list.getAdapter().getCount(); i++) {
			ids.add(list.getAdapter().getItemId(i));
		}
		return ids;
	}

	private void signIn(Activity from, String email, String pin) {
		from.findViewById(R.id.btn_signin).performClick();
		LoginActivity login = follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameText)).setText(email);
		((EditText) login.findViewById(R.id.passwordText)).setText(pin);
		login.findViewById(R.id.sign_in_button).performClick();
		TestSupport.waitFor("sign in", () -> noq.isLoggedIn());
	}

	private ListView storesList(StoresTabActivity tab) {
		return (ListView) tab.tabHost.getCurrentView().findViewById(R.id.listView1);
	}

	/** Home → Stores → the store's row → its menu, with the categories loaded. */
	private StoreProductCategoriesActivity storeMenu(FlavorHomeActivity home, int storeId, int entries) {
		home.findViewById(R.id.stores_button).performClick();
		clickRowWithId(storesList(follow(StoresTabActivity.class)), storeId);
		final StoreProductCategoriesActivity menu = follow(StoreProductCategoriesActivity.class);
		TestSupport.waitFor("the menu", () -> menuList(menu).getCount() == entries);
		return menu;
	}

	private static ListView menuList(Activity menu) {
		return (ListView) menu.findViewById(R.id.listView1);
	}

	private static StoreProductsActivity category(StoreProductCategoriesActivity menu, String title) {
		ListView list = menuList(menu);
		shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(title));
		final StoreProductsActivity products = follow(StoreProductsActivity.class);
		TestSupport.waitFor("the products", () -> products.lstImages.getCount() > 0);
		return products;
	}

	private static void addRow(StoreProductsActivity products, int position) {
		products.lstImages.getAdapter().getView(position, null, products.lstImages)
				.findViewById(R.id.button_product_add).performClick();
	}

	/** Signs in and fills the store's cart straight from the web service (for the rule tests). */
	private AppProduct[] signedInWithProducts(String email, String pin, int storeId, String category) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", "\"" + email + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + pin + "\""));
		AuthenticateUserResponse user = (AuthenticateUserResponse) WebServices.httpGet("AuthenticateUser", params, AuthenticateUserResponse.class);
		user.getMember().setPin(pin);
		noq.setAuthenticateUserResponse(user);
		noq.signIn();
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", "" + storeId));
		params.add(new BasicNameValuePair("category", "\"" + category + "\""));
		params.add(new BasicNameValuePair("startIndex", "0"));
		params.add(new BasicNameValuePair("maxCount", "100"));
		AppProduct[] products = (AppProduct[]) WebServices.httpGet("GetStoreProducts", params, AppProduct[].class);
		noq.setProductsByStoreIdAndCategory(storeId, category, products);
		return products;
	}

	private static AppStore store(String json) {
		return new Gson().fromJson(json, AppStore.class);
	}

	// ---- jobs

	/** J7: list nearest first with distances; the map tab opens a store's menu; locate-me and a postcode re-sort. */
	@Test
	public void findStoresByListMapLocationAndPostcode() {
		home().findViewById(R.id.stores_button).performClick();
		StoresTabActivity tab = follow(StoresTabActivity.class);
		ListView list = storesList(tab);
		assertEquals(Arrays.asList(1L, 2L, 3L), rowIds(list, 1));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(String.format("%.1fkm", noq.getMyLocation().distanceTo(noq.getStoreById(1).getLocation()) / 1000),
				text(row, R.id.distance));

		tab.tabHost.setCurrentTab(1);
		withText(tab.tabHost.getCurrentView(), "Bondi Beach").performClick();
		assertEquals(3, follow(StoreProductCategoriesActivity.class).getIntent().getIntExtra("storeId", 0));

		tab.tabHost.setCurrentTab(0);
		tab.tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.locate_me).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_locate_me).performClick();
		Location bondi = new Location(LocationManager.GPS_PROVIDER);
		bondi.setLatitude(-33.8908);
		bondi.setLongitude(151.2743);
		LocationManager locationManager = (LocationManager) noq.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).simulateLocation(provider, bondi);
		}
		TestSupport.waitFor("the new location", () -> noq.getMyLocation().getLatitude() == -33.8908);
		final StoresTabActivity atBondi = follow(StoresTabActivity.class);
		TestSupport.waitFor("the stores round Bondi", () -> storesList(atBondi).getCount() > 1);
		assertEquals(3L, storesList(atBondi).getAdapter().getItemId(1));

		atBondi.tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.locate_me).performClick();
		AlertDialog postcode = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) postcode.findViewById(R.id.edittext_post_code)).setText("202");
		postcode.findViewById(R.id.button_submit_postcode).performClick();
		assertEquals("Please enter a 4 digit postcode", ShadowToast.getTextOfLatestToast());
		((EditText) postcode.findViewById(R.id.edittext_post_code)).setText("2021");
		postcode.findViewById(R.id.button_submit_postcode).performClick();
		TestSupport.waitFor("the postcode's location", () -> noq.getMyLocation().getLatitude() == -33.8843);
		final StoresTabActivity atPaddington = follow(StoresTabActivity.class);
		TestSupport.waitFor("the stores round Paddington", () -> storesList(atPaddington).getCount() > 1);
		assertEquals(2L, storesList(atPaddington).getAdapter().getItemId(1));
	}

	/** J8: a member's store menu: previous orders, specials, categories; header → hours; map → the store's popup. */
	@Test
	public void storeMenuShowsCategoriesAndOpensHoursAndMap() {
		FlavorHomeActivity home = home();
		signIn(home, "anna@example.com", "1234");
		StoreProductCategoriesActivity menu = storeMenu(home, 1, 5);
		ListView list = menuList(menu);
		assertEquals("Previous Orders", ((AppProductCategory) list.getAdapter().getItem(0)).getTitle());
		assertEquals("Specials", ((AppProductCategory) list.getAdapter().getItem(1)).getTitle());
		assertEquals("Drinks", ((AppProductCategory) list.getAdapter().getItem(4)).getTitle());
		// store 1 is open round the clock
		assertTrue(menu.findViewById(R.id.closed_sign).getVisibility() != View.VISIBLE);

		menu.findViewById(R.id.relativeLayout).performClick();
		assertEquals("Woolloomooloo Wharf", text(follow(StoreHoursActivity.class), R.id.storeName));

		menu.findViewById(R.id.btn_map).performClick();
		SingleStoreMapActivity map = follow(SingleStoreMapActivity.class);
		withText(map.getWindow().getDecorView(), "Woolloomooloo Wharf").performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Woolloomooloo Wharf", text(popup, R.id.textview_popup_store_name));
		assertTrue(text(popup, R.id.textview_popup_store_details).startsWith("6 Cowper Wharf Roadway\nWoolloomooloo NSW 2011"));
	}

	/** J9: a category's products; Add puts one in the cart; the product screen's size, extras, removals, notes and price. */
	@Test
	public void productsGoIntoTheCartWithTheirChoices() {
		StoreProductCategoriesActivity menu = storeMenu(home(), 1, 4);
		StoreProductsActivity products = category(menu, "Frozen Yogurt");
		addRow(products, 0);
		assertEquals("Original Tart", noq.getCart(1).get(0).getName());

		shadowOf(products.lstImages).performItemClick(2);
		ProductActivity product = follow(ProductActivity.class);
		assertEquals("$5.00", text(product, R.id.product_price));
		ViewGroup groups = (ViewGroup) product.findViewById(R.id.product_groups);
		groups.getChildAt(0).findViewById(R.id.textview_product_group_name).performClick();
		((Spinner) groups.getChildAt(0).findViewById(R.id.product_size_spin)).setSelection(1);
		assertEquals("Large", text(product, R.id.product_size));

		for (int group = 1; group <= 2; group++) {
			groups.getChildAt(group).findViewById(R.id.textview_product_group_name).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(group == 1 ? 0 : 1);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
		}
		assertEquals("$8.00", text(product, R.id.product_price));
		assertEquals("+ Extra berries\n- Raspberries\n", text(product, R.id.order_notes_field));

		product.findViewById(R.id.button_add_product).performClick();
		AppProduct added = noq.getCart(1).get(1);
		assertEquals("Large", Util.getDefaultSize(added.getSizes()).getName());
		assertTrue(added.getOptionalExtras()[0].isSelected());
		assertTrue(added.getRemovableIngredients()[1].isRemoved());
		assertFalse(added.getRemovableIngredients()[0].isRemoved());
		assertEquals(13.0, noq.getCartTotal(1), 0.001);
	}

	/** J10: the cart lists each line's price and the total; remove one item; delete the order. */
	@Test
	public void cartShowsLinesAndTotalRemovesAnItemAndDeletesTheOrder() {
		StoreProductsActivity drinks = category(storeMenu(home(), 1, 4), "Drinks");
		addRow(drinks, 0);
		addRow(drinks, 1);
		drinks.findViewById(R.id.cart_total).performClick();
		OrderActivity order = follow(OrderActivity.class);
		ListView lines = menuList(order);
		assertEquals("$3.80", text(lines.getAdapter().getView(0, null, lines), R.id.text_product_price));
		assertEquals("$5.00", text(lines.getAdapter().getView(1, null, lines), R.id.text_product_price));
		assertEquals("$8.80", text(order, R.id.order_total));

		order.onContextItemSelected(contextItem(R.id.remove_item, 0));
		assertEquals("$5.00", text(order, R.id.order_total));
		assertEquals("Iced Chocolate", noq.getCart(1).get(0).getName());

		order.onContextItemSelected(contextItem(R.id.delete_order, 0));
		assertNull(noq.getCart(1));
		assertTrue(order.isFinishing());
	}

	private static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	/** J11: Place order signs in first, takes a pickup time, the saved card and the PIN; the order is shown, the cart emptied. */
	@Test
	public void placeOrderThroughTimeCardAndPin() {
		FlavorHomeActivity home = home();
		StoreProductsActivity drinks = category(storeMenu(home, 1, 4), "Drinks");
		addRow(drinks, 0);
		drinks.findViewById(R.id.cart_total).performClick();
		OrderActivity order = follow(OrderActivity.class);
		order.findViewById(R.id.button_place_order).performClick();
		LoginActivity login = follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameText)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.passwordText)).setText("1234");
		login.findViewById(R.id.sign_in_button).performClick();
		TestSupport.waitFor("sign in", () -> noq.isLoggedIn());
		shadowOf(order).receiveResult(new Intent(order, LoginActivity.class), Activity.RESULT_OK, null);

		VerifyOrderActivity verify = follow(VerifyOrderActivity.class);
		verify.findViewById(R.id.selectTime).performClick();
		Intent picker = shadowOf(verify).getNextStartedActivity();
		assertEquals(WheelDatePicker.class.getName(), picker.getComponent().getClassName());
		long pickup = System.currentTimeMillis() + 2 * 3600 * 1000;
		shadowOf(verify).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("recommendedTime", pickup));

		PinVerificationActivity pin = follow(PinVerificationActivity.class);
		assertEquals(pickup, pin.getIntent().getLongExtra("OrderDate", 0));
		for (int digit : new int[] { R.id.button_pin_entry_9, R.id.button_pin_entry_9, R.id.button_pin_entry_9, R.id.button_pin_entry_9 }) {
			pin.findViewById(digit).performClick();
		}
		assertNull(shadowOf(pin).getNextStartedActivity());
		for (int digit : new int[] { R.id.button_pin_entry_1, R.id.button_pin_entry_2, R.id.button_pin_entry_3, R.id.button_pin_entry_4 }) {
			pin.findViewById(digit).performClick();
		}
		FinalOrder finalOrder = follow(FinalOrder.class);
		TestSupport.waitFor("the placed order", () -> !noq.getCurrentOrders().isEmpty());
		ShowOrderActivity shown = follow(ShowOrderActivity.class);
		TableLayout rows = (TableLayout) shown.findViewById(R.id.tableLayout1);
		assertEquals(1, rows.getChildCount());
		assertEquals("Flat White", text(rows.getChildAt(0), R.id.itemDescriptionTextView));
		assertEquals("$3.80", text(shown, R.id.orderTotalTextView));
		assertEquals("Woolloomooloo Wharf", text(shown, R.id.storeName));
		assertNull(noq.getCart(1));
		assertNotNull(finalOrder);
	}

	/** J11: a member without a saved card goes through UpdateCreditCard before the PIN. */
	@Test
	public void memberWithoutCardGoesThroughTheCardPageFirst() throws Exception {
		AppProduct[] drinks = signedInWithProducts("ben@example.com", "5678", 1, "Drinks");
		noq.addToCart(1, drinks[0]);
		final VerifyOrderActivity verify = Robolectric.buildActivity(VerifyOrderActivity.class,
				new Intent().putExtra("storeId", 1)).setup().get();
		TestSupport.waitFor("the order time", () -> text(verify, R.id.recommendedTime).length() > 0);
		verify.findViewById(R.id.recommendedTime).performClick();
		Intent card = shadowOf(verify).getNextStartedActivity();
		assertEquals(UpdateCreditCard.class.getName(), card.getComponent().getClassName());
		shadowOf(verify).receiveResult(card, Activity.RESULT_OK, new Intent(card));
		assertEquals("5678", follow(PinVerificationActivity.class).getIntent().getStringExtra("saved_pin"));
	}

	/** J12: the menu's Orders: current (just placed) and past; a store's Previous Orders; each opens the order. */
	@Test
	public void ordersListsCurrentAndPastAndStorePreviousOrders() throws Exception {
		FlavorHomeActivity home = home();
		signIn(home, "anna@example.com", "1234");
		AppProduct[] drinks = signedInWithProducts("anna@example.com", "1234", 1, "Drinks");
		noq.addToCart(1, drinks[1]);
		Robolectric.buildActivity(FinalOrder.class, new Intent().putExtra("storeId", 1).putExtra("uUID", "j12")
				.putExtra("OrderDate", System.currentTimeMillis())).setup();
		TestSupport.waitFor("the placed order", () -> !noq.getCurrentOrders().isEmpty());
		follow(ShowOrderActivity.class);
		int placed = noq.getCurrentOrders().get(0).getId();

		shadowOf(home).clickMenuItem(R.id.orders);
		final OrdersListActivity orders = follow(OrdersListActivity.class);
		final ListView list = menuList(orders);
		assertEquals(Arrays.asList((long) placed), rowIds(list, 0));
		clickRowWithId(list, placed);
		assertEquals("Iced Chocolate", text(((TableLayout) follow(ShowOrderActivity.class).findViewById(R.id.tableLayout1)).getChildAt(0), R.id.itemDescriptionTextView));

		orders.findViewById(R.id.pastOrdersButton).performClick();
		TestSupport.waitFor("the past orders", () -> rowIds(list, 0).contains(9001L));
		assertEquals(getString(R.string.past_orders), text(orders, R.id.orderTypeHeader));
		clickRowWithId(list, 9001);
		final ShowOrderActivity past = follow(ShowOrderActivity.class);
		final TableLayout rows = (TableLayout) past.findViewById(R.id.tableLayout1);
		TestSupport.waitFor("the past order", () -> rows.getChildCount() == 2);
		assertEquals("Original Tart", text(rows.getChildAt(0), R.id.itemDescriptionTextView));
		assertEquals("$10.10", text(past, R.id.orderTotalTextView));

		StoreProductCategoriesActivity menu = storeMenu(home, 1, 5);
		shadowOf(menuList(menu)).performItemClick(0);
		ShowOrdersListActivity previous = follow(ShowOrdersListActivity.class);
		final ListView previousList = (ListView) previous.findViewById(R.id.listView);
		TestSupport.waitFor("the previous orders", () -> rowIds(previousList, 0).containsAll(Arrays.asList(9001L, 9002L, (long) placed)));
		clickRowWithId(previousList, 9002);
		assertEquals(9002, follow(ShowOrderActivity.class).getIntent().getIntExtra("orderId", 0));
	}

	private String getString(int id) {
		return noq.getString(id);
	}

	/** J20/J21: StoreSearchActivity by name; ItemsActivity's store types; CustomStoresListActivity and CustomProductActivity. */
	@Test
	public void storeSearchStoreTypesAndCustomScreens() throws Exception {
		home();
		StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
		final AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView);
		box.setText("bondi");
		TestSupport.waitFor("the matches", () -> box.getAdapter().getCount() == 1 && box.getAdapter().getItemId(0) == 3);
		box.getOnItemClickListener().onItemClick(null, null, 0, 3);
		assertEquals(3, follow(StoreProductCategoriesActivity.class).getIntent().getIntExtra("storeId", 0));

		ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class).setup().get();
		final ListView types = menuList(items);
		TestSupport.waitFor("the store types", () -> types.getCount() > 0);
		shadowOf(types).performItemClick(shadowOf(types).findIndexOfItemContainingText("Cafe"));
		final StoresListActivity cafes = follow(StoresListActivity.class);
		assertEquals(Arrays.asList(3L, 1L), rowIds(menuList(cafes), 1));

		CustomStoresListActivity custom = Robolectric.buildActivity(CustomStoresListActivity.class).setup().get();
		assertEquals(noq.getStores().size(), menuList(custom).getAdapter().getCount() - 1);
		signedInWithProducts("ben@example.com", "5678", 1, "Smoothies");
		CustomProductActivity product = Robolectric.buildActivity(CustomProductActivity.class, new Intent()
				.putExtra("storeId", 1).putExtra("categoryName", "Smoothies").putExtra("productId", 104)).setup().get();
		assertEquals("Green Smoothie", text(product, R.id.viewDescription));
		assertTrue(text(product, R.id.product_description).startsWith("Spinach"));
	}

	// ---- rules

	/** Alphabetical order puts a separator before each new initial; the other order is nearest first. */
	@Test
	public void storesSortAlphabeticallyWithSeparatorsOrByDistance() {
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(
				store("{id:1,name:'Paddington',latitude:-33.8843,longitude:151.23}"),
				store("{id:2,name:'Bronte',latitude:-33.9037,longitude:151.2642}"),
				store("{id:3,name:'Bondi',latitude:-33.8908,longitude:151.2743}"))));
		StoresListActivity alphabetical = Robolectric.buildActivity(StoresListActivity.class,
				new Intent().putExtra("SortByAlphabet", true)).setup().get();
		ListView list = menuList(alphabetical);
		assertEquals(Arrays.asList(3L, 2L, 1L), rowIds(list, 1));
		int[] separators = { View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(separators[i], row.findViewById(R.id.separator).getVisibility());
		}
		assertEquals("B", text(list.getAdapter().getView(1, null, list), R.id.separator));

		Location bronte = new Location("test");
		bronte.setLatitude(-33.9037);
		bronte.setLongitude(151.2642);
		noq.setMyLocation(bronte);
		StoresListActivity nearest = Robolectric.buildActivity(StoresListActivity.class).setup().get();
		assertEquals(Arrays.asList(2L, 3L, 1L), rowIds(menuList(nearest), 1));
	}

	/** Before today's opening the store is still open while yesterday's hours run past midnight, closed once they end. */
	@Test
	public void closedSignFollowsHoursAcrossMidnight() {
		TimeZone saved = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		try {
			Calendar now = Calendar.getInstance();
			int hhmm = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
			assertTrue(closedSignShown(hhmm - 100));
			assertFalse(closedSignShown(hhmm + 100));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	/** A temp store open daily 23:00 until end (past midnight); shows whether its menu has the closed sign. */
	private boolean closedSignShown(int end) {
		StringBuilder days = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			days.append(day == 0 ? "" : ",").append("{day:" + day + ",open:{start:2300,end:" + end + "}}");
		}
		noq.setTempStore(store("{id:99,name:'Night Owl',address:'1 Late St',operationTimes:[" + days + "]}"));
		StoreProductCategoriesActivity menu = Robolectric.buildActivity(StoreProductCategoriesActivity.class,
				new Intent().putExtra("storeId", 99)).setup().get();
		return menu.findViewById(R.id.closed_sign).getVisibility() == View.VISIBLE;
	}

	/** The cart's lines and total count each default size plus its selected extras; a free item counts nothing. */
	@Test
	public void cartTotalsCountExtrasAndFreeItems() throws Exception {
		home();
		AppProduct[] yogurts = signedInWithProducts("anna@example.com", "1234", 1, "Frozen Yogurt");
		yogurts[0].getOptionalExtras()[0].setSelected(true);
		yogurts[0].getOptionalExtras()[3].setSelected(true);
		yogurts[1].setMakeItFree(true);
		noq.addToCart(1, yogurts[0]);
		noq.addToCart(1, yogurts[1]);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("storeId", 1)).setup().get();
		ListView lines = menuList(order);
		assertEquals("$6.80", text(lines.getAdapter().getView(0, null, lines), R.id.text_product_price));
		assertEquals("FREE", text(lines.getAdapter().getView(1, null, lines), R.id.text_product_price));
		assertEquals("$6.80", text(order, R.id.order_total));
	}

	/** FinalOrder sends the member, the items with only their chosen extras and removals, the coupon and the GST. */
	@Test
	public void finalOrderSendsTheChosenItemsCouponAndGst() throws Exception {
		home();
		AppProduct[] yogurts = signedInWithProducts("anna@example.com", "1234", 1, "Frozen Yogurt");
		yogurts[2].getOptionalExtras()[0].setSelected(true);
		yogurts[2].getRemovableIngredients()[0].setRemoved(true);
		yogurts[2].setOrderNotes("no spoon");
		noq.addToCart(1, yogurts[2]);
		noq.addToCart(1, yogurts[0]);
		String uuid = "rule-" + System.nanoTime();
		Robolectric.buildActivity(FinalOrder.class, new Intent().putExtra("storeId", 1).putExtra("uUID", uuid)
				.putExtra("OrderDate", 0L).putExtra("couponId", 7)).setup();
		TestSupport.waitFor("the placed order", () -> !noq.getCurrentOrders().isEmpty());

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", "\"anna@example.com\""));
		params.add(new BasicNameValuePair("userPin", "\"1234\""));
		params.add(new BasicNameValuePair("storeId", "1"));
		JsonObject sent = null;
		for (com.google.gson.JsonElement order : JsonParser.parseString((String) WebServices.httpGet("GetPreviousOrders", params))
				.getAsJsonObject().getAsJsonArray("d")) {
			if (uuid.equals(order.getAsJsonObject().get("requestId").getAsString())) {
				sent = order.getAsJsonObject();
			}
		}
		assertEquals(11.5, sent.get("amount").getAsDouble(), 0.001);
		assertEquals(11.5 / 11, sent.get("gstAmount").getAsDouble(), 0.001);
		assertTrue(sent.get("hasDiscountCoupon").getAsBoolean());
		assertTrue(sent.get("dateDue").getAsString().matches("19\\d\\d-\\d\\d-\\d\\d?T\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
		JsonArray items = sent.getAsJsonArray("items");
		JsonObject berries = items.get(0).getAsJsonObject();
		assertEquals("Berry Blast", berries.get("itemName").getAsString());
		assertEquals(5.0, berries.get("itemPrice").getAsDouble(), 0.001);
		assertEquals(1, berries.getAsJsonArray("optionalExtras").size());
		assertEquals("Blueberries", berries.getAsJsonArray("removableIngredients").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(1, berries.getAsJsonArray("removableIngredients").size());
		assertEquals("no spoon", berries.get("orderNotes").getAsString());
		assertEquals(7, items.get(1).getAsJsonObject().get("couponID").getAsInt());
		assertEquals(0, items.get(1).getAsJsonObject().getAsJsonArray("optionalExtras").size());
	}

	/** A store reached through the temporary store (not in the list) still shows its cart, order time and coupon order. */
	@Test
	public void tempStoreScreensShowTheirLayout() throws Exception {
		AppProduct[] yogurts = signedInWithProducts("anna@example.com", "1234", 4, "Frozen Yogurt");
		noq.setTempStore(store("{id:4,name:'Campbelltown Mall',address:'Queen St',extraPrepareTime:5}"));
		noq.addToCart(4, yogurts[0]);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("storeId", 4)).setup().get();
		assertEquals(Util.formatCurrency(Util.getDefaultSize(yogurts[0].getSizes()).getPrice()), text(order, R.id.order_total));
		assertEquals(1, menuList(order).getAdapter().getCount());
		VerifyOrderActivity verify = Robolectric.buildActivity(VerifyOrderActivity.class, new Intent().putExtra("storeId", 4)).setup().get();
		assertEquals("Campbelltown Mall", text(verify, R.id.storeName));
		assertTrue(text(verify, R.id.recommendedTime).length() > 0);
		noq.setGroupCart(new ArrayList<AppProduct>(Arrays.asList(yogurts[1])));
		CouponOrderActivity coupon = Robolectric.buildActivity(CouponOrderActivity.class, new Intent().putExtra("storeId", 4)).setup().get();
		assertEquals(Util.formatCurrency(Util.getDefaultSize(yogurts[1].getSizes()).getPrice()), text(coupon, R.id.order_total));
	}

	/** CustomiseProductActivity: ticking an extra selects it on the product and shows the new price; ticking an ingredient removes it. */
	@Test
	public void customisingTicksSetTheProductAndPrice() throws Exception {
		AppProduct[] yogurts = signedInWithProducts("ben@example.com", "5678", 1, "Frozen Yogurt");
		CustomiseProductActivity customise = Robolectric.buildActivity(CustomiseProductActivity.class, new Intent()
				.putExtra("storeId", 1).putExtra("categoryName", "Frozen Yogurt").putExtra("productId", 103)).setup().get();
		assertEquals("$5.00", text(customise, R.id.product_price));
		ListView options = (ListView) customise.findViewById(R.id.optionGroups);
		assertEquals(3, options.getAdapter().getCount());
		shadowOf(options).performItemClick(0);
		shadowOf(options).performItemClick(2);
		assertEquals("$6.00", text(customise, R.id.product_price));
		assertTrue(yogurts[2].getOptionalExtras()[0].isSelected());
		assertTrue(yogurts[2].getRemovableIngredients()[1].isRemoved());
		Adapter adapter = options.getAdapter();
		assertTrue(((android.widget.CheckBox) adapter.getView(2, null, options).findViewById(R.id.option_checkBox)).isChecked());
	}
}
