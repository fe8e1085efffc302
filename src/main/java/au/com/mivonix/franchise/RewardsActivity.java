/*
 * Fetches the member's rewards for one store with an asynchronous GetRewards call, using the email
 * and PIN from the authentication response held by NoQ. onBackgroundTaskCompleted binds the
 * returned array into RewardsAdapter. The adapter picks one of two row layouts by reward type, and
 * each row's button goes to orderCoupon or redeemCoupon. The list starts empty and stays empty
 * until the array is replaced.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppReward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the signed-in member's rewards at one store. An order coupon fills the group cart with its
 * products and opens CouponOrderActivity; a redeem coupon shows its QR code after a warning.
 */
public class RewardsActivity extends NoQMenu {
	/**
	 * Only a type equal to this string gets the order layout and action; any other type, null
	 * included, is treated as a redeem coupon.
	 */
	private static final String TYPE_ORDER = "order";
	private NoQ noq;
	private int storeId;
	private RewardsAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rewards);
		noq = (NoQ) getApplication();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Rewards");

		// A missing extra gives store 0, which is still sent to GetRewards and passed on to
		// CouponOrderActivity.
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);
		listAdapter = new RewardsAdapter(this);
		((ListView) findViewById(R.id.rewards_listview)).setAdapter(listAdapter);

		// A member must be signed in: if either call here returns null, the chained call throws a
		// NullPointerException.
		AppMember member = noq.getAuthenticateUserResponse().getMember();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Email and PIN are wrapped in double quotes because the web service takes each value as a
		// JSON literal; storeId is a number and needs none.
		params.add(new BasicNameValuePair("email", "\"" + member.getEmail() + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + member.getPin() + "\""));
		params.add(new BasicNameValuePair("storeId", "" + storeId));
		new AsyncJsonGetTask(this).execute("GetRewards", params, AppReward[].class);
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object rewardsArrayObject) {
		// The cast assumes the task parsed the answer into AppReward[]. The adapter's whole array
		// is swapped at once, then the ListView is told to rebuild its rows.
		listAdapter.rewards = (AppReward[]) rewardsArrayObject;
		listAdapter.notifyDataSetChanged();
	}

	private void orderCoupon(AppReward reward) {
		// Replaces the whole group cart with the reward's products. Copying into a new ArrayList
		// gives a resizable list, unlike the fixed-size view from Arrays.asList.
		noq.setGroupCart(new ArrayList<AppProduct>(Arrays.asList(reward.getProducts())));
		Intent intent = new Intent(this, CouponOrderActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		intent.putExtra(EXTRA_COUPON_ID, reward.getId());
		startActivity(intent);
	}

	/**
	 * Nothing opens until the user confirms the warning; the negative button only closes the
	 * dialog.
	 */
	private void redeemCoupon(final AppReward reward) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.redeem_warning)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(RewardsActivity.this, QRCodeActivity.class);
						intent.putExtra(EXTRA_QR_CODE, reward.getQrCodeUrl());
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	class RewardsAdapter extends BaseAdapter {
		/**
		 * Starts as an empty array so the list can be drawn before the rewards arrive.
		 */
		AppReward[] rewards = new AppReward[0];
		Context ctx;

		RewardsAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public int getCount() {
			return rewards.length;
		}

		public AppReward getItem(int i) {
			return rewards[i];
		}

		public long getItemId(int i) {
			return rewards[i].getId();
		}

		@Override
		public int getViewTypeCount() {
			// getItemViewType returns 0 for order and 1 for redeem, so the ListView hands a
			// recycled view only to a row of the same type.
			return 2;
		}

		@Override
		public int getItemViewType(int i) {
			return TYPE_ORDER.equals(rewards[i].getType()) ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final AppReward reward = getItem(position);
			final boolean order = getItemViewType(position) == 0;
			// Because of the view types, a recycled view already has the right layout, so only
			// inflation is skipped; every field below is set again.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						order ? R.layout.list_item_rewards_order : R.layout.list_item_rewards_redeem, viewGroup, false);
			}
			((TextView) convertView.findViewById(R.id.rewards_product_name)).setText(reward.getTitle());
			((TextView) convertView.findViewById(R.id.rewards_product_description)).setText(reward.getDescription());
			((TextView) convertView.findViewById(R.id.rewards_days_left)).setText(reward.getDaysLeft() + " days left");
			((TextView) convertView.findViewById(R.id.rewards_percent_off)).setText(reward.getPercentOff() + "% off");
			// Only the order layout has the price fields. The original price is struck through so
			// it reads as the price before the discount.
			if (order) {
				((TextView) convertView.findViewById(R.id.rewards_product_discounted_price))
						.setText(Util.formatCurrency(reward.getDiscountedPrice()));
				TextView originalPrice = (TextView) convertView.findViewById(R.id.rewards_product_original_price);
				originalPrice.setText(Util.formatCurrency(reward.getOriginalPrice()));
				originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			if (reward.getImageUrl() != null) {
				noq.getImageLoader().DisplayImage(reward.getImageUrl(), ctx,
						(ImageView) convertView.findViewById(R.id.rewards_product_image));
			}
			// A new listener is set on every bind, so a recycled row acts on the reward it now
			// shows, not the one it was first built for.
			convertView.findViewById(R.id.rewards_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (order) {
						orderCoupon(reward);
					} else {
						redeemCoupon(reward);
					}
				}
			});
			return convertView;
		}
	}
}
