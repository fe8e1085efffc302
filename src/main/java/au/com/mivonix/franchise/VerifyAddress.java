/*
 * Collects a delivery address and returns it to the calling activity as a result intent. On start,
 * if the logged-in member has a saved street address, a dialog offers to reuse it; accepting
 * returns it at once, while declining or cancelling shows the editable form through showLayout.
 * The form's accept button joins the fields into one string and returns it with the saveAddress
 * flag that the toggle sets. AsyncGetAddressFromLocation reverse-geocodes a Location in the
 * background, first with the platform Geocoder and then with a JSON geocode web service, and hands
 * the result to onReceiveCurrentAddress on the UI thread to fill the form.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.GeocodeResult;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class VerifyAddress extends NoQMenu {
	final static String TAG = "VerifyAddress";
	private NoQ noq;
	/**
	 * Starts false and is changed only by the toggle listener that showLayout attaches, so a
	 * result sent from the saved-address dialog always carries false.
	 */
	private boolean saveAddress = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);
		noq = (NoQ) this.getApplication();
		// activate back button
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Set title of the activity
		TextView myTextView = (TextView) findViewById(R.id.viewDescription);
		myTextView.setText("Delivery");

		// The member is dereferenced without a null check, so this activity expects an
		// authenticated user to be stored on the application object.
		AppMember member = noq.getAuthenticateUserResponse().getMember();
		if (member.getStreetAddress() != null) {

			// Uses the same " , " separator as the form path, so callers get one format, e.g. "A ,
			// B , C , D , E"; null parts become the text "null" through string concatenation.
			final String fullsavedAddress = member.getStreetAddress() + " , "
					+ member.getSuburb() + " , " + member.getState() + " , "
					+ member.getPostcode() + " , " + member.getContactPhone();

			// New Dialog for save address message

			new AlertDialog.Builder(this)
					.setTitle(R.string.saved_address_available_header)
					.setMessage(
							getResources().getString(
									R.string.saved_address_available_message)
									+ fullsavedAddress.replace(',', '\n'))
					.setPositiveButton(R.string.saved_address_available_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The launching intent is reused as the result intent, so the
									// caller also gets back whatever extras it originally sent.
									Intent intent = getIntent();
									intent.putExtra("deliveryAddress",
											fullsavedAddress);
									intent.putExtra("saveAddress", saveAddress);
									VerifyAddress.this.setResult(
											RESULT_OK,
											intent);
									finish();
								}
							})
					.setNegativeButton(R.string.saved_address_available_notOK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Declining the saved address falls through to manual entry.
									showLayout();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog with back is treated the same as declining.
							showLayout();
						}
					})
					.show();

		} else {

			showLayout();
		}

	}

	// Fills the address fields from the looked up address and shows the form
	private void onReceiveCurrentAddress(Address myAddress) {
		// A null address, which means both geocoding paths failed, leaves the form untouched and
		// does not call showLayout.
		if (myAddress != null) {

			EditText streetAdress = (EditText) findViewById(R.id.streetAddressValue);
			EditText suburb = (EditText) findViewById(R.id.suburbValue);
			EditText state = (EditText) findViewById(R.id.stateValue);
			EditText postCode = (EditText) findViewById(R.id.postCodeValue);

			// The house number is prefixed only when present, e.g. "12" and "Main St" give "12
			// Main St".
			streetAdress.setText((myAddress.getSubThoroughfare() != null ? myAddress.getSubThoroughfare() + " " : "")
					+ myAddress.getThoroughfare());

			// The sub-admin area is preferred; the web fallback never sets it, so addresses from
			// that path use the locality.
			if (myAddress.getSubAdminArea() != null) {
				suburb.setText(myAddress.getSubAdminArea());
			} else {
				suburb.setText(myAddress.getLocality());
			}

			state.setText(myAddress.getAdminArea());
			postCode.setText(myAddress.getPostalCode());

			// Calling showLayout again attaches new listeners, which replace the previous ones on
			// the same views.
			showLayout();

		}
	}

	private void showLayout() {
		final EditText streetAddress = (EditText) findViewById(R.id.streetAddressValue);
		final EditText suburb = (EditText) findViewById(R.id.suburbValue);
		final EditText state = (EditText) findViewById(R.id.stateValue);
		final EditText postCode = (EditText) findViewById(R.id.postCodeValue);
		final EditText contactPhone = (EditText) findViewById(R.id.contactNumberValue);
		ToggleButton saveAddressButton = (ToggleButton) findViewById(R.id.saveAddressButton);
		saveAddressButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						saveAddress = isChecked;

					}
				});
		// confirm button
		Button acceptAddressButton = (Button) findViewById(R.id.acceptAddressButton);

		acceptAddressButton.requestFocus();
		acceptAddressButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				StringBuilder resultBuilder = new StringBuilder();
				// If any field is empty, the builder stays at length 0, so the check below skips
				// the result and the activity stays open after the toast.
				if (allFieldsFilled()) {

					resultBuilder.append(streetAddress.getText() + " , ");
					resultBuilder.append(suburb.getText() + " , ");
					resultBuilder.append(state.getText() + " , ");
					resultBuilder.append(postCode.getText() + " , ");
					resultBuilder.append(contactPhone.getText());
					Log.d(TAG, "Address is : " + resultBuilder.toString());
				} else {
					Toast.makeText(VerifyAddress.this,
							"Please fill in all fields", Toast.LENGTH_SHORT)
							.show();
				}

				// When all fields are filled, the four separators alone make the length well above
				// 1, so this passes exactly when allFieldsFilled was true.
				if (resultBuilder.length() > 1) {
					Intent intent = getIntent();
					intent.putExtra("deliveryAddress", resultBuilder.toString());
					intent.putExtra("saveAddress", saveAddress);
					VerifyAddress.this.setResult(
							RESULT_OK,
							intent);
					finish();
				}
			}

			// Counts characters only, so a field holding just a space counts as filled.
			private boolean allFieldsFilled() {
				return (streetAddress.getText().length() >= 1
						&& suburb.getText().length() >= 1
						&& state.getText().length() >= 1
						&& postCode.getText().length() >= 1 && contactPhone
						.getText().length() >= 1);

			}

		});
	}

	/**
	 * Turns the first Location parameter into an Address, showing a progress dialog from
	 * onPreExecute until onPostExecute.
	 */
	private class AsyncGetAddressFromLocation extends
			AsyncTask<Location, Void, Address> {
		private Dialog dialog;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			this.dialog = new NoQProgressDialog(VerifyAddress.this,
					R.drawable.loading_logo);
			dialog.show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Address doInBackground(Location... params) {
			Address mAddress = null;
			List<Address> returnedAddress = null;

			try {
				// Asks for at most one result; an IOException leaves the list null, which sends
				// control to the web fallback.
				returnedAddress = new Geocoder(VerifyAddress.this)
						.getFromLocation(params[0].getLatitude(), params[0]
								.getLongitude(), 1);
			} catch (IOException e1) {

				Log.e(TAG, "Exception", e1);
			}
			if (returnedAddress != null && returnedAddress.size() > 0) {
				Log.d(TAG, "Got address from Android Geocoder");
				mAddress = returnedAddress.get(0);
			} else {
				// Use Google geocode service as a backup
				InputStream is = null;
				String response = "";
				String getURL = null;

				try {
					// Latitude and longitude are joined with a comma and then URL-encoded as one
					// query value.
					getURL = WebServices.resolveAddress("http://maps.googleapis.com/maps/api/geocode/json?sensor=true&latlng="
							+ URLEncoder.encode(params[0].getLatitude() + ","
									+ params[0].getLongitude(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				HttpURLConnection con = null;
				try {
					// If encoding failed, getURL is still null here and new URL throws a
					// MalformedURLException, which is an IOException, so it is caught below.
					con = (HttpURLConnection) new URL(getURL).openConnection();
					con.setReadTimeout(10000 /* milliseconds */);
					con.setConnectTimeout(15000 /* milliseconds */);
					con.setRequestMethod("GET");
					con.addRequestProperty("Accept", "application/json");
					con.connect();
					is = con.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
					// On connection failure mAddress is still null, so onPostExecute only
					// dismisses the dialog.
					return mAddress;
				}

				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					rd.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// response from server
				con.disconnect();
				response = sb.toString();

				// display response
				Log.d(TAG, "Geocoder response: " + response);

				// Only a status of "OK" continues, and only the first result's components are
				// read.
				JsonObject json = (JsonObject) new JsonParser().parse(response);
				GeocodeResult geocodeResult = new Gson().fromJson(json,
						GeocodeResult.class);
				if (!"OK".equals(geocodeResult.getStatus())) {
					return mAddress;
				}
				GeocodeResult.AddressComponents[] addrComponents = geocodeResult
						.getResults()[0].getAddress_components();
				mAddress = new Address(new Locale("Australia"));
				// The else-if chain lets each component set at most one field, tested in this
				// order; the state uses the short name, for example an abbreviation.
				for (GeocodeResult.AddressComponents component : addrComponents) {
					if (getType(component.getTypes(), "street_number")) {
						mAddress.setSubThoroughfare(component.getLong_name());
					} else if (getType(component.getTypes(), "route")) {
						mAddress.setThoroughfare(component.getLong_name());
					} else if (getType(component.getTypes(), "locality")) {
						mAddress.setLocality(component.getLong_name());
					} else if (getType(component.getTypes(),
							"administrative_area_level_1")) {
						mAddress.setAdminArea(component.getShort_name());
					} else if (getType(component.getTypes(), "postal_code")) {
						mAddress.setPostalCode(component.getLong_name());
					}
				}

			}
			return mAddress;
		}

		/**
		 * Linear scan that reports whether type appears anywhere in types.
		 */
		private boolean getType(String[] types, String type) {
			for (String s : types) {
				if (s.equals(type)) {
					return true;
				}
			}
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Address result) {
			// Runs on the UI thread, so the form can be filled directly after the dialog is
			// dismissed.
			dialog.dismiss();
			onReceiveCurrentAddress(result);
		}

	}

}
