/*
 * Lists store types obtained through the application's NoQ object, leaving out Florist and
 * Fashion, and opens StoresListActivity for the tapped one. onCreate sets up the screen and the
 * adapter, then asks noq.getStoreTypes for the data. onBackgroundTaskCompleted receives an
 * AppStoreType array, filters it into storeTypes and hands that same list to the adapter. The
 * inner adapter draws each row's title and loads its picture through the ImageLoader held by noq.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppStoreType;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;

public class ItemsActivity extends NoQMenu {

    PhotoEntriesListAdapter Adapter;
    ListView lstImages;
    NoQ noq;
    private String TAG = "ItemsActivity";
    private PhotoEntriesListAdapter listAdapter;
    private static final String[] categoriesToOmit = {"Florist", "Fashion"};
    /**
     * Null until onBackgroundTaskCompleted runs; the adapter then shares this very list, so item
     * ids index it directly.
     */
    private ArrayList<AppStoreType> storeTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "ItemsActivity created");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_stores_list);
        // noq must be set before the adapter is built, because the adapter's imageLoader field
        // reads it during construction.
        noq = (NoQ) getApplication();

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("Items");
        lstImages = (ListView) findViewById(R.id.listView1);
        listAdapter = new PhotoEntriesListAdapter(this);
        lstImages.setAdapter(listAdapter);
        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aview, View item, int position,
                                    long id) {
                Log.d(TAG, "Postion:" + position + " , Id:" + id);

                Intent i = new Intent(ItemsActivity.this, StoresListActivity.class);
                // id comes from getItemId, an index into the adapter's list, which is the same
                // object as storeTypes; rows exist only after that list is filled, so the lookup
                // has data.
                i.putExtra("category", storeTypes.get((int) id).getTitle());
                startActivity(i);
            }
        });

        noq.getStoreTypes(this);
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object storeTypeArray) {
        storeTypes = new ArrayList<AppStoreType>();
        for (AppStoreType type : (AppStoreType[]) storeTypeArray) {
            boolean include = true;
            for (String categoryToOmit : categoriesToOmit) {
                // Matching ignores case, so a type titled "FLORIST" or "fashion" is also left out.
                if (type.getTitle().equalsIgnoreCase(categoryToOmit)) {
                    include = false;
                }
            }
            if (include) {
                storeTypes.add(type);
            }
        }
        // notifyDataSetChanged makes the ListView call getCount and getView again against the new
        // list.
        listAdapter.setValues(storeTypes);
        listAdapter.notifyDataSetChanged();
    }

    class PhotoEntriesListAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount returns 0 and the list shows nothing before data arrives.
         */
        ArrayList<AppStoreType> storeTypes = new ArrayList<AppStoreType>();
        Context ctx;
        ImageLoader imageLoader = noq.getImageLoader();

        public PhotoEntriesListAdapter(Context ctx) {
            this.ctx = ctx;
        }

        public void setValues(ArrayList<AppStoreType> result) {
            storeTypes = result;
        }

        @Override
        public int getCount() {
            return storeTypes.size();
        }

        @Override
        public AppStoreType getItem(int i) {
            return storeTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            AppStoreType storeType = storeTypes.get(i);
            // indexOf returns the first position holding an equal element, which is i when the
            // list has no equal entries.
            return storeTypes.indexOf(storeType);
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {

            View vi = v;

            AppStoreType entry = getItem(i);

            if (vi == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                // A recycled row (v not null) is reused as is; only a new row is inflated, and the
                // fields below are reset for the current item.
                vi = inflater.inflate(R.layout.list_item_product_categories, null);
            }

            TextView dist = ((TextView) vi.findViewById(R.id.distance));
            // INVISIBLE hides the distance text while keeping its space in the row layout.
            dist.setVisibility(View.INVISIBLE);

            ImageView thumb_image = (ImageView) vi.findViewById(R.id.ic_store);
            TextView txtTitle = (TextView) vi.findViewById(R.id.title);
            txtTitle.setText(entry.getTitle());

            String imageUrl = entry.getImageUrl();
            // When there is no URL, the ImageView is cleared, so a recycled row shows no other
            // category's picture.
            if (imageUrl != null) {
                imageLoader.DisplayImage(imageUrl, ctx, thumb_image);
            } else {
                thumb_image.setImageDrawable(null);
            }

            return vi;
        }
    }

}
