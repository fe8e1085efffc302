/*
 * Finds one of a store's products by its id by scanning the store's categories, and fills the
 * app's store caches as it goes. getProductById saves the app and activity in static fields. It
 * then picks one of three paths by what the app already holds for the store, and walks the
 * categories in order. getProducts answers from the app's category-product cache when it can;
 * otherwise it asks the web service and caches the reply. The static fields are shared by every
 * caller and replaced on each call, so getProducts depends on getProductById having set noq first.
 */
package au.com.mivonix.franchise.helper;

import android.util.Log;

import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VirtualVisitor {
    private static final String TAG = "VirtualVisitor";
    static NoQMenu activity;
    /**
     * Read by getProducts for its cache; null until getProductById has run.
     */
    static NoQ noq;

    /**
     * Searches categories in the order the server returns them and returns the first product whose
     * id matches, or null if none does or the categories cannot be loaded; a category whose products
     * cannot be loaded is skipped. The web calls run on the calling thread.
     */
    public static AppProduct getProductById(int storeId, int productId, NoQ app, NoQMenu activity) {
        AppProduct product = null;
        // Assigned before any fetch because getProducts reads noq to reach the cache.
        VirtualVisitor.activity =  activity;
        VirtualVisitor.noq = app;
        // A store the app does not know takes the first path: its categories are fetched, but the
        // store record itself is never loaded.
        AppStore store = app.getStoreById(storeId);
        if (store == null) {
            Log.i(TAG, "Store not found, loading store with Id: "+storeId);
            // Null when the categories request throws IOException, which ends the lookup with
            // null.
            AppProductCategory[] categories = getCategories(storeId);
            Log.d(TAG, "Categories: "+categories);
            if (categories == null) {
                return null;
            }
            // Categories are cached before any products are fetched, so a later call finds them
            // and takes a cached path.
            noq.setStoresCategories(storeId, categories);
            for (AppProductCategory category : categories) {
                // getProducts checks the cache first, so a category loaded earlier costs no
                // request. Example: with categories A and B and product 7 in B, A is loaded and
                // scanned, then B, and the loop returns at the match; categories after B are never
                // fetched.
                AppProduct[] productsInCategory = getProducts(storeId, category.getTitle());
                if (productsInCategory == null) {
                    continue;
                }
                noq.setProductsByStoreIdAndCategory(storeId, category.getTitle(), productsInCategory);
                for (AppProduct productInCategory : productsInCategory) {
                    if (productInCategory.getId() == productId) {
                        return productInCategory;
                    }
                }
            }
        } else {
            // The store is known but its categories are not cached: fetch and cache them, then
            // scan the same way.
            if (app.getStoreCategories(storeId) == null) {
                Log.i(TAG, "Store categories not found, loading categories");
                AppProductCategory[] categories = getCategories(storeId);
                if (categories == null) {
                    return null;
                }
                app.setStoresCategories(storeId, categories);

                // The loop walks the categories read back from the app after caching, not the
                // fetched array.
                AppProductCategory[] storeCategories = app.getStoreCategories(storeId);
                for (AppProductCategory category : storeCategories) {
                    AppProduct[] products = getProducts(storeId, category.getTitle());
                    if (products == null) {
                        continue;
                    }
                    // There is no explicit cache write here because getProducts already stored any
                    // array it fetched.
                    for(AppProduct singleProduct : products) {
                        if (singleProduct.getId() == productId) {
                            return singleProduct;
                        }
                    }
                }
            } else {
                Log.i(TAG, "Loading products in categories");
                // Both the store and its categories are cached; products still come from the cache
                // when present and are fetched per category otherwise.
                AppProductCategory[] categories = app.getStoreCategories(storeId);
                for (AppProductCategory category : categories) {
                    AppProduct[] productsInCategory =  getProducts(storeId, category.getTitle());
                    if (productsInCategory == null) {
                        continue;
                    }
                    for(AppProduct singleProduct : productsInCategory) {
                        if (singleProduct.getId() == productId) {
                            return singleProduct;
                        }
                    }
                }
            }
        }

        // Reached only when no category holds the id; product is never assigned, so this returns
        // null.
        return product;
    }


    private static AppStore getStore(int storeId) {
        AppStore store;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId+""));
        try {
            store = (AppStore) WebServices.httpGet("GetStore", params, AppStore.class);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            store = null;
        }
        return store;
    }

    /**
     * Reads the category array under the "d" key of the response object and returns null on
     * IOException. A reply whose root is not a JSON object fails the cast with ClassCastException
     * instead.
     */
    private static AppProductCategory[] getCategories(int storeId) {
        String data;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId+""));
        try {
            data = (String) WebServices.httpGet("GetStoreProductCategories", params);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        Log.d(TAG, "getCategories response: "+data);

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject)parser.parse(data);

        Gson gson = new Gson();
        return gson.fromJson(jsonObject.get("d"), AppProductCategory[].class);
    }

    /**
     * Cache-first: returns the app's stored products for this store and category when present.
     * Otherwise it fetches one page of at most 30 products starting at index 0 and caches that
     * page.
     */
    private static AppProduct[] getProducts(int storeId, String category) {
        AppProduct[] products = noq.getStoreCategoriesProducts(storeId, category);
        if (products == null) {
            String data = null;
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("storeId", storeId + ""));
            // The category goes out wrapped in double quotes, e.g. Drinks is sent as "Drinks" with
            // the quotes inside the value.
            params.add(new BasicNameValuePair("Category", "\"" + category + "\""));
            params.add(new BasicNameValuePair("startIndex", 0 + ""));
            params.add(new BasicNameValuePair("maxCount", 30 + ""));
            try {
                data = (String) WebServices.httpGet("GetStoreProducts", params);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }

            // parse json data
            JsonParser parser = new JsonParser();
            Gson gson = new Gson();
            JsonObject jobj = (JsonObject) parser.parse(data);
            // Without a "d" key, products stays null, and that null is what gets cached and
            // returned.
            if (jobj.get("d") != null) {
                products = gson.fromJson(jobj.get("d"), AppProduct[].class);
            }
            noq.setProductsByStoreIdAndCategory(storeId, category, products);
        }
        return products;
    }
}
