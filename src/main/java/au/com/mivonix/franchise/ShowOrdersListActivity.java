/*
 * Builds an OrdersListAdapter over NoQ, then fills it in a background AsyncTask from
 * getPreviousOrders for the store. A tapped row passes its item id as orderId, with the same
 * storeId, to ShowOrderActivity, which looks the order up again itself.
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

import java.util.ArrayList;

/**
 * Lists the member's previous orders at the "storeId" store; a row opens the order.
 */
public class ShowOrdersListActivity extends NoQMenu {

	private NoQ noq;
	private int storeId;
	private OrdersListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_tab_layout);
		noq = (NoQ) getApplicationContext();
		// A missing extra gives 0, which is used both for the fetch and for the detail screen.
		storeId = getIntent().getIntExtra("storeId", 0);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText(R.string.past_orders);

		listAdapter = new OrdersListAdapter(this, noq);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShowOrdersListActivity.this, ShowOrderActivity.class);
				// The row's long id is cast to int because ShowOrderActivity reads orderId with
				// getIntExtra; an id beyond the int range would wrap.
				intent.putExtra("orderId", (int) id);
				intent.putExtra("storeId", storeId);
				startActivity(intent);
			}
		});

		new AsyncTask<Void, Void, ArrayList<AppOrder>>() {
			@Override
			protected ArrayList<AppOrder> doInBackground(Void... params) {
				return noq.getPreviousOrders(storeId);
			}

			@Override
			protected void onPostExecute(ArrayList<AppOrder> previousOrders) {
				// onPostExecute runs on the UI thread, so the adapter is updated and redrawn here
				// rather than in doInBackground; until then the list is empty.
				listAdapter.setOrders(previousOrders);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
