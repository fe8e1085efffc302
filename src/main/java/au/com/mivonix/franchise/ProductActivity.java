/*
 * Shows one product of a store and lets the user pick a size, optional extras and removable
 * ingredients, then add the product to that store's cart. onCreate reads storeId, productId and
 * categoryName from the intent and looks the product up in the NoQ application object. For a
 * Specials entry with a specialsNum, it uses the cached recommended products, or fetches them and
 * builds the screen later in onBackgroundTaskCompleted. showProduct fills the views and adds one
 * row per choice group. Those rows' listeners change the shared product object in place, so the
 * price and the notes text are recomputed from it after each change.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductActivity extends NoQMenu {

    /**
     * Holds the intent extras read in onCreate; startCombinedCustomisationActivity replaces it
     * with the bundle it sends.
     */
    Bundle bundle;
    /**
     * Stays -1, like storeId, only when the intent carries no extras at all.
     */
    private int productId = -1;
    private int storeId = -1;
    private String categoryName;
    private NoQ noq;
    /**
     * The product being shown and edited; every listener reads and mutates this one object. It is
     * null until it is found in the cache or fetched.
     */
    AppProduct product;
    private static final String TAG = "ProductActivity";
    /**
     * Passed to AsyncJsonGetTask and matched again in onBackgroundTaskCompleted to recognise the
     * recommended-products reply.
     */
    private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 1;
    /**
     * Armed only by tapping the Sizes heading. The size listener acts only while this is true and
     * then clears it, so the selection event caused by setAdapter/setSelection during setup does
     * not change the size flags.
     */
    private boolean selectingSize = false;
    private boolean selectingExtras = false;
    private boolean selectingRemovables = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "ProductActivity Created");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_product);

        // The application object is the shared store of cached products and per-store carts used
        // throughout this screen.
        noq = ((NoQ) getApplicationContext());

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.viewDescription)).setText("Product");

        // Get the extras
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
            productId = bundle.getInt("productId");
            storeId = bundle.getInt("storeId");
            categoryName = bundle.getString("categoryName");
        }

        // Get the product. If the product is recommended, get the recommended products cached. Otherwise just get the regular product.
        if (categoryName.equals("Specials") && getIntent().hasExtra("specialsNum")) {
            AppProduct[] products = noq.getRecommendedProducts(storeId);
            if (products == null) {
                List<NameValuePair> param = new ArrayList<>();
                param.add(new BasicNameValuePair("storeId", storeId + ""));
                // The AppProduct[] class is passed with the request, and onBackgroundTaskCompleted
                // casts the reply to that type. Until the reply arrives, product stays null and
                // showProduct is not called.
                new AsyncJsonGetTask(this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute("GetRecommendedProducts", param, new AppProduct[0].getClass());
            }
            else {
                // specialsNum is an index into the cached recommended array; the fallback 0 is not
                // used here because hasExtra was checked above.
                product = products[getIntent().getIntExtra("specialsNum", 0)];
                showProduct();
            }
        }
        else {
            product = noq.getProductById(storeId, categoryName, productId);
            if (product == null) {
                // With no matching product in the cache, the screen closes instead of showing
                // anything.
                finish();
            }
            else {
                showProduct();
            }
        }

        // The product may still be loading or missing here
        String title = product != null ? product.getName() : null;
        // When the product is still being fetched, the title stays "Product" until
        // onBackgroundTaskCompleted sets the name.
        if (title != null) {
            ((TextView) findViewById(R.id.viewDescription)).setText(title);
        }
        else
            ((TextView) findViewById(R.id.viewDescription)).setText("Product");
    }

    /**
     * Requires product to be non-null; it is called from onCreate or after the fetch completes.
     * Each call inflates and appends new group rows to product_groups. It also installs the
     * add-to-cart and cart-button listeners.
     */
    protected void showProduct() {

        // Setup the image
        final ImageView storeImage = (ImageView) findViewById(R.id.productImage);
        // The image is downloaded off the main thread; onPostExecute runs on the UI thread, which
        // is why the view is only touched there.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return Util.bitmapFromUrl(product.getMainImageUrl());
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                storeImage.setImageBitmap(result);
            }
        }.execute();

        // Price is computed from the current default size and selected extras before any row can
        // change them.
        showProductPrice();

        TextView productName = (TextView) findViewById(R.id.product_name);
        // OR-ing keeps the flags the view already had and only adds subpixel rendering.
        productName.setPaintFlags(productName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        productName.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
        TextView productNameTranslation = (TextView) findViewById(R.id.product_name_translation);
        final TextView productSize = (TextView) findViewById(R.id.product_size);
        productSize.setTextSize(16);
        setFont(productSize, "HelveticaNeueDeskUI.ttc");
        TextView productDescription = (TextView) findViewById(R.id.product_description);
        setFont(productDescription, "HelveticaNeueDeskUI.ttc");

        // If the layout has a translation view, the name is split with
        // Util.getDualLanguageStringComponent into component 0 for the main view and component 1
        // for the translation. Otherwise the whole name goes in one view.
        if (productNameTranslation != null) {
            productName.setText(Util.getDualLanguageStringComponent(product.getName(), 0));
            productNameTranslation.setText(Util.getDualLanguageStringComponent(product.getName(), 1));
            productNameTranslation.setPaintFlags(productName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            productNameTranslation.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueDeskUI.ttc"));
        }
        else {
            productName.setText(product.getName());
        }
        // Shows whichever size Util.getDefaultSize picks; the size spinner moves the default flag,
        // so this label and the price follow the user's choice.
        productSize.setText(Util.getDefaultSize(product.getSizes()).getName());
        productDescription.setText(product.getDescription());

        // Setup the cart
        updateCart();

        final Button add = (Button) findViewById(R.id.button_add_product);
        final EditText editText = (EditText) findViewById(R.id.order_notes_field);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The notes text is set on the product after addToCart, from the notes field that
                // the spinner listeners also overwrite.
                noq.addToCart(storeId, product);
                product.setOrderNotes(editText.getText().toString());
                updateCart();
                // The shake, a 300 ms vibration and playSound give feedback that the item was
                // added.
                Animation shake = AnimationUtils.loadAnimation(ProductActivity.this, R.anim.shake);
                final View cartTotal = findViewById(R.id.cart_total);
                cartTotal.startAnimation(shake);
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
                playSound();
            }
        });
        // Opens OrderActivity for this store; only storeId is passed.
        findViewById(R.id.cart_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductActivity.this, OrderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("storeId", storeId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Add sizes menu (if more than 1 size exists)
        LinearLayout groupsLayout = (LinearLayout) findViewById(R.id.product_groups);
        // Step counter shared by all rows, incremented after each label. For example, with two
        // sizes, one extras group and one removables group, the rows read Step 1, Step 2 and Step
        // 3.
        int groupsShown = 1;
        // A product with zero or one size gets no Sizes row; its single size only appears in the
        // product_size label.
        if (product.getSizes() != null && product.getSizes().length > 1) {
            View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
            TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
            setFont(stepView, "HelveticaNeueDeskUI.ttc");
            final TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
            groupName.setText("Sizes");
            groupName.setTextSize(18);
            setFont(groupName, "HelveticaNeueDeskUI.ttc");
            // This is the same view as stepView, so the step label is set once here.
            final TextView SizeStepOne = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
            SizeStepOne.setText("Step " + (groupsShown++));
            setFont(SizeStepOne, "HelveticaNeueDeskUI.ttc");
            final Spinner sizeSpinner = (Spinner) groupLayout.findViewById(R.id.product_size_spin);
            groupsLayout.addView(groupLayout);

            // ArrayAdapter labels each entry with the AppSize's toString, over the product's own
            // array, so the index i in the listener addresses product.getSizes() directly.
            ArrayAdapter<AppSize> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, product.getSizes());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if ((selectingSize)) {
                        // Clearing every flag before setting index i keeps exactly one default
                        // size. For example, picking index 2 of three sizes leaves only sizes[2]
                        // marked default, which showProductPrice then prices.
                        for (AppSize s : product.getSizes()) {
                            s.setIsDefault(false);
                        }
                        productSize.setText(product.getSizes()[i].getName());
                        product.getSizes()[i].setIsDefault(true);
                        selectingSize = false;
                        showProductPrice();
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.i(TAG, "Nothing was selected");
                }
            });
            sizeSpinner.setAdapter(adapter);
            // Starts the spinner on the size already marked default.
            sizeSpinner.setSelection(Util.getDefaultSizePosition(product.getSizes()));
            groupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arms the listener before opening the dropdown programmatically, so only a
                    // choice started from the heading is applied.
                    selectingSize = true;
                    sizeSpinner.performClick();
                }
            });
        }

        // Add product groups
        if (product.getOptionalExtras() != null && product.getOptionalExtras().length > 0) {
            // Groups are kept in a HashMap, so the order of the group rows follows map iteration,
            // not the order of the extras.
            final Map<String, AppOptionalExtra[]> productGroupsOptionalExtras = getProductGroups(product.getOptionalExtras());
            for (final Map.Entry<String, AppOptionalExtra[]> productGroup : productGroupsOptionalExtras.entrySet()) {
                View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
                TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
                // Produces labels such as "Step 2, add: ".
                stepView.setText("Step " + (groupsShown++) + ", add: ");
                setFont(stepView, "HelveticaNeueDeskUI.ttc");
                TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
                groupName.setText(getResources().getString(R.string.heading_product_add_to));
                groupName.setTextSize(18);
                setFont(groupName, "HelveticaNeueDeskUI.ttc");

                boolean multiselect = false;
                Spinner spinner = (MultiSpinner) groupLayout.findViewById(R.id.product_multispinner);
                List<String> items = new ArrayList<>();
                // Each flag starts from the matching extra's isSelected, index-aligned with items
                // and with productGroup.getValue().
                boolean[] selected = new boolean[productGroup.getValue().length];
                for (int i = 0; i < productGroup.getValue().length; i++) {
                    // Each entry reads "name - formatted price".
                    items.add(productGroup.getValue()[i].getName() + " - " + Util.formatCurrency(productGroup.getValue()[i].getPrice()));
                    if (productGroup.getValue()[i].isSelected()) {
                        selected[i] = true;
                    }
                    else {
                        selected[i] = false;
                    }
                }
                ((MultiSpinner) spinner).setItems(items, selected, "AHHH", new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {
                        // Writes the choices back by index, which relies on items, the flags and
                        // the group array sharing one order.
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) productGroup.getValue()[i].setSelected(true);
                            else productGroup.getValue()[i].setSelected(false);
                        }
                    }
                });
                groupsLayout.addView(groupLayout);
                // Binds an adapter and a selection listener that recomputes price and notes.
                setSpinner(spinner, productGroup.getValue(), groupName, multiselect);
            }
        }

        // Add product groups
        if (product.getRemovableIngredients() != null && product.getRemovableIngredients().length > 0) {
            // Same grouping as the extras, for ingredients the user can remove.
            final Map<String, AppRemovableIngredient[]> productGroupsRemovableIngredients = getProductGroups(product.getRemovableIngredients());
            for (final Map.Entry<String, AppRemovableIngredient[]> productGroup : productGroupsRemovableIngredients.entrySet()) {
                View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
                TextView stepView = (TextView) groupLayout.findViewById(R.id.textview_product_group_step);
                // Produces labels such as "Step 3, remove: ".
                stepView.setText("Step " + (groupsShown++) + ", remove: ");
                setFont(stepView, "HelveticaNeueDeskUI.ttc");
                TextView groupName = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
                groupName.setText(getResources().getString(R.string.heading_product_remove_from));
                groupName.setTextSize(18);
                setFont(groupName, "HelveticaNeueDeskUI.ttc");

                boolean multiselect = false;
                Spinner spinner = (MultiSpinner) groupLayout.findViewById(R.id.product_multispinner);
                List<String> items = new ArrayList<>();
                // Each flag starts from the matching ingredient's isRemoved, aligned by index with
                // items.
                boolean[] removed = new boolean[productGroup.getValue().length];
                for (int i = 0; i < productGroup.getValue().length; i++) {
                    items.add(productGroup.getValue()[i].getName());
                    if (productGroup.getValue()[i].isRemoved()) {
                        removed[i] = true;
                    }
                    else {
                        removed[i] = false;
                    }
                }
                ((MultiSpinner) spinner).setItems(items, removed, "AHHH", new MultiSpinner.MultiSpinnerListener() {
                    @Override
                    public void onItemsSelected(boolean[] selected) {
                        for (int i = 0; i < selected.length; i++) {
                            // A checked entry here means the ingredient is removed, not added.
                            if (selected[i]) productGroup.getValue()[i].setRemoved(true);
                            else productGroup.getValue()[i].setRemoved(false);
                        }
                    }
                });
                groupsLayout.addView(groupLayout);
                setSpinner(spinner, productGroup.getValue(), groupName, multiselect);
            }
        }

        // Add user specified product notes
        if (getResources().getBoolean(R.bool.enable_user_notes)) {
            View groupLayout = LayoutInflater.from(this).inflate(R.layout.item_product_group, null);
            TextView notesBtn = (TextView) groupLayout.findViewById(R.id.textview_product_group_name);
            notesBtn.setText(getResources().getString(R.string.btn_notes));
            notesBtn.setTextSize(18);
            setFont(notesBtn, "HelveticaNeueDeskUI.ttc");
            notesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText notes = (EditText) findViewById(R.id.order_notes_field);
                    if (notes.getVisibility() == View.GONE) {
                        notes.setVisibility(View.VISIBLE);
                    } else {
                        notes.setVisibility(View.GONE);
                    }
                }
            });
            groupsLayout.addView(groupLayout);
        }
    }

    /**
     * Sets an ArrayAdapter over the group's extras on the given spinner. On each selection it
     * recomputes the price and rebuilds the notes text from every selected extra and removed
     * ingredient in the whole product, not only this group. For example, selected Cheese and
     * removed Onion give "+ Cheese\n- Onion\n". The rebuilt text replaces whatever is in the notes
     * field.
     */
    private void setSpinner(final Spinner spinner, AppOptionalExtra[] value, final TextView groupName, boolean multiselect) {
        ArrayAdapter<AppOptionalExtra> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, value);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showProductPrice();

                String orderNotesString = "";
                // Only called for products with a non-empty extras array, so no null check is
                // needed here. Removables can be null, hence the guard in the next loop.
                for (int j = 0; j < product.getOptionalExtras().length; j++) {
                    if (product.getOptionalExtras()[j].isSelected())
                        orderNotesString = orderNotesString + "+ " + product.getOptionalExtras()[j].getName() + "\n";
                }
                for (int j = 0; product.getRemovableIngredients() != null && j < product.getRemovableIngredients().length; j++) {
                    if (product.getRemovableIngredients()[j].isRemoved())
                        orderNotesString = orderNotesString + "- " + product.getRemovableIngredients()[j].getName() + "\n";
                }
                EditText selectedExtras = (EditText) findViewById(R.id.order_notes_field);
                selectedExtras.setText(orderNotesString);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner.setAdapter(adapter);
        groupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingExtras = true;
                spinner.performClick();
            }
        });
    }

    /**
     * Mirror of the extras overload for removable ingredients, with the same notes format and the
     * same whole-product rebuild. Tapping the heading sets selectingRemovables and opens the
     * spinner.
     */
    private void setSpinner(final Spinner spinner, AppRemovableIngredient[] value, final TextView groupName, boolean multiselect) {
        ArrayAdapter<AppRemovableIngredient> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, value);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showProductPrice();
                String orderNotesString = "";
                // Extras may be null for a product that only has removables, so this loop checks
                // first; the removables array is known to be non-null here.
                for (int j = 0; product.getOptionalExtras() != null && j < product.getOptionalExtras().length; j++) {
                    if (product.getOptionalExtras()[j].isSelected())
                        orderNotesString = orderNotesString + "+ " + product.getOptionalExtras()[j].getName() + "\n";
                }
                for (int j = 0; j < product.getRemovableIngredients().length; j++) {
                    if (product.getRemovableIngredients()[j].isRemoved())
                        orderNotesString = orderNotesString + "- " + product.getRemovableIngredients()[j].getName() + "\n";
                }
                EditText selectedExtras = (EditText) findViewById(R.id.order_notes_field);
                selectedExtras.setText(orderNotesString);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner.setAdapter(adapter);
        groupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingRemovables = true;
                spinner.performClick();
            }
        });
    }

    /**
     * Buckets extras by group name, putting those with a null group under "Customize", and keeps
     * input order within each bucket. For example, A("Sauce"), B(null) and C("Sauce") give
     * {"Sauce":[A,C], "Customize":[B]}. An empty input gives an empty map.
     */
    private Map<String, AppOptionalExtra[]> getProductGroups(AppOptionalExtra[] optionalExtras) {
        Map<String, ArrayList<AppOptionalExtra>> productGroups = new HashMap<>();

        for (AppOptionalExtra optionalExtra : optionalExtras) {
            if (optionalExtra.getGroupName() != null) {
                if (!productGroups.containsKey(optionalExtra.getGroupName())) {
                    productGroups.put(optionalExtra.getGroupName(), new ArrayList<AppOptionalExtra>());
                }
                productGroups.get(optionalExtra.getGroupName()).add(optionalExtra);
            }
            else {
                if (!productGroups.containsKey("Customize")) {
                    productGroups.put("Customize", new ArrayList<AppOptionalExtra>());
                }
                productGroups.get("Customize").add(optionalExtra);
            }
        }

        // Return [String:AppOptionalExtra[]]
        Map<String, AppOptionalExtra[]> productGroupsWithArray = new HashMap<>();
        // Converts each list to an array because the callers and setSpinner work with arrays.
        for (Map.Entry<String, ArrayList<AppOptionalExtra>> productGroup : productGroups.entrySet()) {
            ArrayList<AppOptionalExtra> value = productGroup.getValue();
            productGroupsWithArray.put(productGroup.getKey(), value.toArray(new AppOptionalExtra[value.size()]));
        }

        return productGroupsWithArray;
    }

    /**
     * Same grouping for removable ingredients, with null group names also collected under
     * "Customize".
     */
    private Map<String, AppRemovableIngredient[]> getProductGroups(AppRemovableIngredient[] removableIngredients) {
        Map<String, ArrayList<AppRemovableIngredient>> productGroups = new HashMap<>();

        for (AppRemovableIngredient removableIngredient : removableIngredients) {
            if (removableIngredient.getGroupName() != null) {
                if (!productGroups.containsKey(removableIngredient.getGroupName())) {
                    productGroups.put(removableIngredient.getGroupName(), new ArrayList<AppRemovableIngredient>());
                }
                productGroups.get(removableIngredient.getGroupName()).add(removableIngredient);
            }
            else {
                if (!productGroups.containsKey("Customize")) {
                    productGroups.put("Customize", new ArrayList<AppRemovableIngredient>());
                }
                productGroups.get("Customize").add(removableIngredient);
            }
        }

        // Return [String:AppRemovableIngredient[]]
        Map<String, AppRemovableIngredient[]> productGroupsWithArray = new HashMap<>();
        for (Map.Entry<String, ArrayList<AppRemovableIngredient>> productGroup : productGroups.entrySet()) {
            ArrayList<AppRemovableIngredient> value = productGroup.getValue();
            productGroupsWithArray.put(productGroup.getKey(), value.toArray(new AppRemovableIngredient[value.size()]));
        }

        return productGroupsWithArray;
    }

    /**
     * Price is the default size's price plus every selected extra; removed ingredients do not
     * change it. For example, a size at 8.50 with a 1.00 extra selected and a 0.50 extra
     * unselected shows 9.50.
     */
    private void showProductPrice() {
        TextView productPrice = (TextView) findViewById(R.id.product_price);
        setFont(productPrice, "HelveticaNeueDeskUI.ttc");
        float totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
        for (int i = 0; product.getOptionalExtras() != null && i < product.getOptionalExtras().length; i++) {
            if (product.getOptionalExtras()[i].isSelected()) {
                totalProductPriceIncludingAdditionals += product.getOptionalExtras()[i].getPrice();
            }
        }
        productPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));
    }

    private void updateCart() {
        Button cart = (Button) findViewById(R.id.cart_total);
        // A null or empty cart hides the button but keeps its space in the layout, since INVISIBLE
        // is used rather than GONE.
        if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
            cart.setVisibility(View.INVISIBLE);
        } else {
            ((TextView)findViewById(R.id.viewDescription)).setEllipsize(TextUtils.TruncateAt.END);

            cart.setVisibility(View.VISIBLE);
            // Singular "item" only for exactly one entry. For example, 3 entries totalling 24.0
            // show "3 items" over the formatted total.
            if (noq.getCart(storeId).size() == 1) {
                cart.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
            } else {
                cart.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
            }
        }
    }

    /**
     * Plays the default notification sound on the alarm stream, and only when the alarm volume is
     * non-zero and the ringer is neither silent nor vibrate-only.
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
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // When any of the conditions fails, nothing plays and control falls through to the
            // release below.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // Returning here skips the release below; the completion listener frees the player
                // after playback instead.
                return;
            }
        } catch (Exception e) {
            // Any failure, such as a bad data source or prepare, is logged and then falls through
            // to the release.
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        mMediaPlayer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cart each time this screen comes back to the foreground, so the button
        // shows the current count and total.
        updateCart();
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
        if (requestCode == REQUEST_CODE_GET_RECOMMENDED_PRODUCTS) {
            AppProduct[] products = (AppProduct[]) responseObject;
            product = products[getIntent().getIntExtra("specialsNum", 0)];
            showProduct();
            ((TextView) findViewById(R.id.viewDescription)).setText(product.getName());
        }
    }

    /**
     * Opens CustomiseProductActivity with store id, category name and product id, which are enough
     * for it to look the product up again. It also replaces the bundle field.
     */
    private void startCombinedCustomisationActivity() {
        Intent intent = new Intent(getApplicationContext(), CustomiseProductActivity.class);

        bundle = new Bundle();
        bundle.putInt("storeId", storeId);
        bundle.putString("categoryName", categoryName);
        bundle.putInt("productId", productId);
        intent.putExtras(bundle);

        startActivity(intent);
    }
}
