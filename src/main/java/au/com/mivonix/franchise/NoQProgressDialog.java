/*
 * A styled loading dialog. Its text view shows the drawable given to the constructor above the
 * text and pulses with a fade animation that never stops.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class NoQProgressDialog extends Dialog {
	int drawableId;
	public NoQProgressDialog(final Context context, int drawableId)
	{
		super(context, R.style.NoQProgressDialog);
		this.drawableId = drawableId;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.progress_dialog_loading);
		
		TextView body =(TextView) findViewById(R.id.progress_dialog_textView);
		// Puts the drawable above the text; zero means no drawable on the other three sides.
		body.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		final Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		// Reverse mode with infinite repeats makes it fade in and out, 500 ms each way.
		animation.setRepeatMode(Animation.REVERSE);
	    animation.setRepeatCount(Animation.INFINITE);
	    animation.setDuration(500);
        body.setAnimation(animation);
        
        
	}
}
