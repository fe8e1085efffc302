/*
 * Looks the order up by id, first synchronously in NoQ's current orders. If none matches, it loads
 * the store's previous orders in a background AsyncTask and searches those. A matched order goes
 * to showOrder, which fills the header views and adds one inflated table row per item.
 * readableDate reformats the due date and falls back to the raw text.
 */
package au.com.mivonix.franchise;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows the order given by the "orderId" extra: one placed this session, else one of the previous
 * orders at the "storeId" store. Shows the store, the customer, the date due, the date placed, one row
 * per item with its price and the total.
 */
public class ShowOrderActivity extends NoQMenu {

	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_view);
		noq = (NoQ) getApplicationContext();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText(R.string.my_order);

		// A missing extra gives 0, which then matches only an order whose id is 0.
		final int orderId = getIntent().getIntExtra("orderId", 0);
		for (AppOrder order : noq.getCurrentOrders()) {
			if (order.getId() == orderId) {
				showOrder(order);
				// Returning here keeps the background fetch from starting for an order that is
				// already shown.
				return;
			}
		}

		final int storeId = getIntent().getIntExtra("storeId", 0);
		new AsyncTask<Void, Void, ArrayList<AppOrder>>() {
			@Override
			protected ArrayList<AppOrder> doInBackground(Void... params) {
				// getPreviousOrders runs in doInBackground; the views are touched only in
				// onPostExecute, which runs on the UI thread.
				return noq.getPreviousOrders(storeId);
			}

			@Override
			protected void onPostExecute(ArrayList<AppOrder> previousOrders) {
				// If no previous order has the id, showOrder is never called and the views keep
				// their layout text.
				for (AppOrder order : previousOrders) {
					if (order.getId() == orderId) {
						showOrder(order);
					}
				}
			}
		}.execute();
	}

	private void showOrder(AppOrder order) {
		AppStore store = noq.getStoreById(order.getStoreId());
		// A store that NoQ doesn't know falls back to the temporary store, the same fallback
		// SingleStoreMapActivity uses.
		if (store == null) {
			store = noq.getTempStore();
		}
		noq.getImageLoader().DisplayImage(store.getLogoDetailsUrl(), this, (ImageView) findViewById(R.id.ic_store));
		((TextView) findViewById(R.id.storeName)).setText(store.getName());
		((TextView) findViewById(R.id.storeDetails)).setText(store.getAddress());
		((TextView) findViewById(R.id.orderCustomerTextView)).setText(order.getCustomerName());
		((TextView) findViewById(R.id.orderDetailsTextView)).setText("Due: " + readableDate(order.getDateDue()));
		((TextView) findViewById(R.id.orderDatePlacedTextView)).setText(
				getString(R.string.order_placement_date) + " " + order.getDateOrdered());
		((TextView) findViewById(R.id.orderItemsTextView)).setText(R.string.ordered_items);

		TableLayout table = (TableLayout) findViewById(R.id.tableLayout1);
		// Rows are appended after whatever the table already holds.
		for (AppOrderItem item : order.getItems()) {
			View row = getLayoutInflater().inflate(R.layout.table_row_order_view, table, false);
			((TextView) row.findViewById(R.id.itemDescriptionTextView)).setText(item.getItemName());
			((TextView) row.findViewById(R.id.itemPriceTextView)).setText(Util.formatCurrency(item.getItemPrice()));
			table.addView(row);
		}
		((TextView) findViewById(R.id.orderTotalTextView)).setText(Util.formatCurrency(order.getAmount()));
	}

	/** A date as FinalOrder writes it, shown as e.g. "Wed, 16-Dec at 2:30 PM"; as given when it reads otherwise. */
	private static String readableDate(String date) {
		try {
			// The input pattern ends in Z, a numeric offset such as +1000. The output uses the
			// device's default locale and time zone, so the hour shown is converted to local time.
			return new SimpleDateFormat("E, dd-MMM 'at' h:mm a").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date));
		} catch (ParseException e) {
			// Text in any other form, such as fractional seconds before the offset, fails to parse
			// and is shown unchanged.
			return date;
		}
	}
}
