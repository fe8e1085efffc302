/*
 * A game screen that swaps title, play and result fragments in the content area, with play gated
 * on a Facebook check-in. checkInToPlay shows the game if the session is open and younger than 24
 * hours. Otherwise it shows the Facebook login fragment and sets mNewCheckin. When the session
 * callback later reports it open, it posts to the user's feed once and records last_checkin_time.
 * checkSessionTimeout closes an open session once 24 hours have passed since the last check-in.
 * Lifecycle calls are forwarded to UiLifecycleHelper, which drives the session callback.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.UserSettingsFragment;

public class OldGameActivity extends FragmentActivity {
	private static final String TAG = "GameActivity";
	private GameTitleFragment mGameTitleFragment;
	private GamePlayFragment mGamePlayFragment;
	private GameResultFragment mGameResultFragment;
	private UserSettingsFragment mFacebookLoginFragment;
	private Session mSession;
	private SharedPreferences mAppPrefs;
	private UiLifecycleHelper mUiLifecycleHelper;
	/**
	 * Set when the login fragment is shown for a check-in; cleared once the session opens, so each
	 * check-in posts once and stores one timestamp.
	 */
	private boolean mNewCheckin = false;
	/**
	 * True from a timeout close until the callback reports the session closed; while true,
	 * checkInToPlay shows nothing.
	 */
	private boolean mSessionIsClosing = false;

	// FacebookCallback
	private Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onFbSessionStateChange(session, state, exception);
		}
	};

	// Display GameTitleFragment
	protected void showGameTitle() {
		// Closes an expired session before the title appears; the result is not used.
		checkSessionTimeout();
		Util.debugLog(TAG, "Showing Game Title");
		mGameTitleFragment = new GameTitleFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mGameTitleFragment).commit();
	}

	// Display GamePlayFragment
	protected void showGame() {
		Util.debugLog(TAG, "Showing Game");
		mGamePlayFragment = new GamePlayFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mGamePlayFragment).commit();
	}
	
	// Display GameResultFragment
	protected void showGameResult() {
		mGameResultFragment = new GameResultFragment();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mGameResultFragment).commit();
	}

	// Check user into the game
	protected void checkInToPlay() {
		Util.debugLog(TAG, "checkInToPlay()");
		mFacebookLoginFragment = new UserSettingsFragment();
		// isOpened is checked first, so an open but expired session is closed by
		// checkSessionTimeout, which sets mSessionIsClosing. The else branch then does nothing
		// until the closed callback resets the flag, and the next call shows the login fragment.
		if (mSession.isOpened() && !checkSessionTimeout()) { 
			showGame();
		} else if (!mSessionIsClosing) {
			Util.debugLog(TAG, "Setting mNewCheckin = true");
			Util.debugLog(TAG, "Session State: " + mFacebookLoginFragment.toString());
			mNewCheckin = true;
			Util.debugLog(TAG, "initiating FacebookLoginFragment");
			// Added to the back stack so Back leaves the login fragment and returns to the
			// fragment before it.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, 
					mFacebookLoginFragment).addToBackStack(null).commit();
		}
	}

	// Invalidate user's Facebook session if timeout is exceeded
	private boolean checkSessionTimeout() {
		boolean sessionTimeout = false;
		// Get time of last checkin
		long lastCheckinTime = mAppPrefs.getLong("last_checkin_time", -1);
		long timeElapsed = System.currentTimeMillis() - lastCheckinTime;
		if ( timeElapsed > 86400000L) {
			if (mSession != null && mSession.isOpened()) {
				// The flag is raised before closing so checkInToPlay waits for the closed
				// callback.
				mSessionIsClosing = true;
				mSession.closeAndClearTokenInformation();
				Util.debugLog(TAG, "checkSessionTimeout: Closing and clearing session");
			}
			sessionTimeout = true;
			Util.debugLog(TAG, "checkSessionTimeout: True");
		} else {
			Util.debugLog(TAG, "checkSessionTimeout: False");
		}
		return sessionTimeout;
	}

	// Handles changes of the Facebook session state
	private void onFbSessionStateChange(Session session, SessionState state, Exception exception) {
		Util.debugLog(TAG, "FB Callback. mSession: " + session.getState().toString());
		if (session.getState() == SessionState.CLOSED_LOGIN_FAILED && exception != null) {
			Util.debugLog(TAG, "FB Callback Exception: " + exception.toString());
		}
		// Open with a pending check-in posts to the feed; closed only lowers the closing flag,
		// whatever closed the session.
		if (state.isOpened()) {
			Util.debugLog(TAG, "Logged into Facebook");
			Util.debugLog(TAG, "mNewCheckin = " + mNewCheckin);
			if (mNewCheckin) { 
				// If a user has just checked in, post to FB wall
				postOnWall(session); 			
				Util.debugLog(TAG, "Setting mNewCheckin = false");
				mNewCheckin = false;			
				// Set new last checkin time
				mAppPrefs.edit().putLong("last_checkin_time", System.currentTimeMillis()).commit();
			}
		} else if (state.isClosed()) {
			Util.debugLog(TAG, "Logged out of Facebook");
			mSessionIsClosing = false;
		}		
	}

	// Posts on the user's feed
	private void postOnWall(Session session) {
		Util.debugLog(TAG, "postOnWall()");		
		Bundle params = new Bundle();
		params.putString("message", "I just checked into Frostberry");
		params.putString("link", "https://promo.example/public/app/promotion/origin/106/applink.html");
		params.putString("caption", "https://www.facebook.com/FrostberryStore");
		params.putString("description", "Check-in, play and win with Frostberry App.");
		params.putString("name", "Click here to download the app");
		params.putString("picture", "https://promo.example/public/app/promotion/origin/106/appicon.png");
		params.putString("place", "YOUR_FACEBOOK_PLACE_ID");
		Request request = new Request(session, "/me/feed", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Util.debugLog(TAG, "postOnWall response: " + response.toString());
			}
		});
		// Runs off the UI thread; the outcome is only logged and does not affect the game.
		request.executeAsync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.debugLog(TAG, "Starting GameActivity");

		// Above API 9, a permit-all thread policy keeps StrictMode from flagging disk or network
		// work on the main thread.
		if (Build.VERSION.SDK_INT > 9) 
		{ 
			StrictMode.ThreadPolicy policy = 
					new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy); 
		}

		mAppPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// The helper must exist before onResume, onPause, onActivityResult, onSaveInstanceState
		// and onDestroy, which all forward to it.
		mUiLifecycleHelper = new UiLifecycleHelper(this, fbStatusCallback);
		mUiLifecycleHelper.onCreate(savedInstanceState);
		mSession = Session.getActiveSession();
		checkSessionTimeout();

		if (mSession == null) {				
			Util.debugLog(TAG, "mSession = null");			
		} else if (mSession.isClosed()) {
			Util.debugLog(TAG, "mSession is closed");
		} else if (mSession.isOpened()) {
			Util.debugLog(TAG, "mSession is opened");
		} else {
			Util.debugLog(TAG, "mSession: " + mSession.getState().toString());
		}

		// Show title if activity has just been launched
		boolean activeCoupon;
		// Launches without extras, such as starting the game with no active coupon, count as no
		// coupon.
		if (getIntent().getExtras() == null) {
			activeCoupon = false;
		} else {
			activeCoupon = getIntent().getExtras().getBoolean("active_coupon", false);
		}
		// An active coupon skips the title and opens the result fragment; without one, only a
		// fresh start adds the title fragment.
		if (activeCoupon) {
			Util.debugLog(TAG, "onCreate(): Has Active Coupon. Starting GameResultsFragment");
			mGameResultFragment = new GameResultFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mGameResultFragment).commit();
		} else if (savedInstanceState == null) {
			Util.debugLog(TAG, "onCreate(): SavedInstaceState is null. Starting GameTitleFragment");
			mGameTitleFragment = new GameTitleFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mGameTitleFragment).commit();
		} else {
			Util.debugLog(TAG, "onCreate(): SavedInstaceState is not null. Resuming the fragment shown");
			// After recreation the fragment manager has restored the shown fragment, and only a
			// title fragment is bound back to its field.
			Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (shown instanceof GameTitleFragment)
				mGameTitleFragment = (GameTitleFragment) shown;
		}
	}

	@Override
	public void onResume() {
		super.onResume();		
		Util.debugLog(TAG, "onResume()");
		Session session = Session.getActiveSession();
		checkSessionTimeout();
		// Replays the current open or closed state, so changes made while paused are handled;
		// mNewCheckin keeps this from posting twice.
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onFbSessionStateChange(session, session.getState(), null);
		}
		mUiLifecycleHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Util.debugLog(TAG, "onActivityResult()");
		// Passes the Facebook login activity's result to the helper so the session can finish
		// opening.
		mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		mUiLifecycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiLifecycleHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the helper save the session state with this activity's state.
		mUiLifecycleHelper.onSaveInstanceState(outState);
	}

}
