/*
 * Plays the check-in game flows under Robolectric. Each test starts the server, clears the
 * Facebook session and reads the app_prefs preferences the game writes. Screens are built from the
 * intents the previous screen recorded, and TestSupport.idle is called after each step whose work
 * is posted. Helpers open GameActivity with a show_fragment extra, read the fragment in
 * android.R.id.content to see which screen shows, swipe the pager with synthetic touch events and
 * decode the coupon barcode with ZXing. Times such as coupon_start_time and last_checkin_time are
 * written one minute inside or outside the YLUtils periods, to test both sides of each limit.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.UserSettingsFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import au.com.mivonix.franchise.helper.VirtualVisitor;
import au.com.mivonix.franchise.helper.VirtualVisitorTask;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

/** The check-in game from the home screen, its rules, the older game screens and the product lookup. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * The preferences the game reads and writes: show_how_to_play, game_score, coupon_start_time,
	 * last_checkin_time and show_facebook_requirements.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// A fresh install has no Facebook session yet.
		Session.setActiveSession(null);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void firstGameGoesFromHowToPlayThroughCheckInToScoreAndCoupon() throws Exception {
		FlavorHomeActivity home = startHome();
		home.findViewById(R.id.btn_game).performClick();
		HowToPlayActivity howToPlay = follow(home, HowToPlayActivity.class);
		LinearLayout dots = (LinearLayout) howToPlay.findViewById(R.id.pager_indicator);
		// There are five pages with one indicator dot each, and the first page shows
		// how_to_play_1.
		assertEquals(5, dots.getChildCount());
		assertEquals(R.drawable.how_to_play_1, createdFrom(howToPlay.findViewById(R.id.image_how_to_play)));
		// The pager is found by the plain id 1001 rather than an R.id.
		EnhancedViewPager pager = (EnhancedViewPager) howToPlay.findViewById(1001);
		// Each swipe moves one page and moves the selected dot with it. A further swipe past page
		// 4 starts the game instead.
		for (int page = 1; page < 5; page++) {
			swipeLeft(pager);
			assertEquals(page, pager.getCurrentItem());
			assertEquals(R.drawable.page_indicator__selected, createdFrom(dots.getChildAt(page)));
		}
		swipeLeft(pager);
		GameActivity game = follow(howToPlay, GameActivity.class);
		// Reaching the game has cleared show_how_to_play.
		assertFalse(prefs.getBoolean("show_how_to_play", true));

		// With no session, check-in first shows the login_request dialog, and its positive button
		// leads to the login fragment.
		game.findViewById(R.id.auth_button).performClick();
		AlertDialog requirements = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.login_request), shadowOf(requirements).getMessage().toString());
		requirements.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Button logIn = (Button) shownFragment(game).getView();
		assertEquals("Log in", logIn.getText().toString());
		// Log-in, the publish permission and the wall post each answer through the main looper.
		logIn.performClick();
		TestSupport.idle();
		// After login the session carries publish_actions and the play fragment is shown.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertTrue(shownFragment(game) instanceof GamePlayFragment);

		WebView webView = (WebView) game.findViewById(R.id.game_webview);
		// The game page is loaded from the server named by noq.server.
		assertEquals(System.getProperty("noq.server") + "/public/app/promotion/origin/106/game.html",
				shadowOf(webView).getLastLoadedUrl());
		// Returning true means the app handles the score URL itself. The number after
		// score_url_start is the raw score, 37 here.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				game.getString(R.string.score_url_start) + "37"));
		TestSupport.idle();
		assertTrue(shownFragment(game) instanceof GameResultFragment);
		// 37 rounded down to a multiple of five gives 35, shown as grams. The countdown starts
		// just under the 30 minute coupon period.
		assertEquals("35", ((TextView) game.findViewById(R.id.tv_grams)).getText().toString());
		assertTrue(((TextView) game.findViewById(R.id.tv_countdown)).getText().toString().contains("29"));
		// Tapping the coupon shows the barcode, and its text and the decoded image must match.
		game.findViewById(R.id.coupon_background).performClick();
		assertEquals("157807764", ((TextView) game.findViewById(R.id.barcode_value)).getText().toString());
		assertEquals("157807764", decodeBarcode(game));

		// With a live coupon, the game button now opens straight on RESULT.
		home.findViewById(R.id.btn_game).performClick();
		assertEquals(GameActivity.RESULT, shadowOf(home).getNextStartedActivity().getIntExtra("show_fragment", -1));
	}

	/** Opens PLAY and lets the game page report the score. */
	private GameActivity playScore(int score) {
		GameActivity game = startGame(GameActivity.PLAY);
		WebView webView = (WebView) game.findViewById(R.id.game_webview);
		// Reports the score the way the page does, by navigating to score_url_start followed by
		// the number.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, game.getString(R.string.score_url_start) + score);
		TestSupport.idle();
		return game;
	}

	@Test
	public void scoreIsRoundedDownToFiveAndCappedAt75ForItsBarcode() throws Exception {
		// 83 is past the cap, so 75 is stored and encoded.
		GameActivity game = playScore(83);
		assertEquals(75, prefs.getInt("game_score", -1));
		game.findViewById(R.id.coupon_background).performClick();
		assertEquals("424667148", decodeBarcode(game));
	}

	@Test
	public void scoreUnderFiveGetsNoBarcode() {
		// 4 rounds down to 0, so the zero_score text shows and no barcode image is set.
		GameActivity game = playScore(4);
		assertEquals(0, prefs.getInt("game_score", -1));
		game.findViewById(R.id.coupon_background).performClick();
		assertEquals(game.getString(R.string.zero_score), ((TextView) game.findViewById(R.id.barcode_value)).getText().toString());
		assertNull(((ImageView) game.findViewById(R.id.barcode)).getDrawable());
	}

	@Test
	public void couponExpiresAfter30Minutes() {
		// The coupon started one minute short of COUPON_PERIOD ago, so it is still live and the
		// button opens RESULT. The second write puts it one minute past, and TITLE opens instead.
		prefs.edit().putBoolean("show_how_to_play", false)
				.putLong("coupon_start_time", System.currentTimeMillis() - YLUtils.COUPON_PERIOD + 60000).commit();
		FlavorHomeActivity home = startHome();
		home.findViewById(R.id.btn_game).performClick();
		assertEquals(GameActivity.RESULT, shadowOf(home).getNextStartedActivity().getIntExtra("show_fragment", -1));
		prefs.edit().putLong("coupon_start_time", System.currentTimeMillis() - YLUtils.COUPON_PERIOD - 60000).commit();
		home.findViewById(R.id.btn_game).performClick();
		assertEquals(GameActivity.TITLE, shadowOf(home).getNextStartedActivity().getIntExtra("show_fragment", -1));
	}

	@Test
	public void playAgainSkipsTheTitleOnlyWithin24HoursOfCheckIn() {
		// Check-in one minute inside LOGIN_PERIOD means play again goes straight to play. One
		// minute outside sends it back to the title to check in again.
		long now = System.currentTimeMillis();
		prefs.edit().putInt("game_score", 20).putLong("coupon_start_time", now)
				.putLong("last_checkin_time", now - YLUtils.LOGIN_PERIOD + 60000).commit();
		GameActivity game = startGame(GameActivity.RESULT);
		game.findViewById(R.id.btn_play_again).performClick();
		TestSupport.idle();
		assertTrue(shownFragment(game) instanceof GamePlayFragment);

		prefs.edit().putLong("last_checkin_time", now - YLUtils.LOGIN_PERIOD - 60000).commit();
		game = startGame(GameActivity.RESULT);
		game.findViewById(R.id.btn_play_again).performClick();
		TestSupport.idle();
		assertTrue(shownFragment(game) instanceof GameTitleFragment);
	}

	@Test
	public void gameOpensWithoutExtrasAndKeepsTheScreenShownWhenRotated() {
		// Without a show_fragment extra the title is shown.
		assertTrue(shownFragment(Robolectric.buildActivity(GameActivity.class).setup().get()) instanceof GameTitleFragment);
		ActivityController<GameActivity> controller = gameController(GameActivity.TITLE);
		controller.get().showFragment(GameActivity.PLAY);
		// recreate saves and restores state as a rotation does. PLAY must survive, not fall back
		// to the extra's TITLE.
		controller.recreate();
		TestSupport.idle();
		assertTrue(shownFragment(controller.get()) instanceof GamePlayFragment);
	}

	@Test
	public void couponCountdownsStopWhileTheGameIsAwayAndStartAgainOnResume() {
		// Both result screens get the same check, each against its own coupon period, with 5
		// seconds left on the coupon.
		for (Fragment result : new Fragment[] {new GameResultFragment(), new OldGameResultFragment()}) {
			long period = result instanceof GameResultFragment ? YLUtils.COUPON_PERIOD : OldGameResultFragment.COUPON_PERIOD;
			prefs.edit().putLong("coupon_start_time", System.currentTimeMillis() - period + 5000).commit();
			ActivityController<GameActivity> controller = gameController(GameActivity.TITLE);
			controller.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, result).commitNow();
			// Ten seconds of looper time pass while stopped, more than the 5 left. The screen must
			// still reach the title after resume and another ten seconds, so its countdown has to
			// start again on resume.
			controller.pause().stop();
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			controller.restart().resume();
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			assertTrue(shownFragment(controller.get()) instanceof GameTitleFragment);
		}
	}

	@Test
	public void checkInGoesOnAfterALoginWhileAwayAndAfterAnExpiredSessionCloses() {
		// With the requirements dialog turned off, the auth click leads straight to login.
		prefs.edit().putBoolean("show_facebook_requirements", false).commit();
		ActivityController<GameActivity> controller = gameController(GameActivity.TITLE);
		controller.get().findViewById(R.id.auth_button).performClick();
		TestSupport.idle();
		controller.pause();
		// The session opens while the activity is paused, as if login finished elsewhere. On
		// resume, check-in must carry on to play.
		Session.getActiveSession().open();
		controller.resume();
		TestSupport.idle();
		assertTrue(shownFragment(controller.get()) instanceof GamePlayFragment);

		// Last check-in older than LOGIN_PERIOD. After two check-in attempts, each run to
		// completion, the login settings fragment must show.
		prefs.edit().putLong("last_checkin_time", System.currentTimeMillis() - YLUtils.LOGIN_PERIOD - 60000).commit();
		controller.get().checkInToPlay();
		TestSupport.idle();
		controller.get().checkInToPlay();
		TestSupport.idle();
		assertTrue(shownFragment(controller.get()) instanceof UserSettingsFragment);
	}

	@Test
	public void howToPlayStartsTheGameAgainWhenReturnedTo() {
		ActivityController<HowToPlayActivity> controller = Robolectric.buildActivity(HowToPlayActivity.class).setup();
		EnhancedViewPager pager = (EnhancedViewPager) controller.get().findViewById(1001);
		// Starting on the last page, each swipe must start GameActivity again, including after the
		// screen is stopped and restarted.
		pager.setCurrentItem(4, false);
		for (int visit = 0; visit < 2; visit++) {
			swipeLeft(pager);
			assertEquals(GameActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
			controller.pause().stop().restart().resume();
		}
	}

	@Test
	public void olderGameScreensOpen() {
		// The older screens only need to build and show their game or auth button.
		assertNotNull(Robolectric.buildActivity(OldFlavorHomeActivity.class).setup().get().findViewById(R.id.btn_game));
		assertNotNull(Robolectric.buildActivity(GameTitleActivity.class).setup().get().findViewById(R.id.auth_button));
		ActivityController<OldGameActivity> controller = Robolectric.buildActivity(OldGameActivity.class).setup();
		OldGameActivity oldGame = controller.get();
		oldGame.findViewById(R.id.auth_button).performClick();
		TestSupport.idle();
		// The login fragment's root view is the log-in Button itself.
		Button logIn = (Button) oldGame.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals("Log in", logIn.getText().toString());
		// Rotated on the log-in screen.
		controller.recreate();
		// After recreate, the fragment manager brings back the login fragment.
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof UserSettingsFragment);
	}

	@Test
	public void virtualVisitorFindsAProductByIdAndFillsTheCaches() throws Exception {
		FlavorHomeActivity home = startHome();
		NoQ noq = (NoQ) home.getApplication();
		// Seed: store 1's Flat White (105) is in its last category, Drinks; store 2's is 202.
		assertEquals("Flat White", VirtualVisitor.getProductById(1, 105, noq, home).getName());
		// The lookup cached store 1's three categories and the Drinks products where the item was
		// found.
		assertEquals(3, noq.getStoreCategories(1).length);
		assertNotNull(noq.getStoreCategoriesProducts(1, "Drinks"));

		// The task takes the store id, product id, application and context as varargs. It is
		// waited on by status, so get then returns without blocking.
		VirtualVisitorTask task = new VirtualVisitorTask();
		task.execute(2, 202, noq, home);
		TestSupport.waitFor("the product lookup", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("Flat White", ((AppProduct) task.get()).getName());
		assertNotNull(noq.getStoreCategoriesProducts(2, "Drinks"));
	}

	@Test
	public void productLookupsAnswerNullWhenTheServiceFails() throws Exception {
		FlavorHomeActivity home = startHome();
		NoQ noq = (NoQ) home.getApplication();
		// Caches store 1's categories and the products of its first one, Frozen Yogurt.
		assertEquals("Original Tart", VirtualVisitor.getProductById(1, 101, noq, home).getName());
		// Nothing listens on port 1 of localhost, so every request now fails.
		System.setProperty("noq.server", "http://127.0.0.1:1");
		try {
			// 105 is in Drinks, whose products were never cached, so fetching them fails and the
			// lookup gives null.
			assertNull(VirtualVisitor.getProductById(1, 105, noq, home));
			// Store 2 has nothing cached, so its category request fails.
			assertNull(VirtualVisitor.getProductById(2, 202, noq, home));
			assertNull(VirtualVisitor.getProductById(9, 105, noq, home));
			assertNull(new VirtualVisitorTask().execute(1, 105, noq, home).get());
			// A failed lookup leaves the earlier cache in place.
			assertNotNull(noq.getStoreCategoriesProducts(1, "Frozen Yogurt"));
			assertNull(new VirtualVisitorTask().execute(3, 105, noq, home).get());
		} finally {
			// Started again so later tests don't inherit the dead address.
			TestSupport.startServer();
		}
	}

	/**
	 * Waits for the store list so home has finished loading before a test uses it.
	 */
	private static FlavorHomeActivity startHome() {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		NoQ noq = (NoQ) home.getApplication();
		TestSupport.waitFor("the stores", () -> noq.getStores().size() > 0);
		return home;
	}

	private static GameActivity startGame(int fragment) {
		return gameController(fragment).get();
	}

	/**
	 * The show_fragment extra picks the first screen. Idling lets the fragment transaction run
	 * before the test looks at it.
	 */
	private static ActivityController<GameActivity> gameController(int fragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("show_fragment", fragment);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		TestSupport.idle();
		return controller;
	}

	/**
	 * Robolectric only records startActivity. This checks which screen was asked for and builds it
	 * from the recorded intent, extras included.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	/**
	 * Every game screen is a fragment in android.R.id.content, so the one there now is the screen
	 * shown.
	 */
	private static Fragment shownFragment(GameActivity game) {
		return game.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The resource id the shadow recorded when the drawable was loaded, used to tell images apart.
	 */
	private static int createdFrom(View imageView) {
		return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Synthetic swipe from 90% to 10% of the width along the middle row, in four moves over 100
	 * ms. Idling afterwards lets the pager settle.
	 */
	private static void swipeLeft(View pager) {
		long time = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * 0.9f;
		float to = pager.getWidth() * 0.1f;
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int step = 1; step <= 4; step++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, from + (to - from) * step / 4, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to, y, 0));
		TestSupport.idle();
	}

	/**
	 * Copies the ImageView's bitmap pixels as ARGB ints and decodes them with ZXing's multi-format
	 * reader. The reader throws NotFoundException when no barcode is found.
	 */
	private static String decodeBarcode(Activity game) throws Exception {
		Bitmap barcode = ((BitmapDrawable) ((ImageView) game.findViewById(R.id.barcode)).getDrawable()).getBitmap();
		int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
		barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
