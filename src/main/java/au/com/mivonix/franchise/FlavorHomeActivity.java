/*
 * Landing screen with one handler per main action: locations, settings, custom loyalty, privacy
 * policy, a disabled specials option and a game. The game handler first saves the name of the
 * nearest store to shared preferences, then opens either the how-to-play screen or the game,
 * choosing the game's starting fragment by whether the coupon has expired.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.objects.AppStore;

/**
 * This is the landing activity for flavors. Contains the main selection for a
 * user.
 */
public class FlavorHomeActivity extends NoQActivity {

    private static final String TAG = "FlavorHomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Underline the privacy policy link
        TextView textView = (TextView) findViewById(R.id.privacy_policy);
        // OR-ing the flag keeps the view's existing paint flags.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	public void onSpecialsClicked(View view) {
        // Only shows a toast; no screen is opened.
        Toast.makeText(this, "Dev: Feature Currently Disabled", Toast.LENGTH_LONG).show();
	}

	public void onLocationsClicked(View view) {
		Intent intent = new Intent(this, StoresTabActivity.class);
		startActivity(intent);
	}

	public void onSettingsClicked(View view) {
		Intent intent = new Intent(this, UserPreferencesActivity.class);
		startActivity(intent);		
	}

	/**
	 *
	 * Onclick event for the game. Stores the nearest store name, then opens
	 * the how-to-play screen on the first play (YLUtils.firstPlayCheck) or
	 * the game otherwise.
     */
    public void onGameClicked(View view) {
        // Computed on each tap, before the preference write and the screen choice.
        String nearestStore = getNearestStoreName();
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the next screen starts.
        prefs.edit().putString("nearest_store", nearestStore).commit();
        Util.debugLog(TAG, "Call firstPlayCheck()");
        // A first play goes to the instructions instead of the game.
        if(YLUtils.firstPlayCheck(this)) {
            Intent intent = new Intent(this, HowToPlayActivity.class);
            startActivity(intent);
        }
        else{
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, GameActivity.class);
            Util.debugLog(TAG, "Call couponExpiredCheck()");
            // An expired coupon starts the game on fragment 0, otherwise on fragment 2.
            if(YLUtils.couponExpiredCheck(FlavorHomeActivity.this)){
                bundle.putInt("show_fragment", 0);
            }
            else{
                bundle.putInt("show_fragment", 2);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

	/**
	 * Onclick event for the custom loyalty.
	 * 
	 * @param view
	 */
	public void onCustomLoyaltyClicked(View view) {
		Intent intent = new Intent(this, CustomLoyalty.class);
		startActivity(intent);
	}

    public void onPrivacyPolicyClicked(View view){
        Util.debugLog(TAG, "Privacy Policy Clicked");
        Intent intent = new Intent(this, PrivacyPolicyYL.class);
        startActivity(intent);
    }

    /**
     * Returns the name of the store with the smallest distance from the current location, or an
     * empty string when there are no stores.
     */
    private String getNearestStoreName(){
        String storeName = "";
        NoQ noq = (NoQ) getApplication();
        // With no stores loaded it asks NoQ to load them, then reads the list again.
        if(noq.getStores().size() == 0){
            noq.getStores(this);
        }
        int numStores = noq.getStores().size();
        // Starting bound; any store nearer than this becomes the first candidate, and ties keep
        // the earlier store.
        float minDistanceFromMe = 1000000000;
        float temp;
        for(AppStore node : noq.getStores()){
            // Needs a current location on NoQ, and a location for every store.
            temp = noq.getMyLocation().distanceTo(node.getLocation());
            Util.debugLog(TAG, "The " + node.getName() + " is " + temp + "m away");
            if(temp < minDistanceFromMe){
                minDistanceFromMe = temp;
                storeName = node.getName();
            }
        }
        Util.debugLog(TAG, "Nearest Store: " + storeName);
        return storeName;
    }

}
