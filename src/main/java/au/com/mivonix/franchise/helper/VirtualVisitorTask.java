/*
 * Runs the same product lookup as VirtualVisitor on an AsyncTask background thread, keeping the
 * app and activity in instance fields for one run. doInBackground picks a path by whether the app
 * knows the store and its categories, then scans the categories in order and fetches each
 * category's products. Unlike VirtualVisitor, getProducts here never reads the cache. Each
 * category it scans therefore costs a request even when its products are already stored, and each
 * fetched array is written back to the app.
 */
package au.com.mivonix.franchise.helper;

import android.os.AsyncTask;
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

/**
 * AsyncTask form of the product lookup. doInBackground expects an Integer store id, an Integer
 * product id, a NoQ and a NoQMenu, in that order. Its result is the matching AppProduct, or null
 * when none matches or the categories cannot be loaded; a category whose products cannot be
 * loaded is skipped.
 */
public class VirtualVisitorTask extends AsyncTask<Object, Void,Object> {
    private static final String TAG = "VirtualVisitorTask";
    private NoQMenu activity;
    /**
     * Set from the third argument at the start of doInBackground; getProducts writes the cache
     * through it, so it must not be called before then.
     */
    private NoQ noq;
    @Override
    protected Object doInBackground(Object... objects) {
        int productId = 0;
        // The arguments are cast and unboxed: a wrong type throws ClassCastException and a null id
        // throws NullPointerException, both on the background thread.
        int scannedProductStoreId = (Integer) objects[0];
        productId = (Integer) objects[1];
        noq = (NoQ) objects[2];
        activity = (NoQMenu) objects[3];

        AppProduct product = null;
        // Only the store's presence in the app is checked here; the store record is never fetched.
        AppStore store = noq.getStoreById(scannedProductStoreId);
        if (store == null) {
            Log.i(TAG, "Store not found, loading store");
            AppProductCategory[] categories = getCategories(scannedProductStoreId);
            // A failed categories request ends the task with a null result.
            if (categories == null) {
                return null;
            }
            noq.setStoresCategories(scannedProductStoreId, categories);
            // The loop reads the categories back from the app after caching them.
            for (AppProductCategory category : noq.getStoreCategories(scannedProductStoreId)) {
                AppProduct[] productsInCategory = getProducts(scannedProductStoreId, category.getTitle());
                if (productsInCategory == null) {
                    continue;
                }
                noq.setProductsByStoreIdAndCategory(scannedProductStoreId, category.getTitle(), productsInCategory);
                // Example: if product id 7 sits in the second category, the first category is
                // fetched and scanned, then the second, and the match is returned. Later
                // categories are neither fetched nor cached.
                for (AppProduct productInCategory : productsInCategory) {
                    if (productInCategory.getId() == productId) {
                        return productInCategory;
                    }
                }
            }
        } else {
            // The store is known but its categories are not cached: fetch and cache them first,
            // then scan.
            if (noq.getStoreCategories(scannedProductStoreId) == null) {
                Log.i(TAG, "Store categories not found, loading categories");
                AppProductCategory[] categories = getCategories(scannedProductStoreId);
                if (categories == null) {
                    return null;
                }
                noq.setStoresCategories(scannedProductStoreId, categories);
                for (AppProductCategory category : noq.getStoreCategories(scannedProductStoreId)) {
                    AppProduct[] products = getProducts(scannedProductStoreId, category.getTitle());
                    if (products == null) {
                        continue;
                    }
                    for(AppProduct singleProduct : products) {
                        if (singleProduct.getId() == productId) {
                            return singleProduct;
                        }
                    }
                }
            } else {
                Log.i(TAG, "Loading products in categories");
                // Both are cached: the categories come from the app, but products are still
                // fetched for each category scanned.
                for (AppProductCategory category : noq.getStoreCategories(scannedProductStoreId)) {
                    AppProduct[] productsInCategory =  getProducts(scannedProductStoreId, category.getTitle());
                    if (productsInCategory == null) {
                        continue;
                    }
                    noq.setProductsByStoreIdAndCategory(scannedProductStoreId, category.getTitle(), productsInCategory);
                    for(AppProduct singleProduct : productsInCategory) {
                        if (singleProduct.getId() == productId) {
                            return singleProduct;
                        }
                    }
                }
            }
        }

        // Reached only when no category holds the id; product stays null.
        return product;
    }

    AppStore getStore(int storeId) {
        String data;
        AppStore store;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId+""));
        try {
            data = (String) WebServices.httpGet("GetStore", params);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject)parser.parse(data);

        Gson gson = new Gson();
        store = gson.fromJson(jsonObject.get("d"), AppStore.class);
        return store;
    }

    /**
     * Reads the category array under the "d" key of the response object, and returns null on
     * IOException.
     */
    AppProductCategory[] getCategories(int storeId) {
        String data;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId+""));
        try {
            data = (String) WebServices.httpGet("GetStoreProductCategories", params);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject)parser.parse(data);

        Gson gson = new Gson();
        return gson.fromJson(jsonObject.get("d"), AppProductCategory[].class);
    }

    /**
     * Always fetches, with no cache check. The fetch runs directly on this background thread.
     */
    AppProduct[] getProducts(int storeId, String category) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("storeId", storeId+""));
        // Example: store 12 and category Drinks send storeId=12, Category="Drinks" with the
        // quotes, startIndex=0 and maxCount=30, so only the first 30 products are requested.
        params.add(new BasicNameValuePair("Category", "\"" + category + "\""));
        params.add(new BasicNameValuePair("startIndex", 0+""));
        params.add(new BasicNameValuePair("maxCount", 30+""));

        // A failed request returns null and leaves the cache as it was.
        AppProduct[] products = null;
        try {
            // This httpGet form is given the target class, and its result is cast straight to
            // AppProduct[] with no "d" unwrapping as in getCategories.
            products = (AppProduct[]) WebServices.httpGet("GetStoreProducts", params, AppProduct[].class);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        // The result is stored exactly as returned, null included.
        noq.setProductsByStoreIdAndCategory(storeId, category, products);
        return products;
    }
}
