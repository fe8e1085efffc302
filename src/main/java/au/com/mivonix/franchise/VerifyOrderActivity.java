/*
 * Lets the user confirm when a store order should be ready, then passes the order on to the
 * address, card and PIN screens. The store comes from the app's cache, from a temporary store with
 * a matching id, or from a GetStore web request whose result arrives in onBackgroundTaskCompleted.
 * Only after that does showLayout fill the screen and compute recTime: the cart's longest item
 * prep time plus the store's extra time, fitted into the store's ordering hours. Tapping the
 * recommended time, or picking a time in WheelDatePicker, runs the address step when delivery is
 * set and then verifyCreditCard. verifyCreditCard opens PinVerificationActivity when the stored
 * card passes its check and UpdateCreditCard otherwise, and onActivityResult chains the results of
 * those screens.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOperationTime;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyOrderActivity extends NoQMenu 
{
	/*****************************************************************************
	 * Constants
	 *****************************************************************************/
	private static final String TAG = "VerifyOrderActivity";

	/**
	 * Request codes: GET_STORE tags the background store fetch and is matched in
	 * onBackgroundTaskCompleted; the date picker, card and address codes are matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_GET_STORE = 10;
	private static final int REQUEST_CODE_DATE_PICKER = 30;
	final static int DATESELECTOR = 101;
	final static int TIMESELECTOR = 102;
	final static int SUGGESTED_DAYS = 3;
	final static int CREDIT_CARD_VERIFICATION = 201;
	final static int ADDRESS_VERIFICATION = 202;
	
	/*****************************************************************************
	 * Members
	 *****************************************************************************/
	private int storeId;
	private NoQ noq;
	private AppStore currentStore;
	/**
	 * Order-ready time chosen so far. It is set in showLayout, replaced by the picker's result,
	 * and sent on in milliseconds as the OrderDate extra, so it must be set before any verify step
	 * runs.
	 */
	private Calendar recTime;
	/**
	 * When true, the address step runs before the card check and updateCart adds the store's
	 * delivery charge.
	 */
	boolean delivery = false;
	/**
	 * In minutes: the longest cart item prep time plus the store's extra prep time.
	 */
	private int totalOrderPrepTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifyorder);
		
		// A missing extra yields 0, which is then looked up like any other id.
		storeId = getIntent().getIntExtra("storeId", 0);
		noq = (NoQ) getApplicationContext();
		
		Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						finish();
					}
		});
		
		TextView pageTitle = (TextView)findViewById(R.id.viewDescription);
		pageTitle.setText("Order Time");
		
		currentStore = noq.getStoreById(storeId);
		if (currentStore == null)
		{
			Log.i(TAG, "Store is null");
			// The screen stays unfilled until a store is found; showLayout then runs either at
			// once or from the background-task callback.
			checkIfStoreAvailable();
		}
		else
			showLayout();
		
	}
	private void checkIfStoreAvailable()
	{
		
		// A temporary store is reused only when its id matches; otherwise the store is fetched
		// from the web service.
		if (noq.getTempStore() != null && noq.getTempStore().getId() == storeId)
		{
			currentStore = noq.getTempStore();
			showLayout();
		}
		else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// The id is sent wrapped in double quotes, so store 42 is sent as "42" with the quote
			// marks included.
			params.add(new BasicNameValuePair("storeId", '"' + String.valueOf(storeId) + '"'));
			AsyncJsonGetTask task = new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE);
			// Runs in the background; the AppStore result comes back through
			// onBackgroundTaskCompleted under REQUEST_CODE_GET_STORE.
			task.execute("GetStore", params, AppStore.class);	
		}

	}
	/**
	 * Needs currentStore to be set. It fills the store details, computes recTime and wires the two
	 * time choices, both of which lead into the verify chain.
	 */
	private void showLayout()
	{
		updateCart();
		
		//NoQImageLoader
		ImageView ic_store = (ImageView) findViewById(R.id.ic_store);
		
		noq.getImageLoader().DisplayImage(currentStore.getLogoDetailsUrl(), VerifyOrderActivity.this, ic_store);
		
		TextView storeName = (TextView) findViewById(R.id.storeName);
		storeName.setText(currentStore.getName());
		TextView storeAddress = (TextView) findViewById(R.id.storeDetails);
		storeAddress.setText(currentStore.getAddress());
		
		TextView recommendedTime = (TextView) findViewById(R.id.recommendedTime);
		TextView suggestOtherTime = (TextView) findViewById(R.id.selectTime);
		
		Log.i(TAG, "Max prep time: " + getMaxTime(noq.getCart(storeId)) + ", Extra prep time: " + currentStore.getExtraPrepareTime() + ", Delivery Time: " + currentStore.getDeliveryTime());
		 
		// Example: cart items of 5 and 12 minutes with 3 extra minutes give 15, because only the
		// longest item counts, not the sum.
		totalOrderPrepTime = (getMaxTime(noq.getCart(storeId)) + currentStore.getExtraPrepareTime());
		recTime = getRecommendedTime(totalOrderPrepTime);
		
		recommendedTime.setText(formattedRecommendedDate(recTime));
		
		recommendedTime.setOnClickListener(
				new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{						
						if (delivery)
						{
							verifyDeliveryAddress();
						} 
						else 
						{
							verifyCreditCard(null, false);
						}							
					}
		});
		
		suggestOtherTime.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(VerifyOrderActivity.this, WheelDatePicker.class);
				intent.putExtra("storeId", storeId);
				// The picker receives the current recommendation in milliseconds and starts its
				// first day from that moment.
				intent.putExtra("recommendedTime", recTime.getTime().getTime());
				
				startActivityForResult(intent, REQUEST_CODE_DATE_PICKER);
				
			}

		});
		
		
	}
	/**
	 * Compares the day with today's. Same day gives "Today at 3:15 PM", the next day "Tomorrow
	 * at 3:15 PM", and any other day a weekday and day-month label before "at".
	 */
	private CharSequence formattedRecommendedDate(Calendar cal)
	{
		
		String todStr = "";
		Calendar now = Calendar.getInstance();
		// A day of the next year counts on from this year's last day, so 1 January follows 31 December.
		int day = cal.get(Calendar.DAY_OF_YEAR)
				+ (cal.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * now.getActualMaximum(Calendar.DAY_OF_YEAR);
		
		int today = now.get(Calendar.DAY_OF_YEAR);

		if(day == today)
			todStr = "Today ";
		else if(day == today +1)
			todStr = "Tomorrow ";
		else
		{
			// The trailing space keeps the date label apart from the "at" time that follows it.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("E ',' dd-MMM ");
			todStr = dateFormatter.format(cal.getTime());
		}
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("'at' h:mm a");
		
		
		return todStr + dateFormatter.format(cal.getTime());
	}
	
	protected void verifyDeliveryAddress() 
	{
		Intent intent = new Intent(VerifyOrderActivity.this, VerifyAddress.class);
		intent.putExtra("storeId", storeId);
		startActivityForResult(intent, ADDRESS_VERIFICATION);
	}

	private void verifyCreditCard(String deliveryAddress, boolean saveAddress) 
	{
		// A fresh id is made on each attempt, and both branches pass it on as uUID.
		String uUID = UUID.randomUUID().toString();

		Calendar ccExpiry = Calendar.getInstance();
		
		AppMember user = noq.getAuthenticateUserResponse().getMember();
		// A missing expiry month, or one shorter than two characters, leaves ccExpiry at the
		// current moment.
		if((user.getCCExpiryMonth() != null) && (user.getCCExpiryMonth().length() > 1))
		{
			// Day 1 is set first so that changing the month can't roll over from a day the new
			// month lacks.
			ccExpiry.set(Calendar.DAY_OF_MONTH, 1);
			ccExpiry.set(Calendar.MONTH, Integer.parseInt(user.getCCExpiryMonth()));
			ccExpiry.set(Calendar.YEAR, Integer.parseInt(user.getCCExpiryYear()));
	
		}
		
		// The card passes if it expires no earlier than the order time and a card number is
		// stored. With no usable expiry, ccExpiry is now, so only an order time that is not later
		// than now passes.
		if(!ccExpiry.before(recTime) && (user.getCCNumber() != null))
		{
			Log.d(TAG,"Credit card seems valid");
			// The activity's own intent is reused, so its existing extras travel on together with
			// the ones added here.
			Intent intent = getIntent();
			intent.setClass(VerifyOrderActivity.this, PinVerificationActivity.class);
			intent.putExtra("pinEntryPrompt", "Enter PIN to send order to store");
			intent.putExtra("uUID", uUID);
			intent.putExtra("OrderDate", recTime.getTimeInMillis());
			intent.putExtra("storeId", storeId);
			intent.putExtra("delivery", delivery);
			intent.putExtra("saved_pin", noq.getAuthenticateUserResponse().getMember().getPin());
			
			if(delivery)
			{
				intent.putExtra("deliveryAddress", deliveryAddress);
				intent.putExtra("saveAddress", saveAddress);
			}
			startActivity(intent);
		}
		else
		{
			
			Log.d(TAG,"Credit card could not be verified");
			// Opened for a result; on success, onActivityResult sends the returned intent on to
			// PIN entry.
			Intent intent = new Intent(VerifyOrderActivity.this, UpdateCreditCard.class);
			
			intent.putExtra("memberGUID", user.getUserGuid());
			intent.putExtra("uUID", uUID);
			intent.putExtra("OrderDate", recTime.getTimeInMillis());
			intent.putExtra("storeId", storeId);
			intent.putExtra("delivery", delivery);
			intent.putExtra("saved_pin", noq.getAuthenticateUserResponse().getMember().getPin());
			
			if(delivery)
			{
				intent.putExtra("deliveryAddress", deliveryAddress);
				intent.putExtra("saveAddress", saveAddress);
			}
			startActivityForResult(intent, CREDIT_CARD_VERIFICATION);
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		switch(requestCode)
		{
		case REQUEST_CODE_DATE_PICKER:
			if (resultCode == RESULT_OK)
			{
				// WheelDatePicker returns the chosen time in the same extra it was given.
				Date selectedDate = new Date(intent.getLongExtra("recommendedTime", -1L));
				recTime.setTime(selectedDate);
				
				Log.d(TAG, "Selected date: " + recTime.getTime().toLocaleString());
	
				if (delivery)
					verifyDeliveryAddress();
				else
					verifyCreditCard(null, false);
			}
			break;
		case CREDIT_CARD_VERIFICATION:
			if (resultCode == RESULT_OK)
			{
				if (intent != null)
				{
					// The returned data intent is retargeted, so whatever extras UpdateCreditCard
					// set in it reach PinVerificationActivity.
					intent.setClass(VerifyOrderActivity.this, PinVerificationActivity.class);
					intent.putExtra("pinEntryPrompt", "Enter PIN to send order to store");
					startActivity(intent);
				}
			}
			else
				Toast.makeText(this, "Credit card verification failed", Toast.LENGTH_SHORT).show();
			break;
		case ADDRESS_VERIFICATION:
			if (resultCode == RESULT_OK)
			{
				if (intent != null)
				{
					Log.d(TAG, "Received address from VerifyAddress activity");
					String deliveryAddress = intent.getStringExtra("deliveryAddress");
					// A missing flag counts as not saving the address.
					boolean saveAddress = intent.getBooleanExtra("saveAddress", false); 
					verifyCreditCard(deliveryAddress, saveAddress);
				}
			}
			else
			{
				Toast.makeText(this, "Delivery is not possible, consider selecting pickup option", Toast.LENGTH_SHORT).show();
				// The intent is taken before finish, so the same screen with the same extras is
				// started again.
				Intent activityIntent = getIntent();

				finish();
				
				startActivity(activityIntent);
				
			}
			break;
		default:
			break;			
		}
	}
	
	/**
	 * Returns the earliest time the order can be ready inside ordering hours, given the prep
	 * minutes. Hours are HHMM numbers. The result is the ready moment, the ordering start plus
	 * prep, or the next operating day's start plus prep.
	 */
	private Calendar getRecommendedTime(int totalOrderPrepTime) 
	{
		Calendar recTime = Calendar.getInstance();
		Log.i(TAG, "Order prep time is: " + totalOrderPrepTime);
		// Earliest ready moment: now plus the prep minutes.
		recTime.add(Calendar.MINUTE, totalOrderPrepTime);
		Log.i(TAG, "Minimum order availability time: " + recTime.getTime().toLocaleString());
		
		AppOpeningDay operationTimes;
		AppOperationTime orderingHours;
		int extraDays = 0;
		
		operationTimes = Util.getOperatingTimesForDay(currentStore, recTime);
		if (operationTimes == null)
		{
			
			Log.d(TAG, "Store is not open today, checking next working day");
			// Steps forward one day at a time until the store has operating times, counting the
			// days skipped.
			do 
			{
				recTime.add(Calendar.DAY_OF_MONTH, 1);
				extraDays++;
				
				operationTimes = Util.getOperatingTimesForDay(currentStore, recTime);
			} 
			while(operationTimes == null); 
		}
		
		// recTime goes back to the original ready moment; only the opening and closing times below
		// are shifted by extraDays.
		recTime.add(Calendar.DAY_OF_MONTH, -extraDays);
		orderingHours = operationTimes.getOrder();
		
		Calendar storeOpeningHours = Calendar.getInstance();
		// Hours are stored as HHMM numbers, so 930 gives 9 hours and 30 minutes.
		storeOpeningHours.set(Calendar.HOUR_OF_DAY, orderingHours.getStart()/100);
		storeOpeningHours.set(Calendar.MINUTE, orderingHours.getStart()%100 );
		storeOpeningHours.set(Calendar.SECOND, 0);
		storeOpeningHours.add(Calendar.DAY_OF_MONTH, extraDays);
		// Opening here means the first moment an order placed at the ordering start could be
		// ready.
		storeOpeningHours.add(Calendar.MINUTE, totalOrderPrepTime);

		Calendar storeClosingHours = Calendar.getInstance();
		storeClosingHours.set(Calendar.HOUR_OF_DAY, orderingHours.getEnd()/100);
		storeClosingHours.set(Calendar.MINUTE, orderingHours.getEnd()%100 );
		storeClosingHours.set(Calendar.SECOND, 0);
		storeClosingHours.add(Calendar.DAY_OF_MONTH, extraDays);
		
		// If closing falls before the shifted opening, it moves to the next day. For example,
		// start 2130, end 2200 and 45 prep minutes give an opening of 22:15, so closing becomes
		// 22:00 the following day.
		if(storeClosingHours.before(storeOpeningHours))
			storeClosingHours.add(Calendar.DAY_OF_YEAR, 1);
		
		Log.i(TAG, "Store Availability hours are; " +
				"Open: " + storeOpeningHours.getTime().toLocaleString() + 
				" , Close: " + storeClosingHours.getTime().toLocaleString());
		
		// A ready time before the adjusted opening returns that opening, which may be extraDays
		// ahead.
		if(!recTime.before(storeOpeningHours))
		{
			// Example: now 10:00, 20 prep minutes, ordering hours 900 to 2100. recTime 10:20 lies
			// between 9:20 and 21:00, so 10:20 is returned.
			if(recTime.after(storeOpeningHours) && recTime.before(storeClosingHours))
			{
				storeOpeningHours = recTime; // This triggers if the current time is within store working hours of today
			}
			else
			{
				// Reached when the ready time equals the opening or is at or past closing. With
				// the hours above at 20:50, 21:10 is past 21:00, so the search restarts from now
				// and skips at least one day, giving 9:20 on the next day with operating times.
				recTime = Calendar.getInstance(); // This triggers if the earliest ready time is not before the ordering hours close
				do
				{
					recTime.add(Calendar.DAY_OF_MONTH, 1);
					operationTimes = Util.getOperatingTimesForDay(currentStore, recTime);
				}
				while(operationTimes == null); // This gets the orders opening time for the next working day

				orderingHours = operationTimes.getOrder();
				
				// The clone keeps the current seconds, which are not reset here.
				storeOpeningHours = (Calendar) recTime.clone();
				storeOpeningHours.set(Calendar.HOUR_OF_DAY, orderingHours.getStart()/100);
				storeOpeningHours.set(Calendar.MINUTE, orderingHours.getStart()%100 );
				storeOpeningHours.add(Calendar.MINUTE, totalOrderPrepTime);
				
				Log.i(TAG, "Store opening hours for tomorrow are; " +	"Open: " + storeOpeningHours.getTime().toLocaleString());
		
			}			
		}
		
		return storeOpeningHours;
	}
	
	/**
	 * Returns the longest single average prepare time; a null or empty cart gives 0.
	 */
	private int getMaxTime(ArrayList<AppProduct> cart) 
	{
		int maxTime = 0;
		if(cart != null)
		{
			for(AppProduct currentProduct: cart)
			{
				if(currentProduct.getAveragePrepareTime() > maxTime)
				{
					maxTime = currentProduct.getAveragePrepareTime(); 	
				}
			}		
		}
		return maxTime;
	}
	private void updateCart() 
	{
		TextView totalPrice = (TextView) findViewById(R.id.orderTotalTextView);
		
		double totalItemsPrice = noq.getCartTotal(this.storeId);
		
		// The delivery charge is added on top of the cart total only for delivery orders.
		if (delivery)
			totalItemsPrice += currentStore.getDeliveryCharge();
		
		totalPrice.setText(Util.formatCurrency((float)totalItemsPrice));

	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) 
	{
		switch (requestCode)
		{
			// Only the store fetch is handled here; the response becomes the current store and the
			// screen is filled.
			case REQUEST_CODE_GET_STORE:
				currentStore = (AppStore)responseObject;
				showLayout();
				break;
				default:
				break;				
		}
	}

}
