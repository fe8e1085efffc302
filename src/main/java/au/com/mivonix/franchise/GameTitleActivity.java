/*
 * Shows the title layout directly as this activity's content, with no fragment or game logic of
 * its own.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class GameTitleActivity extends FragmentActivity {

	private static final String TAG = "GameTitleActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.debugLog(TAG, "Starting GameTitleActivity");
		

	    setContentView(R.layout.fragment_game_title);
	}
}
