/*
 * Robolectric tests that drive the account screens through their buttons and check the state of
 * the shared NoQ application object and the default preferences. Each started screen is taken from
 * the shadow of the screen that launched it and built with the same intent. When a screen was
 * started for a result, its result is handed back by hand through returnResult, using the request
 * that startedForResult saved in a field, so the two calls must come in that order. Server answers
 * arrive on background threads, so the tests wait for them with TestSupport.waitFor instead of
 * asserting at once.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Account: signing in and out, staying signed in, joining, the account screen and the card page. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Indexed by digit value: enterPin maps the character '7' to '7' - '0' = 7 and so to
	 * button_pin_entry_7.
	 */
	private static final int[] KEYPAD = { R.id.button_pin_entry_0, R.id.button_pin_entry_1, R.id.button_pin_entry_2,
			R.id.button_pin_entry_3, R.id.button_pin_entry_4, R.id.button_pin_entry_5, R.id.button_pin_entry_6,
			R.id.button_pin_entry_7, R.id.button_pin_entry_8, R.id.button_pin_entry_9 };
	/**
	 * The application object, which holds the sign-in state and the store list that the screens
	 * share.
	 */
	private NoQ noq;
	/**
	 * The last start-for-result that startedForResult took; returnResult reads its request code,
	 * so a newer launch replaces it.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		// Starts the test server before each test; the card page test reads its address from the
		// "noq.server" property.
		TestSupport.startServer();
		noq = (NoQ) RuntimeEnvironment.getApplication();
	}

	/** Home "Sign In" -> LoginActivity -> signed in, the button reads "Sign Out"; "Sign Out" signs out. */
	@Test
	public void signInFromHomeThenSignOut() {
		ActivityController<FlavorHomeActivity> home = Robolectric.buildActivity(FlavorHomeActivity.class).setup();
		Button signIn = (Button) home.get().findViewById(R.id.btn_signin);
		assertEquals("Sign In", signIn.getText().toString());
		signIn(home.get(), "anna@example.com", "1234");
		// The label is checked only after a pause and resume, so the home screen can show the new
		// sign-in state on resume.
		home.pause().resume();
		assertEquals("Sign Out", signIn.getText().toString());
		// The PIN the user typed is kept on the signed-in member.
		assertEquals("1234", noq.getAuthenticateUserResponse().getMember().getPin());

		// The same button signs out once the user is signed in.
		signIn.performClick();
		assertFalse(noq.isLoggedIn());
		assertEquals("Sign In", signIn.getText().toString());
	}

	/** "Keep me signed in" on in Settings; the app started again is signed in without the login screen. */
	@Test
	public void keepSignedInSignsInAtTheNextStart() {
		signIn(Robolectric.buildActivity(FlavorHomeActivity.class).setup().get(), "anna@example.com", "1234");
		UserPreferencesActivity settings = settingsFromHome();
		// Clicking off_btn turns keep_signed_in on, as the next assertion shows.
		settings.findViewById(R.id.off_btn).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(noq).getBoolean("keep_signed_in", false));

		// Signing out while the preference stays set acts like a fresh start of the app.
		noq.signOut(); // a new process starts signed out
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// The sign-in at start-up runs in the background, so the test polls until it succeeds.
		TestSupport.waitFor("the sign-in", () -> noq.isLoggedIn());
		assertEquals("anna@example.com", noq.getAuthenticateUserResponse().getMember().getEmail());
		assertEquals("1234", noq.getAuthenticateUserResponse().getMember().getPin());
		assertEquals("Sign Out", ((Button) home.findViewById(R.id.btn_signin)).getText().toString());
		// No screen was launched, so the user was signed in without the login screen.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** "Keep me signed in" switched off again keeps neither the PIN nor the email in the preferences. */
	@Test
	public void keepSignedInOffForgetsThePinAndEmail() {
		signIn(Robolectric.buildActivity(FlavorHomeActivity.class).setup().get(), "anna@example.com", "1234");
		UserPreferencesActivity settings = settingsFromHome();
		settings.findViewById(R.id.off_btn).performClick();
		// on_btn turns the preference off again and must also clear the saved email and PIN.
		settings.findViewById(R.id.on_btn).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(noq);
		assertFalse(prefs.getBoolean("keep_signed_in", true));
		assertNull(prefs.getString("keep_signedin_pin", null));
		assertNull(prefs.getString("keep_signedin_user", null));
	}

	/** The sign-in at the start waits for its answer off the UI thread: the home screen is up before it comes. */
	@Test
	public void keepSignedInDoesNotHoldUpTheHomeScreen() throws Exception {
		// commit writes the preferences at once, so they are in place before the home screen reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(noq).edit().putBoolean("keep_signed_in", true)
				.putString("keep_signedin_user", "anna@example.com").putString("keep_signedin_pin", "1234").commit();
		noq.setStores(new ArrayList<AppStore>(Arrays.asList(new AppStore())));
		CountDownLatch answer = new CountDownLatch(1);
		// The server holds its answer until the latch counts down. The answer carries no PIN, so
		// the PIN checked later must be put on the member by the app.
		HttpServer server = TestSupport.serve("{\"d\":{\"member\":{\"email\":\"anna@example.com\"}}}", answer);
		try {
			FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
			// Checked before the latch is released, so the home screen's setup returned without
			// waiting for the answer.
			assertFalse("signed in before the answer came", noq.isLoggedIn());
			answer.countDown();
			TestSupport.waitFor("the sign-in", () -> noq.isLoggedIn());
			assertEquals("1234", noq.getAuthenticateUserResponse().getMember().getPin());
			assertEquals("Sign Out", ((Button) home.findViewById(R.id.btn_signin)).getText().toString());
		} finally {
			// Stopped in finally so the held server goes away even when an assertion fails.
			server.stop(0);
		}
	}

	/** A saved PIN that no longer matches leaves the app signed out at its start, without the crash. */
	@Test
	public void keepSignedInWithAWrongSavedPinStaysSignedOut() {
		PreferenceManager.getDefaultSharedPreferences(noq).edit().putBoolean("keep_signed_in", true)
				.putString("keep_signedin_user", "anna@example.com").putString("keep_signedin_pin", "9999").commit();
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// Waits until the store list has loaded, then checks that the start-up sign-in with the
		// wrong saved PIN left the app signed out.
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());
		assertFalse(noq.isLoggedIn());
		assertEquals("Sign In", ((Button) home.findViewById(R.id.btn_signin)).getText().toString());
	}

	/** Settings -> account row -> join with a PIN entered twice -> LoginActivity with the email filled in. */
	@Test
	public void joinFromSettingsThenSignInAsTheNewMember() {
		// A new email on each run, so the server does not refuse it as already taken.
		String email = "joiner" + System.nanoTime() + "@example.com";
		JoinNoQActivity join = joinFromSettings();
		fillJoinForm(join, email);
		confirmPin(join, "2468", "2468");
		// The matched PIN is shown as one asterisk per digit.
		assertEquals("****", ((TextView) join.findViewById(R.id.securityPinTextView)).getText().toString());

		join.findViewById(R.id.signUpButton).performClick();
		// Joining finishes the join screen and opens LoginActivity, with no result handed back.
		TestSupport.waitFor("the login screen", () -> join.isFinishing());
		Intent next = shadowOf(join).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The new member's email is already filled in on the login screen.
		assertEquals(email, ((TextView) login.findViewById(R.id.usernameText)).getText().toString());
		((TextView) login.findViewById(R.id.passwordText)).setText("2468");
		login.findViewById(R.id.sign_in_button).performClick();
		TestSupport.waitFor("the sign-in", () -> login.isFinishing());
		assertEquals(email, noq.getAuthenticateUserResponse().getMember().getEmail());
	}

	/**
	 * Settings -> "My Account": no address shows an empty row; a new address through UpdateAddress shows; the card
	 * saved on the member's card page shows at once.
	 */
	@Test
	public void accountScreenUpdatesAddressAndOpensTheCardPage() throws Exception {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		signIn(home, "ben@example.com", "5678");
		UserPreferencesActivity benSettings = settingsFromHome();
		benSettings.findViewById(R.id.accountTableRow).performClick();
		// Ben has no address, so the address row is empty; then the same button signs him out
		// before Anna signs in.
		assertEquals("", text(started(benSettings, UserAccountSettings.class), R.id.userAddressTextView));
		home.findViewById(R.id.btn_signin).performClick();
		signIn(home, "anna@example.com", "1234");

		UserPreferencesActivity settings = settingsFromHome();
		// Once signed in, the account row reads "My Account" and opens the account screen rather
		// than the join screen.
		assertEquals("My Account", ((TextView) settings.findViewById(R.id.accountSettingText)).getText().toString());
		settings.findViewById(R.id.accountTableRow).performClick();
		UserAccountSettings account = started(settings, UserAccountSettings.class);
		AppMember member = noq.getAuthenticateUserResponse().getMember();
		assertEquals(member.getName(), text(account, R.id.userNameTextView));
		assertEquals("anna@example.com", text(account, R.id.userEmailTextView));

		account.findViewById(R.id.userAddressTextView).performClick();
		UpdateAddress update = startedForResult(account, UpdateAddress.class);
		((TextView) update.findViewById(R.id.streetAddressValue)).setText("9 New Street");
		((TextView) update.findViewById(R.id.suburbValue)).setText("Manly");
		((TextView) update.findViewById(R.id.stateValue)).setText("NSW");
		((TextView) update.findViewById(R.id.postCodeValue)).setText("2095");
		((TextView) update.findViewById(R.id.contactNumberValue)).setText("0299990000");
		update.findViewById(R.id.acceptAddressButton).performClick();
		TestSupport.waitFor("the saved address", () -> update.isFinishing());
		// Hands UpdateAddress's result back; the account screen then shows "street, suburb STATE
		// postcode", with one comma and single spaces.
		returnResult(account, update);
		assertEquals("9 New Street, Manly NSW 2095", text(account, R.id.userAddressTextView));
		assertEquals("0299990000", text(account, R.id.phoneNumberTextView));

		account.findViewById(R.id.userCCTextView).performClick();
		UpdateCreditCard card = startedForResult(account, UpdateCreditCard.class);
		WebView webView = (WebView) card.findViewById(R.id.webview);
		// The card page loads the server's card form for this member, keyed by the member's GUID.
		assertEquals(System.getProperty("noq.server") + "/App/OrderCCDetails.aspx?RequestType=member&RequestId="
				+ member.getUserGuid(), shadowOf(webView).getLastLoadedUrl());
		TestSupport.saveCard(webView, "4111 1111 1111 1111", "09", "2031");
		// After the card is saved, the page fetches the member again and then finishes with
		// RESULT_OK.
		TestSupport.waitFor("the member fetched again", () -> card.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		assertEquals(member.getUserGuid(), shadowOf(card).getResultIntent().getStringExtra("memberGUID"));
		returnResult(account, card);
		// The card shows as "**** " plus its last four digits, two spaces, then month/year.
		assertEquals("**** 1111  09/2031", text(account, R.id.userCCTextView));
	}

	/** The delivery address screen: its saved-address dialog cancelled with back leaves a form that confirms. */
	@Test
	public void deliveryAddressFormConfirmsAfterTheSavedAddressDialogIsCancelled() {
		signIn(Robolectric.buildActivity(FlavorHomeActivity.class).setup().get(), "anna@example.com", "1234");
		VerifyAddress verify = Robolectric.buildActivity(VerifyAddress.class,
				new Intent(noq, VerifyAddress.class).putExtra("storeId", 1)).setup().get();
		// Cancels the saved-address dialog; idle then runs the main-thread work that the cancel
		// queued.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestSupport.idle();
		int[] fields = { R.id.streetAddressValue, R.id.suburbValue, R.id.stateValue, R.id.postCodeValue,
				R.id.contactNumberValue };
		String[] values = { "9 New Street", "Manly", "NSW", "2095", "0299990000" };
		for (int i = 0; i < fields.length; i++) {
			((TextView) verify.findViewById(fields[i])).setText(values[i]);
		}
		verify.findViewById(R.id.acceptAddressButton).performClick();
		assertTrue(verify.isFinishing());
		// The result joins street, suburb, state, postcode and phone with " , " between them.
		assertEquals("9 New Street , Manly , NSW , 2095 , 0299990000",
				shadowOf(verify).getResultIntent().getStringExtra("deliveryAddress"));
	}

	/** A wrong PIN is refused with a message and the login screen stays. */
	@Test
	public void wrongPinIsRefused() {
		// The email comes in through the "userEmail" extra, so only the PIN is typed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(noq, LoginActivity.class).putExtra("userEmail", "anna@example.com")).setup().get();
		((TextView) login.findViewById(R.id.passwordText)).setText("9999");
		login.findViewById(R.id.sign_in_button).performClick();
		// The refusal arrives from a background answer, so the test waits for the toast.
		TestSupport.waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign in failed"));
		assertFalse(login.isFinishing());
		assertFalse(noq.isLoggedIn());
	}

	/** Two different PINs are refused, also after a match; a taken email shows the server's message. */
	@Test
	public void joinRefusesDifferentPinsAndATakenEmail() {
		JoinNoQActivity join = joinFromSettings();
		confirmPin(join, "1234", "4321");
		assertEquals("PINs did not match, please try again", ShadowToast.getTextOfLatestToast());
		// A mismatch clears the PIN field.
		assertEquals("", ((TextView) join.findViewById(R.id.securityPinTextView)).getText().toString());

		confirmPin(join, "1234", "1234");
		fillJoinForm(join, "anna@example.com");
		// A mismatch after a match also clears the PIN, so sign-up is refused with the fill-in
		// message before any request goes out.
		confirmPin(join, "1234", "4321");
		join.findViewById(R.id.signUpButton).performClick();
		assertEquals("Please fill in all fields and verify your email address is correct",
				ShadowToast.getTextOfLatestToast());

		// With the PINs matched again, the request reaches the server, which refuses the taken
		// email with a message of its own after "Error: ".
		confirmPin(join, "1234", "1234");
		join.findViewById(R.id.signUpButton).performClick();
		TestSupport.waitFor("the error", () -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > "Error: ".length());
		assertFalse(join.isFinishing());
	}

	/**
	 * Signs in through the home button and LoginActivity, checks RESULT_OK and the signed-in
	 * state, then hands the result back to home.
	 */
	private void signIn(Activity home, String email, String pin) {
		home.findViewById(R.id.btn_signin).performClick();
		LoginActivity login = startedForResult(home, LoginActivity.class);
		((TextView) login.findViewById(R.id.usernameText)).setText(email);
		((TextView) login.findViewById(R.id.passwordText)).setText(pin);
		login.findViewById(R.id.sign_in_button).performClick();
		TestSupport.waitFor("the sign-in", () -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(noq.isLoggedIn());
		returnResult(home, login);
	}

	private UserPreferencesActivity settingsFromHome() {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// Finds the first view whose text is exactly "Settings" and clicks it.
		click(home.getWindow().getDecorView(), "Settings");
		return started(home, UserPreferencesActivity.class);
	}

	private JoinNoQActivity joinFromSettings() {
		UserPreferencesActivity settings = settingsFromHome();
		settings.findViewById(R.id.accountTableRow).performClick();
		JoinNoQActivity join = started(settings, JoinNoQActivity.class);
		// The join form is built only after its security questions load, so the test waits until
		// the sign-up button exists.
		TestSupport.waitFor("the security questions", () -> join.findViewById(R.id.signUpButton) != null);
		return join;
	}

	private void fillJoinForm(JoinNoQActivity join, String email) {
		((TextView) join.findViewById(R.id.userNameEditText)).setText("Joan Joiner");
		((TextView) join.findViewById(R.id.userEmailEditText)).setText(email);
		((TextView) join.findViewById(R.id.phoneNumberEditText)).setText("0400000000");
		join.findViewById(R.id.securityQuestionEditText).performClick();
		// Picks the first security question in the dialog the field opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((TextView) join.findViewById(R.id.securityAnswerEditText)).setText("Rex");
	}

	/** The PIN row, then the PIN screen twice: JoinNoQActivity relaunches the first screen's result to confirm. */
	private void confirmPin(JoinNoQActivity join, String first, String second) {
		join.findViewById(R.id.securityPinTableRow).performClick();
		PinVerificationActivity pin = startedForResult(join, PinVerificationActivity.class);
		enterPin(pin, first);
		returnResult(join, pin);
		PinVerificationActivity again = startedForResult(join, PinVerificationActivity.class);
		assertEquals("Re-enter PIN", text(again, R.id.textview_pin_entry_prompt));
		enterPin(again, second);
		returnResult(join, again);
	}

	private static void enterPin(PinVerificationActivity pin, String digits) {
		for (char digit : digits.toCharArray()) {
			// Any character that is not a digit gives an index outside 0..9 and makes the array
			// access throw.
			pin.findViewById(KEYPAD[digit - '0']).performClick();
		}
	}

	/**
	 * Takes the next plain launch from the screen, checks its class and builds that screen from
	 * the same intent.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private <T extends Activity> T startedForResult(Activity from, Class<T> screen) {
		// A start-for-result is also recorded as a plain launch, so this call removes it from that
		// list; otherwise a later started() call would pick it up.
		shadowOf(from).getNextStartedActivity();
		request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request.intent).setup().get();
	}

	/** Hands the finished screen's result to the one that started it for a result. */
	private void returnResult(Activity from, Activity finished) {
		// The screen must already be finishing, or its result code and intent would not be final
		// yet.
		assertTrue(finished.isFinishing());
		shadowOf(from).callOnActivityResult(request.requestCode, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth first and clicks the first TextView whose text matches exactly.
	 * It returns false when there is none, or what performClick returns otherwise.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
