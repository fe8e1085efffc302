package au.com.mivonix.franchise;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppFaqStructure;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;
import au.com.mivonix.franchise.webservices.objects.AppStoreType;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The application: holds the state the screens share (stores, location, the signed-in member,
 * the carts per store, per-store caches, orders, the FAQ) and starts the store queries.
 */
public class NoQ extends Application {
	static final String TAG = "NoQ";

	private ArrayList<AppStore> stores = new ArrayList<AppStore>();
	private AppStore tempStore;
	private Location myLocation;
	private boolean loggedIn;
	private AuthenticateUserResponse authenticateUserResponse;
	private HashMap<Integer, ArrayList<AppProduct>> carts = new HashMap<Integer, ArrayList<AppProduct>>();
	private ArrayList<AppProduct> groupCart;
	private HashMap<Integer, AppProductCategory[]> storesCategories = new HashMap<Integer, AppProductCategory[]>();
	private HashMap<Integer, HashMap<String, AppProduct[]>> categoriesProducts = new HashMap<Integer, HashMap<String, AppProduct[]>>();
	private HashMap<Integer, AppProduct[]> recommendedProducts = new HashMap<Integer, AppProduct[]>();
	private LinkedHashMap<Integer, AppOrder> currentOrders = new LinkedHashMap<Integer, AppOrder>();
	private AppFaqStructure faq;
	private ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
		imageLoader = new ImageLoader(this);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/** The loaded stores; the live list, empty until loaded. */
	public ArrayList<AppStore> getStores() {
		return stores;
	}

	/** An empty list makes the screens load the stores again. */
	public void setStores(ArrayList<AppStore> stores) {
		this.stores = stores;
	}

	/**
	 * Asks GetStores (request code 0) for the stores round the current location within the
	 * search radius (km) and result count of the settings; the activity gets an AppStoreResult.
	 */
	public void getStores(NoQMenu activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String radius = prefs.getString("search_radius",
				getResources().getStringArray(R.array.search_radii_values)[6]);
		String maxResults = prefs.getString("max_stores",
				getResources().getStringArray(R.array.store_query_values)[0]);
		Location location = getMyLocation();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
		params.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
		params.add(new BasicNameValuePair("radius", radius));
		params.add(new BasicNameValuePair("maxResults", maxResults));
		new AsyncJsonGetTask(activity, 0).execute("GetStores", params, AppStoreResult.class);
	}

	/** The loaded store with this id, or null. */
	public AppStore getStoreById(int storeId) {
		for (AppStore store : stores) {
			if (store.getId() == storeId) {
				return store;
			}
		}
		return null;
	}

	/** The last store fetched with GetStore, for screens whose store is not in the list. */
	public AppStore getTempStore() {
		return tempStore;
	}

	public void setTempStore(AppStore tempStore) {
		this.tempStore = tempStore;
	}

	/** Asks GetStoreTypes; the activity gets an AppStoreType[]. */
	public void getStoreTypes(NoQMenu activity) {
		new AsyncJsonGetTask(activity).execute("GetStoreTypes", new ArrayList<NameValuePair>(),
				AppStoreType[].class);
	}

	/**
	 * The location set last, else the last known location of an enabled provider, else the
	 * Sydney location AsyncGetFreshLocation falls back to.
	 */
	public Location getMyLocation() {
		if (myLocation != null) {
			return myLocation;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(-33.8535146);
		location.setLongitude(151.2229549);
		return location;
	}

	public void setMyLocation(Location myLocation) {
		this.myLocation = myLocation;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void signIn() {
		loggedIn = true;
	}

	public void signOut() {
		loggedIn = false;
		authenticateUserResponse = null;
	}

	public AuthenticateUserResponse getAuthenticateUserResponse() {
		return authenticateUserResponse;
	}

	public void setAuthenticateUserResponse(AuthenticateUserResponse authenticateUserResponse) {
		this.authenticateUserResponse = authenticateUserResponse;
	}

	/** The store's cart, null until something is added. */
	public ArrayList<AppProduct> getCart(int storeId) {
		return carts.get(storeId);
	}

	/** Adds the instance itself, so later changes to it show in the cart. */
	public void addToCart(int storeId, AppProduct product) {
		if (carts.get(storeId) == null) {
			carts.put(storeId, new ArrayList<AppProduct>());
		}
		carts.get(storeId).add(product);
	}

	public void removeFromCart(int storeId, AppProduct product) {
		carts.get(storeId).remove(product);
	}

	public void removeCart(int storeId) {
		carts.remove(storeId);
	}

	/** Replaces the store's cart by these products. */
	public void addToNewCart(int storeId, ArrayList<AppProduct> products) {
		carts.put(storeId, new ArrayList<AppProduct>(products));
	}

	/**
	 * The default size's price plus the selected extras of each item; a make-it-free item counts
	 * 0.
	 */
	public double getCartTotal(int storeId) {
		double total = 0;
		if (carts.get(storeId) == null) {
			return total;
		}
		for (AppProduct product : carts.get(storeId)) {
			if (product.isMakeItFree()) {
				continue;
			}
			total += Util.getDefaultSize(product.getSizes()).getPrice();
			for (AppOptionalExtra extra : product.getOptionalExtras()) {
				if (extra.isSelected()) {
					total += extra.getPrice();
				}
			}
		}
		return total;
	}

	/** The products of a coupon being ordered, null when none. */
	public ArrayList<AppProduct> getGroupCart() {
		return groupCart;
	}

	public void setGroupCart(ArrayList<AppProduct> groupCart) {
		this.groupCart = groupCart;
	}

	public AppProductCategory[] getStoreCategories(int storeId) {
		return storesCategories.get(storeId);
	}

	public void setStoresCategories(int storeId, AppProductCategory[] categories) {
		storesCategories.put(storeId, categories);
	}

	public AppProduct[] getRecommendedProducts(int storeId) {
		return recommendedProducts.get(storeId);
	}

	public void addRecommendedProducts(int storeId, AppProduct[] products) {
		recommendedProducts.put(storeId, products);
	}

	public AppProduct[] getStoreCategoriesProducts(int storeId, String category) {
		if (categoriesProducts.get(storeId) == null) {
			return null;
		}
		return categoriesProducts.get(storeId).get(category);
	}

	public void setProductsByStoreIdAndCategory(int storeId, String category, AppProduct[] products) {
		if (categoriesProducts.get(storeId) == null) {
			categoriesProducts.put(storeId, new HashMap<String, AppProduct[]>());
		}
		categoriesProducts.get(storeId).put(category, products);
	}

	/**
	 * Looks the product up in the cache: "Specials" in the recommended products, any other name
	 * (a category or "Loyalty") in that category's products. Null when not cached. Each call returns
	 * its own copy, so the choices made on one product screen stay in its own cart line.
	 */
	public AppProduct getProductById(int storeId, String categoryName, int productId) {
		AppProduct[] products = "Specials".equals(categoryName) ? getRecommendedProducts(storeId)
				: getStoreCategoriesProducts(storeId, categoryName);
		if (products != null) {
			for (AppProduct product : products) {
				if (product.getId() == productId) {
					return new Gson().fromJson(new Gson().toJson(product), AppProduct.class);
				}
			}
		}
		return null;
	}

	/**
	 * The signed-in member's earlier orders at the store, from GetPreviousOrders; blocks, so call
	 * it off the UI thread. Empty when signed out or the call fails.
	 */
	public ArrayList<AppOrder> getPreviousOrders(int storeId) {
		ArrayList<AppOrder> orders = new ArrayList<AppOrder>();
		if (!isLoggedIn()) {
			return orders;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", "\"" + authenticateUserResponse.getMember().getEmail() + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + authenticateUserResponse.getMember().getPin() + "\""));
		params.add(new BasicNameValuePair("storeId", String.valueOf(storeId)));
		try {
			AppOrder[] result = (AppOrder[]) WebServices.httpGet("GetPreviousOrders", params, AppOrder[].class);
			if (result != null) {
				orders.addAll(Arrays.asList(result));
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return orders;
	}

	/** Keeps an order placed in this session. */
	public void addCurrentOrder(int orderId, AppOrder order) {
		currentOrders.put(orderId, order);
	}

	/** The orders placed in this session, in the order they were placed. */
	public ArrayList<AppOrder> getCurrentOrders() {
		return new ArrayList<AppOrder>(currentOrders.values());
	}

	public AppFaqStructure getFaq() {
		return faq;
	}

	public void setFaq(AppFaqStructure faq) {
		this.faq = faq;
	}
}
