/*
 * Shows the cart for one store and lets the user place the order or edit it. onCreate reads
 * storeId from the intent and looks the store up on the NoQ application object. If that fails it
 * tries NoQ's temporary store, and after that an asynchronous GetStore request whose reply arrives
 * in onBackgroundTaskCompleted. Every path that finds a store ends in showLayout, which fills in
 * the totals and binds SingleCategoryAdapter to the cart list. Place order goes to verification
 * when logged in, otherwise to login for a result, and a successful result clicks it again. The
 * row context menu removes one item or the whole cart.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderActivity extends NoQMenu {
	private static final String TAG = "OrderActivity";

	private SingleCategoryAdapter listAdapter;
	private int storeId;
	private NoQ noq;
	private Bundle bundle;
	private AppStore store;
	private boolean selectingSize = false;
	/**
	 * Tags the GetStore task so that its reply is routed to the matching branch in
	 * onBackgroundTaskCompleted.
	 */
	private static final int REQUEST_CODE_GET_STORE = 10;
	private ImageLoader imageLoader;
	Typeface generalFont;
	public void onCreate(Bundle savedInstanceState) {
		// Loaded before anything else because the adapter applies this font to every row it
		// inflates.
		generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		
		noq = (NoQ) getApplicationContext();
		imageLoader = noq.getImageLoader();
		

		Log.i(TAG, "Created Order Activity");
		

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView myDescription = (TextView) findViewById(R.id.viewDescription);
		myDescription.setText("Order");

		// Get storeId of store that was passed to this activity
		if (getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();
			// With no extras, storeId stays at 0 and all the lookups below use 0.
			storeId = bundle.getInt("storeId");
		}
		
		store = noq.getStoreById(storeId);
		
		
		// onCreate keeps running after onBackPressed returns, so the store lookup and layout below
		// still take place.
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
			// if cart is empty head back to previous page

			Toast.makeText(this, "No items in cart", Toast.LENGTH_LONG).show();
			onBackPressed();
		}
			
		if (store == null) {
			Log.i(TAG, "Store is null");
			checkIfStoreAvailable();
		} else {
			
			showLayout();
		}
	}

	/**
	 * Resolves the store in two steps: the temporary store, if its id matches, is used at once;
	 * otherwise the store is requested from the backend and the layout waits for the callback.
	 */
	private void checkIfStoreAvailable() {
		// Check if store is attached to noq class as a temporary objet
		if (noq.getTempStore() != null && noq.getTempStore().getId() == storeId) {
			// get the store
			store = noq.getTempStore();
			showLayout();
		} else {
			// create store object from backend service.
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The id is wrapped in literal double quotes, so store 12 is sent as the value "12"
			// with the quote characters included.
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));

			// Returns at once; showLayout runs only later, when onBackgroundTaskCompleted receives
			// REQUEST_CODE_GET_STORE.
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute("GetStore", params, AppStore.class);
		}

	}

	/**
	 * Reached from onCreate, from checkIfStoreAvailable or from the async callback; each call
	 * creates a new adapter and listeners from the current cart.
	 */
	private void showLayout() {
		
		// show proper cart total
		updateCart();

		ListView listView = (ListView) findViewById(R.id.listView1);
		// Long-pressing a row opens menu_order, and the AdapterContextMenuInfo it supplies gives
		// onContextItemSelected the row position.
		registerForContextMenu(listView);

		listAdapter = new SingleCategoryAdapter(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		Button orderButton = (Button) findViewById(R.id.button_place_order);
		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Login is started for a result; onActivityResult then clicks this button again,
				// so the logged-in check runs a second time.
				if (noq.isLoggedIn()) {
				Intent intent = new Intent(OrderActivity.this, VerifyOrderActivity.class);
				intent.putExtra("storeId", storeId);
				startActivity(intent);
				} else {
					Toast.makeText(getBaseContext(), "Please login to place order", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(OrderActivity.this, LoginActivity.class);
					startActivityForResult(intent,0);
				}
			}
		});

		listView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		listView.setAdapter(listAdapter);
	}

	private void updateCart() {
		// The same total goes into both the cart and order fields, narrowed to float for
		// formatCurrency.
		double cartTotal = noq.getCartTotal(storeId);
		Log.i(TAG, "Updating Cart Total");

		TextView cart = (TextView) findViewById(R.id.cart_total);
		cart.setVisibility(View.VISIBLE);
		
		cart.setText(Util.formatCurrency((float)cartTotal));
		TextView order = (TextView) findViewById(R.id.order_total);
		order.setText(Util.formatCurrency((float)cartTotal));
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check if login was successful
		if (resultCode == RESULT_OK) {
				// Any RESULT_OK triggers this; the only activity started for a result here is
				// login, with request code 0.
				findViewById(R.id.button_place_order).performClick();
		}		
	}
	
	/* Used in handling of CallBack functions from async tasks */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch (requestCode) {
			case REQUEST_CODE_GET_STORE:
				// The store is set only at this point, so showLayout must not run before this
				// reply arrives.
				store = (AppStore) responseObject;
				
				showLayout();
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.menu_order, menu);
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// info.position indexes the cart list directly, which works because loadCart copies the
		// cart in list order.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {

			case R.id.remove_item:
				AppProduct product = noq.getCart(storeId).get(info.position);
				// The item is removed by object, not by position, after being looked up at the
				// tapped row.
				noq.removeFromCart(storeId, product);
				
				// The adapter holds an array snapshot, so it is rebuilt and the totals redrawn; an
				// emptied cart closes the screen instead.
				if (noq.getCart(storeId).size() > 0) {
					listAdapter.loadCart(noq.getCart(storeId));
					listAdapter.notifyDataSetChanged();
					updateCart();
				} else {
					finish();
				}
				handled = true;
				break;
			case R.id.delete_order:
				// Drops the store's whole cart before leaving.
				noq.removeCart(storeId);
				finish();
				handled = true;
				break;
		}

		return handled;
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		TextView txtTitle;
		TextView txtTranslation;
		TextView txtDescription;
		TextView txtProductPrice;
		TextView txtProductSize;
		TextView btnAdd;
		ImageView imageView;
	};

	/**
	 * Shows a fixed array copy of the store's cart; after any cart change, loadCart and
	 * notifyDataSetChanged are needed before the list matches.
	 */
	class SingleCategoryAdapter extends BaseAdapter {
		AppProduct[] products = null;
		Context ctx;
		
		
		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;
			if (noq.getCart(storeId) != null)
				loadCart(noq.getCart(storeId));
		}

		protected void loadCart(ArrayList<AppProduct> cart) {
			// Rebuilds the array from noq's current cart for storeId, in list order and sized to
			// the list.
			this.products = noq.getCart(storeId).toArray(new AppProduct[noq.getCart(storeId).size()]);
		}
		
		@Override
		public int getCount() {
			// products stays null when there was no cart at construction, which gives an empty
			// list.
			return products == null ? 0 : products.length;
		}

		@Override
		public AppProduct getItem(int i) {
			return products[i];
		}

		@Override
		public long getItemId(int i) {
			
			// The row id is the product's own id, not its position.
			return products[i].getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			AppProduct product = getItem(position);
			ViewHolder holder;
			
			
			// New rows get the font and subpixel flags once; these stay on the views when the rows
			// are recycled.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_store_products, null);
				holder = new ViewHolder();
				
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_product);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.text_product_title);
				holder.txtTranslation = (TextView) convertView.findViewById(R.id.text_product_title_translation);
				holder.txtDescription = (TextView) convertView.findViewById(R.id.text_product_description);
				holder.txtProductPrice = (TextView) convertView.findViewById(R.id.text_product_price);
				holder.txtProductSize = (TextView) convertView.findViewById(R.id.text_product_size);
				holder.btnAdd = (TextView) convertView.findViewById(R.id.button_product_add);
				if (holder.txtTranslation != null) {
					holder.txtTitle.setText(Util.getDualLanguageStringComponent(product.getName(), 0));
					holder.txtTranslation.setText(Util.getDualLanguageStringComponent(product.getName(), 1));

				} else {
					holder.txtTitle.setText(product.getName());
				}	
				holder.txtTitle.setTypeface(generalFont);
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				
				holder.txtDescription.setTypeface(generalFont);				
				holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				
				
				holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtProductPrice.setTypeface(generalFont);
				holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtProductSize.setTypeface(generalFont);
				holder.txtProductSize.setPaintFlags(holder.txtProductSize.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				holder.btnAdd.setTypeface(generalFont);
				holder.btnAdd.setPaintFlags(holder.btnAdd.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
				// Hides the up-pointing arrow
				convertView.findViewById(R.id.list_item_pointer).setVisibility(View.GONE);

				// The holder is stored for reuse, and blocking descendant focus keeps the child
				// views from taking focus away from the row.
				convertView.setTag(holder);

				((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The title, and the translation where the layout has one, are set on every bind because
			// a recycled row still shows the previous product's.
			if (holder.txtTranslation != null) {
				holder.txtTitle.setText(Util.getDualLanguageStringComponent(product.getName(), 0));
				holder.txtTranslation.setText(Util.getDualLanguageStringComponent(product.getName(), 1));
			} else {
				holder.txtTitle.setText(product.getName());
			}

			// Builds an HTML note. For example, with Cheese and Bacon selected it becomes "<br
			// /><font color='black'><strong>Add: </strong>Cheese, Bacon, ", and the trim below
			// drops the final ", " and closes the font.
			String description = "";
			boolean first = true;
			for (int i = 0; i < product.getOptionalExtras().length; i++) {
				if (product.getOptionalExtras()[i].isSelected()) {
					if (first) {
						description = description.concat("<br /><font color='black'><strong>Add: </strong>");
						first = false;
					}
					description = description.concat(product.getOptionalExtras()[i].getName() + ", ");
				}
			}
			// With no extras selected the string is still empty (length 0), so nothing is trimmed
			// or closed.
			if (description.length() >= 2)
				description = description.substring(0, description.length() - 2).concat("</font>");
			
			// The Remove section repeats the same pattern; with Onion removed it appends "<br
			// /><font color='black'><strong>Remove: </strong>Onion" and then "</font>".
			first = true;
			for (int i = 0; i < product.getRemovableIngredients().length; i++) {
				if (product.getRemovableIngredients()[i].isRemoved()) {
					if (first) {
						description = description.concat("<br /><font color='black'><strong>Remove: </strong>");
						first = false;
					}
					description = description.concat(product.getRemovableIngredients()[i].getName() + ", ");
				}
			}
			// only trim when a removed ingredient list was appended
			if (!first && description.length() >= 2)
				description = description.substring(0, description.length() - 2).concat("</font>");

			// An empty description sets empty text, which clears whatever a recycled row showed
			// before.
			if (description != null)
				holder.txtDescription.setText(Html.fromHtml(description));

			if (product.isMakeItFree()) {
				holder.txtProductPrice.setText("FREE");

			} else {

				// Price is the default size's price plus each selected extra; for example 8.50 +
				// 1.00 + 0.50 gives 10.00.
				float price = Util.getDefaultSize(product.getSizes()).getPrice();
				for (int i = 0; i < product.getOptionalExtras().length; i++) {
					if (product.getOptionalExtras()[i].isSelected()) {
						price += product.getOptionalExtras()[i].getPrice();
					}
				}
				holder.txtProductPrice.setText(Util.formatCurrency(price));
			}

			// Shows the name of the size flagged as default; if several are flagged, the last one
			// wins.
			for (AppSize s : product.getSizes()) {
				if (s.isIsDefault()) {
					holder.txtProductSize.setText(s.getName());
				}
			}

			// The row layout's add button is hidden in every cart row.
			holder.btnAdd.setVisibility(View.GONE);
			String url = product.getThumbnailUrl();
			if (url != null)
				imageLoader.DisplayImage(url, ctx, holder.imageView);
			

			return convertView;
		}
	}
}
