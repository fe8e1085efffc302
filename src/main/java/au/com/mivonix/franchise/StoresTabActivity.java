/*
 * Hosts two tabs in one screen through a LocalActivityManager: a store list started with this
 * activity's own intent, and a store map. A pin on the list tab opens a dialog where the user
 * either asks for a fresh device location or enters a postcode to be geocoded. Both async tasks
 * report to onBackgroundTaskCompleted. On success it saves the location in NoQ, empties NoQ's
 * store cache so the list reloads, and restarts this activity on the list tab with the same
 * intent. The manager is given the create, resume and pause calls so the hosted activities follow
 * this one's lifecycle.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dorletia.AsyncCaller;
import com.github.dorletia.AsyncGetFreshLocation;
import com.github.dorletia.AsyncGetLocationFromAddress;

import java.util.ArrayList;

public class StoresTabActivity extends NoQMenu implements AsyncCaller {

	private static final String TAG = "StoresTabActivity";
	
	/**
	 * Extra giving the tab to open on start: 0 is the list and 1 is the map.
	 */
	private static final String EXTRA_TAB = "currentTab" ;

	/**
	 * Task codes passed to the async helpers; they come back in onBackgroundTaskCompleted and pick
	 * the error message.
	 */
	private static final int REQUEST_CODE_LOCATION_FROM_ADDRESS = 0;

	private static final int REQUEST_CODE_FRESH_LOCATION = 1;

	/**
	 * Assigned in getLocationAlert before its buttons can be tapped; both button handlers dismiss
	 * it.
	 */
	private AlertDialog alert;

	TabHost tabHost;

	private LocalActivityManager mlam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stores_tab_layout);
		
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Select Store");

		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		mlam = new LocalActivityManager(this, false);

		mlam.dispatchCreate(savedInstanceState);
		// TabHost needs setup with an activity manager before tabs whose content is an Intent can
		// be added.
		tabHost.setup(mlam);

		Intent intent;
		// getIntent().setClass changes this activity's own intent object, so the list tab receives
		// all of this screen's extras. A resource flag picks which list activity is used.
		if (getResources().getBoolean(R.bool.custom_stores_list_activity))
			intent = getIntent().setClass(this, CustomStoresListActivity.class);
		else
			intent = getIntent().setClass(this, StoresListActivity.class);

		// StoresListActivity reads ShowHeader and hides its own action bar when it is false.
		intent.putExtra("ShowHeader", false);

		View tabView = LayoutInflater.from(this).inflate(R.layout.tab_widget,
				null);

		((TextView) tabView.findViewById(R.id.tabLabel)).setText("List");
		
		ImageView pin = (ImageView) tabView
				.findViewById(R.id.locate_me);

		pin.setVisibility(View.VISIBLE);
		
		pin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getLocationAlert();
				
			}
		});

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("StoresList")
				.setIndicator(tabView).setContent(intent);

		tabHost.addTab(tabSpec);

		intent = new Intent(this, StoresMapActivity.class);

		tabView = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);

		TextView text = ((TextView) tabView.findViewById(R.id.tabLabel));
		text.setText("Map");
		text.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.right_rounded_button));

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text
				.getLayoutParams();

		// addRule with 0 removes the right alignment, so the Map label can align to the left
		// instead.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); // Remove
																	// parent
																	// alignment
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		text.setLayoutParams(layoutParams);

		tabSpec = tabHost.newTabSpec("StoresMap").setIndicator(tabView)
				.setContent(intent);

		tabHost.addTab(tabSpec);

		tabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_TAB, 0));
	}
	
	private void getLocationAlert() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		View v = LayoutInflater.from(this).inflate(R.layout.alert_locate_me,
				null);

		ad.setView(v);

		View locateMeButton = v.findViewById(R.id.button_locate_me);

		locateMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
				// Removing the postcode extra makes the reloaded list use the generic nearby
				// header.
				getIntent().removeExtra(StoresListActivity.EXTRA_POST_CODE);
				new AsyncGetFreshLocation(StoresTabActivity.this, REQUEST_CODE_FRESH_LOCATION)
						.execute();
			}
		});

		final EditText postCode = (EditText) v
				.findViewById(R.id.edittext_post_code);

		View submitPostCodeButton = v
				.findViewById(R.id.button_submit_postcode);

		submitPostCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postCode.setCursorVisible(true);
				String postCodeString = postCode.getText().toString();

				// Only input shorter than four characters is rejected; longer input is accepted as
				// entered.
				if (postCodeString.length() < 4) {
					Toast.makeText(StoresTabActivity.this,
							"Please enter a 4 digit postcode", Toast.LENGTH_SHORT)
							.show();
				} else {
					alert.dismiss();
					// The field takes digits only; the restarted list shows the postcode in its header.
					getIntent().putExtra(StoresListActivity.EXTRA_POST_CODE, Integer.parseInt(postCodeString));
					// The postcode is geocoded with the country appended, for example "3000
					// Australia".
					new AsyncGetLocationFromAddress(StoresTabActivity.this,
							REQUEST_CODE_LOCATION_FROM_ADDRESS)
							.execute(postCodeString + " Australia");
				}
			}
		});

		alert = ad.create();
		alert.show();
	}

	@Override
	public void onBackgroundTaskCompleted(int taskCode, Object anyobject) {
		String message = null;

		switch (taskCode) {
		case REQUEST_CODE_LOCATION_FROM_ADDRESS:
			message = "Couldn't retrieve address information";
			break;
		case REQUEST_CODE_FRESH_LOCATION:
			message = "Couldn't retrieve current location";
			break;
		default:
		}

		// Any result that is not a Location counts as failure and shows the message chosen by the
		// task code.
		if (anyobject == null || !Location.class.isInstance(anyobject)) {
			Toast.makeText(StoresTabActivity.this, message, Toast.LENGTH_LONG)
					.show();
		} else {
			
			NoQ noq = (NoQ) getApplication();
			noq.setMyLocation((Location) anyobject);
			
			// An empty cache makes StoresListActivity load stores again when it starts, so
			// distances are measured from the new location.
			noq.setStores(new ArrayList<>());
			// Restarts this screen on the list tab with its own intent, keeping any postcode
			// extra, then closes the current instance.
			Intent intent = getIntent();
			intent.setClass(this, StoresTabActivity.class);
			intent.putExtra(EXTRA_TAB, 0);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public Dialog getDialog() {
		return new NoQProgressDialog(this, R.drawable.loading_logo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resuming activity");
		
		// Forwards resume to the hosted tab activities; any exception it throws is ignored.
		try {
		    mlam.dispatchResume();
		}catch(Exception ex){
		}
	}
	
	@Override
	  protected void onPause() {
	    super.onPause();                // Always call the superclass method first

	    // Forwards pause as well, telling the manager whether this activity is finishing.
	    mlam.dispatchPause(isFinishing());
	  }
}
