/*
 * Lets a logged-in member edit their delivery address and contact phone, and sends the change to
 * the UpdateUserAccount service. On accept, all five fields must be non-empty. The member object
 * held by NoQ is then copied into savedAddress, overwritten with the form values, serialized with
 * Gson, and sent with the member's email and pin. A completed request shows a confirmation and
 * returns RESULT_OK. An IOException puts the saved values back and returns RESULT_CANCELED.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAddress extends NoQMenu implements View.OnClickListener {

	private EditText streetAddress;
	private EditText suburb;
	private EditText state;
	private EditText postCode;
	private EditText contactPhone;
	private NoQ noq;
	/**
	 * Previous street, suburb, state, postcode and phone, in that order. It is filled in onClick
	 * just before the request, and onExceptionResponse depends on that order.
	 */
	private String[] savedAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);

		streetAddress = ((EditText) findViewById(R.id.streetAddressValue));
		suburb = (EditText) findViewById(R.id.suburbValue);
		state = (EditText) findViewById(R.id.stateValue);
		postCode = (EditText) findViewById(R.id.postCodeValue);
		contactPhone = (EditText) findViewById(R.id.contactNumberValue);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setText("Cancel");
		myBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		((TextView) findViewById(R.id.viewDescription)).setText("Address");

		noq = (NoQ) getApplication();

		// Send the user to the start screen when not logged in
		if (!noq.isLoggedIn()) {
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing start screen on the back stack
			// rather than adding another; the rest of setup below still runs.
			Intent intent = new Intent(this, NoQActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// The save-address option is hidden on this screen.
		findViewById(R.id.tablelayout_saveaddress).setVisibility(View.GONE);
		Button acceptAddressButton = (Button) findViewById(R.id.acceptAddressButton);
		acceptAddressButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.acceptAddressButton) {
			if (allFieldsFilled()) {

				// The member held by NoQ is updated in place before the request.
				// onExceptionResponse puts the saved values back.
				AppMember member = noq.getAuthenticateUserResponse()
						.getMember();
				savedAddress = new String[] { member.getStreetAddress(), member.getSuburb(),
						member.getState(), member.getPostcode(), member.getContactPhone() };
				member.setStreetAddress(streetAddress.getText().toString());
				member.setSuburb(suburb.getText().toString());
				member.setState(state.getText().toString());
				member.setPostcode(postCode.getText().toString());
				member.setContactPhone(contactPhone.getText().toString());

				// drop _type and userPin from the serialized member
				JsonObject jsonObject = (JsonObject) new Gson()
						.toJsonTree(member);
				jsonObject.remove("_type");
				jsonObject.remove("userPin");

				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				// The email and pin are sent wrapped in double quotes, while member is sent as the
				// JSON text of the edited object.
				parameters.add(new BasicNameValuePair("email", "\""
						+ member.getEmail() + "\""));
				parameters.add(new BasicNameValuePair("userPin", "\""
						+ member.getPin() + "\""));
				parameters
						.add(new BasicNameValuePair("member", jsonObject.toString()));

				new AsyncJsonGetTask(this).execute("UpdateUserAccount",
						parameters, AppMember.class);
			} else {
				Toast.makeText(this, "Please fill in all fields",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks only that each field has at least one character, so a one-digit postcode passes.
	 */
	private boolean allFieldsFilled() {
		if (streetAddress.getText().length() < 1
				|| suburb.getText().length() < 1
				|| state.getText().length() < 1
				|| postCode.getText().length() < 1
				|| contactPhone.getText().length() < 1)
			return false;
		else
			return true;
	}

	/**
	 * Any completion counts as success. The returned object is not read, and the member already
	 * holds the new values.
	 */
	@Override
	public void onBackgroundTaskCompleted(int taskCode, Object anyobject) {
		Toast.makeText(this, "Address changed", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onExceptionResponse(IOException exception) {
		Toast.makeText(
				this,
				"Address unchanged. Error message: " + exception.getMessage(),
				Toast.LENGTH_SHORT).show();
		// Puts back the copy taken in onClick, so the cached member shows the address it had
		// before this attempt.
		AppMember member = noq.getAuthenticateUserResponse().getMember();
		member.setStreetAddress(savedAddress[0]);
		member.setSuburb(savedAddress[1]);
		member.setState(savedAddress[2]);
		member.setPostcode(savedAddress[3]);
		member.setContactPhone(savedAddress[4]);
		setResult(RESULT_CANCELED);
		finish();
	}

}
