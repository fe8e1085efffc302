/*
 * Shows the card pager only once a member exists, either at once or after LoginActivity returns
 * RESULT_OK; any other result closes this screen. The pager reads the groups of the member's
 * loyalty. The redeem button passes the first store's id, the shown card's group id and the card's
 * index to LoyaltyProductsActivity.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;

/**
 * Shows one card per loyalty group of the signed-in member; "redeem" lists the products of the
 * card on show. A signed-out user is sent to sign in first.
 */
public class LoyaltyCardActivity extends NoQMenu {
	private static final int REQUEST_CODE_LOGIN = 0;
	private NoQ noq;
	private ViewPager pager;
	/**
	 * Set by showCards; the pager adapter and the redeem button both index it by page position.
	 */
	private AppMemberLoyaltyGroup[] groups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loyalty_cards);
		noq = (NoQ) getApplication();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");
		pager = (ViewPager) findViewById(R.id.pager);

		findViewById(R.id.loyalty_redeem_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current page position is the index of the card on show, so it indexes groups
				// directly.
				int index = pager.getCurrentItem();
				Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyProductsActivity.class);
				// Always the first loaded store; showCards hides this button when the store list
				// is empty, so get(0) has an element.
				intent.putExtra(EXTRA_STORE_ID, noq.getStores().get(0).getId());
				intent.putExtra(EXTRA_LOYALTY_ID, groups[index].getId());
				intent.putExtra(EXTRA_LOYALTY_INDEX, index);
				startActivity(intent);
			}
		});

		if (noq.isLoggedIn()) {
			showCards();
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redemptions made in LoyaltyProductsActivity lower the counts shown on the cards.
		if (pager.getAdapter() != null) {
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including backing out of LoginActivity, closes this
		// screen as well.
		if (resultCode == RESULT_OK) {
			showCards();
		} else {
			finish();
		}
	}

	private void showCards() {
		groups = noq.getAuthenticateUserResponse().getMember().getAppMemberLoyalty().getGroups();
		// The button shows only with at least one card and one store, both of which the click
		// handler needs for groups[index] and stores.get(0).
		findViewById(R.id.loyalty_redeem_order).setVisibility(groups.length > 0 && !noq.getStores().isEmpty() ? View.VISIBLE : View.GONE);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return groups.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes notifyDataSetChanged rebuild every card, so the refresh in
				// onResume redraws the counts. The default return value would keep the old views.
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				AppMemberLoyaltyGroup group = groups[position];
				View card = LayoutInflater.from(LoyaltyCardActivity.this).inflate(R.layout.card_loyalty, container, false);
				((TextView) card.findViewById(R.id.text_card_title)).setText(group.getTitle());
				((TextView) card.findViewById(R.id.text_card_message)).setText("Stamps: " + group.getStamps());
				((TextView) card.findViewById(R.id.text_card_redemptions))
						.setText("Redemptions left: " + group.redemptionsAvailable);
				// The card view is both the page and its key object, which isViewFromObject
				// compares by identity.
				container.addView(card);
				return card;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
