/*
 * A home screen variant built on NoQActivity that adds handlers for specials, locations, settings,
 * a game and custom loyalty. The game handler reads app_prefs to choose between the how-to-play
 * screen and the game, and tells the game whether a coupon is still active.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class OldFlavorHomeActivity extends NoQActivity {
	private static final String TAG = "FlavorHomeActivity";

	

	public void onSpecialsClicked(View view) {
		Toast.makeText(this, "Dev: Feature Currently Disabled",
				Toast.LENGTH_LONG).show();
	}

	public void onLocationsClicked(View view) {
		final Intent intent = new Intent(this, StoresTabActivity.class);
		startActivity(intent);
	}

	public void onSettingsClicked(View view) {
		final Intent intent = new Intent(this, UserPreferencesActivity.class);
		startActivity(intent);
	}

	public void onGameClicked(View view) {
		SharedPreferences mAppPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// Defaults to true, so how-to-play shows until something else stores false; this handler
		// never writes it.
		boolean mShowHowToPlay = mAppPrefs.getBoolean("show_how_to_play", true);
		Util.debugLog(TAG, "show_how_to_play = " + mShowHowToPlay);
		long couponStartTime = mAppPrefs.getLong("coupon_start_time", 0);
		Util.debugLog(TAG, "Stored coupon startTime = " + couponStartTime);
		Util.debugLog(TAG, "COUPON_PERIOD = 1800000");
		// With no stored start time the default 0 makes the elapsed time equal the current epoch
		// time, far beyond the 30-minute window, so no coupon is flagged.
		long couponTimeElapsed = System.currentTimeMillis() - couponStartTime;		
		Util.debugLog(TAG, "coupon timeElapsed = " + couponTimeElapsed);
		if (mShowHowToPlay) {
			Intent openHowToPlay = new Intent(this, HowToPlayActivity.class);
			startActivity(openHowToPlay);
		} else {
			Intent openGame = new Intent(this, GameActivity.class);
			// The coupon counts as active for 1800000 ms, which is 30 minutes: started at T and
			// clicked at T+600000, the elapsed time is 600000 and the game gets active_coupon
			// true.
			if (couponTimeElapsed < 1800000L) {
				// If coupon is active
				Bundle extras = new Bundle();
				extras.putBoolean("active_coupon", true);
				openGame.putExtras(extras);
			}
			startActivity(openGame);
		}
	}

	public void onCustomLoyaltyClicked(View view) {
		final Intent intent = new Intent(this, CustomLoyalty.class);
		startActivity(intent);
	}

}
