/*
 * Shows the shared group cart for one store and lets the user remove items or place the order.
 * onCreate reads storeId from the intent and looks the store up in the shared NoQ application
 * object. If it is not cached, checkIfStoreAvailable takes a matching temporary store or fetches
 * it with GetStore, and onBackgroundTaskCompleted receives that result. showLayout then copies the
 * group cart into the store's cart, shows the total and binds SingleCategoryAdapter, which draws
 * each cart product with its chosen extras, removed ingredients and price. Placing an order opens
 * VerifyOrderActivity, or LoginActivity first, and a successful login clicks the order button
 * again.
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

public class CouponOrderActivity extends NoQMenu {
    /**
     * Passed to AsyncJsonGetTask and matched in onBackgroundTaskCompleted so the GetStore response
     * can be told apart from other background results.
     */
    private static final int REQUEST_CODE_GET_STORE = 10;
    private static final String TAG = "OrderActivity";
    /**
     * Created once in onCreate and applied to every text view of each newly inflated row in the
     * adapter.
     */
    Typeface generalFont;
    private ImageLoader imageLoader;
    private NoQ noq;
    /**
     * Stays 0 when the intent carries no extras, and that 0 is then used for the store lookup and
     * the GetStore request.
     */
    private int storeId;
    private AppStore store;
    private SingleCategoryAdapter listAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so the font is ready before any row is drawn;
        // createFromAsset fails at runtime if the asset is absent.
        generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");


        super.onCreate(savedInstanceState);

        setContentView(R.layout.order);
        noq = (NoQ) getApplicationContext();


        // Reuses the application-wide ImageLoader held by NoQ rather than creating one for this
        // screen.
        imageLoader = noq.getImageLoader();

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView btn = (TextView) findViewById(R.id.viewDescription);
        btn.setText("Order");

        if (getIntent().getExtras() != null) {
            storeId = getIntent().getExtras().getInt("storeId");
        }
        store = noq.getStoreById(storeId);
        // onBackPressed finishes the activity but does not stop this method, so the store lookup
        // and layout below still run for an empty or missing cart.
        if (noq.getGroupCart() == null || noq.getGroupCart().size() == 0){
            Toast.makeText(this, "No items in cart",Toast.LENGTH_LONG).show();
            onBackPressed();
        }
        // With no cached store, drawing the layout is deferred to checkIfStoreAvailable, which
        // calls showLayout either at once or from the web service callback.
        if (store == null) {
            Log.i(TAG, "Store is null");
            checkIfStoreAvailable();
        } else {
            showLayout();
        }

    }

    /**
     * Resolves the store in two ways: a temporary store already held by NoQ is reused only when
     * its id equals storeId; otherwise the store is requested from the web service.
     */
    private void checkIfStoreAvailable() {
        if (noq.getTempStore() != null && noq.getTempStore().getId() == storeId) {
            store = noq.getTempStore();
            showLayout();
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The id is wrapped in literal double quotes. For example, store 42 is sent as the
            // four-character text "42" including the quotes.
            params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
            // The response is parsed as an AppStore and delivered to onBackgroundTaskCompleted
            // with REQUEST_CODE_GET_STORE, which stores it and calls showLayout.
            new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute("GetStore", params, AppStore.class);
        }
    }

    /**
     * May run from onCreate or from the GetStore callback, so it builds a fresh adapter and sets
     * listeners each time it is called.
     */
    private void showLayout() {
        // Must run before updateCart, because the total is read from the cart kept under storeId,
        // not from the group cart.
        noq.addToNewCart(storeId, noq.getGroupCart());
        updateCart();
        ListView lstImages = (ListView) findViewById(R.id.listView1);
        // Registering the list makes a long press on a row open the menu_order context menu
        // handled in onContextItemSelected.
        registerForContextMenu(lstImages);
        listAdapter = new SingleCategoryAdapter(this);


        Button orderButton = (Button) findViewById(R.id.button_place_order);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reusing the launching intent carries its extras on to the next screen, with
                // storeId set explicitly.
                if (noq.isLoggedIn()) {
                    Intent intent = getIntent();
                    intent.setClass(CouponOrderActivity.this, VerifyOrderActivity.class);
                    intent.putExtra("storeId", storeId);
                    startActivity(intent);
                } else {
                    Toast.makeText(getBaseContext(), "Please login to place order", Toast.LENGTH_SHORT).show();
                    Intent intent = getIntent();
                    intent.setClass(CouponOrderActivity.this, LoginActivity.class);
                    Log.d(TAG, "Not logged in. Starting LoginActivity");
                    // Started for a result so onActivityResult can resume the order once login
                    // reports RESULT_OK.
                    startActivityForResult(intent, 0);
                }

            }
        });

        // Returning true marks any long click on the list view itself as handled.
        lstImages.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        lstImages.setAdapter(listAdapter);

    }

    private void updateCart() {
        // getCartTotal returns a double; it is narrowed to float because Util.formatCurrency takes
        // a float, as in the adapter's price display.
        double cartTotal = noq.getCartTotal(storeId);
        TextView orderTotal = (TextView) findViewById(R.id.order_total);
        orderTotal.setText(Util.formatCurrency((float) cartTotal));

    }

    @Override
    protected void onActivityResult(int requestCode,  // The request code
                                    int resultCode,   // The result returned from the launched Activity
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result re-runs the order button handler; if NoQ now reports the user as logged
        // in, that handler opens VerifyOrderActivity, otherwise it starts login again.
        if (resultCode == RESULT_OK) {
            findViewById(R.id.button_place_order).performClick();
        }
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
        // Only the GetStore request is handled; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_CODE_GET_STORE:
                store = (AppStore) responseObject;
                showLayout();
                break;
        }
    }

    /**
     * Context Menu (Long Click) code.
     */


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is inflated for the list, which registerForContextMenu linked to this activity
        // in showLayout.
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_order, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean active = true;
        // info.position is the pressed row, which equals the group cart index because the
        // adapter's array is copied from the group cart in the same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.remove_item:

                ArrayList<AppProduct> cartProducts = noq.getGroupCart();
                // For example, a long press on the third row removes index 2 from the group cart.
                cartProducts.remove(info.position);
                noq.setGroupCart(cartProducts);
                // When the last item is removed there is nothing left to order, so the screen
                // closes instead of redrawing.
                if (noq.getGroupCart().size() > 0) {
                    // The store's cart, which the total and the placed order are built from, is
                    // refilled from the group cart.
                    noq.addToNewCart(storeId, noq.getGroupCart());
                    updateCart();
                    // The adapter keeps its own array copy, so it must be reloaded and notified or
                    // the removed row would stay visible.
                    listAdapter.loadCart(noq.getGroupCart());
                    listAdapter.notifyDataSetChanged();

                } else {
                    finish();
                }
                break;
            // Deleting the order only closes this screen; this handler does not clear the cart
            // itself.
            case R.id.delete_order:
                finish();
                break;

            // Returning false for unknown items lets the standard context menu handling process
            // them.
            default:
                active = false;
                break;

        }

        return active;
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById and the font
     * setup.
     */
    private static class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
        TextView txtDescription;
        TextView txtProductPrice;
        TextView txtProductSize;
        TextView btnAdd;
    }

    /**
     * Lists the group cart products as read-only rows showing name, description with
     * modifications, price and default size.
     */
    class SingleCategoryAdapter extends BaseAdapter {
        Context ctx;
        /**
         * Null until loadCart runs; getCount treats null as zero rows.
         */
        AppProduct[] products = null;

        public SingleCategoryAdapter(Context ctx) {

            super();
            this.ctx = ctx;
            if (noq.getGroupCart() != null) {
                loadCart(noq.getGroupCart());
            }
        }

        /**
         * Copies the group cart into a fixed array snapshot; later cart changes appear only after
         * another loadCart and notifyDataSetChanged.
         */
        protected void loadCart(ArrayList<AppProduct> cart) {

            products = noq.getGroupCart().toArray(new AppProduct[noq.getGroupCart().size()]);

        }


        @Override
        public int getCount() {
            return products == null ? 0 : products.length;
        }

        @Override
        public AppProduct getItem(int i) {
            return products[i];
        }

        @Override
        public long getItemId(int i) {
            // The product id is used as the row id.
            return products[i].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            AppProduct product = getItem(position);


            ViewHolder holder;
            if (convertView == null) {
                // Inflation and styling happen only for new rows; reused rows get only their
                // content rebound below.
                convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_store_products, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image_product);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.text_product_title);
                holder.txtTitle.setTypeface(generalFont);
                holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtDescription = (TextView) convertView.findViewById(R.id.text_product_description);
                holder.txtDescription.setTypeface(generalFont);
                holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtProductPrice = (TextView) convertView.findViewById(R.id.text_product_price);
                holder.txtProductPrice.setTypeface(generalFont);
                holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.txtProductSize = (TextView) convertView.findViewById(R.id.text_product_size);
                holder.txtProductSize.setTypeface(generalFont);
                holder.txtProductSize.setPaintFlags(holder.txtProductSize.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                holder.btnAdd = (TextView) convertView.findViewById(R.id.button_product_add);
                holder.btnAdd.setTypeface(generalFont);
                holder.btnAdd.setPaintFlags(holder.btnAdd.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                // The pointer arrow is hidden because these rows do not open a product.
                convertView.findViewById(R.id.list_item_pointer).setVisibility(View.GONE);
                convertView.setTag(holder);
                ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtTitle.setText(product.getName());
            String description = product.getDescription();
            // first tracks whether the section heading has been written yet, so the heading
            // appears once and only if at least one entry matches.
            boolean first = true;
            for (int i = 0; i < product.getOptionalExtras().length; i++) {
                if (product.getOptionalExtras()[i].isSelected()) {
                    if (first) {
                        description = description.concat("<br /><font color='green'><strong>Add: </strong>");
                        first = false;
                    }
                    // For example, with extras Cheese and Bacon selected, this builds "Add:
                    // Cheese,Bacon," and the step after the loop cuts the trailing comma and
                    // closes the font tag.
                    description = description.concat(product.getOptionalExtras()[i].getName() + ",");
                }
            }
            if (!first) {
                description = description.substring(0, description.length() - 1).concat("</font>");
            }
            first = true;
            holder.txtDescription.append("\nRemoved: ");
            // Same pattern for removed ingredients, under a red Remove heading.
            for (int i = 0; i < product.getRemovableIngredients().length; i++) {
                if (product.getRemovableIngredients()[i].isRemoved()) {
                    if (first) {
                        description = description.concat("<br /><font color='red'><strong>Remove: </strong>");
                        first = false;
                    }
                    description = description.concat(product.getRemovableIngredients()[i].getName() + ",");
                }
            }
            if (!first) {
                description = description.substring(0, description.length() - 1).concat("</font>");
            }

            // Html.fromHtml turns the br, font and strong tags into styled text.
            holder.txtDescription.setText(Html.fromHtml(description));
            float totalProductPriceIncludingAdditionals;
            // A product marked free shows 0 whatever extras are selected.
            if (product.isMakeItFree()) {
                totalProductPriceIncludingAdditionals = 0f;
            } else {
                // Price is the default size price plus each selected extra: for example a 5.00
                // default size with extras at 1.00 and 0.50 shows 6.50.
                totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
                for (int i = 0; i < product.getOptionalExtras().length; i++) {
                    if (product.getOptionalExtras()[i].isSelected()) {
                        totalProductPriceIncludingAdditionals += product.getOptionalExtras()[i].getPrice();
                    }
                }

            }
            holder.txtProductPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));

            // If several sizes are flagged default, the last one's name is shown.
            for (AppSize s : product.getSizes()) {
                if (s.isIsDefault())
                    holder.txtProductSize.setText(s.getName());
            }

            // The add button is hidden because these rows show items already in the cart.
            holder.btnAdd.setVisibility(View.GONE);

            String imageUrl = product.getThumbnailUrl();

            // Rows without a thumbnail URL skip image loading.
            if (imageUrl != null) {
                imageLoader.DisplayImage(imageUrl, ctx, holder.imageView);
            }

            return convertView;
        }


    }
}
