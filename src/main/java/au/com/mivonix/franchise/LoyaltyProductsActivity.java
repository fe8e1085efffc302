/*
 * Shows one store's products that belong to a single loyalty group, and lets the user add each one
 * to that store's cart either as a paid item or as a free redemption. onCreate reads the store id,
 * wires the back, cart and list clicks, and starts a GetStoreProducts request. The reply reaches
 * onBackgroundTaskCompleted, which caches it, filters it by the loyaltyId extra and hands the
 * subset to the adapter together with the member group picked by loyaltyIndex. Carts live in the
 * shared application object, so the cart button is redrawn on resume and after every add.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the store's products that belong to one loyalty group and lets the
 * user pay for them or redeem them.
 */
public class LoyaltyProductsActivity extends NoQMenu {
	AppStore store;
	NoQ noq;
	ListView lstImages;
	Button cart;
	SingleCategoryAdapter listAdapter;
	private static final String TAG = "LoyaltyProductsActivity";

	/**
	 * Store whose products and cart are shown. It stays 0 when the intent has no extras or lacks
	 * the key, and every cart call and the request use it.
	 */
	private int storeId;
	
	@Override
	protected void onResume() {
		super.onResume();
		listAdapter.notifyDataSetChanged();
		updateCart();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		
		// Shared application object, used both here and by the adapter, for stores, carts, the
		// logged-in member and the image loader.
		noq = (NoQ)getApplicationContext();
		
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// storeId still holds its default of 0 at this point. onResume, which follows onCreate,
		// calls updateCart again once storeId is set.
		updateCart();
		
		if (getIntent().getExtras() != null) {
			storeId = getIntent().getIntExtra("storeId", 0);
		}
		
		store = noq.getStoreById(storeId);
		
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
    	viewDescription.setText("Loyalty");
		
		cart = (Button) findViewById(R.id.cart_total);
		cart.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setClass(LoyaltyProductsActivity.this, OrderActivity.class);
	            Bundle bundle = new Bundle();
	            bundle.putInt("storeId", storeId);
	            intent.putExtras(bundle);
	            startActivity(intent);
			}
		});

		lstImages = (ListView) findViewById(R.id.list_view_products);
		
		// The adapter starts with an empty array, so the list shows no rows until the request
		// completes.
		listAdapter = new SingleCategoryAdapter(this);
		lstImages.setAdapter(listAdapter);
		
		lstImages.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent = new Intent();
            	Bundle bundle = new Bundle();
                intent.setClass(LoyaltyProductsActivity.this, ProductActivity.class);
                // The row id comes from getItemId, which is the product id, narrowed here from
                // long to int.
                bundle.putInt("productId", (int) id);
                bundle.putInt("storeId", storeId);
                // This is the same label used as the category key in
                // setProductsByStoreIdAndCategory.
                bundle.putString("categoryName", "Loyalty");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
		
		// Asks for up to 100 products from index 0, sending the literal text null as the category.
		// Filtering by loyalty group happens on the client after the reply.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("storeId", ""+storeId));
    	params.add(new BasicNameValuePair("category", "null"));
    	params.add(new BasicNameValuePair("startIndex", "0"));
    	params.add(new BasicNameValuePair("maxCount", "100"));
    	// onBackgroundTaskCompleted casts its result to AppProduct[], which matches the class
    	// passed here.
    	new AsyncJsonGetTask(this).execute("GetStoreProducts", params, AppProduct[].class);
	}
	
	/**
	 * Keeps only the products whose loyalty group id equals the loyaltyId extra. For example, with
	 * loyaltyId 3 and products in groups 3, 5 and 3, the first and third are listed. requestCode
	 * is not read.
	 */
	public void onBackgroundTaskCompleted(int requestCode, Object productsArrayObject) {
		AppProduct[] productsResult = (AppProduct[])productsArrayObject;
		List<AppProduct> loyaltyProducts = new ArrayList<AppProduct>();
		int loyaltyGroupId = getIntent().getIntExtra("loyaltyId", 0);
		int loyaltyGroupIndex = getIntent().getIntExtra("loyaltyIndex", 0);
		// The full, unfiltered array is cached, not only the loyalty subset.
		noq.setProductsByStoreIdAndCategory(storeId, "Loyalty", productsResult);
		for (int i=0; i<productsResult.length; i++) {
			if (productsResult[i].getLoyaltyGroupId() == loyaltyGroupId) 
				loyaltyProducts.add(productsResult[i]);
		}
		// loyaltyIndex picks the member's group by its array position, independently of loyaltyId,
		// so both extras must name the same group for the redemption count to fit the listed
		// products.
		listAdapter.setPhotos(loyaltyProducts.toArray(new AppProduct[loyaltyProducts.size()]), noq.getAuthenticateUserResponse().getMember().getAppMemberLoyalty().getGroups()[loyaltyGroupIndex]);
		// setPhotos only swaps the array, so the list has to be told that its data changed.
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the cart button only when this store's cart is non-empty, labelled "1 item" or, for
	 * example, "3 items" above the formatted total. Otherwise it hides the button with INVISIBLE,
	 * which keeps its layout space.
	 */
	private void updateCart() {
		Button cart = (Button) findViewById(R.id.cart_total);
		if (noq.getCart(storeId) != null && noq.getCart(storeId).size() != 0) {
			TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
    		viewDescription.setEllipsize(TextUtils.TruncateAt.END);
			cart.setVisibility(View.VISIBLE);
			if (noq.getCart(storeId).size() == 1) {
				cart.setText(noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			} else {
				cart.setText(noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			}
		} else {
			cart.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Plays the default notification sound once on the alarm stream, but only when the alarm
	 * volume is above 0 and the ringer is in neither vibrate nor silent mode.
	 */
	public void playSound() {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, soundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// only play when the alarm stream is audible and the ringer is in normal mode
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE
						&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.prepare();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mMediaPlayer.start();
					// Returning here skips the release below; the completion listener releases the
					// player once playback ends.
					return;
				}
			}

		} catch (Exception ex) {
			// After any failure, control falls through so the player is still released.
			Log.e(TAG, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		// not played: the player is released at once
		mMediaPlayer.release();
	}
	
    private void onAddToCart() {
		// The label is refreshed first, so the shake runs on the updated button. The vibration
		// then lasts 300 ms.
		updateCart();
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		findViewById(R.id.cart_total).startAnimation(shake);
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(300);
		playSound();
    }
    
	/**
	 * Holds the filtered products and the member's loyalty group; setPhotos replaces both
	 * together.
	 */
	class SingleCategoryAdapter extends BaseAdapter {
		/**
		 * Starting with an empty array means getCount returns 0 before any data arrives.
		 */
		AppProduct[] products = new AppProduct[0];
		Context ctx;
		/**
		 * This is read when the adapter is constructed, so noq must already be set; onCreate
		 * assigns noq before creating the adapter.
		 */
		ImageLoader imageLoader = noq.getImageLoader();
		private AppMemberLoyaltyGroup loyaltyGroup;
		
		int listItemToLoad = R.layout.list_item_store_products;
		
		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public void setPhotos(AppProduct[] photos, AppMemberLoyaltyGroup appMemberLoyaltyGroup) {
			products = photos;
			loyaltyGroup = appMemberLoyaltyGroup;
		}

		public int getCount() {
			return products.length;
		}

		public AppProduct getItem(int i) {
			return products[i];
		}

		public long getItemId(int i) {
			return products[i].getId();
		}

		public View getView(int position, View convertedView, ViewGroup viewGroup) {
			final AppProduct product = getItem(position);

			// A recycled row view is reused, and a new one is inflated only when none is offered.
			if (convertedView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertedView = inflater.inflate(listItemToLoad, null);
			}
			
			ViewGroup parent = (ViewGroup) convertedView;
			// Keeps the row's children from taking focus, so taps on the row itself still reach
			// the list's item click listener.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			ImageView imageView = (ImageView) convertedView.findViewById(R.id.image_product);
			TextView txtTitle = (TextView) convertedView.findViewById(R.id.text_product_title);
			txtTitle.setText(product.getName());
			
			TextView txtDescription = (TextView) convertedView.findViewById(R.id.text_product_description);
			convertedView.findViewById(R.id.list_item_pointer).setVisibility(View.VISIBLE);
			
			String description = product.getDescription();
			if (description != null)
				txtDescription.setText(Html.fromHtml(description));
			else
				txtDescription.setText("");
			
			TextView txtPrice = (TextView) convertedView.findViewById(R.id.text_product_price);
			// The price comes from the size that Util.getDefaultSize selects.
			txtPrice.setText(Util.formatCurrency(Util.getDefaultSize(product.getSizes()).getPrice()));
			
			TextView txtSize = (TextView) convertedView.findViewById(R.id.text_product_size);
			
			// If several sizes are marked as default, the name of the last one wins.
			for (AppSize s: product.getSizes()) {
				if (s.isIsDefault())
					txtSize.setText(s.getName());
			}
			
			
			Button add = (Button) convertedView.findViewById(R.id.button_product_add);
			// The listener is set again on every bind because rows are recycled, and each listener
			// captures the product for its own position.
			add.setOnClickListener( new OnClickListener() {
				public void onClick(View v) {
					// The pay-or-redeem dialog is offered only to a logged-in member whose group
					// still has redemptions. In every other case the product is added as paid.
					if (noq.isLoggedIn() && loyaltyGroup.redemptionsAvailable > 0) {
						final Dialog dialog = new Dialog(LoyaltyProductsActivity.this, android.R.style.Theme_Dialog);
		                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		                dialog.setContentView(R.layout.alert_payment_method);
		                dialog.setCancelable(true);
		                ImageView cancel = (ImageView) dialog.findViewById(R.id.image_dialog_payment_cancel);
		                cancel.setOnClickListener(new OnClickListener() {
		                    public void onClick(View view) {
		                    	dialog.dismiss();
		                    }});
		                
		                ImageView payment = (ImageView) dialog.findViewById(R.id.image_dialog_payment_payment);
		                payment.setOnClickListener(new OnClickListener() {
		                    public void onClick(View view) {
		                    	dialog.dismiss();
		                    	// The flag is set on the product object itself, which is the one
		                    	// then handed to the cart.
		                    	product.setMakeItFree(false);
		            			noq.addToCart(storeId, product);
		                    	onAddToCart();
		                    }});
		                
		                ImageView redeem = (ImageView) dialog.findViewById(R.id.image_dialog_payment_redeem);
		                redeem.setOnClickListener(new OnClickListener() {
		                    public void onClick(View view) {
		                    	dialog.dismiss();
		                    	product.setMakeItFree(true);
		                    	// Lowers the in-memory count. For example, with 1 redemption
		                    	// available, one redeem makes the next tap add a paid item
		                    	// directly, without the dialog.
		                    	loyaltyGroup.redemptionsAvailable--;
		            			noq.addToCart(storeId, product);
		                    	onAddToCart();
		                    }});

		                dialog.show();
					} else {
						product.setMakeItFree(false);
            			noq.addToCart(storeId, product);
            			onAddToCart();
					}
				}
			});
			
			String imageUrl = product.getThumbnailUrl();
			// When there is no thumbnail URL, the image view is left untouched.
			if (imageUrl != null)
				imageLoader.DisplayImage(imageUrl, ctx, imageView);

			return convertedView;
		}
	}
}
