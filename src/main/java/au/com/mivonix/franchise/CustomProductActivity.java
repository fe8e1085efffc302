/*
 * Shows one product's image and description. onCreate reads productId, storeId and categoryName
 * from the intent. For the Specials category with a specialsNum extra, it takes the product from
 * the store's recommended products, fetching them with GetRecommendedProducts when NoQ has none
 * cached. Otherwise it looks the product up in NoQ and finishes if none is found. showProduct
 * loads the main image on a background thread and sets the description, and
 * onBackgroundTaskCompleted completes the Specials path once the fetch returns.
 */
package au.com.mivonix.franchise;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomProductActivity extends NoQMenu {
	private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 1;
	private static final String TAG = "ProductActivity";
	AppProduct product;
	private String categoryName;
	/**
	 * Both ids stay -1 when the intent has no extras.
	 */
	private int productId = -1;
	private int storeId = -1;
	private NoQ noq;
	private boolean selectingSize = false;
	private boolean selectingExtras = false;
	private boolean selectingRemovables = false;
	Bundle bundle;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "ProductActivity Created");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_product_custom);

		noq = (NoQ) getApplicationContext();


		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		TextView btn = (TextView)findViewById(R.id.viewDescription);
		btn.setText("Product");

		if (getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();
			 productId = bundle.getInt("productId");
			 storeId = bundle.getInt("storeId");
			 categoryName = bundle.getString("categoryName");
		}
		// Writing the literal first keeps this check safe when categoryName is null.
		if ("Specials".equals(categoryName) && getIntent().hasExtra("specialsNum")) {
			AppProduct[] products = noq.getRecommendedProducts(storeId);
			if(products==null)
			{
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				// Here storeId is sent as plain digits, without the quotes the order screen adds
				// for GetStore.
				param.add(new BasicNameValuePair("storeId", "" + storeId));
				new AsyncJsonGetTask(this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute("GetRecommendedProducts", param, AppProduct[].class);
			}
			else
			{
				// specialsNum indexes the recommended products array, defaulting to the first
				// entry when the extra has no int value.
				product = products[getIntent().getIntExtra("specialsNum", 0)];
				showProduct();
			}

		} else {

			product = noq.getProductById(storeId, categoryName, productId);
			if(product==null) {
				// finish does not return from onCreate, so the title code below still runs and
				// falls back to "Product".
				finish();
			}
			else{
				showProduct();
			}
		}

		// product is still null while it is being loaded or when it was not found
		String title = product == null ? null : product.getName();
		if (title != null) {
			((TextView) (findViewById(R.id.viewDescription))).setText(title);
		} else {
			((TextView)this.findViewById(R.id.viewDescription)).setText("Product");
		}

	}

	protected void showProduct() {
		ImageView storeImage=(ImageView) findViewById(R.id.productImage);
		// bitmapFromUrl runs on a background thread and the bitmap is set in onPostExecute on the
		// UI thread, because views may only be changed there.
		new AsyncTask<Void, Void, Bitmap>() {

			protected Bitmap doInBackground(Void... params) {
				return Util.bitmapFromUrl(product.getMainImageUrl());
			}

			protected void onPostExecute(Bitmap result) {

				storeImage.setImageBitmap(result);
			}

		}.execute();
		TextView productDescription = (TextView) findViewById(R.id.product_description);
		setFont(productDescription,"HelveticaNeueDeskUI.ttc");
		productDescription.setText(product.getDescription());
	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch (requestCode) {
		case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
			AppProduct[] products = (AppProduct[]) responseObject;
			// Uses the same specialsNum index as the cached path in onCreate.
			product = products[getIntent().getIntExtra("specialsNum", 0)];
			showProduct();
			break;
		}

	}

}
