/*
 * Runs member sign-up: it first fetches the security questions and only then builds the form, so
 * the question picker always has data. The user picks a PIN in two rounds matched in
 * onActivityResult, then submits name, email, question, answer and phone, which go with the PIN to
 * CreateUserAccountV2. onBackgroundTaskCompleted handles both replies, telling them apart by
 * whether "d" is an array (questions) or an object carrying errorMessage (sign-up result). On
 * success it opens LoginActivity with the email and closes this screen.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JoinNoQActivity extends NoQMenu {

    /**
     * Request codes for the two PIN rounds: PIN_ENTRY for the first entry, PIN_VERIFY for the
     * re-entry that must match it.
     */
    protected static final int PIN_VERIFY = 1;
    private static final String TAG = "JoinNoQActivity";
    private static final int PIN_ENTRY = 0;
    protected String userEmail;
    private String[] securityQuestions;
    /**
     * PIN from the first entry; it is kept after a matching re-entry and sent with the sign-up
     * request, and reset to null on a mismatch.
     */
    private String unverifiedPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the call name is passed, with no parameter list; the form is built in
        // continueSignUp once the questions arrive.
        new AsyncJsonGetTask(this).execute("GetSecurityQuestions");
    }

    private void continueSignUp() {
        // Replaces the whole layout, so every listener below is attached to freshly created views.
        setContentView(R.layout.joinscreen);
        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("Sign Up");

        final Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(JoinNoQActivity.this, LoginActivity.class);
                startActivityForResult(i, PIN_ENTRY);
                finish();
            }
        });

        TextView userAgreementText = (TextView) findViewById(R.id.userAgreementLinkText);
        userAgreementText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "Launching user agreement");
                Intent i = new Intent(JoinNoQActivity.this, InfoActivity.class);
                i.putExtra("callId", "GetAboutContent");
                startActivity(i);
            }
        });

        final EditText name = (EditText) findViewById(R.id.userNameEditText);
        final EditText email = (EditText) findViewById(R.id.userEmailEditText);
        final TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);
        final EditText securityQuestion = (EditText) findViewById(R.id.securityQuestionEditText);
        final EditText securityAnswer = (EditText) findViewById(R.id.securityAnswerEditText);
        final EditText phoneNumber = (EditText) findViewById(R.id.phoneNumberEditText);

        View tableRow = findViewById(R.id.securityPinTableRow);
        tableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(JoinNoQActivity.this, PinVerificationActivity.class);
                i.putExtra("pinEntryPrompt", "Enter PIN");
                i.putExtra("extraSinglePinEntry", true);
                // The first PIN round; its result comes back to onActivityResult under PIN_ENTRY.
                startActivityForResult(i, PIN_ENTRY);
            }
        });

        securityQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(JoinNoQActivity.this);
                // -1 starts the dialog with no item checked; picking one copies that question's
                // text into the field and closes the dialog.
                builder.setTitle("Please select a security question").setSingleChoiceItems(securityQuestions, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                securityQuestion.setText(securityQuestions[which]);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        final Button signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The && short-circuits, so the email format is checked only once every required
                // field has text.
                if (allFieldsFilled() && Util.checkEmail(email.getText().toString())) {

                    JsonObject json = new JsonObject();

                    // Saved in a field so the success branch of onBackgroundTaskCompleted can pass
                    // it on to LoginActivity.
                    userEmail = email.getText().toString();
                    json.addProperty("Email", userEmail);
                    json.addProperty("SecurityQuestion", securityQuestion.getText().toString());
                    json.addProperty("SecurityAnswer", securityAnswer.getText().toString());
                    json.addProperty("Name", name.getText().toString());
                    json.addProperty("ContactPhone", phoneNumber.getText().toString());
                    json.addProperty("Origin", BuildConfig.ORIGIN_ID); // Android app origin id

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The member details travel as one JSON string under "member", such as
                    // {"Email":...,"Name":...}, alongside the PIN.
                    params.add(new BasicNameValuePair("member", json.toString()));
                    params.add(new BasicNameValuePair("userPin", unverifiedPin));
                    new AsyncJsonGetTask(JoinNoQActivity.this).execute("CreateUserAccountV2", params);

                } else {
                    Toast.makeText(JoinNoQActivity.this,
                            "Please fill in all fields and verify your email address is correct", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            private boolean allFieldsFilled() {
                // Phone number is not required; the PIN row counts as filled once onActivityResult
                // has set it to four asterisks after a match, and a mismatch empties it again.
                return name.getText().length() >= 1 && email.getText().length() >= 1
                        && securityPin.getText().length() >= 1 && securityQuestion.getText().length() >= 1
                        && securityAnswer.getText().length() >= 1;
            }
        });
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object response) {

        // Parse the json
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse((String) response);

        // A "d" array is the security-question reply: for {"d":[{"Title":"First school?"}]} the
        // picker gets the one entry "First school?" and the form is built.
        if (jsonObject.get("d").isJsonArray()) {
            JsonArray securityQuestions = jsonObject.get("d").getAsJsonArray();
            this.securityQuestions = new String[securityQuestions.size()];
            for (int i = 0; i < securityQuestions.size(); i++) {
                this.securityQuestions[i] = securityQuestions.get(i).getAsJsonObject().get("Title").getAsString();
            }
            continueSignUp();
        } else {
            // Otherwise "d" must be an object with an errorMessage string; an empty message means
            // the account was created, and anything else is shown as an error toast while the form
            // stays open.
            String errorMessage = jsonObject.get("d").getAsJsonObject().get("errorMessage").getAsString();
            if (errorMessage.equals("")) {
                showSuccessDialog();
                Toast.makeText(this, "Thanks for joining! Please check your e-mail inbox to verify your identity",
                        Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("userEmail", userEmail);
                startActivity(i);
                // Closing here keeps the sign-up screen off the back stack once LoginActivity is
                // open.
                finish();
            } else {
                showErrorDialog(errorMessage);
            }
        }

    }

    private void showSuccessDialog() {
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
    }

    private void showErrorDialog(String message) {
        Toast.makeText(this, "Error: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == PIN_ENTRY) {
            if (resultCode == RESULT_OK) {
                // The first PIN is kept, and the result Intent itself is relaunched with a
                // "Re-enter PIN" prompt, carrying its other extras into the second round.
                unverifiedPin = data.getStringExtra("extraPin");
                data.putExtra("pinEntryPrompt", "Re-enter PIN");
                startActivityForResult(data, PIN_VERIFY);
            }
        } else if (requestCode == PIN_VERIFY) {
            if (resultCode == RESULT_OK) {
                String verifiedPin = data.getStringExtra("extraPin");
                // unverifiedPin was set in the PIN_ENTRY branch before this round started; on a
                // match the row shows four asterisks in place of the PIN and switches to the
                // almostblack colour.
                if (unverifiedPin.equals(verifiedPin)) {
                    TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);
                    securityPin.setText("****");
                    securityPin.setTextColor(getResources().getColor(R.color.almostblack));
                } else {
                    Toast.makeText(this, "PINs did not match, please try again", Toast.LENGTH_SHORT).show();
                    // The stored PIN and the PIN row are cleared, so the user has to enter both PINs again.
                    unverifiedPin = null;
                    ((TextView) findViewById(R.id.securityPinTextView)).setText("");
                }
            }
        }
    }

}
