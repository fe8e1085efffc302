/*
 * Robolectric tests that drive the privacy policy, FAQ, about and QR code screens. Each test
 * builds a screen, clicks a view, and passes the started intent to follow, which checks the target
 * class and builds that activity. rowText, titleOf and texts read what the screens show; texts
 * collects every TextView in a view tree, depth first. The FAQ and about content arrive
 * asynchronously, so those tests poll with TestSupport.waitFor before asserting against the seeded
 * answers.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The privacy policy, FAQ and information screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Before
	public void setUp() {
		// Runs before every test. The privacy test fetches a page from the address in the server
		// system property, so something must answer there.
		TestSupport.startServer();
	}

	@Test
	public void privacyLinkOpensThePolicyPage() throws Exception {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		home.findViewById(R.id.privacy_policy).performClick();
		PrivacyPolicyYL privacy = follow(home, PrivacyPolicyYL.class);
		WebView webView = (WebView) privacy.findViewById(R.id.webview);
		String address = shadowOf(webView).getLastLoadedUrl();
		assertEquals(System.getProperty("noq.server") + "/public/app/promotion/origin/106/privacy.html", address);
		// Requests the loaded address directly, because Robolectric's WebView fetches nothing; a
		// 200 shows the page the screen points at really exists.
		assertEquals(200, ((HttpURLConnection) new URL(address).openConnection()).getResponseCode());
		// The spinner stays visible until the page's WebViewClient reports the load finished, and
		// the test fires onPageFinished itself.
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.progress_bar).getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, address);
		assertEquals(View.GONE, privacy.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void faqListsCategoriesThenQuestionsThenTheAnswer() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class).putExtra("callId", "GetFaq");
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
		TableLayout categories = (TableLayout) faq.findViewById(R.id.tableLayout1);
		// The categories are filled in asynchronously, so rows may only be counted once at least
		// one has arrived.
		TestSupport.waitFor("the FAQ", () -> categories.getChildCount() > 0);
		// Each row is followed by a divider. Seed: categories Ordering and Rewards.
		assertEquals(4, categories.getChildCount());
		// Dividers take the odd indexes: child 0 is the first category, child 1 its divider, and
		// child 2 the second category.
		assertEquals("2. Rewards", rowText(categories, 2));
		categories.getChildAt(2).performClick();
		FAQActivityQuestions questions = follow(faq, FAQActivityQuestions.class);
		TableLayout questionRows = (TableLayout) questions.findViewById(R.id.tableLayout1);
		assertEquals("2. Where are my coupons?", rowText(questionRows, 2));
		questionRows.getChildAt(2).performClick();
		FAQActivityAnswers answer = follow(questions, FAQActivityAnswers.class);
		assertEquals("Where are my coupons?", ((TextView) answer.findViewById(R.id.textViewQuestion)).getText().toString());
		assertEquals("Sign in and open Coupons on the home screen.",
				((TextView) answer.findViewById(R.id.textViewAnswer)).getText().toString());
	}

	@Test
	public void faqAndInfoShowNestedObjectsNullsAndArraysOfValues() {
		// Exercises every JSON shape jsonIterate handles: a nested object, a null value, and an
		// array that mixes a string, a number and a nested array.
		JsonElement json = JsonParser.parseString("{\"Hours\":{\"Mon\":\"9-5\"},\"Note\":null,\"Tags\":[\"new\",2,[\"kids\"]]}");
		// Expected flattening: each key becomes "key : " followed by its value's views, a null
		// shows as an empty text, and nested arrays are flattened to bare values. "Tags" therefore
		// yields "new", "2", "kids".
		List<String> shown = Arrays.asList("Hours : ", "Mon : ", "9-5", "Note : ", "", "Tags : ", "new", "2", "kids");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class).putExtra("callId", "GetFaq");
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
		// A fresh, empty layout, so texts(content) sees only the views jsonIterate adds and none
		// of the screen's own.
		LinearLayout content = new LinearLayout(faq);
		// Both activities are run on the same JSON and must produce the same list.
		faq.jsonIterate(json, content);
		assertEquals(shown, texts(content));
		intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("callId", "GetAboutContent");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		content = new LinearLayout(info);
		info.jsonIterate(json, content);
		assertEquals(shown, texts(content));
	}

	@Test
	public void userAgreementLinkShowsTheAboutContent() {
		FlavorHomeActivity home = Robolectric.buildActivity(FlavorHomeActivity.class).setup().get();
		// Settings is an options-menu item, so it is reached with clickMenuItem instead of a view
		// click.
		shadowOf(home).clickMenuItem(R.id.settings);
		UserPreferencesActivity settings = follow(home, UserPreferencesActivity.class);
		settings.findViewById(R.id.accountTableRow).performClick();
		JoinNoQActivity join = follow(settings, JoinNoQActivity.class);
		join.findViewById(R.id.userAgreementLinkText).performClick();
		InfoActivity info = follow(join, InfoActivity.class);
		// The about content is loaded asynchronously. The test polls the whole window until the
		// title text appears and only then takes its snapshot.
		TestSupport.waitFor("the about content", () -> texts(info.getWindow().getDecorView()).contains("Ordering : "));
		List<String> texts = texts(info.getWindow().getDecorView());
		// Seed: GetAboutContent answers titles with their texts.
		int title = texts.indexOf("Ordering : ");
		assertEquals("Order ahead from your phone and pick up at the counter when it is ready.", texts.get(title + 1));
	}

	@Test
	public void aboutCompanyAndQrCodeScreensOpen() {
		assertEquals("About NoQ", titleOf(Robolectric.buildActivity(AboutActivity.class).setup().get()));
		// The company screen's header text is empty; the assertion only proves the screen builds
		// and has that view.
		assertEquals("", titleOf(Robolectric.buildActivity(CompanyInfoActivity.class).setup().get()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class)
				.putExtra("qrCode", System.getProperty("noq.server") + "/images/qr.png");
		// Only checks that the QR screen inflates its image view when given an image address on
		// the test server.
		assertNotNull(Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get().findViewById(R.id.qr_code));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call consumes one started
	 * screen. If nothing was started, intent is null and the next line throws.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String rowText(TableLayout table, int row) {
		// The text lives in a child with id faqTableRowText, not in the row itself.
		return ((TextView) table.getChildAt(row).findViewById(R.id.faqTableRowText)).getText().toString();
	}

	private static String titleOf(Activity activity) {
		return ((TextView) activity.findViewById(R.id.viewDescription)).getText().toString();
	}

	/**
	 * TextView is tested before ViewGroup, so buttons and edit texts count as text and their
	 * children are not visited.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
