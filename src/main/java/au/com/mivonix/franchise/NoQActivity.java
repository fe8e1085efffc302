/*
 * The home screen. Each resume reuses the shared NoQ application object and asks it for stores
 * when it holds none. It also sets up the sign-in button and, if the user is signed out but chose
 * to stay signed in, starts a background AuthenticateUser request with the saved email and pin.
 * onBackgroundTaskCompleted sorts callbacks by request code: an authentication response signs the
 * user in and relabels the button, and any other code is read as a store search result. The click
 * handlers open store, rewards or login screens depending on how many stores are loaded and
 * whether the user is signed in.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoQActivity extends NoQMenu {
	/**
	 * Shared application object; assigned on the first onResume and read by every handler
	 * afterwards.
	 */
	private NoQ noq;
	private static final String TAG = "NoQActivity";
	/**
	 * Tags the auto sign-in request so onBackgroundTaskCompleted can tell it apart from every
	 * other callback.
	 */
	private static final int REQUEST_CODE_AUTHENTICATE_USER = 112;
	

	
	/**
	 * called first time you create activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(noq == null){
			noq = (NoQ) this.getApplication();	
		}

		// Only fetches when the list is null or empty, so a loaded list is not requested again on
		// each resume.
		if(noq.getStores() == null || noq.getStores().size() == 0){
			noq.getStores(this);
		}
		
		// The sign-in button is either an image or a text button, depending on the flavour
		View button = findViewById(R.id.btn_signin);
		// The same boolean resource picks the cast again at the relabelling below and in
		// onBackgroundTaskCompleted; it must match the view type of btn_signin in the layout, or
		// the cast throws ClassCastException.
		if(getResources().getBoolean(R.bool.imageview_for_signin_button)){
			final ImageView signInButton = (ImageView) button;
			signInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// A signed-in click signs out and resets the image at once; a signed-out click
					// opens LoginActivity, and the button is redrawn by the next onResume when
					// this activity comes back.
					if (noq.isLoggedIn())
					{
						noq.signOut();
						signInButton.setImageResource(R.drawable.btn_signin);
					} else 
					{
						final Intent intent = new Intent(
								NoQActivity.this,
								LoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});	
		}else{
			final Button signInButton = (Button) button;
			signInButton.setTypeface(Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc"));
			signInButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					if (noq.isLoggedIn())
					{
						noq.signOut();
						signInButton.setText("Sign In");
					} else 
					{
						final Intent intent = new Intent(
								NoQActivity.this,
								LoginActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});	
		}



		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		
		// Runs on each resume while signed out with keep_signed_in true, so returning to this
		// screen before the previous request answers starts another one.
		if(!noq.isLoggedIn() && prefs.getBoolean("keep_signed_in", false))
		{
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Both values are sent wrapped in literal double quotes; a missing preference becomes
			// the text null inside the quotes, since concatenating a null String yields "null".
			params.add(new BasicNameValuePair("email", "\""+prefs.getString("keep_signedin_user", null)+"\""));
			params.add(new BasicNameValuePair("userPin", "\""+prefs.getString("keep_signedin_pin", null)+"\""));

			// Signs in off the UI thread; onBackgroundTaskCompleted takes the answer.
			new AsyncJsonGetTask(this, REQUEST_CODE_AUTHENTICATE_USER).execute(
					"AuthenticateUser", 
					params, 
					AuthenticateUserResponse.class);
		}
		// Shows the login state at this moment; an auto sign-in started above finishes later and
		// relabels the button in onBackgroundTaskCompleted.
		if(getResources().getBoolean(R.bool.imageview_for_signin_button)){
			final ImageView signInButton = (ImageView) button;
			if (noq.isLoggedIn()){
				signInButton.setImageResource(R.drawable.btn_signout);
			}else{
				signInButton.setImageResource(R.drawable.btn_signin);
			}
	
		}else{
			final Button signInButton = (Button) button;
			if (noq.isLoggedIn()){
				signInButton.setText("Sign Out");
			} else{
				signInButton.setText("Sign In");
			}
	
		}
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject){
		if(requestCode == REQUEST_CODE_AUTHENTICATE_USER){
			// A response without a member leaves the user signed out and the button unchanged;
			// otherwise the stored pin is set on the member before the response is handed to the
			// application object.
			if(((AuthenticateUserResponse) anyobject).getMember() != null){
				((AuthenticateUserResponse) anyobject).getMember().setPin(
						PreferenceManager.getDefaultSharedPreferences(this).getString("keep_signedin_pin", null));
				noq.setAuthenticateUserResponse((AuthenticateUserResponse) anyobject);	
				noq.signIn();
				if(getResources().getBoolean(R.bool.imageview_for_signin_button)){
					((ImageView) findViewById(R.id.btn_signin)).setImageResource(R.drawable.btn_signout);
				}else{
					((Button) findViewById(R.id.btn_signin)).setText("Sign Out");
				}
			}
		}else{
			// Every request code other than authentication is cast to AppStoreResult; the stored
			// list is replaced only when at least one online store came back, otherwise the old
			// list stays and a toast is shown.
			AppStoreResult result = (AppStoreResult) anyobject;
			if(result.getTotalOnlineStores()>0){
				ArrayList<AppStore> stores = new ArrayList<AppStore>(Arrays.asList(result.getStores()));
				noq.setStores(stores);
			}else{
			    Toast.makeText(this, "No stores found. Please revise your search radius and result preferences in 'Settings'", Toast.LENGTH_LONG).show();
			}
		}
	}

	
	/**
	 * Login results are not read here; onResume redraws the button after LoginActivity closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

	}
	
	
		/**
		 * Exactly one store opens that store's product categories directly with its id; zero or
		 * several stores open the store tabs instead, where the user picks one.
		 */
		public void onOrderClicked(View view) {
			noq = (NoQ) getApplication();
			
			if (noq.getStores().size() == 1)
			{
				ArrayList<AppStore> stores = noq.getStores();
				int theStoreID = stores.get(0).getId();
	            Intent intent = new Intent(this, StoreProductCategoriesActivity.class);
	            intent.putExtra(EXTRA_STORE_ID, theStoreID);
	            // A specials count passed to this activity is forwarded along with the category
	            // name "Specials".
	            if(getIntent().hasExtra(EXTRA_SPECIALS_NUM)){
	    			intent.putExtra(EXTRA_SPECIALS_NUM, getIntent().getIntExtra(EXTRA_SPECIALS_NUM, 0)); 
	    			intent.putExtra(EXTRA_CATEGORY_NAME, "Specials");
	    		}else if (intent.getStringExtra(EXTRA_CATEGORY_NAME) !=null && intent.getStringExtra(EXTRA_CATEGORY_NAME).equals("Catering")){
	    			
	    		}else if(intent.getBooleanExtra(EXTRA_REWARDS_WORKFLOW, false)){
	    			
	    		}
	            startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, StoresTabActivity.class);
				startActivity(intent);
			}
		} 

		/**
		 * Signed-out users are sent to login first; signed-in users with one store go straight to
		 * its rewards, otherwise to the store tabs flagged for the rewards workflow.
		 */
		public void onCouponsClicked(View view) {
			if (noq.isLoggedIn())
			{
				noq = (NoQ) getApplication();
				
				if (noq.getStores().size() == 1)
				{
					ArrayList<AppStore> stores = noq.getStores();
					int theStoreID = stores.get(0).getId();
		            Intent intent = new Intent(this, RewardsActivity.class);
		            intent.putExtra(EXTRA_STORE_ID, theStoreID);
		            startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(this, StoresTabActivity.class);
					intent.putExtra(EXTRA_REWARDS_WORKFLOW, true);
					startActivity(intent);
				}
			}
			else
			{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, 0);
			}
		}

		/**
		 * Opens the loyalty card without checking login state.
		 */
		public void onLoyaltyClicked(View view)
		{
			Intent intent = new Intent(this, LoyaltyCardActivity.class);
			startActivity(intent);
		} 

		 
		
}
