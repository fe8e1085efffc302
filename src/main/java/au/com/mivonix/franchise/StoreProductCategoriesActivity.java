/*
 * Shows a store's header and a list of its product categories, led by "Previous Orders" and
 * "Specials" entries when they have content, plus a cart button; tapping an entry opens its
 * products or the orders list. Once the store is found in the cache, the temp store or through
 * GetStore, showLayout starts a chain that runs on the main thread: previous orders are loaded in
 * the background, then recommended products, then categories, each taken from the application
 * cache or requested with the answer returned through onBackgroundTaskCompleted. Each step appends
 * to the shared categories list that the adapter reads, and only the last step refreshes the list.
 * extraItemsAdjustment counts the synthetic leading entries so that a list position can be mapped
 * back to an index in the cached category array.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreProductCategoriesActivity extends NoQMenu
{
	/**
	 * The three request codes let onBackgroundTaskCompleted tell the network replies apart.
	 */
	private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 12;
	private static final int REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES = 11;
	private static final int REQUEST_CODE_GET_STORE = 10;
	/**
	 * These ids are negative, so they cannot clash with the ids getItemId returns for real
	 * categories, which are list positions starting at 0.
	 */
	private static final int PREVIOUS_ORDERS_CATEGORY_ID = -2;
	private static final int SPECIALS_CATEGORY_ID = -1;
	private static final String TAG = "StoreProductCategoriesActivity";
	private SingleStoreProductCategoriesAdapter listAdapter;

	private ArrayList<AppProductCategory> categories = new ArrayList<AppProductCategory>();
	/**
	 * Counts the synthetic entries at the head of categories, so it is 0, 1 or 2 after one pass of
	 * the loading chain.
	 */
	private int extraItemsAdjustment = 0;
	private AppStore store;
	private NoQ noq;
	private ListView lstImages;
	private int storeId;
	ImageLoader imageLoader;
	Typeface generalFont;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_categories);
		noq = (NoQ) this.getApplicationContext();
		imageLoader = noq.getImageLoader();
		Intent intent = getIntent();
		storeId = intent.getIntExtra("storeId", 0);
		// A missing extra gives storeId 0; a null store sends the flow through
		// checkIfStoreAvailable before any view is wired.
		store = noq.getStoreById(storeId);

		if (store == null)
		{
			checkIfStoreAvailable();
		} else
		{
			showLayout();
		}
	}

	private void checkIfStoreAvailable()
	{
		if (noq.getTempStore() != null && noq.getTempStore().getId() == storeId)
		{
			store = noq.getTempStore();
			showLayout();
		} else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// GetStore gets the id in double quotes, while the recommended-products and categories
			// requests below send it unquoted.
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute("GetStore", params, AppStore.class);
		}
	}

	private void showLayout()
	{
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		TextView orderTextView = (TextView) findViewById(R.id.viewDescription);
		orderTextView.setText("Menu");

		TextView mapTextView = (TextView) findViewById(R.id.btn_map);
		mapTextView.setTypeface(generalFont);
		mapTextView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View mView)
			{
				// showLayout runs only after store is set, so these listeners read it without a
				// null check.
				Intent intent = new Intent(StoreProductCategoriesActivity.this, SingleStoreMapActivity.class);
				intent.putExtra("storeId", store.getId());
				startActivity(intent);
			}
		});

		TextView callTextView = (TextView) findViewById(R.id.btn_call);
		callTextView.setTypeface(generalFont);
		callTextView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View mView)
			{
				String called_number = store.getContactPhone();
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + called_number));
				startActivity(callIntent);
			}
		});
		// Tapping the store header opens the hours screen for the same store.
		View relativeLayout = findViewById(R.id.relativeLayout);
		relativeLayout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View mView)
			{
				Intent intent = new Intent(StoreProductCategoriesActivity.this, StoreHoursActivity.class);
				intent.putExtra("storeId", store.getId());
				startActivity(intent);
			}
		});

		ImageView imgLogo = (ImageView) findViewById(R.id.ic_store);
		imageLoader.DisplayImage(store.getLogoDetailsUrl(), this, imgLogo);

		TextView txtStoreName = (TextView) findViewById(R.id.storeName);
		txtStoreName.setTypeface(generalFont);
		// OR-ing keeps the view's existing paint flags and adds subpixel text positioning.
		txtStoreName.setPaintFlags(txtStoreName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		txtStoreName.setText(store.getName());

		TextView txtStoreDetails = (TextView) findViewById(R.id.storeDetails);
		txtStoreDetails.setTypeface(generalFont);
		txtStoreDetails.setPaintFlags(txtStoreDetails.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		txtStoreDetails.setText(store.getAddress() + "\n" + store.getSuburb() + " " + store.getState() + " " + store.getPostcode() + "\n" + store.getContactPhone());

		// The closed sign is only ever made visible here, never hidden again.
		if (!isStoreOpen())
		{
			Log.i(TAG, "Store close today. Showing the closed sign");
			ImageView imgClosedSign= (ImageView) findViewById(R.id.closed_sign);
			imgClosedSign.setVisibility(View.VISIBLE);
		}

		lstImages = (ListView) findViewById(R.id.listView1);
		// The adapter reads the categories field directly; that list starts empty and rows appear
		// only after the chain below calls notifyDataSetChanged.
		listAdapter = new SingleStoreProductCategoriesAdapter(getBaseContext());
		lstImages.setAdapter(listAdapter);
		lstImages.setClickable(true);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				intent.setClass(StoreProductCategoriesActivity.this, StoreProductsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("storeId", storeId);
				// id comes from getItemId, so the synthetic entries are recognised by their
				// negative ids rather than by position.
				if(id == SPECIALS_CATEGORY_ID)
				{
					bundle.putString("categoryName", "Specials");
				}
				else if(id == PREVIOUS_ORDERS_CATEGORY_ID)
				{
					// The orders screen receives only storeId in the bundle, with no categoryName.
					intent.setClass(StoreProductCategoriesActivity.this, ShowOrdersListActivity.class);
				}
				else 
				{
					// Example: with both synthetic entries present the adjustment is 2, so
					// position 3 reads index 1 of the cached category array; this relies on the
					// cache holding the same categories, in the same order, as were appended to
					// the list.
					bundle.putString("categoryName", noq.getStoreCategories(storeId)[position - extraItemsAdjustment].getTitle());
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		updateCart();
		// Previous orders are fetched off the main thread behind a progress dialog; onPostExecute
		// runs on the main thread, so the rest of the chain and every change to categories happen
		// there.
		new AsyncTask<Void, Void, ArrayList<AppOrder>>()
		{
			Dialog dialog = new NoQProgressDialog(StoreProductCategoriesActivity.this, R.drawable.loading_logo);

			@Override
			protected void onPreExecute()
			{
				dialog.show();
			}

			@Override
			protected ArrayList<AppOrder> doInBackground(Void... params)
			{
				return noq.getPreviousOrders(storeId);
			}

			@Override
			protected void onPostExecute(ArrayList<AppOrder> result)
			{
				dialog.dismiss();
				onPreviousOrdersReceived(result);
			}
		}.execute();
	}

	private void onPreviousOrdersReceived(ArrayList<AppOrder> previousOrders)
	{
		// A null or empty result adds no entry and leaves the adjustment unchanged.
		if(previousOrders != null && previousOrders.size() > 0)
		{
			extraItemsAdjustment++;
			AppProductCategory previousOrdersCategory = new AppProductCategory();
			previousOrdersCategory.setTitle("Previous Orders");
			previousOrdersCategory.setTotalProducts(previousOrders.size());
			// Both synthetic entries pass the same image key "specials" to the image loader.
			previousOrdersCategory.setImageUrl("specials");
			categories.add(previousOrdersCategory);
		}
		//check if recommended products are available.
		AppProduct[] recommendedProducts = noq.getRecommendedProducts(storeId);
		// A null from the cache means the products have not been fetched yet; the reply then comes
		// back through onBackgroundTaskCompleted to onSpecialsReceived, so both branches continue
		// the chain.
		if (recommendedProducts == null)
		{
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("storeId", "" + storeId));
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute("GetRecommendedProducts", param, AppProduct[].class);
		} else
		{
			onSpecialsReceived(recommendedProducts);
		}
	}

	private void onSpecialsReceived(AppProduct[] specials)
	{
		if (specials != null && specials.length > 0)
		{
			extraItemsAdjustment++;
			// The products are stored in the application cache so the product screen and later
			// visits can read them without another request.
			noq.addRecommendedProducts(storeId, specials);
			AppProductCategory specialsCategory = new AppProductCategory();
			specialsCategory.setTitle("Specials");
			specialsCategory.setTotalProducts(specials.length);
			specialsCategory.setImageUrl("specials");
			categories.add(specialsCategory);
		}
		// This is the last link of the chain, taken either from the cache or from the
		// GetStoreProductCategories reply.
		AppProductCategory[] productCategories = noq.getStoreCategories(storeId);
		if (productCategories == null)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "" + storeId));
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES).execute("GetStoreProductCategories", params,AppProductCategory[].class);
		} else
		{
			onCategoriesReceived(productCategories);
		}
	}

	private void onCategoriesReceived(AppProductCategory[] productCategories)
	{
		// Null or empty input leaves the cache as it is; the list still shows the entries added before.
		if (productCategories != null && productCategories.length > 0)
		{
			noq.setStoresCategories(storeId, productCategories);
			categories.addAll(Arrays.asList(productCategories));
		}
		// Runs even when no categories arrived, so the synthetic entries added earlier still
		// appear.
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opening and closing times are HHMM integers. Example: hours 700 to 1700 checked at 12:00
	 * count as open. For overnight hours 1800 to 200, closing is not after opening, so it moves to
	 * 02:00 the next day; at 01:00 now is before today's 18:00, so yesterday's 18:00 to 02:00
	 * window is checked, ends today at 02:00, and the store counts as open. With no entry for
	 * today the store counts as closed.
	 */
	private boolean isStoreOpen() {
		boolean isOpen = true;
		AppOpeningDay operationTimes;
		int openingTimeHrs;
		Calendar openingTime = null;
		int closingTimeHrs;
		Calendar closingTime = null;
		
		Calendar now = Calendar.getInstance();
		operationTimes = Util.getOperatingTimesForDay(store, now);
		if(operationTimes!=null)
		{
			openingTimeHrs = operationTimes.getOpen().getStart();
			openingTime = Calendar.getInstance();
			openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs / 100);
			openingTime.set(Calendar.MINUTE, openingTimeHrs % 100);
			
			closingTimeHrs = operationTimes.getOpen().getEnd();
			closingTime = Calendar.getInstance();
			closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs / 100);
			closingTime.set(Calendar.MINUTE, closingTimeHrs % 100);
			// Equal opening and closing times are treated like overnight hours, so 900 to 900
			// makes a 24-hour window.
			if (closingTimeHrs <= openingTimeHrs) {
				// Assumes that closing time crosses into the next day
				closingTime.add(Calendar.DATE, 1);
			}
			
			if (now.before(openingTime))
			{
				//before today's opening time, so we may still be within yesterday's hours past midnight.
				//So we can compare closing time of yesterday and then we will know.
				Calendar yesterday = Calendar.getInstance();//current day as it is in 24 hrs.
				yesterday.add(Calendar.DATE, -1);//set it to day before , i.e yesterday
				operationTimes = Util.getOperatingTimesForDay(store, yesterday);//again get operation times for this day(yesterday)
				if(operationTimes!=null)
				{
					openingTimeHrs = operationTimes.getOpen().getStart();
					openingTime = Calendar.getInstance();
					// The date is moved back before the hour and minute are set, so the window
					// lands on yesterday's date even across a month end.
					openingTime.add(Calendar.DATE, -1);//set it to day before , i.e yesterday
					openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs / 100);
					openingTime.set(Calendar.MINUTE, openingTimeHrs % 100);
					
					closingTimeHrs = operationTimes.getOpen().getEnd();
					closingTime = Calendar.getInstance();
					closingTime.add(Calendar.DATE, -1);//set it to day before , i.e yesterday
					closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs / 100);
					closingTime.set(Calendar.MINUTE, closingTimeHrs % 100);
					if (closingTimeHrs <= openingTimeHrs) {
						// Assumes that closing time crosses into the next day
						closingTime.add(Calendar.DATE, 1);
					}
					
					if (now.before(closingTime)) 
					{
						return isOpen;
					}
				}
			}
			// Here we are checking if current time falls between opening and closing time for the day i.e 7 and 17
			else if (now.after(openingTime) && now.before(closingTime))
			{
				return isOpen;
			}
			// Reached when now is before today's opening and outside yesterday's window, or not
			// strictly between today's opening and closing times.
			isOpen = false;
		}
		else
		{
			isOpen = false;
		}
		return isOpen;
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_GET_STORE:
			store = (AppStore) responseObject;
			((NoQ) this.getApplicationContext()).setTempStore(store);
			// Caches the fetched store as the temp store, then builds the screen, which starts the
			// loading chain.
			showLayout();
			break;
		case REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES:
			onCategoriesReceived((AppProductCategory[]) responseObject);
			break;
		case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
			onSpecialsReceived((AppProduct[]) responseObject);
			break;
		}
	}

	private void updateCart()
	{
		Button btn_cartTotal = (Button) findViewById(R.id.cart_total);
		// A null or empty cart hides the button, and the click listener is attached only while the
		// button is visible.
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0)
		{
			btn_cartTotal.setVisibility(View.INVISIBLE);
		} else
		{
			btn_cartTotal.setVisibility(View.VISIBLE);
			if (noq.getCart(storeId).size() == 1)
			{
				// Example: a cart with 1 entry shows "1 item" and with 3 entries "3 items", each
				// with the total on a second line; the total is cast to float before formatting.
				btn_cartTotal.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			} else
			{
				btn_cartTotal.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			}
			btn_cartTotal.setOnClickListener(new OnClickListener()
			{
				public void onClick(View mView)
				{
					Intent intent = new Intent();
					intent.setClass(StoreProductCategoriesActivity.this, OrderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("storeId", storeId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}

	class SingleStoreProductCategoriesAdapter extends BaseAdapter
	{
		Context ctx;

		public SingleStoreProductCategoriesAdapter(Context ctx)
		{
			this.ctx = ctx;
		}

		public int getCount()
		{
			return categories.size();
		}

		@Override
		public AppProductCategory getItem(int i)
		{
			return categories.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// Matching is by title text, so a real category titled exactly "Specials" or "Previous
			// Orders" also gets a negative id.
			if(categories.get(i).getTitle().equals("Specials"))
			{
				return SPECIALS_CATEGORY_ID;
			}
			else if(categories.get(i).getTitle().equals("Previous Orders"))
			{
				return PREVIOUS_ORDERS_CATEGORY_ID;
			}
			else
			{
				return i;
			}
		}

		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			AppProductCategory entry = getItem(position);
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so view lookup and font setup run
			// only when a row is first inflated.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_product_categories, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
				holder.txtTranslation = (TextView) convertView.findViewById(R.id.translation);
				holder.txtItems = (TextView) convertView.findViewById(R.id.product_categories_items);
				setFont(holder.txtTitle, "HelveticaNeueDeskUI.ttc");
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// When the row layout has a translation view, the title is split by
			// getDualLanguageStringComponent into parts 0 and 1, one per view; otherwise the whole
			// title is shown.
			if (holder.txtTranslation != null)
			{
				holder.txtTitle.setText(Util.getDualLanguageStringComponent(entry.getTitle(), 0));
				holder.txtTranslation.setText(Util.getDualLanguageStringComponent(entry.getTitle(), 1));
				setFont(holder.txtTranslation, "HelveticaNeueDeskUI.ttc");
			} else
			{
				holder.txtTitle.setText(entry.getTitle());
			}

			holder.txtItems.setText(entry.getTotalProducts() + "");
			String imageUrl = entry.getImageUrl();

			// Spaces in the image URL are percent-encoded before loading.
			imageUrl = imageUrl.replace(" ", "%20");
			imageLoader.DisplayImage(imageUrl, ctx, holder.imageView);
			return convertView;
		}
	}

	private static class ViewHolder
	{
		ImageView imageView;
		TextView txtTitle;
		TextView txtTranslation;
		TextView txtItems;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the cart button each time the screen returns to the foreground, for example
		// after items were added on the product or order screens.
		updateCart();
	}
}
