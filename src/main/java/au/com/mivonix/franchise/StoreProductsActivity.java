/*
 * Shows the products of one store category, or the store's recommended "Specials", as a list and
 * lets the user add them to that store's cart. onCreate reads storeId and categoryName from the
 * launching intent and fills the adapter from products cached on the NoQ application object. When
 * that cache returns null, it starts an AsyncJsonGetTask instead, and onBackgroundTaskCompleted
 * caches the result and refreshes the list. The cart button label is drawn by updateCart from the
 * same application object, both on resume and after each add. Tapping a row opens a product screen
 * or, in the specials workflow, the store tabs.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class StoreProductsActivity extends NoQMenu {

    ListView lstImages;
    SingleCategoryAdapter listAdapter;
    private int storeId;
    private String categoryName;
    /**
     * Assigned in onCreate before the adapter is built, because the adapter constructor reads it
     * to choose the row layout.
     */
    private boolean specialsView = false;
    Button cart;

    NoQ noq;
    Bundle bundle;
    Typeface generalFont;
    AppStore store;

    private static final String TAG = "StoresActivityCategoriesProducts";
    /**
     * Tags the specials request; the category request is started without a code, and any code
     * other than this one is handled as a category result.
     */
    private static final int REQUEST_CODE_SPECIALS = 2;

    @Override
    protected void onResume(){
        super.onResume();
        listAdapter.notifyDataSetChanged();
        updateCart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "StoreProductsActivity created");
        // Loaded before the layout is set; getView applies it to the title, translation, price and
        // size texts of every row.
        generalFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        noq = (NoQ) getApplicationContext();
        final Button myBackButton = (Button) this.findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });

        // storeId is not read from the extras until below, so this first call uses the field's
        // default of 0; onResume calls updateCart again after onCreate, once storeId is set.
        updateCart();

        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
            storeId = bundle.getInt("storeId");
            categoryName = bundle.getString("categoryName");
            Util.debugLog(TAG, "categoryName = " + categoryName);
        }
        this.store = noq.getStoreById(storeId);

        TextView categoryNameTextView = (TextView) findViewById(R.id.viewDescription);
        categoryNameTextView.setText(categoryName);

        final Class productActivityClass;
        // A boolean resource decides which product screen a row tap opens, so builds can swap the
        // screen without code changes.
        if (getResources().getBoolean(R.bool.custom_product_activity)) {
            productActivityClass = CustomProductActivity.class;
        } else {
            productActivityClass = ProductActivity.class;
        }

        cart=(Button) findViewById(R.id.cart_total);
        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StoreProductsActivity.this, OrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("storeId", storeId);
                intent.putExtras(bundle);
                StoreProductsActivity.this.startActivity(intent);
            }
        });

        // The literal category name "Specials" switches the screen to recommended products, which
        // are cached and fetched separately from normal categories.
        specialsView = categoryName.equals("Specials");
        listAdapter = new SingleCategoryAdapter(this);
        if (specialsView) {
            AppProduct[] recommendedProducts = noq.getRecommendedProducts(storeId);
            // Null means nothing is cached for this store yet; a cached empty array is shown as an
            // empty list without a fetch.
            if (recommendedProducts == null) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                param.add(new BasicNameValuePair("storeId", "" + storeId));
                new AsyncJsonGetTask(this, REQUEST_CODE_SPECIALS).execute("GetRecommendedProducts", param, AppProduct[].class);
            } else {
                listAdapter.setPhotos(recommendedProducts);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (noq.getStoreCategoriesProducts(storeId, categoryName) != null) {
                listAdapter.setPhotos(noq.getStoreCategoriesProducts(storeId, categoryName));
                listAdapter.notifyDataSetChanged();
            } else {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("storeId", "" + storeId));
                // The category is sent wrapped in double quotes, so a category Drinks goes out as
                // "Drinks".
                params.add(new BasicNameValuePair("category", "\"" + categoryName + "\""));
                //Range of items to retrieve from the web service.
                params.add(new BasicNameValuePair("startIndex", "0"));
                params.add(new BasicNameValuePair("maxCount", "100"));
                new AsyncJsonGetTask(this).execute("GetStoreProducts", params, AppProduct[].class);
            }
        }

        // The fetch above may already be running; its result reaches this same adapter through
        // onBackgroundTaskCompleted, which calls notifyDataSetChanged.
        lstImages = (ListView) findViewById(R.id.list_view_products);
        lstImages.setAdapter(listAdapter);
        lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if (specialsView) {
                    // Only when the launching intent set specialsWorkFlow do special rows open
                    // StoresTabActivity, which receives the row position as specialsNum.
                    if (getIntent().getBooleanExtra("specialsWorkFlow", false)) {
                        intent.setClass(StoreProductsActivity.this, StoresTabActivity.class);
                        bundle.putInt("specialsNum", position);
                    } else {
                        intent.setClass(StoreProductsActivity.this, productActivityClass);
                    }
                } else {
                    intent.setClass(StoreProductsActivity.this, productActivityClass);
                }
                // The id is the product id returned by getItemId, narrowed to int.
                bundle.putInt("productId", (int) id);
                bundle.putInt("storeId", storeId);
                bundle.putString("categoryName", categoryName);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object productsArrayObject) {
        // An empty array leaves the screen through onBackPressed and shows a toast naming the
        // category. A non-empty array is cached under the specials key or the store and category
        // key, then shown.
        AppProduct[] productsResult = (AppProduct[]) productsArrayObject;
        if (productsResult.length < 1) {
            onBackPressed();
            Toast.makeText(StoreProductsActivity.this, "Category "+categoryName+" not found for this store", Toast.LENGTH_LONG).show();
        } else {
            if (requestCode == REQUEST_CODE_SPECIALS) {
                noq.addRecommendedProducts(storeId, productsResult);
            } else {
                noq.setProductsByStoreIdAndCategory(storeId, categoryName, productsResult);
            }
            listAdapter.setPhotos(productsResult);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The button is hidden when the cart is null or empty. Otherwise it shows the count and total,
     * with "item" only for exactly one entry. For example, three entries show "3 items" over the
     * formatted total. The title is set to end in an ellipsis so it can shrink while the button is
     * visible.
     */
    private void updateCart() {
        Button cart=(Button) findViewById(R.id.cart_total);
        if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
            cart.setVisibility(View.INVISIBLE);
        } else {
            TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
            viewDescription.setEllipsize(TextUtils.TruncateAt.END);
            cart.setVisibility(View.VISIBLE);
            if (noq.getCart(storeId).size() == 1) {
                cart.setText(noq.getCart(storeId).size() +" item\n"+Util.formatCurrency((float) noq.getCartTotal(storeId)));
            } else {
                cart.setText(noq.getCart(storeId).size() +" items\n"+Util.formatCurrency((float) noq.getCartTotal(storeId)));
            }
        }
    }

    /**
     * Plays the default notification sound on the alarm stream, but only when the alarm volume is
     * not zero and the ringer is neither silent nor vibrate.
     */
    public void playSound() {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        // The player is released once its sound ends, or at once when nothing plays.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        try {
            mMediaPlayer.setDataSource(this, soundUri);
            final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                } else {

                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // Returning here skips the release below, so the started player stays alive
                    // until its completion listener frees it. Every other path, including an
                    // exception, releases it at the end.
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        mMediaPlayer.release();
    }

    /**
     * Backs the list with an AppProduct array that starts empty, so getCount is 0 until data
     * arrives. setPhotos only swaps the array; the caller must call notifyDataSetChanged.
     */
    class SingleCategoryAdapter extends BaseAdapter {

        AppProduct[] products = new AppProduct[0];
        ImageLoader imageLoader = noq.getImageLoader();
        Context ctx;
        int listItemToLoad;

        public SingleCategoryAdapter(Context ctx) {
            listItemToLoad = specialsView ? R.layout.list_item_specials : R.layout.list_item_store_products;
            this.ctx = ctx;
        }

        public void setPhotos(AppProduct[] photos) {
            this.products = photos;
        }

        @Override
        public int getCount() {
            return products.length;
        }

        @Override
        public AppProduct getItem(int i) {
            return products[i];
        }

        @Override
        public long getItemId(int i) {
            // The product id returned here is what the row click passes on as productId.
            return products[i].getId();
        }

        @Override
        public View getView(final int position, View convertedView, ViewGroup viewGroup) {
            final AppProduct product = getItem(position);

            // A new row is inflated only when the list hands over no recycled view.
            if (convertedView == null) {
                convertedView = LayoutInflater.from(ctx).inflate(listItemToLoad, null);
            }
            ((ViewGroup)convertedView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);//to allow listitem pressing in native listview
            ImageView imageView = (ImageView) convertedView.findViewById(R.id.image_product);
            TextView txtTitle = (TextView) convertedView.findViewById(R.id.text_product_title);
            TextView txtTranslation = (TextView) convertedView.findViewById(R.id.text_product_title_translation);
            // Only the layout that has a translation view splits the dual-language name: component
            // 0 goes to the title and component 1 goes to the translation.
            if (txtTranslation != null) {
                txtTitle.setText(Util.getDualLanguageStringComponent(product.getName(), 0));
                txtTranslation.setText(Util.getDualLanguageStringComponent(product.getName(), 1));
                txtTranslation.setPaintFlags(txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                txtTranslation.setTypeface(generalFont);
            } else {
                txtTitle.setText(product.getName());
            }
            txtTitle.setPaintFlags(txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            txtTitle.setTypeface(generalFont);

            convertedView.findViewById(R.id.list_item_pointer).setVisibility(View.VISIBLE);

            TextView txtPrice = (TextView) convertedView.findViewById(R.id.text_product_price);
            txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            // The price shown is that of the size Util.getDefaultSize picks from the product's
            // sizes.
            String priceString = Util.formatCurrency(Util.getDefaultSize(product.getSizes()).getPrice());
            txtPrice.setTypeface(generalFont);
            txtPrice.setText(priceString);

            TextView txtSize = (TextView) convertedView.findViewById(R.id.text_product_size);
            txtSize.setTypeface(generalFont);
            txtSize.setPaintFlags(txtSize.getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG);
            // Every size marked default overwrites the text, so the last such size is the one
            // shown.
            for(AppSize s : product.getSizes()){
                if(s.isIsDefault()){
                    txtSize.setText(s.getName());
                }
            }

            Button add = (Button) convertedView.findViewById(R.id.button_product_add);
            int sides = Util.dpToPixels(ctx, 20);
            int horizontals = Util.dpToPixels(ctx, 3);
            add.setPadding(sides, horizontals, sides, horizontals);
            // Each row's listener holds its own final product. A tap adds it to the cart, redraws
            // the label, shakes the cart button, vibrates and plays the sound.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noq.addToCart(storeId, product);
                    updateCart();

                    Animation shake = AnimationUtils.loadAnimation(StoreProductsActivity.this, R.anim.shake);
                    final Button buttonView = (Button) findViewById(R.id.cart_total);
                    buttonView.startAnimation(shake);

                    // Vibrate for 300 milliseconds
                    Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v1.vibrate(300);
                    playSound();
                }
            });

            String imageUrl = product.getThumbnailUrl();
            // The thumbnail is requested only when the product has a URL; loading is left to the
            // shared ImageLoader from the application object.
            if (imageUrl != null) imageLoader.DisplayImage(imageUrl, ctx, imageView);
            return convertedView;

        }

    }
}
