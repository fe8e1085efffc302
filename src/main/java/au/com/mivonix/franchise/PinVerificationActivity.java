package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Takes a four digit PIN from the keypad. With "extraSinglePinEntry" it hands the PIN back as
 * "extraPin" on its own intent (so the caller can launch that intent again to confirm); otherwise
 * it checks the PIN against "saved_pin" and on a match sends the order (FinalOrder) with its extras.
 */
public class PinVerificationActivity extends NoQMenu implements View.OnClickListener {
	private static final int[] KEYPAD_BUTTONS = { R.id.button_pin_entry_0, R.id.button_pin_entry_1,
			R.id.button_pin_entry_2, R.id.button_pin_entry_3, R.id.button_pin_entry_4, R.id.button_pin_entry_5,
			R.id.button_pin_entry_6, R.id.button_pin_entry_7, R.id.button_pin_entry_8, R.id.button_pin_entry_9 };
	private EditText[] digits;
	private String pin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pin_entry);

		((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText(getIntent().getStringExtra("pinEntryPrompt"));
		digits = new EditText[] { (EditText) findViewById(R.id.edittext_pin_entry_digit_one),
				(EditText) findViewById(R.id.edittext_pin_entry_digit_two),
				(EditText) findViewById(R.id.edittext_pin_entry_digit_three),
				(EditText) findViewById(R.id.edittext_pin_entry_digit_four) };
		for (int id : KEYPAD_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		String digit = ((Button) v).getText().toString();
		digits[pin.length()].setText(digit);
		pin += digit;
		if (pin.length() == digits.length) {
			onPinEntered();
		}
	}

	private void onPinEntered() {
		if (getIntent().getBooleanExtra("extraSinglePinEntry", false)) {
			setResult(RESULT_OK, getIntent().putExtra("extraPin", pin));
			finish();
		} else if (pin.equals(getIntent().getStringExtra("saved_pin"))) {
			startActivity(new Intent(this, FinalOrder.class).putExtras(getIntent()));
			finish();
		} else {
			Toast.makeText(this, "Incorrect PIN, please try again", Toast.LENGTH_SHORT).show();
			pin = "";
			for (EditText digitBox : digits) {
				digitBox.setText("");
			}
		}
	}
}
