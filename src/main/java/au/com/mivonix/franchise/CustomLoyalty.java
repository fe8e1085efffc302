/*
 * Shows the loyalty layout; no listeners or data are attached.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.os.Bundle;

public class CustomLoyalty extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 setContentView(R.layout.activity_loyalty);
		 
	}

}
