/*
 * Shows one store's logo, address block and a Sunday-to-Saturday opening-hours table, with buttons
 * to go back, open the store's map screen or dial its phone. The store comes from the
 * application's store list, else from the store last fetched by GetStore, else from a GetStore
 * request whose answer arrives in onBackgroundTaskCompleted. showLayout needs a loaded store, so
 * it runs only after one of those three paths has set the store field.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreHoursActivity extends NoQMenu {
	/**
	 * Lets onBackgroundTaskCompleted recognise the reply to the GetStore request sent by
	 * checkIfStoreAvailable.
	 */
	private static final int REQUEST_CODE_GET_STORE = 22;
	
	ImageLoader imageLoader;
	private NoQ noq;
	private AppStore store;
	private int storeId;
	/**
	 * The array index is compared with the day number each opening-hours entry carries, so 0 is
	 * Sunday and 6 is Saturday.
	 */
	private static final String[] days = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_store_hours);

		noq = (NoQ) this.getApplicationContext();
		imageLoader = noq.getImageLoader();
		
		Intent intent = getIntent();
		// A missing extra gives storeId 0, which is then looked up like any other id.
		storeId = intent.getIntExtra("storeId", 0);
		store = noq.getStoreById(storeId);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		TextView storeHoursBanner = (TextView) findViewById(R.id.viewDescription);
		storeHoursBanner.setText("Store Hours");

		TextView mapButton = (TextView) findViewById(R.id.btn_map);
		mapButton.setTypeface(Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc"));
		mapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View mView) {
				// Nothing to show until the store has loaded.
				if (store == null) return;
				Intent intent = new Intent(StoreHoursActivity.this,
						SingleStoreMapActivity.class);
				intent.putExtra("storeId", store.getId());
				startActivity(intent);
			}
		});

		TextView callButton = (TextView) findViewById(R.id.btn_call);
		callButton.setTypeface(Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc"));
		callButton.setOnClickListener(new OnClickListener() {
			public void onClick(View mView) {
				// The listeners are attached before the store may have loaded, so a tap during the
				// GetStore request does nothing.
				if (store == null) return;
				String called_number = store.getContactPhone();
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL only fills in the number in the dialer; the user still has to place
				// the call.
				callIntent.setData(Uri.parse("tel:" + called_number));
				startActivity(callIntent);
			}
		});
		// With no store in the application's list, the screen is built later or from the temp
		// store; otherwise it is built straight away.
		store = noq.getStoreById(storeId);
		if(store==null)
		{
			checkIfStoreAvailable();
		}
		else 
		{
			showLayout();
		}
		
	}

	/**
	 * Reuses the store last fetched by GetStore if it is this store. Otherwise it requests the store,
	 * and showLayout runs later from onBackgroundTaskCompleted.
	 */
	private void checkIfStoreAvailable() 
	{
		if(noq.getTempStore()!=null && noq.getTempStore().getId() == storeId)
		{
			store = noq.getTempStore();
			showLayout();
		}
		else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id is sent wrapped in double quotes, so storeId 5 goes out as "5" with the quote
			// characters included.
			params.add(new BasicNameValuePair("storeId","\"" + storeId + "\""));
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute("GetStore", params,AppStore.class) ;
		}
	}

	private void showLayout() 
	{
		ImageView imgLogo = (ImageView) findViewById(R.id.ic_store);
		imageLoader.DisplayImage(store.getLogoDetailsUrl(), this, imgLogo);

		TextView txtStoreName = (TextView) findViewById(R.id.storeName);
		txtStoreName.setTypeface(Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc"));
		txtStoreName.setText(store.getName());

		TextView txtStoreDetails = (TextView) findViewById(R.id.storeDetails);
		txtStoreDetails.setTypeface(Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc"));
		txtStoreDetails.setText(store.getAddress() + "\n" + store.getSuburb()
				+ " " + store.getState() + " " + store.getPostcode() + "\n"
				+ store.getContactPhone());

		View pointer = findViewById(R.id.storebanner_pointer);
		pointer.setVisibility(View.INVISIBLE);

		//SetTable
		AppOpeningDay[] operationTimes = store.getOperationTimes();
		TableLayout table = (TableLayout) findViewById(R.id.tablelayout_store_hours);
		LayoutInflater inflater = getLayoutInflater();
		
		// Walks the opening-times array in step with the seven rows and advances only when an
		// entry is used, so entries must be sorted by day ascending with at most one per day.
		int operationTimeIndex = 0;
		for (int j = 0; j < 7; j++)
		{
			TableRow rowView = (TableRow) inflater.inflate(R.layout.table_row_store_hours, table, false);
			TextView dayOfWeek = (TextView) rowView.findViewById(R.id.textview_day_of_week);
			TextView openingHours = (TextView) rowView.findViewById(R.id.textview_opening_hours);
			dayOfWeek.setText(days[j]);
			
			//we may miss some days on api's end. 
			AppOpeningDay operationTimeForDay = null;
			// Example: entries for days 1 and 3 give Sunday Closed, Monday entry 0, Tuesday Closed
			// while entry 1 waits, Wednesday entry 1, then Closed for the rest once the index
			// passes the array end.
			if(operationTimeIndex < operationTimes.length)
				operationTimeForDay = operationTimes[operationTimeIndex];

			//the next operation time only belongs to this row if its day of week matches
			if (operationTimeForDay!= null && operationTimeForDay.getDay() == j) {
				openingHours.setText(formatTime(operationTimeForDay.getOpen().getStart()) + " - "
								+ formatTime(operationTimeForDay.getOpen().getEnd()));
				operationTimeIndex++;
			} else {
				// no opening time then closed this day
				openingHours.setText("Closed");
			}
			// Rows are appended after the table's existing children, so every call of showLayout
			// adds seven more rows.
			table.addView(rowView);
		}
	}

	/**
	 * Turns an HHMM integer into 12-hour text: 1730 splits into hour 17 and minute 30, is pm, and
	 * hour 17 % 12 gives "5:30 pm"; 0 gives "12:00 am" and 1205 gives "12:05 pm" because an hour
	 * of 0 is shown as 12.
	 */
	private String formatTime(int time) {
		int onlineHour = time / 100;
		int onlineMin = time % 100;
		String ampm;
		if (onlineHour >= 12) {
			ampm = " pm";
			onlineHour = onlineHour % 12;
		} else {
			ampm = " am";
		}
		if (onlineHour == 0) {
			onlineHour = 12;
		}
		// The %02d format pads minutes, so 905 prints as "9:05 am" rather than "9:5 am".
		String timing = onlineHour + ":" + String.format("%02d", onlineMin)
				+ ampm;
		return timing;
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch (requestCode) {
		case REQUEST_CODE_GET_STORE:
			// Storing the reply as the temp store lets a later checkIfStoreAvailable for the same
			// id, here or in the categories screen, skip the request.
			store = (AppStore) responseObject;
			((NoQ) this.getApplicationContext()).setTempStore(store);
			showLayout();
			break;
		}
	}
}
