/*
 * Sends the entered email and PIN to AuthenticateUser through AsyncJsonGetTask. The task calls
 * back onBackgroundTaskCompleted with the parsed response, or onExceptionResponse on an IO
 * failure. A response without a member counts as refused, just like a failed call. The join link
 * opens JoinNoQActivity on top of this screen without closing it.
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
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs a member in with email and PIN (AuthenticateUser). On success the member is kept in NoQ
 * with the entered PIN and the caller gets RESULT_OK; otherwise the screen stays open.
 */
public class LoginActivity extends NoQMenu {
	/**
	 * Kept as fields so the completion callback can read the typed PIN after the task returns.
	 */
	private EditText email;
	private EditText pin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login_screen);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Sign In");

		email = (EditText) findViewById(R.id.usernameText);
		pin = (EditText) findViewById(R.id.passwordText);
		// Prefills the email passed by the caller in the userEmail extra.
		email.setText(getIntent().getStringExtra("userEmail"));

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Both values are wrapped in double quotes, the same form NoQ.getPreviousOrders
				// uses when it sends email and userPin.
				params.add(new BasicNameValuePair("email", "\"" + email.getText().toString() + "\""));
				params.add(new BasicNameValuePair("userPin", "\"" + pin.getText().toString() + "\""));
				new AsyncJsonGetTask(LoginActivity.this).execute("AuthenticateUser", params,
						AuthenticateUserResponse.class);
			}
		});

		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, JoinNoQActivity.class));
			}
		});
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		AuthenticateUserResponse user = (AuthenticateUserResponse) anyobject;
		if (user.getMember() == null) {
			onLoginRefused();
			return;
		}
		// The typed PIN is stored on the member because getPreviousOrders later sends the member's
		// email and PIN with each request.
		user.getMember().setPin(pin.getText().toString());
		NoQ noq = (NoQ) getApplication();
		noq.setAuthenticateUserResponse(user);
		// The response is stored before signIn, so any screen that sees isLoggedIn return true
		// also finds the member.
		noq.signIn();
		// LoyaltyCardActivity shows its cards only on RESULT_OK. Leaving by the back button
		// finishes without a result, so the caller sees a cancel and closes.
		setResult(RESULT_OK);
		finish();
	}

	/** No member (or no answer): says so and stays open for another try. */
	@Override
	public void onExceptionResponse(IOException result) {
		onLoginRefused();
	}

	private void onLoginRefused() {
		Toast.makeText(this, "Sign in failed. Please check your email and PIN", Toast.LENGTH_LONG).show();
	}
}
