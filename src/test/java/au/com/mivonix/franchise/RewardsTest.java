/*
 * Robolectric tests that walk the app from the home screen through coupon rewards and loyalty
 * cards, against the local replacement web service started in setUp. Each test builds a
 * FlavorHomeActivity, signed in or out through stored preferences, and clicks a button found by
 * its visible text. It then follows each started intent by building the next activity from it, so
 * the chain of screens is reproduced one intent at a time. Background work is awaited by polling
 * the main looper through TestSupport.waitFor. The NoQ application object holds the shared state
 * (stores, carts, current orders, the signed-in member), which the tests both seed and assert on.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppReward;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

/** Rewards (coupon orders, QR codes) and loyalty cards, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
	/**
	 * The application instance under test; tests read and seed its stores, carts, orders and
	 * sign-in state directly.
	 */
	private NoQ noq;

	@Before
	public void setUp() {
		// Must run before any activity is built so the app's service calls reach the local
		// replacement; the server starts once per JVM, but the system property is set again on
		// every call.
		TestSupport.startServer();
		noq = (NoQ) RuntimeEnvironment.getApplication();
	}

	/** The home screen with its stores loaded; signed in as anna through "keep me signed in". */
	private FlavorHomeActivity home(boolean signedIn) {
		if (signedIn) {
			// commit() writes synchronously, so the keep-signed-in flag, user and PIN are stored
			// before the home screen is built and signs in by itself.
			PreferenceManager.getDefaultSharedPreferences(noq).edit().putBoolean("keep_signed_in", true)
					.putString("keep_signedin_user", "anna@example.com").putString("keep_signedin_pin", "1234").commit();
		}
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// the sign-in answers on its own, after or before the stores
		TestSupport.waitFor("the stores and the sign-in", () -> !noq.getStores().isEmpty() && noq.isLoggedIn() == signedIn);
		assertEquals(signedIn, noq.isLoggedIn());
		return home;
	}

	/**
	 * Depth-first search of the view tree, returning the first TextView whose text equals text, or
	 * null when none does.
	 */
	private static View withText(View view, String text) {
		// contentEquals compares characters only, so a styled (Spanned) text still matches a plain
		// string.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Activity activity, String text) {
		// The text must be on screen, because the search result is clicked without a null check.
		withText(activity.getWindow().getDecorView(), text).performClick();
	}

	private static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so successive calls
		// must follow the order in which the activity started screens.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// Builds the next screen from the intent the previous one started, so its extras reach it
		// as they would on a device.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** Home "Coupons", then store 1 in the store list when there are several stores. */
	private RewardsActivity openRewards() {
		FlavorHomeActivity home = home(true);
		click(home, "Coupons");
		Activity from = home;
		// With more than one store, "Coupons" opens the store tabs first; with one store, rewards
		// are started straight from home.
		if (noq.getStores().size() > 1) {
			StoresTabActivity tabs = open(home, StoresTabActivity.class);
			// Robolectric's TabHost starts no tab activity: start the list tab's own intent.
			TabHost.TabSpec tab = shadowOf(tabs.tabHost).getCurrentTabSpec();
			Intent listIntent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tab)).getContentAsIntent();
			assertEquals(StoresListActivity.class.getName(), listIntent.getComponent().getClassName());
			StoresListActivity list = Robolectric.buildActivity(StoresListActivity.class, listIntent).setup().get();
			final ListView stores = (ListView) list.findViewById(R.id.listView1);
			TestSupport.waitFor("the store list", () -> stores.getCount() > 1);
			for (int i = 0; i < stores.getCount(); i++) {
				// Clicks every row whose item id is 1, which matches the storeId checked below.
				if (stores.getItemIdAtPosition(i) == 1) {
					shadowOf(stores).performItemClick(i);
				}
			}
			// Rewards is then started by the list, so the later open() reads the list's shadow
			// instead of home's.
			from = list;
		}
		RewardsActivity rewards = open(from, RewardsActivity.class);
		// The default 0 makes a missing storeId extra fail.
		assertEquals(1, rewards.getIntent().getIntExtra("storeId", 0));
		final ListView list = (ListView) rewards.findViewById(R.id.rewards_listview);
		TestSupport.waitFor("the rewards", () -> list.getCount() > 0);
		// Lays out all rows, so getChildAt(position) returns the row for that list position while
		// the list is unscrolled.
		shadowOf(list).populateItems();
		return rewards;
	}

	/** The list position of the first reward of this type. */
	private static int position(ListView list, String type) {
		for (int i = 0; i < list.getCount(); i++) {
			if (type.equals(((AppReward) list.getItemAtPosition(i)).getType())) {
				return i;
			}
		}
		// An AssertionError fails the test with the missing type in its message.
		throw new AssertionError("no " + type + " reward");
	}

	/** Place order on this order screen, the recommended time, anna's PIN: the order placed, its order shown. */
	private AppOrder place(Activity order) {
		order.findViewById(R.id.button_place_order).performClick();
		VerifyOrderActivity verify = open(order, VerifyOrderActivity.class);
		verify.findViewById(R.id.recommendedTime).performClick();
		PinVerificationActivity pin = open(verify, PinVerificationActivity.class);
		// Presses 1, 2, 3, 4, the PIN stored for anna in home().
		for (int button : new int[] {R.id.button_pin_entry_1, R.id.button_pin_entry_2, R.id.button_pin_entry_3, R.id.button_pin_entry_4}) {
			pin.findViewById(button).performClick();
		}
		FinalOrder placing = open(pin, FinalOrder.class);
		// FinalOrder places the order in the background; once it shows up in the current orders,
		// FinalOrder must also have started ShowOrderActivity.
		TestSupport.waitFor("the placed order", () -> !noq.getCurrentOrders().isEmpty());
		started(placing, ShowOrderActivity.class);
		// The last current order is taken as the one just placed.
		return noq.getCurrentOrders().get(noq.getCurrentOrders().size() - 1);
	}

	/** An order coupon puts its products in an order that is placed with the coupon id on its items. */
	@Test
	public void orderCouponIsPlacedWithItsCouponId() {
		RewardsActivity rewards = openRewards();
		ListView list = (ListView) rewards.findViewById(R.id.rewards_listview);
		int position = position(list, "order");
		AppReward coupon = (AppReward) list.getItemAtPosition(position);
		// Valid only after populateItems in openRewards, which laid out the rows from position 0.
		View row = list.getChildAt(position);
		assertEquals(coupon.getTitle(), ((TextView) row.findViewById(R.id.rewards_product_name)).getText().toString());
		row.findViewById(R.id.rewards_button).performClick();
		CouponOrderActivity order = open(rewards, CouponOrderActivity.class);
		assertEquals(coupon.getId(), order.getIntent().getIntExtra("couponId", 0));
		ListView items = (ListView) order.findViewById(R.id.listView1);
		assertEquals(coupon.getProducts().length, items.getCount());
		assertEquals(coupon.getProducts()[0].getId(), ((AppProduct) items.getItemAtPosition(0)).getId());
		// The shown total must equal store 1's cart total, formatted the same way.
		assertEquals(Util.formatCurrency((float) noq.getCartTotal(1)),
				((TextView) order.findViewById(R.id.order_total)).getText().toString());

		AppOrder placed = place(order);
		assertEquals(coupon.getProducts().length, placed.getItems().length);
		for (AppOrderItem item : placed.getItems()) {
			// Reads the id through Gson's JSON tree under the name "couponID", so it checks the
			// value as it is serialised with the order.
			assertEquals(coupon.getId(), new Gson().toJsonTree(item).getAsJsonObject().get("couponID").getAsInt());
		}
	}

	/** Removing an item from a coupon order takes it off the total and off the store's cart that is placed. */
	@Test
	public void couponOrderItemRemovedLeavesTotalAndCart() {
		// Seeds store 1 with a $4 Tart and a $3 Flat White; removing position 0 leaves $3.00 and
		// one item in store 1's cart.
		noq.setTempStore(new Gson().fromJson("{id:1,name:'Wharf'}", AppStore.class));
		noq.setGroupCart(new ArrayList<AppProduct>(Arrays.asList(new Gson().fromJson("[{id:101,name:'Tart',description:'',"
				+ "sizes:[{isDefault:true,price:4}]},{id:105,name:'Flat White',description:'',sizes:[{isDefault:true,price:3}]}]",
				AppProduct[].class))));
		CouponOrderActivity order = Robolectric.buildActivity(CouponOrderActivity.class, new Intent().putExtra("storeId", 1)).setup().get();
		// No context menu is opened here, so a fake menu item carries the menu info the activity
		// reads.
		order.onContextItemSelected(new RoboMenuItem(R.id.remove_item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position 0 is the Tart; the view is null because only the position is set.
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals("$3.00", ((TextView) order.findViewById(R.id.order_total)).getText().toString());
		assertEquals(1, noq.getCart(1).size());
	}

	/** The text of the QR code in the PNG at this address. */
	private static String qrText(String url) throws Exception {
		// Reads the PNG over HTTP, then copies its ARGB pixels row by row with a scan width of the
		// image width.
		BufferedImage image = ImageIO.read(new URL(url));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// ZXing throws if it finds no QR code, which fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
	}

	/** A redeem coupon asks first; "No" opens nothing, OK shows its QR code (of its id) and opens no order. */
	@Test
	public void redeemCouponShowsItsQrCodeAndOpensNoOrder() throws Exception {
		RewardsActivity rewards = openRewards();
		ListView list = (ListView) rewards.findViewById(R.id.rewards_listview);
		int position = position(list, "redeem");
		View redeem = list.getChildAt(position).findViewById(R.id.rewards_button);
		redeem.performClick();
		// The dialog shown by the first click, asking for confirmation.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the button's queued work before checking that no screen was started.
		TestSupport.idle();
		assertNull(shadowOf(rewards).getNextStartedActivity());

		redeem.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		QRCodeActivity qr = open(rewards, QRCodeActivity.class);
		// QRCodeActivity is the only screen started; no order screen follows.
		assertNull(shadowOf(rewards).getNextStartedActivity());
		// The group cart stays null, so no order was prepared.
		assertNull(noq.getGroupCart());
		assertEquals(((AppReward) list.getItemAtPosition(position)).getQrCodeUrl(), qr.getIntent().getStringExtra("qrCode"));
		final ImageView image = (ImageView) qr.findViewById(R.id.qr_code);
		TestSupport.waitFor("the QR image", () -> image.getDrawable() != null);
		String url = qr.getIntent().getStringExtra("qrCode");
		// The decoded text holds the reward id 502, and a URL with 501 gives a different code, so
		// the image depends on the id in the URL.
		assertTrue(qrText(url).contains("502"));
		assertNotEquals(qrText(url), qrText(url.replace("502", "501")));
	}

	/** Signed out, "Coupons" asks to sign in. */
	@Test
	public void couponsSignedOutAsksToSignIn() {
		FlavorHomeActivity home = home(false);
		click(home, "Coupons");
		// Signed out, the click starts LoginActivity in place of the rewards flow.
		started(home, LoginActivity.class);
	}

	/** Home "Loyalty Cards", the card at this index, "redeem": that group's products at the first store. */
	private LoyaltyProductsActivity openLoyaltyProducts(int index) {
		FlavorHomeActivity home = home(true);
		click(home, "Loyalty Cards");
		LoyaltyCardActivity cards = open(home, LoyaltyCardActivity.class);
		AppMemberLoyaltyGroup group = group(index);
		((ViewPager) cards.findViewById(R.id.pager)).setCurrentItem(index);
		TestSupport.idle();
		// The first view showing the card title; its parent holds that card's redemptions label.
		View title = withText(cards.getWindow().getDecorView(), group.getTitle());
		assertEquals("Redemptions left: " + group.redemptionsAvailable,
				((TextView) ((View) title.getParent()).findViewById(R.id.text_card_redemptions)).getText().toString());
		cards.findViewById(R.id.loyalty_redeem_order).performClick();
		// peek leaves the intent queued so open() below can still consume it.
		Intent intent = shadowOf(cards).peekNextStartedActivity();
		assertEquals(noq.getStores().get(0).getId(), intent.getIntExtra("storeId", 0));
		// Defaults of -1 make missing extras fail even when the id or index is 0.
		assertEquals(group.getId(), intent.getIntExtra("loyaltyId", -1));
		assertEquals(index, intent.getIntExtra("loyaltyIndex", -1));
		LoyaltyProductsActivity products = open(cards, LoyaltyProductsActivity.class);
		final ListView list = (ListView) products.findViewById(R.id.list_view_products);
		TestSupport.waitFor("the loyalty products", () -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			// Every listed product must belong to the chosen loyalty group.
			assertEquals(group.getId(), ((AppProduct) list.getItemAtPosition(i)).getLoyaltyGroupId());
		}
		shadowOf(list).populateItems();
		return products;
	}

	private AppMemberLoyaltyGroup group(int index) {
		// Reads the signed-in member's groups; an index past the end throws.
		return noq.getAuthenticateUserResponse().getMember().getAppMemberLoyalty().getGroups()[index];
	}

	private static void add(LoyaltyProductsActivity products, int row) {
		ListView list = (ListView) products.findViewById(R.id.list_view_products);
		// Needs the rows laid out by populateItems in openLoyaltyProducts.
		list.getChildAt(row).findViewById(R.id.button_product_add).performClick();
	}

	/** A redemption adds the product free and uses one up; paying adds its price; the cart shows both; once placed, the next sign-in shows one fewer. */
	@Test
	public void loyaltyRedeemsFreeOrPays() {
		LoyaltyProductsActivity products = openLoyaltyProducts(0);
		AppMemberLoyaltyGroup group = group(0);
		// group is the member's live object, so the count change after redeeming shows through it.
		int left = group.redemptionsAvailable;
		assertTrue(left > 0);
		int storeId = noq.getStores().get(0).getId();
		AppProduct paid = (AppProduct) ((ListView) products.findViewById(R.id.list_view_products)).getItemAtPosition(1);
		float price = Util.getDefaultSize(paid.getSizes()).getPrice();

		add(products, 0);
		// The redeem choice in the payment dialog that Add opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.image_dialog_payment_redeem).performClick();
		assertEquals(left - 1, group.redemptionsAvailable);
		// A redeemed product is free, so the total stays 0; 0.001 absorbs float error.
		assertEquals(0, noq.getCartTotal(storeId), 0.001);

		add(products, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.image_dialog_payment_payment).performClick();
		// Paying leaves the redemption count as it was.
		assertEquals(left - 1, group.redemptionsAvailable);
		assertEquals(price, noq.getCartTotal(storeId), 0.001);

		products.findViewById(R.id.cart_total).performClick();
		OrderActivity cart = open(products, OrderActivity.class);
		ListView lines = (ListView) cart.findViewById(R.id.listView1);
		shadowOf(lines).populateItems();
		assertEquals(2, lines.getCount());
		// Row 0 is the redeemed product, shown as FREE; row 1 shows the paid product's price.
		assertEquals("FREE", ((TextView) lines.getChildAt(0).findViewById(R.id.text_product_price)).getText().toString());
		assertEquals(Util.formatCurrency(price), ((TextView) lines.getChildAt(1).findViewById(R.id.text_product_price)).getText().toString());
		assertEquals(Util.formatCurrency(price), ((TextView) cart.findViewById(R.id.order_total)).getText().toString());

		place(cart);
		// Signing out and back in loads the member again, so group(0) below is a new object
		// showing the count after the placed order.
		noq.signOut();
		openLoyaltyProducts(0);
		assertEquals(left - 1, group(0).redemptionsAvailable);
	}

	/** On a card with no redemptions left, Add puts a paid item in the cart without asking. */
	@Test
	public void noRedemptionsLeftAddsAPaidItem() {
		LoyaltyProductsActivity products = openLoyaltyProducts(1);
		assertEquals(0, group(1).redemptionsAvailable);
		// Records the latest dialog before Add, so assertSame shows that Add opened no new dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		add(products, 0);
		assertSame(shown, ShadowDialog.getLatestDialog());
		int storeId = noq.getStores().get(0).getId();
		assertEquals(1, noq.getCart(storeId).size());
		// The added item is paid, not made free.
		assertFalse(noq.getCart(storeId).get(0).isMakeItFree());
		assertTrue(noq.getCartTotal(storeId) > 0);
	}

	/** Loyalty branch: signed out, the cards ask to sign in first and then show the member's cards; with no store in range, no Redeem. */
	@Test
	public void loyaltyCardsSignedOutSignInFirst() {
		FlavorHomeActivity home = home(false);
		click(home, "Loyalty Cards");
		LoyaltyCardActivity cards = open(home, LoyaltyCardActivity.class);
		// The for-result request is kept to hand the login result back later.
		Intent request = shadowOf(cards).peekNextStartedActivityForResult().intent;
		final LoginActivity login = open(cards, LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameText)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.passwordText)).setText("1234");
		login.findViewById(R.id.sign_in_button).performClick();
		// LoginActivity finishes once the sign-in succeeds.
		TestSupport.waitFor("the sign-in", login::isFinishing);
		// Delivers the login result to the cards screen as an activity result.
		shadowOf(cards).receiveResult(request, shadowOf(login).getResultCode(), null);
		// Anna's member data has two loyalty cards.
		assertEquals(2, ((ViewPager) cards.findViewById(R.id.pager)).getAdapter().getCount());
		assertFalse(cards.isFinishing());
		assertEquals(View.VISIBLE, cards.findViewById(R.id.loyalty_redeem_order).getVisibility());

		Location london = new Location("test");
		london.setLatitude(51.5072);
		london.setLongitude(-0.1276);
		// A London location with the store list emptied, so the new home screen loads no store.
		noq.setMyLocation(london);
		noq.setStores(new ArrayList<AppStore>());
		FlavorHomeActivity far = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// String.valueOf turns a missing toast into "null", so startsWith can be polled before any
		// toast appears.
		TestSupport.waitFor("no stores", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No stores found"));
		click(far, "Loyalty Cards");
		LoyaltyCardActivity none = open(far, LoyaltyCardActivity.class);
		// With no store in range, the Redeem button is hidden.
		assertEquals(View.GONE, none.findViewById(R.id.loyalty_redeem_order).getVisibility());
	}

	/** The home screen's loyalty programme button opens CustomLoyalty. */
	@Test
	public void customLoyaltyOpensFromHome() {
		FlavorHomeActivity home = home(false);
		click(home, "Loyalty Program");
		// open() asserts that the started screen is CustomLoyalty.
		open(home, CustomLoyalty.class);
	}
}
