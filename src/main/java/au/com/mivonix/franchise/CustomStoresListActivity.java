/*
 * Shows the stores held by the NoQ application object in one of three forms: filtered to one
 * category, sorted by name with letter separators, or sorted by distance from the user's location.
 * onCreate reads the launching Intent to pick the form. It then either sorts the cached stores at
 * once or asks noq.getStores(this) to load them, after which onBackgroundTaskCompleted caches the
 * result and builds the list. StoreEntriesListAdapter holds the sorted list and a parallel
 * separator array, and binds each row with its distance and logo. Tapping a row forwards the same
 * Intent, with the store id added, to StoreProductsActivity or RewardsActivity.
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

public class CustomStoresListActivity extends NoQMenu {

	private static final String TAG = "StoresListActivity";

	ListView lstImages;
	StoreEntriesListAdapter listAdapter;
	
	Typeface generalFont;
	
	protected static final String EXTRA_POST_CODE = "postcode";

	protected static final String EXTRA_ALPHA_SORT = "SortByAlphabet";

	/**
	 * Set only on the non-category path; getView reads it to decide whether to show letter
	 * separators.
	 */
	boolean alphabeticalList;

	NoQ noq;
	
	/**
	 * Non-null only when the Intent carries a category; onBackgroundTaskCompleted uses it to
	 * choose filtering over sorting.
	 */
	String category = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		
		// Loaded before the adapter exists because the header and every newly inflated row use
		// this typeface.
		generalFont = Typeface.createFromAsset(getAssets(),
				"HelveticaNeueDeskUI.ttc");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);
		// Assigned before the adapter is built, since the adapter's field initialiser reads
		// noq.getImageLoader().
		noq = (NoQ)getApplication();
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
		
		View header = LayoutInflater.from(lstImages.getContext()).inflate(
				R.layout.list_header, null);
		TextView headerText = (TextView)header.findViewById(R.id.headerText);
		headerText.setTypeface(generalFont);
		headerText.setText("List of stores");
		// Added before setAdapter, since older Android versions reject addHeaderView once an
		// adapter is set. It is not selectable, as it has no store.
		lstImages.addHeaderView(header, null, false);
		listAdapter = new StoreEntriesListAdapter(this);
		lstImages.setAdapter(listAdapter);

		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The activity's own Intent is reused, so every extra it arrived with is passed
				// on. id is the store id from getItemId, and the header row can't be clicked since
				// it was added as not selectable.
				Intent storeProductsIntent = getIntent();
				storeProductsIntent.putExtra("storeId", (int) id);

				// The checks run in this order, so a specialsNum extra wins over a Catering
				// category or the rewards flag. For example, an Intent with both specialsNum and
				// rewardsWorkFlow opens StoreProductsActivity as Specials.
				if (storeProductsIntent.hasExtra("specialsNum")){
					storeProductsIntent.putExtra("specialsNum", 
							getIntent().getIntExtra("specialsNum", 0));
					storeProductsIntent.setClass(CustomStoresListActivity.this, StoreProductsActivity.class);
					storeProductsIntent.putExtra("categoryName", "Specials");
				}       
				else if (storeProductsIntent.getStringExtra("categoryName") != null 
						&& storeProductsIntent.getStringExtra("categoryName").equals("Catering")){
					storeProductsIntent.setClass(CustomStoresListActivity.this, StoreProductsActivity.class);
				}
				else if (storeProductsIntent.getBooleanExtra("rewardsWorkFlow", false)) {
					storeProductsIntent.setClass(CustomStoresListActivity.this, RewardsActivity.class);
				}
				else {
					storeProductsIntent.putExtra("categoryName", "Flavours");
					storeProductsIntent.setClass(CustomStoresListActivity.this, StoreProductsActivity.class);
				}
				startActivity(storeProductsIntent);
			}

		});
		// The empty view is added to the ListView's parent because setEmptyView only toggles
		// visibility, so the view must already be in the layout.
		View emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
		((ViewGroup)lstImages.getParent()).addView(emptyView);
		lstImages.setEmptyView(emptyView);
		if (getIntent().hasExtra("category")){
			// From category click
			category = getIntent().getStringExtra("category");
			Log.d(TAG, "Find stores by category called");
			// When no stores are cached, the load result reaches onBackgroundTaskCompleted, which
			// filters by category because category is now set.
			if (noq.getStores().size() == 0){
				Log.d(TAG, "Stores loading now..");
				noq.getStores(this);
			}
			else {
				getStoresByCategory();
			}
		}
		else {
			if (getIntent().getBooleanExtra(EXTRA_ALPHA_SORT, false)) {
				alphabeticalList = true;
				headerText.setText("Alphabetical list of stores");
			} else {
				alphabeticalList = false;
				// A missing extra yields 0, which falls through to the "Close to you" header.
				int postCode = getIntent().getIntExtra(EXTRA_POST_CODE, 0);
				
				
				if (postCode > 0){
					
					headerText.setText("Close to - " + postCode);
				}
				else {
					
					headerText.setText("Close to you");
				}
				
			}
			// Defaults to true, so the action bar is hidden only when the caller passes false.
			if (!getIntent().getBooleanExtra("ShowHeader", true)){
				((RelativeLayout) findViewById(R.id.action_bar)).setVisibility(View.GONE);
			}
			
			if (noq.getStores().size() == 0){
				noq.getStores(this);
			}
			else {
				sortStores();
			}
		}
	}
	
	/**
	 * Keeps the stores whose type equals category, then sorts them by name and marks letter
	 * separators through setStoresByAlphabet.
	 */
	private void getStoresByCategory(){
		ArrayList<AppStore> sortedStores = new ArrayList<AppStore>();
		ArrayList<AppStore> unsortedStores = noq.getStores();
		
		for (AppStore store : unsortedStores){
			if (store.getStoreType().equals(category)){
				sortedStores.add(store);
			}
		}
		
		listAdapter.setStoresByAlphabet(sortedStores);
		listAdapter.notifyDataSetChanged();
		
	}

	/**
	 * The list returned by noq.getStores() is sorted in place, and the adapter keeps that same
	 * list reference.
	 */
	private void sortStores() {
		if (alphabeticalList) {
			listAdapter.setStoresByAlphabet(noq.getStores());
		} else {
			listAdapter.setStoresByLocation(noq.getStores());
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * From the background task
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestId, Object result) {
		// A null result leaves the list as it is. Otherwise the stores are cached in noq for later
		// opens and for onResume, then shown according to the form chosen in onCreate.
		if (result != null) {
			AppStoreResult storesObj = (AppStoreResult) result;
			AppStore[] storeArr = storesObj.getStores();
			ArrayList<AppStore> asList = new ArrayList<AppStore>(Arrays.asList(storeArr));

			noq.setStores(asList);
			if (category == null){
				sortStores();
			}
			else {
				getStoresByCategory();
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
		TextView sectionHeader;

	}

	/**
	 * stores and separatorAtIndex must stay the same length, since getView indexes
	 * separatorAtIndex by position whenever alphabeticalList is set.
	 */
	class StoreEntriesListAdapter extends BaseAdapter {
		ArrayList<AppStore> stores = new ArrayList<AppStore>();

		ImageLoader imageLoader = noq.getImageLoader();

		private boolean[] separatorAtIndex;
		
		Context ctx;

		StoreEntriesListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Sorts the passed list in place by name using String.compareTo, which is case-sensitive,
		 * then rebuilds the separators so they match the new order.
		 */
		public void setStoresByAlphabet(ArrayList<AppStore> sortData) {
			Collections.sort(sortData, new Comparator<AppStore>() {
				@Override
				public int compare(AppStore lhs, AppStore rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			this.stores = sortData;
			assignSeparatorPositions(stores);
		}

		/**
		 * Marks index i when its name's first character differs from the one before it. For
		 * example, Apple, Avon, Berry gives true, false, true, since the first name is compared
		 * against '\0'.
		 */
		private void assignSeparatorPositions(ArrayList<AppStore> sorted) {
			separatorAtIndex = new boolean[sorted.size()];
			char lastCharacter = '\0';
			for (int i = 0; i < sorted.size(); i++){
				separatorAtIndex[i] = sorted.get(i).getName().charAt(0) != lastCharacter;
				lastCharacter = sorted.get(i).getName().charAt(0);
			}
		}

		public void setStoresByLocation(ArrayList<AppStore> sortData) {
			Collections.sort(sortData, new Comparator<AppStore>() {
				@Override
				public int compare(AppStore lhs, AppStore rhs) {
					// Both distances are recomputed on every comparison from noq's current
					// location.
					float distLhs = noq.getMyLocation()
							.distanceTo(lhs.getLocation());
					float distRhs = noq.getMyLocation().distanceTo(
							rhs.getLocation());

					// The separators are not rebuilt here.
					return Float.compare(distLhs, distRhs);
				}
			});
			this.stores = sortData;
		}

		@Override
		public int getCount() {
			return stores.size();
		}

		@Override
		public AppStore getItem(int position) {
			return stores.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Store ids are returned here so that onItemClick receives them as its id argument.
			return stores.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			AppStore entry = this.getItem(position);

			// Only fresh rows are inflated and styled; recycled rows keep their typeface and paint
			// flags and just get new text below.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.list_item_stores, null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.ic_store);

				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.title);
				holder.txtTitle.setTypeface(generalFont);
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags()
						| Paint.SUBPIXEL_TEXT_FLAG);

				holder.txtAddress = (TextView) convertView
						.findViewById(R.id.address);
				holder.txtAddress.setTypeface(generalFont);
				holder.txtAddress.setVisibility(View.VISIBLE);
				holder.txtAddress.setPaintFlags(holder.txtAddress
						.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				holder.txtCity = (TextView) convertView.findViewById(R.id.city);
				holder.txtCity.setTypeface(generalFont);
				holder.txtCity.setPaintFlags(holder.txtCity.getPaintFlags()
						| Paint.SUBPIXEL_TEXT_FLAG);

				holder.txtDistance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.txtDistance.setTypeface(generalFont);
				holder.txtDistance.setPaintFlags(holder.txtDistance
						.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				holder.sectionHeader = (TextView) convertView
						.findViewById(R.id.separator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String title = entry.getName(); 
			holder.txtTitle.setText(title);
			holder.txtTitle.setSelected(true);
			holder.txtAddress.setText(entry.getAddress());
			holder.txtCity.setText(entry.getSuburb() + " " + entry.getState()
					+ " " + entry.getPostcode());
			
			
			// distanceTo gives metres, so dividing by 1000 gives kilometres; for example, 2345 m
			// is shown as 2.3km.
			float distance = noq.getMyLocation().distanceTo(entry.getLocation());
			holder.txtDistance.setText(String.format("%.1f", distance/1000) + "km");
			
			// When alphabeticalList is false, the separator's visibility is not changed here.
			if (alphabeticalList){
				if (separatorAtIndex[position]){
					holder.sectionHeader.setText(title.charAt(0) + "");
					holder.sectionHeader.setVisibility(View.VISIBLE);
				}
				else {
					holder.sectionHeader.setVisibility(View.GONE);
				}
			}

			String url = null;
			try {
				// Parsing through URL turns a malformed address into an exception, which leaves
				// url null.
				url = new java.net.URL(
						entry.getLogoListingUrl())
						.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			Log.i("URLEncode", String.valueOf(url));

			// When url is null, imageView is cleared, so a recycled row shows no other store's logo.
			if (url != null) {
				imageLoader.DisplayImage(url, CustomStoresListActivity.this, holder.imageView);
			} else {
				holder.imageView.setImageDrawable(null);
			}
			return convertView;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "Resuming");

		// Reloads if the cache is still empty. Otherwise it only redraws the rows, which
		// recomputes each distance from the current location without re-sorting.
		if (noq.getStores().size() == 0) {
			Log.d(TAG, "Activity resumed. Stores size is zero. Loading stores");
			noq.getStores(this);
		} else {
			Log.d(TAG, "Activity resumed. Refreshing listview.");
			listAdapter.notifyDataSetChanged();
		}
	}

}
