/*
 * An abstract base activity for the app's screens. It holds the intent extra keys that senders and
 * receivers share, builds the options menu, and routes menu picks to home, orders, rewards or
 * settings. It gives a default onBackgroundTaskCompleted that subclasses override, and an error
 * handler that shows a toast and closes the screen. onStart and onStop report each screen's start
 * and stop to Google Analytics EasyTracker.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public abstract class NoQMenu extends Activity {
	public static final int LOADING_DIALOG = 101;
	public static final String TAG = "NoQMenu";

	/**
	 * Extra keys; the activity that writes an extra and the one that reads it must use the same
	 * constant.
	 */
	protected static final String EXTRA_LOYALTY_ID = "loyaltyId";
	protected static final String EXTRA_LOYALTY_INDEX = "loyaltyIndex";
	protected static final String EXTRA_COUPON_ID = "couponId";

	protected static final String EXTRA_SPECIALS_NUM = "specialsNum";
	protected static final String EXTRA_REWARDS_WORKFLOW = "rewardsWorkFlow";
	protected static final String EXTRA_SPECIALS_WORKFLOW = "specialsWorkFlow";
	protected static final String EXTRA_CATEGORY_NAME = "categoryName";
	protected static final String EXTRA_RECOMMENDED_TIME = "recommendedTime";
	protected static final String EXTRA_STORE_ID = "storeId";
	protected static final String EXTRA_QR_CODE = "qrCode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Each case only builds the intent, and the single startActivity after the switch launches it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()){
		case R.id.home:
			intent = new Intent(this, NoQActivity.class);
			// CLEAR_TOP brings back an existing home activity and finishes the screens above it,
			// rather than stacking a new home.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case R.id.orders:
			intent = new Intent(getBaseContext(), OrdersListActivity.class);
			break;
		case R.id.rewards:
			// Rewards are only available to logged-in users
			if(((NoQ)getApplication()).isLoggedIn()){
				intent = new Intent(getBaseContext(), StoresTabActivity.class);
				// Same key as EXTRA_REWARDS_WORKFLOW, so StoresTabActivity opens the rewards flow.
				intent.putExtra("rewardsWorkFlow", true);
			}else{
				Toast.makeText(this, "Please log-in to access rewards", Toast.LENGTH_LONG).show();
				// Returns before startActivity, so a signed-out user stays on the current screen.
				return true;
			}
			
			break;
		case R.id.settings:
			intent = new Intent(getBaseContext(), UserPreferencesActivity.class);
			break;
		
		}

		startActivity(intent);
		return true;
	}
	
	
	/**
	 * Fallback for screens that start background tasks without overriding this; it only logs.
	 */
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject){
		Log.e(TAG, "onBackgrounTask called");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * called to show an error message and close this activity
	 * @param result IOException instance containing error message
	 */
	public void onExceptionResponse(IOException result) {
		// ERROR Message
		Toast.makeText(
				getApplicationContext(),
				"An error occurred. Please check your Internet connection and try again. Error message: "
						+ result.getMessage(), Toast.LENGTH_LONG)
						.show();
		// Closes this screen after the message, so the user goes back to the previous activity.
		finish();
	}
	
	protected void restartApp() {
		final Intent intent = new Intent(this, NoQActivity.class);
		// CLEAR_TOP returns to the home activity and drops every screen above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void setFont(TextView textView, String fontName) {
		final Typeface font = Typeface.createFromAsset(getAssets(), fontName);
		textView.setTypeface(font);
		// ORs in subpixel rendering so any paint flags already set on the view are kept.
		textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop so analytics records how long each screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
