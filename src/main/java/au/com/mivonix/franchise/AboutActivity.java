/*
 * Shows the about screen: it loads the about layout, sets the title bar text to the app name, and
 * closes the activity when the title bar back button is pressed.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends NoQMenu
{

	private static NoQ noq;//used to keep global variables in noq object

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// The cast only succeeds if the application object is a NoQ; any other application class
		// makes it throw ClassCastException here.
		noq = (NoQ) this.getApplicationContext();

		setContentView(R.layout.about);
		
		//title bar back button.
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView myTitle = (TextView)findViewById(R.id.viewDescription);
		myTitle.setText("About NoQ");



	}

}
