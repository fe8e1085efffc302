/*
 * Hosts the game screens as four fragments swapped into the content view by index, and gates play
 * behind a Facebook session. launchGameFlow moves through the pre-game steps in this order: login
 * consent, closing an expired login, logging in, asking for publish permission, posting on the
 * wall, and finally showing PLAY. A step that must wait sets a pending flag and returns. Later,
 * onSessionStateChange (from the UiLifecycleHelper callback or replayed in onResume) or the
 * wall-post callback clears that flag and calls launchGameFlow again. pendingGameLaunch gates
 * these resumptions and is cleared only when PLAY is shown. The older show* methods and
 * checkInToPlay build new fragments and use a one-day check-in timeout instead.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.UserSettingsFragment;

import java.util.Arrays;
import java.util.List;

public class GameActivity extends FragmentActivity {

    private static final String TAG = "GameActivity";

    /**
     * Indexes into Fragments, used by showFragment and by the show_fragment launch extra.
     * FRAGMENT_COUNT sizes the array, so a new screen needs a new index below it and a larger
     * count.
     */
    public static final int TITLE = 0;
    public static final int PLAY = 1;
    public static final int RESULT = 2;
    public static final int LOGIN = 3;
    private static final int FRAGMENT_COUNT = 4;
    /**
     * Tags the publish-permission request. onActivityResult passes every result to
     * uiLifecycleHelper, so the session can complete this request.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Permissions launchGameFlow needs before posting. The check uses containsAll, so other
     * granted permissions make no difference.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	private GameTitleFragment mGameTitleFragment;
	private GamePlayFragment mGamePlayFragment;
	private GameResultFragment mGameResultFragment;
	private UserSettingsFragment mFacebookLoginFragment;

    /**
     * Filled once in onCreate and reused, so each screen keeps one fragment instance across
     * showFragment calls.
     */
    private Fragment[] Fragments = new Fragment[FRAGMENT_COUNT];
    private int currentFragment;
    private SharedPreferences appPrefs;
    private UiLifecycleHelper uiLifecycleHelper;

    /**
     * Each pending flag marks a step launchGameFlow started and is waiting on.
     * onSessionStateChange clears the flag and re-enters the flow when the matching session event
     * arrives.
     */
    private boolean pendingPostOnWall;
    private boolean pendingLogin;
    private boolean pendingSessionClose;
    private boolean pendingGameLaunch;
    /**
     * True between onResume and onPause. Session events that arrive while paused are skipped, and
     * onResume replays the current state instead.
     */
    private boolean isResumed = false;
    /**
     * Reset on each new login, so the wall post happens once per opened session before PLAY is
     * reached.
     */
    private boolean postedOnWallThisSession;
    private boolean pendingPermissionRequest;

	/**
	 * mNewCheckin is set by checkInToPlay. mSessionIsClosing is set when checkSessionTimeout
	 * closes the session and cleared when a closed state arrives; while it is set, checkInToPlay
	 * shows no login screen.
	 */
	private boolean mNewCheckin = false;
	private boolean mSessionIsClosing = false;

    /**
     * Re-read from Session.getActiveSession() in onCreate, onResumeFragments and onResume. When it
     * is null, launchGameFlow only logs and leaves pendingGameLaunch set.
     */
    private Session session;
    /**
     * Handed to UiLifecycleHelper so that session changes reach onSessionStateChange.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * A closed session ends a close under way. Resumes launchGameFlow only while the activity is
     * resumed and a launch is pending; otherwise state changes are ignored, so a login made
     * elsewhere does not start the game.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception){

        Util.debugLog(TAG, "FB Callback. session: " + session.getState().toString());
        if (session.isClosed())
            mSessionIsClosing = false;

        // The three checks run one after another, each tied to its own pending flag. Each one that
        // matches re-enters launchGameFlow, which may set a new flag for a later event.
        if (isResumed && pendingGameLaunch){

            if (session != null && session.isClosed() && pendingSessionClose) {
                pendingSessionClose = false;
                Util.debugLog(TAG, "onSessionStateChange(): session closed for launchGameFlow()");
                launchGameFlow();
            }

            if (session != null && session.isOpened() && pendingLogin) {
                pendingLogin = false;
                YLUtils.storeLoginTimeStamp(this);
                Util.debugLog(TAG, "onSessionStateChange(): session opened for launchGameFlow()");
                // A fresh login starts the wall-post step over, so this is reset before
                // re-entering the flow.
                postedOnWallThisSession = false;
                launchGameFlow();
            }

            // Only a token update answers a permission request. The grant is checked again because
            // the user may decline, and in that case the reason dialog is shown instead of
            // continuing.
            if (state.equals(SessionState.OPENED_TOKEN_UPDATED) && pendingPermissionRequest){
                pendingPermissionRequest = false;
                Util.debugLog(TAG, "onSessionStateChange(): session permissions updated for launchGameFlow()");
                List<String> permissions = session.getPermissions();
                Util.debugLog(TAG, "session permissions: " + permissions.toString());

                if (permissions.containsAll(PERMISSIONS)){
                    launchGameFlow();
                }
                else {
                    showPublishRequestReasonDialog();
                }
            }
        }
    }
    /**
     * Explains why publish permission is needed after a request ended without it. Its only button
     * goes back to TITLE.
     */
    private void showPublishRequestReasonDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.yl));
        builder.setMessage(getString(R.string.publish_permission_request_reason));
        builder.setPositiveButton(getString(R.string.return_to_yl), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFragment(TITLE);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Records the index before the transaction, so onSaveInstanceState saves the screen being
     * shown. replace removes whatever fragment was in android.R.id.content. For example,
     * showFragment(PLAY) puts Fragments[1] there. An index outside 0 to 3 throws from the array
     * access.
     */
    public void showFragment(int fragmentIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Util.debugLog(TAG, "showFragment() index: " + fragmentIndex);
        currentFragment = fragmentIndex;
        transaction.replace(android.R.id.content, Fragments[fragmentIndex]);
        transaction.commit();
    }
    /**
     * Advances one step per call and returns. Steps that wait on an event set a pending flag, so a
     * callback calls this again. Example, with an open session lacking publish_actions and neither
     * YLUtils check applying: the permission request is sent; the token update rechecks the grant
     * and calls back here; the post runs; its callback calls here once more with
     * postedOnWallThisSession true, so PLAY is shown.
     */
    public void launchGameFlow(){

        // Set on every entry so that session events resume the flow. Only the branch that shows
        // PLAY clears it.
        pendingGameLaunch = true;

        if (session == null) {
            Util.debugLog(TAG, "launchGameFlow(): session = null");
        }
        else if (YLUtils.firstLoginCheck(this)){
            showFbLoginRequirementsDialog();
        }
        else if (YLUtils.loginExpiredCheck(this) && session.isOpened()){
            // Closing first sends a closed event through onSessionStateChange. That re-enters here
            // with the session no longer open, which leads to the login step.
            pendingSessionClose = true;

            Util.debugLog(TAG, "launchGameFlow(): request session close");
            session.closeAndClearTokenInformation();
        }
        else if (!session.isOpened()) {
            // open session
            pendingLogin = true;
            Util.debugLog(TAG, "launchGameFlow(): request login");
            // The LOGIN fragment (UserSettingsFragment) handles the login UI. The opened event is
            // then caught through pendingLogin.
            showFragment(LOGIN);
        }
        else {
            // Session Opened
            List<String> permissions = session.getPermissions();
            Util.debugLog(TAG, "session permissions: " + permissions.toString());

            // Asks for the missing permission. The result arrives via onActivityResult and comes
            // back as OPENED_TOKEN_UPDATED.
            if (!permissions.containsAll(PERMISSIONS)){

                pendingPermissionRequest = true;
                Util.debugLog(TAG, "launchGameFlow(): request publish permissions");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
            else {
                // postOnWall's callback sets postedOnWallThisSession and calls back here, so the
                // second pass reaches PLAY.
                if (!postedOnWallThisSession) {
                    postOnWall(session);
                }
                else {
                    // launch game
                    pendingGameLaunch = false;
                    showFragment(PLAY);
                }

            }
        }
    }
    /**
     * Asks for consent before the first login. No leaves the flow where it stands. OK writes
     * show_facebook_requirements false to app_prefs and calls launchGameFlow again.
     */
    private void showFbLoginRequirementsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.yl));
        builder.setMessage(getString(R.string.login_request));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
                // commit() writes synchronously, so the value is stored before launchGameFlow runs
                // its checks again.
                sharedPreferences.edit().putBoolean("show_facebook_requirements", false).commit();
                Util.debugLog(TAG, "Login requirements accepted");
                launchGameFlow();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Posts a check-in message built from the stored nearest_store value (an empty string if none
     * is stored) to /me/feed, without waiting. The callback runs for any response, success or
     * error; it marks the post done and re-enters launchGameFlow.
     */
    private void postOnWall(Session session){
        Util.debugLog(TAG, "postOnWall()");
        SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        String store = sharedPreferences.getString("nearest_store", "");

        Bundle postParams = new Bundle();
        postParams.putString("message", "I just checked into Froyo Corner " + store);
        postParams.putString("link", "https://www.promo.example/public/app/promotion/origin/106/applink.html");
        postParams.putString("caption", "https://www.facebook.com/FroyoCornerStore");
        postParams.putString("description", "Check-in, play and win with Froyo Corner App.");
        postParams.putString("name", "Click here to download the app");
        postParams.putString("picture","https://www.promo.example/public/app/promotion/origin/106/appicon.png");
        postParams.putString("place", "PLACE_ID");
        Request request = new Request(session, "/me/feed", postParams, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                Util.debugLog(TAG, "Post On Wall Resoponse: " + response.toString());
                postedOnWallThisSession = true;
                launchGameFlow();
            }
        });
        request.executeAsync();
    }
    /**
     * Only logs. Closed is tested before opened, and any other state is logged by name.
     */
    private void sessionDebugLog(){
        if (session == null) {
            Util.debugLog(TAG, "session = null");
        }
        else if (session.isClosed()) {
            Util.debugLog(TAG, "session is closed");
        }
        else if (session.isOpened()) {
            Util.debugLog(TAG, "session is opened");
        }
        else {
            Util.debugLog(TAG, "session: " + session.getState().toString());
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Util.debugLog(TAG, "Starting GameActivity: onCreate");

        // Init Facebook stuff
        uiLifecycleHelper = new UiLifecycleHelper(this, statusCallback);
        // Runs before the active session is read, so a session restored from savedInstanceState is
        // the one picked up.
        uiLifecycleHelper.onCreate(savedInstanceState);
        session = Session.getActiveSession();
        sessionDebugLog();

        // App prefs
        appPrefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

        // Set up Fragments and Current Fragment
        Fragments[TITLE] = new GameTitleFragment();
        Fragments[PLAY] = new GamePlayFragment();
        Fragments[RESULT] = new GameResultFragment();
        // The login screen is bound to the session held at creation time.
        Fragments[LOGIN] = new UserSettingsFragment();
        ((UserSettingsFragment)(Fragments[LOGIN])).setSession(session);

        // Setup Current Fragment
        currentFragment = TITLE;
        if (savedInstanceState != null)
            currentFragment = savedInstanceState.getInt("current_fragment", TITLE);

        // A show_fragment extra in the launching intent picks the first screen; a recreated
        // activity keeps the saved index. Without either, TITLE is shown.
        Bundle launchBundle = this.getIntent().getExtras();
        if (launchBundle != null && savedInstanceState == null)
            currentFragment = launchBundle.getInt("show_fragment", currentFragment);

        // Runs on every create, including recreation. For example, HowToPlayActivity starts this
        // activity with show_fragment set to TITLE, which gives index 0.
        showFragment(currentFragment);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Re-read so that later calls use whichever session is active now.
        session = Session.getActiveSession();
    }

    @Override
    public void onResume(){
        super.onResume();

        Util.debugLog(TAG, "onResume()");

        // Session stuff
        session = Session.getActiveSession();
        uiLifecycleHelper.onResume();
        isResumed = true;

        // Replays an opened or closed state, because events that arrived while paused were skipped
        // by the isResumed check. A session that is still opening is left to its callback.
        if (session != null && (session.isOpened() || session.isClosed())){
            onSessionStateChange(session, session.getState(), null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        uiLifecycleHelper.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        uiLifecycleHelper.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Util.debugLog(TAG, "onActivityResult()");
        // Forwarding lets the session finish a login or the REAUTH_ACTIVITY_CODE permission
        // request.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        uiLifecycleHelper.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt("current_fragment", currentFragment);
    }
	
	
    /**
     * Runs the check-in timeout first, which may close the session. It then shows a new title
     * fragment rather than Fragments[TITLE], and currentFragment is not updated.
     */
    protected void showGameTitle(){
    	checkSessionTimeout();

    	Util.debugLog(TAG, "Showing Game Title");
    	mGameTitleFragment = new GameTitleFragment();
		getSupportFragmentManager().beginTransaction().replace(
				android.R.id.content, mGameTitleFragment).commit();
    }

	/**
	 * Like showGameTitle, this uses a new fragment and bypasses both Fragments and
	 * currentFragment.
	 */
	protected void showGame(){
        Util.debugLog(TAG, "Showing Game");
		mGamePlayFragment = new GamePlayFragment();
		getSupportFragmentManager().beginTransaction().replace(
				android.R.id.content, mGamePlayFragment).commit();
	}

	protected void showGameResult(){		
		mGameResultFragment = new GameResultFragment();
		getSupportFragmentManager().beginTransaction().replace(
				android.R.id.content, mGameResultFragment).commit();
	}
	
	/**
	 * Plays directly when the session is open and the last check-in is under a day old.
	 * checkSessionTimeout runs only for an open session, because && stops early. Otherwise, unless
	 * a timeout close is still pending, it sets mNewCheckin and pushes a login fragment.
	 */
	protected void checkInToPlay(){
    	Util.debugLog(TAG, "checkInToPlay()");
        mFacebookLoginFragment = new UserSettingsFragment();
     	
        if (session.isOpened() && !checkSessionTimeout()){
			showGame();
		}
		else {
			if (!mSessionIsClosing) {
				Util.debugLog(TAG, "Setting mNewCheckin = true");
		        Util.debugLog(TAG, "Session State: " + mFacebookLoginFragment);
				mNewCheckin = true;
				Util.debugLog(TAG, "initiating FacebookLoginFragment");
				// addToBackStack means Back pops the login screen and restores the previous
				// content.
				getSupportFragmentManager().beginTransaction().replace(
						android.R.id.content, mFacebookLoginFragment).addToBackStack(null).commit();	
			}
		}
	}
	
	/**
	 * Returns true when last_checkin_time is more than 86,400,000 ms (one day) old, closing an
	 * open session along the way. A missing key reads as -1, so the result is true. Example: a
	 * check-in 25 hours ago gives 90,000,000 > 86,400,000, which is true.
	 */
	private boolean checkSessionTimeout(){
		long lastChekinTime = appPrefs.getLong("last_checkin_time", -1);
		boolean sessionTimeouExpired = (System.currentTimeMillis() - lastChekinTime) > 86400000L;
		
		if (sessionTimeouExpired){
			if (session != null)
				if (session.isOpened()){
					mSessionIsClosing = true;
					session.closeAndClearTokenInformation();
					Util.debugLog(TAG, "checkSessionTimeout: Closing and clearing session");
				}
			Util.debugLog(TAG, "checkSessionTimeout: True");
		}
		else {
			Util.debugLog(TAG, "checkSessionTimeout: False");
		}
		
		return sessionTimeouExpired;
	}
}
