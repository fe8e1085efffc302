/*
 * Takes the store, category and product ids from the intent and gets a copy of the product from
 * NoQ, closing at once when it is not cached. The extras and then the removable ingredients go
 * into one list, and each tap writes back onto that copy. Because extras come first, an
 * ingredient's row is its array index plus the number of extras. Every tap recomputes the price
 * shown.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.adapters.CustomisationItem;
import au.com.mivonix.franchise.adapters.CustomisationListAdapter;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;

import java.util.ArrayList;

/**
 * Lists a product's extras, then its removable ingredients, as ticks. Ticking an extra selects it,
 * ticking an ingredient removes it, on the product itself; the price shown is the default size plus
 * the selected extras.
 */
public class CustomiseProductActivity extends NoQMenu {

	/**
	 * The copy made by getProductById, so ticks change this screen's product and never the cached
	 * array.
	 */
	private AppProduct product;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customise_product);
		NoQ noq = (NoQ) getApplicationContext();

		Bundle bundle = getIntent().getExtras();
		product = noq.getProductById(bundle.getInt("storeId"), bundle.getString("categoryName"),
				bundle.getInt("productId"));
		// Null when the category (or the recommended list for "Specials") is not cached for the
		// store; the screen closes rather than showing nothing.
		if (product == null) {
			finish();
			return;
		}

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText(product.getName());
		((TextView) findViewById(R.id.product_title)).setText(product.getName());
		noq.getImageLoader().DisplayImage(product.getMainImageUrl(), this,
				(ImageView) findViewById(R.id.product_image));

		ArrayList<CustomisationItem> items = new ArrayList<CustomisationItem>();
		for (AppOptionalExtra extra : product.getOptionalExtras()) {
			items.add(new CustomisationItem(extra.getGroupName(), extra.getName(), extra.getPrice(),
					extra.isSelected()));
		}
		for (AppRemovableIngredient removable : product.getRemovableIngredients()) {
			// Ingredients are listed at price 0 because removing one leaves the price unchanged;
			// showProductPrice sums only the extras.
			items.add(new CustomisationItem(removable.getGroupName(), removable.getName(), 0,
					removable.isRemoved()));
		}
		final CustomisationListAdapter listAdapter = new CustomisationListAdapter(this,
				R.layout.list_item_customisation, items);
		ListView optionGroups = (ListView) findViewById(R.id.optionGroups);
		optionGroups.setAdapter(listAdapter);
		optionGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The state is flipped from the adapter's current value, so checked is the new
				// value, written to both the adapter and the product.
				boolean checked = !listAdapter.getItemCheckState(position);
				listAdapter.setItemCheckState(position, checked);
				int extrasCount = product.getOptionalExtras().length;
				// Example: with 3 extras, positions 0 to 2 are extras and position 4 is ingredient
				// 4 - 3 = 1.
				if (position < extrasCount) {
					product.getOptionalExtras()[position].setSelected(checked);
				} else {
					product.getRemovableIngredients()[position - extrasCount].setRemoved(checked);
				}
				listAdapter.notifyDataSetChanged();
				showProductPrice();
			}
		});
		// The first price already includes any extras that were selected before this screen
		// opened.
		showProductPrice();
	}

	private void showProductPrice() {
		// Computed the same way as a cart line in NoQ.getCartTotal. Example: a default size at
		// 5.00 with selected extras at 0.50 and 1.00 shows 6.50.
		float price = Util.getDefaultSize(product.getSizes()).getPrice();
		for (AppOptionalExtra extra : product.getOptionalExtras()) {
			if (extra.isSelected()) {
				price += extra.getPrice();
			}
		}
		((TextView) findViewById(R.id.product_price)).setText(Util.formatCurrency(price));
	}
}
