package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Class used to edit and save changes to user settings. These settings are for the application
 * generally as opposed to per store per merchant.
 */
public class UserPreferencesActivity extends NoQMenu implements OnClickListener {

	private static final String TAG = "UserPreferenceActivity";
	NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_layout);

		// activate back button
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Set title of activity
		TextView myTextView = (TextView) findViewById(R.id.viewDescription);
		myTextView.setText("Settings");

		noq = (NoQ) this.getApplication();

		// Set on click listeners on settings which will lead to new dialogs
		// being displayed with the setting options
		TableRow searchRadius = (TableRow) findViewById(R.id.searchRadiusTableRow);
		searchRadius.setOnClickListener(this);

		TableRow searchResults = (TableRow) findViewById(R.id.searchResultsTableRow);
		searchResults.setOnClickListener(this);

		TableRow contactNoQ = (TableRow) findViewById(R.id.contactNoQTableRow);
		contactNoQ.setOnClickListener(this);

		// Populate the version text view with the app version
		TextView version = (TextView) findViewById(R.id.versionTextView);
		try {
			version.setText(getPackageManager().getPackageInfo(getPackageName(),
					0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Launches based on the setting row which was clicked.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(final View v) {
		int id = v.getId();
		Intent intent = null;
		if (id == R.id.searchRadiusTableRow) {
			Log.i(TAG, "Search radius row clicked");
			preferenceSelector(0);
		} else if (id == R.id.searchResultsTableRow) {
			Log.i(TAG, "Search results row clicked");
			preferenceSelector(1);

		} else if (id == R.id.contactNoQTableRow) {
			Log.i(TAG, "Launching Contact NoQ");
			// start email
			intent = new Intent(Intent.ACTION_SEND);

			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@mail-contact.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
			intent.putExtra(Intent.EXTRA_TEXT, "Text");
			intent = Intent.createChooser(intent, "Send mail...");
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Creates a dialog with a list of options base on the specified
	 * <code>settingChoice</code>. When an option is selected, it is applied
	 * automatically and the dialog is dismissed.
	 * 
	 * @param settingChoice
	 *            0 - Search radius, 1 - Search results
	 * 
	 */
	private void preferenceSelector(int settingChoice) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (settingChoice == 0) {
			// search radius
			builder.setTitle("Search radius (kms)");
			builder.setSingleChoiceItems(R.array.search_radii_values,
					getCheckedItem(0), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();

							// get preference values for queries
							String[] searchRadiiValues = getResources()
									.getStringArray(R.array.search_radii_values);

							// update preferences
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(UserPreferencesActivity.this);
							prefs.edit()
									.putString("search_radius",
											searchRadiiValues[item]).commit();
							noq.setStores(new ArrayList<>());

						}
					});
		} else {
			// search results

			builder.setTitle("Results returned");
			builder.setSingleChoiceItems(R.array.store_query_values,
					getCheckedItem(1), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();

							// get preference values for queries
							String[] storeQueryValues = getResources()
									.getStringArray(R.array.store_query_values);

							// update preferences
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(UserPreferencesActivity.this);
							prefs.edit()
									.putString("max_stores",
											storeQueryValues[item]).commit();
							noq.setStores(new ArrayList<>());

						}
					});
		}
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Returns the selected value for the specified <code>Preference</code> If
	 * the preference has been changed, the updated value is returned from index
	 * of the item list
	 * 
	 * @param preferenceNumber
	 *            0 - search radius, 1 - max results
	 * @return selectedItem The index of the selected item org list values for
	 *         <code>preferenceNumber</code>;
	 */
	private int getCheckedItem(int preferenceNumber) {

		String[] array;
		String value;
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		switch (preferenceNumber) {
		case 0:
			array = getResources().getStringArray(R.array.search_radii_values);
			value = defaultPrefs.getString("search_radius", "");
			if (value.equals(""))
				return 6;
			for (int i = 0; i < array.length; i++) {
				if (array[i].equals(value)) {
					return i;
				}
			}
			break;
		case 1:
			array = getResources().getStringArray(R.array.store_query_values);
			value = defaultPrefs.getString("max_stores", "");
			if (value.equals(""))
				return 0;
			for (int i = 0; i < array.length; i++) {
				if (array[i].equals(value)) {
					return i;
				}
			}
			break;
		}

		return -1;
	}

	/**
	 * Checks if user is logged in and if so, it displays the relevant options
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Check if a user is logged in and alter the activity appropriately

		TableRow accountRow = ((TableRow) findViewById(R.id.accountTableRow));
		if (noq.isLoggedIn()) {
			// if logged in, prompt
			((TextView) findViewById(R.id.accountSettingText))
					.setText("My Account");

			findViewById(R.id.keepSignedInDivider).setVisibility(View.VISIBLE);
			findViewById(R.id.keepSignedInTableRow)
					.setVisibility(View.VISIBLE);

			accountRow.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(UserPreferencesActivity.this,
							UserAccountSettings.class);
					startActivity(intent);
				}
			});

			// Set up the "keep signed in option"

			ImageView keepSignedInOnButton = (ImageView) findViewById(R.id.on_btn);
			final ImageView keepSignedInOffButton = (ImageView) findViewById(R.id.off_btn);
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			final SharedPreferences.Editor preferencesEditor = prefs.edit();

			// setting listeners

			keepSignedInOnButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					keepSignedInOnButton.setVisibility(View.GONE);
					keepSignedInOffButton.setVisibility(View.VISIBLE);
					preferencesEditor.putBoolean("keep_signed_in", false);
					preferencesEditor.remove("keep_signedin_pin");
					preferencesEditor.remove("keep_signedin_user");
					preferencesEditor.commit();
				}
			});
			keepSignedInOffButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					keepSignedInOffButton.setVisibility(View.GONE);
					keepSignedInOnButton.setVisibility(View.VISIBLE);
					preferencesEditor.putBoolean("keep_signed_in", true);
					preferencesEditor.putString("keep_signedin_pin", noq
							.getAuthenticateUserResponse().getMember().getPin());
					preferencesEditor
							.putString("keep_signedin_user", noq
									.getAuthenticateUserResponse().getMember()
									.getEmail());
					preferencesEditor.commit();
				}
			});

			if (prefs.getBoolean("keep_signed_in", false)) {
				Log.i(TAG, "Keep signed in prefs set. Changing button state");
				// if it is set to true

				keepSignedInOffButton.performClick();

			}

		} else {
			accountRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(UserPreferencesActivity.this,
							JoinNoQActivity.class);
					startActivity(intent);
				}
			});
		}

	}

}
