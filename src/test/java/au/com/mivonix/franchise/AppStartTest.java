/*
 * Builds whichever activity the launch intent names and waits until the application's store list
 * is non-empty. It then prints the visible texts of the window, and each store with its distance
 * from the app's location. Only the final assertion can fail the test on content.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.com.mivonix.franchise.webservices.objects.AppStore;

/**
 * The program's start: the manifest's launcher activity under Robolectric, against the web service
 * replacement. It prints what the home screen shows and the stores the app loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLoadsTheStoresNearby() throws Exception {
		TestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException here if the manifest's launcher is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the lifecycle through resume and visible, so the window's views exist for
		// print.
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		final NoQ noq = (NoQ) home.getApplication();
		TestSupport.waitFor("the stores", () -> !noq.getStores().isEmpty());

		System.out.println("== " + launcher.getSimpleName() + " (server " + System.getProperty("noq.server") + ")");
		print(home.getWindow().getDecorView());
		System.out.println("== stores near " + noq.getMyLocation().getLatitude() + ", " + noq.getMyLocation().getLongitude());
		for (AppStore store : noq.getStores()) {
			// distanceTo gives metres, so a store 1534 m away prints as 1.5 km.
			System.out.printf("%d %s, %s %s (%.1f km)%n", store.getId(), store.getName(), store.getAddress(), store.getSuburb(),
					noq.getMyLocation().distanceTo(store.getLocation()) / 1000);
		}
		assertFalse(noq.getStores().isEmpty());
	}

	/**
	 * Walks the tree depth first. A view that isn't VISIBLE is skipped along with all its
	 * children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
