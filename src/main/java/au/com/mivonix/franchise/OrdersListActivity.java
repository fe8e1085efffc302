/*
 * Fills one OrdersListAdapter with either the session's orders from NoQ or the past orders fetched
 * store by store. Each switch also updates the header text. Current orders load at once in
 * onCreate. Past orders load in an AsyncTask and replace the list when it finishes. Tapping a row
 * opens ShowOrderActivity with the row id and the order's store id.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.adapters.OrdersListAdapter;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.util.ArrayList;

/**
 * The member's orders: those placed this session (current) or the earlier ones at the listed
 * stores (past), toggled by the two buttons. A row opens the order.
 */
public class OrdersListActivity extends NoQMenu {

	private NoQ noq;
	private OrdersListAdapter listAdapter;
	private TextView orderTypeHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_list);
		noq = (NoQ) getApplicationContext();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText(R.string.orders);
		orderTypeHeader = (TextView) findViewById(R.id.orderTypeHeader);

		listAdapter = new OrdersListAdapter(this, noq);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(OrdersListActivity.this, ShowOrderActivity.class);
				// The adapter's row id is sent as orderId, narrowed to int, and the item's own
				// store id is sent with it.
				intent.putExtra("orderId", (int) id);
				intent.putExtra("storeId", listAdapter.getItem(position).getStoreId());
				startActivity(intent);
			}
		});

		findViewById(R.id.currentOrdersButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCurrentOrders();
			}
		});
		findViewById(R.id.pastOrdersButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPastOrders();
			}
		});
		showCurrentOrders();
	}

	private void showCurrentOrders() {
		orderTypeHeader.setText(R.string.current);
		// getCurrentOrders builds a new list in the order the orders were placed, so the adapter
		// never holds NoQ's map.
		listAdapter.setOrders(noq.getCurrentOrders());
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Gathers the previous orders of every listed store off the UI thread (one web call each).
	 */
	private void showPastOrders() {
		orderTypeHeader.setText(R.string.past_orders);
		// Copies the list on the UI thread, so the background loop works over a fixed set even if
		// NoQ's store list is replaced meanwhile.
		final ArrayList<AppStore> stores = new ArrayList<AppStore>(noq.getStores());
		new AsyncTask<Void, Void, ArrayList<AppOrder>>() {
			@Override
			protected ArrayList<AppOrder> doInBackground(Void... params) {
				ArrayList<AppOrder> pastOrders = new ArrayList<AppOrder>();
				for (AppStore store : stores) {
					// Each call blocks on its own web request and returns an empty list when
					// signed out or on failure, so that store adds nothing and the loop goes on.
					// Example: stores with 2, 0 and 1 orders give 3 rows, in store order.
					pastOrders.addAll(noq.getPreviousOrders(store.getId()));
				}
				return pastOrders;
			}

			@Override
			protected void onPostExecute(ArrayList<AppOrder> pastOrders) {
				// Runs on the UI thread, where the adapter may be changed and redrawn.
				listAdapter.setOrders(pastOrders);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
