/*
 * Lets the user pick a store from an autocomplete box by matching its name or store type, and
 * treats a four-digit numeric entry as a postcode to locate. The store list is taken from the NoQ
 * application object when it holds more than one store; otherwise noq.getStores(this) is asked to
 * load it, and a result with request code 0 installs it through onBackgroundTaskCompleted. Picking
 * a match opens that store's categories. A located postcode stores the location, empties the
 * cached stores and opens StoresListActivity.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;

import com.github.dorletia.AsyncCaller;
import com.github.dorletia.AsyncGetLocationFromAddress;

import java.util.ArrayList;
import java.util.Arrays;

public class StoreSearchActivity extends NoQMenu implements AsyncCaller{
    private NoQ noq;
    private final String TAG = "StoreSearchActivity";
    private ArrayList<AppStore> stores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storesearch);

        noq = (NoQ) getApplication();

        final Button myCancelButton = (Button) this.findViewById(R.id.cancel);
        myCancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });

        // Only more than one cached store counts as loaded, so a cached list of exactly one store
        // is requested again.
        if(noq.getStores() != null && noq.getStores().size() > 1){

            showLayout();

        }else{
            // Get storeList
            noq.getStores(this);

        }


    }

    @Override
    protected void onResume(){
        super.onResume();

        // The same check as in onCreate, so on first start showLayout or the load runs twice, and
        // each showLayout binds a new adapter.
        if(noq.getStores() != null && noq.getStores().size() > 1){

            showLayout();

        }else{
            // Get storeList
            noq.getStores(this);

        }
    }

    /**
     * Binds a new adapter to the search box and keeps the cached list in stores, which the filter
     * scans on every keystroke.
     */
    private void showLayout() {
        final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
        Log.d(TAG, "Stores size is:" + noq.getStores().size());
        stores = noq.getStores();
        final StoreAdapter adapter = new StoreAdapter(this,
                android.R.layout.simple_dropdown_item_1line, stores);

        searchBox.setAdapter(adapter);
        searchBox
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {


                        // The placeholder row added by the filter clears the box instead of
                        // opening a store.
                        if (adapter.getItem(position).getName().equals("No stores found")) {
                            searchBox.clearListSelection();
                            searchBox.setText("");
                        } else {

                            Intent intent = new Intent(StoreSearchActivity.this, StoreProductCategoriesActivity.class);

                            Bundle bundle = new Bundle();

                            // The id comes from StoreAdapter.getItemId, which returns the store's
                            // id.
                            bundle.putInt("storeId", (int) id);

                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });

    }

    @Override
    public Dialog getDialog() {
        NoQProgressDialog noQProgress = new NoQProgressDialog(this, R.drawable.loading_logo);
        return noQProgress;
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object result) {


        if (result!= null && Location.class.isInstance(result) ) {

            NoQ noq = (NoQ) this.getApplication();
            noq.setMyLocation((Location) result);
            noq.setStores(new ArrayList<AppStore>());
            Intent intent = new Intent(this, StoresListActivity.class);
            intent.putExtra("postcode", requestCode);
            startActivity(intent);

            finish();

        }else if(requestCode == 0) {
            AppStoreResult appStoreResult = (AppStoreResult) result;
            AppStore[] storeArray = appStoreResult.getStores();
            // Copied into an ArrayList because the application object stores an ArrayList.
            ArrayList<AppStore> stores = new ArrayList<AppStore>(Arrays.asList(storeArray));
            noq.setStores(stores);
            showLayout();
        }else{

            Log.d(TAG, "Location returned is either null or not a location object :" +result);
            Toast.makeText(this, "Couldn't retrieve results, please try again", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Count, items and ids are read from its own storeList, not from the list passed to super.
     * storeList starts empty and is replaced only by publishResults, so the dropdown lists only
     * filter results.
     */
    private class StoreAdapter extends ArrayAdapter<AppStore> {

        ArrayList<AppStore> storeList = new ArrayList<AppStore>();



        public StoreAdapter(Context context, int textViewResourceId,
                                 ArrayList<AppStore> stores) {
            super(context, textViewResourceId, stores);
        }


        @Override
        public long getItemId(int position){
            return  this.storeList.get(position).getId();
        }
        @Override
        public AppStore getItem(int position){
            return this.storeList.get(position);
        }
        @Override
        public int getCount(){
            return this.storeList.size();
        }


        @Override
        public Filter getFilter() {
            // Android runs performFiltering off the UI thread and publishResults on it, so the
            // adapter's list is swapped only in publishResults.
            Filter myFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(
                        CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {

                        // A four-character all-digit entry such as 3000 also starts a location
                        // lookup for "3000 Australia". Name matching below still runs, and
                        // parseInt cannot fail here because every character is a digit.
                        if(constraint.length()==4 && isPostCode(constraint)){
                            // Constraint appears to be a postcode
                            Log.i(TAG, "Search value appear to be a post code. Getting stores");
                            // Look up the location of the postcode
                            AsyncGetLocationFromAddress asyncGL = new AsyncGetLocationFromAddress(StoreSearchActivity.this,
                                    Integer.parseInt(constraint.toString()));
                            asyncGL.execute(constraint + " Australia");
                        }
                        // A new list, handed to the adapter on the UI thread in publishResults.
                        ArrayList<AppStore> storeList = new ArrayList<AppStore>();
                        // Matching is a case-insensitive substring test on name or store type, so
                        // "piz" matches a store named "Pizza Bar".
                        for (AppStore store : stores) {
                            if (store.getName().toLowerCase()
                                    .contains(constraint.toString().toLowerCase())
                                    || store.getStoreType().toLowerCase()
                                    .contains(
                                            constraint.toString()
                                                    .toLowerCase())) {
                                storeList.add(store);
                            }
                        }
                        // An empty match adds a placeholder named "No stores found", which the
                        // item click recognises by that name.
                        if(storeList.size()==0){
                            AppStore noStores = new AppStore();
                            noStores.setName("No stores found");
                            noStores.setStoreType("-");
                            noStores.setPostcode("-");
                            storeList.add(noStores);
                        }
                        filterResults.values = storeList;
                        filterResults.count = storeList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    // A null constraint leaves count at 0, so the dropdown is invalidated rather
                    // than refreshed.
                    if (results != null && results.count > 0) {
                        storeList = (ArrayList<AppStore>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return myFilter;
        }

        /**
         * Returns true when every character is a digit, including for an empty sequence; the
         * caller checks the length of 4 first.
         */
        protected boolean isPostCode(CharSequence constraint) {
            boolean result = true;
            for(int i=0;i< constraint.length(); i++ ){
                if(!Character.isDigit(constraint.charAt(i))){
                    result = false;
                    break;
                }
            }
            return result;
        }
    }
}
