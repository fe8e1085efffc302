/*
 * Lists stores from the store cache held by NoQ in one of three ways: filtered to one store type,
 * sorted by name with letter separators, or sorted by distance from the user's location. When the
 * cache is empty, onCreate and onResume ask NoQ to load it with this activity as the caller.
 * onBackgroundTaskCompleted then saves the result in NoQ and filters or sorts it into the adapter.
 * For name order, the adapter keeps the ordered list plus a parallel array that marks the first
 * store of each initial letter. Tapping a row sends this activity's own intent, with the store id
 * added, to a next screen chosen from the extras.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;

import com.fedorvlasov.lazylist.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class StoresListActivity extends NoQMenu {

	private final static String TAG = "StoresListActivity";

	/**
	 * Keys read from the starting intent. EXTRA_ALPHA_SORT set to true selects name order.
	 * EXTRA_POST_CODE above zero only changes the header text; StoresTabActivity sets and removes
	 * it.
	 */
	protected final static String EXTRA_ALPHA_SORT = "SortByAlphabet";
	protected final static String EXTRA_POST_CODE = "postcode";
	/**
	 * Non-null only when the intent carries a category extra; it decides whether loaded stores are
	 * filtered or sorted.
	 */
	String category = null;

	/**
	 * True only in name order, and getView draws letter separators only then; the category path
	 * leaves it false.
	 */
	boolean alphabeticalList;
	Typeface generalFont;
	StoreEntriesListAdapter listAdapter;
	ListView lstImages;

	NoQ noq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		generalFont = Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);

		// NoQ is the Application object and holds the shared store cache, the user's current
		// location and the image loader.
		noq = (NoQ) getApplication();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		((TextView) findViewById(R.id.viewDescription))
				.setText("Stores Search");

		lstImages = (ListView) findViewById(R.id.listView1);

		// inflate and add the header view
		View headerView = LayoutInflater.from(lstImages.getContext()).inflate(
				R.layout.list_header, null);
		TextView headerText = (TextView) headerView
				.findViewById(R.id.headerText);
		headerText.setTypeface(generalFont);
		headerText.setText("List of stores");
		// The header is added before setAdapter because older Android releases reject header views
		// once an adapter is set. It also shifts row positions by one. It is not selectable, as it
		// has no store.
		lstImages.addHeaderView(headerView, null, false);

		listAdapter = new StoreEntriesListAdapter(this);

		lstImages.setAdapter(listAdapter);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// This reuses the intent that started this screen, so every incoming extra travels
				// on to the next activity along with storeId.
				Intent intent = getIntent();

				// the id is the store id; position would only be the row
				// index in the list.
				intent.putExtra("storeId", (int) id);

				// The branches are tried in this order: a specials count wins over a Catering
				// category, which wins over the rewards flag, and anything else opens the category
				// screen.
				if (intent.hasExtra("specialsNum")) {
					intent.putExtra("specialsNum", getIntent().getIntExtra("specialsNum", 0));
					intent.setClass(StoresListActivity.this,
							StoreProductsActivity.class);
					intent.putExtra("categoryName", "Specials");
				} else if(intent.getStringExtra("categoryName") != null
						&& intent.getStringExtra("categoryName").equals("Catering")){
					
					//no need to show categories. Takes them straight to products.
					intent.setClass(StoresListActivity.this,
							StoreProductsActivity.class);
				} else if (intent.getBooleanExtra("rewardsWorkFlow", false)) {

					intent.setClass(StoresListActivity.this,
							RewardsActivity.class);
				} else

				{
					intent.setClass(StoresListActivity.this,
							StoreProductCategoriesActivity.class);
				}
				startActivity(intent);
			}
		});

		// The empty view is added to the list's parent so it has a place in the layout.
		// setEmptyView then shows it instead of the list while the adapter has no stores, such as
		// before the first load returns.
		View emptyView = LayoutInflater.from(this).inflate(
				R.layout.listview_empty_view, null);
		((ViewGroup) lstImages.getParent()).addView(emptyView);
		lstImages.setEmptyView(emptyView);

		if (getIntent().hasExtra("category")) { // filter the stores by the category
												// name given in the intent extra
			this.category = getIntent().getStringExtra("category");

			Log.d(TAG, "Find stores by category called");

			// An empty cache means nothing has loaded yet. The async load answers through
			// onBackgroundTaskCompleted, which does the category filtering once the stores arrive.
			if (noq.getStores().size() == 0) {
				Log.d(TAG, "Stores loading now..");
				noq.getStores(this);
			}

			else
				getStoresByCategory();
		} else {

			if (getIntent().getBooleanExtra(EXTRA_ALPHA_SORT, false)) {
				alphabeticalList = true;
				headerText.setText("Alphabetical list of stores");
			} else {
				alphabeticalList = false;

				// check if opened up after user choose to use a post code
				int postCode = getIntent().getIntExtra(EXTRA_POST_CODE, 0);
				// getIntExtra defaults to 0, so a missing postcode falls back to the generic
				// header.
				if (postCode > 0) {
					headerText.setText("Close to - " + postCode);
				} else {
					headerText.setText("Close to you");
				}
			}

			// StoresTabActivity passes ShowHeader false so the embedded list does not repeat the
			// tab screen's action bar.
			if (!getIntent().getBooleanExtra("ShowHeader", true)) {
				RelativeLayout bar = (RelativeLayout) findViewById(R.id.action_bar);
				bar.setVisibility(View.GONE);
			}
			/*
			 * Check if stores already loaded. If not, then load them async.
			 */
			if (noq.getStores().size() == 0)
				noq.getStores(this);
			else {
				sortStores();
			}
		}
	}

	/**
	 * Copies the stores whose store type equals category into a new list, then shows that list in
	 * name order, so only the copy is reordered.
	 */
	private void getStoresByCategory() {
		ArrayList<AppStore> stores = new ArrayList<AppStore>();

		for (AppStore store : noq.getStores())
			if (store.getStoreType().equals(category))
				stores.add(store);

		listAdapter.setStoresByAlphabet(stores);
		listAdapter.notifyDataSetChanged();

	}

	/**
	 * Sorting happens in place on the list handed to the adapter, and notifyDataSetChanged makes
	 * the ListView redraw its rows from it.
	 */
	private void sortStores() {

		if (alphabeticalList)
			listAdapter.setStoresByAlphabet(noq.getStores());
		else
			listAdapter.setStoresByLocation(noq.getStores());

		listAdapter.notifyDataSetChanged();
	}

	class StoreEntriesListAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount returns 0 until one of the setters runs.
		 */
		ArrayList<AppStore> stores = new ArrayList<AppStore>();
		Context ctx;
		/**
		 * Field initializers run when the adapter is built in onCreate, after noq has been
		 * assigned; building the adapter earlier would read a null noq.
		 */
		ImageLoader imageLoader = noq.getImageLoader();
		/**
		 * Parallel to stores in name order, true where a store's first letter differs from the
		 * previous store's. It is rebuilt only by setStoresByAlphabet.
		 */
		private boolean[] separatorAtIndex;

		StoreEntriesListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Sorts with String.compareTo, which is case-sensitive, so "Zed" sorts before "apple". It
		 * then keeps the list and rebuilds the separator flags.
		 */
		public void setStoresByAlphabet(final ArrayList<AppStore> stores) {
			Collections.sort(stores, new Comparator<AppStore>() {

				@Override
				public int compare(AppStore s1, AppStore s2) {
					return s1.getName().compareTo(s2.getName());
				}
			});

			this.stores = stores;

			assignSeparatorPositions(this.stores);

		}

		/**
		 * chr starts at the zero char, so index 0 is marked. Example: Apple, Avo, Bean gives true,
		 * false, true. Every name needs at least one character, because charAt(0) is read.
		 */
		private void assignSeparatorPositions(ArrayList<AppStore> sortedStores) {
			separatorAtIndex = new boolean[sortedStores.size()];
			char chr = 0;

			for (int i = 0; i < sortedStores.size(); i++) {
				separatorAtIndex[i] = sortedStores.get(i).getName().charAt(0) != chr;
				chr = sortedStores.get(i).getName().charAt(0);
			}

		}

		/**
		 * Orders by metres from NoQ's current location to each store. Separators are not rebuilt
		 * because getView reads them only in name order.
		 */
		public void setStoresByLocation(ArrayList<AppStore> stores) {
			Collections.sort(stores, new Comparator<AppStore>() {

				@Override
				public int compare(AppStore s1, AppStore s2) {
					float s1D = noq.getMyLocation().distanceTo(s1.getLocation());
					float s2D = noq.getMyLocation().distanceTo(s2.getLocation());

					return Float.compare(s1D, s2D);
				}
			});

			this.stores = stores;
		}

		@Override
		public int getCount() {
			return stores.size();
		}

		@Override
		public AppStore getItem(int pos) {
			return stores.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// ListView passes this value as the id argument of onItemClick, where it is forwarded
			// as storeId.
			return stores.get(pos).getId();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup viewGroup) {

			// ListView has already shifted pos past the header row, so it indexes stores directly.
			AppStore entry = getItem(pos);

			// Rows are recycled: child views are looked up and styled once per inflated row, then
			// reached again through the ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.list_item_stores, null);

				ViewHolder vH = new ViewHolder();
				vH.imageView = (ImageView) convertView
						.findViewById(R.id.ic_store);
				vH.txtTitle = (TextView) convertView.findViewById(R.id.title);
				vH.txtTitle.setTypeface(generalFont);
				// render the TextView's text with subpixel positioning
				vH.txtTitle
						.setPaintFlags(vH.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				vH.txtAddress = (TextView) convertView
						.findViewById(R.id.address);
				vH.txtAddress.setTypeface(generalFont);
				vH.txtAddress.setVisibility(View.VISIBLE);
				// render the TextView's text with subpixel positioning
				vH.txtAddress
						.setPaintFlags(vH.txtAddress.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				vH.txtCity = (TextView) convertView.findViewById(R.id.city);
				vH.txtCity.setTypeface(generalFont);
				// render the TextView's text with subpixel positioning
				vH.txtCity
						.setPaintFlags(vH.txtCity.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				vH.txtDistance = (TextView) convertView
						.findViewById(R.id.distance);
				vH.txtDistance.setTypeface(generalFont);
				// render the TextView's text with subpixel positioning
				vH.txtDistance
						.setPaintFlags(vH.txtDistance.getPaintFlags()
								| Paint.SUBPIXEL_TEXT_FLAG);

				vH.sectionHeader = (TextView) convertView
						.findViewById(R.id.separator);

				convertView.setTag(vH);

			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			String name = entry.getName();

			viewHolder.txtTitle.setText(name);
			// selected so that a long title can marquee
			viewHolder.txtTitle.setSelected(true);

			viewHolder.txtAddress.setText(entry.getAddress());

			viewHolder.txtCity.setText(entry.getSuburb() + " "
					+ entry.getState() + " " + entry.getPostcode());

			// distanceTo gives metres, so dividing by 1000 and formatting to one decimal turns
			// 2345 m into "2.3km".
			viewHolder.txtDistance.setText(String.format("%.1f",
					noq.getMyLocation().distanceTo(entry.getLocation()) / 1000)
					+ "km");

			// Outside name order the separator's visibility is left as the layout or the previous
			// use of the row set it.
			if (alphabeticalList) {

				if (separatorAtIndex[pos]){
					viewHolder.sectionHeader.setText(name.charAt(0) + "");
					viewHolder.sectionHeader.setVisibility(View.VISIBLE);
				} else
					viewHolder.sectionHeader.setVisibility(View.GONE);
			}

			// A malformed logo URL leaves logoUrl null. That clears the image, so a recycled row
			// does not keep the previous store's logo.
			String logoUrl = null;
			try {
				logoUrl = new URL(entry.getLogoListingUrl()).toString();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}

			if (logoUrl != null) {
				Log.i("URLEncode", logoUrl);
				imageLoader.DisplayImage(logoUrl, StoresListActivity.this,
						viewHolder.imageView);
			} else {
				viewHolder.imageView.setImageDrawable(null);
			}

			return convertView;
		}

	}

	/**
	 * Holds one row's child views and is stored as that row view's tag.
	 */
	private static class ViewHolder {
		TextView txtTitle, txtAddress, txtDistance, txtCity, sectionHeader;
		ImageView imageView;
	}

	/**
	 * A null result is ignored and the list stays as it was. Otherwise the returned array replaces
	 * NoQ's cache, and the list is filtered or sorted depending on whether a category was
	 * requested.
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		if (anyobject != null) {
			AppStoreResult result = (AppStoreResult) anyobject;
			AppStore[] storesArray = result.getStores();

			ArrayList<AppStore> stores = new ArrayList<AppStore>(
					Arrays.asList(storesArray));

			noq.setStores(stores);

			if (category == null)
				sortStores();
			else
				getStoresByCategory();
		}
	}

	/**
	 * Requests a load whenever the cache is empty, such as after StoresTabActivity clears it for a
	 * new location. Otherwise it redraws the rows, so distances are recomputed from NoQ's current
	 * location.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Resuming");

		if (noq.getStores().size() == 0) {
			
			Log.d(TAG, "Activity resumed. Stores size is zero. Loading stores");
			noq.getStores(this);
		}else{
			Log.d(TAG, "Activity resumed. Refreshing listview.");
			listAdapter.notifyDataSetChanged();
		}
	}
}
