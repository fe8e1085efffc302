package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppMember;

/**
 * Shows the signed-in member's details. The address row opens UpdateAddress and shows the saved
 * address when it comes back; the card row opens the card page (UpdateCreditCard) and shows the saved
 * card when it comes back. A member without an address has an empty address row.
 */
public class UserAccountSettings extends NoQMenu {
	private static final int REQUEST_CODE_UPDATE_ADDRESS = 0;
	private static final int REQUEST_CODE_UPDATE_CARD = 1;
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account_settings);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("My Account");

		noq = (NoQ) getApplication();
		showMember();

		findViewById(R.id.userAddressTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(UserAccountSettings.this, UpdateAddress.class),
						REQUEST_CODE_UPDATE_ADDRESS);
			}
		});
		findViewById(R.id.userCCTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserAccountSettings.this, UpdateCreditCard.class);
				intent.putExtra("memberGUID", noq.getAuthenticateUserResponse().getMember().getUserGuid());
				startActivityForResult(intent, REQUEST_CODE_UPDATE_CARD);
			}
		});
	}

	private void showMember() {
		AppMember member = noq.getAuthenticateUserResponse().getMember();
		((TextView) findViewById(R.id.userNameTextView)).setText(member.getName());
		((TextView) findViewById(R.id.userEmailTextView)).setText(member.getEmail());
		((TextView) findViewById(R.id.userAddressTextView)).setText(member.getStreetAddress() == null ? ""
				: member.getStreetAddress() + ", " + member.getSuburb() + " " + member.getState() + " " + member.getPostcode());
		((TextView) findViewById(R.id.phoneNumberTextView)).setText(member.getContactPhone());
		// Only the last four digits of the card are shown
		String cardNumber = member.getCCNumber();
		((TextView) findViewById(R.id.userCCTextView)).setText(cardNumber == null ? "None"
				: "**** " + cardNumber.substring(cardNumber.length() - 4) + "  " + member.getCCExpiryMonth() + "/"
						+ member.getCCExpiryYear());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// UpdateAddress and UpdateCreditCard have changed the member in NoQ itself
		if (resultCode == RESULT_OK) {
			showMember();
		}
	}
}
