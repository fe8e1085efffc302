/*
 * Builds an order from the current cart and the intent's extras, posts it to the RequestOrder
 * service, and on success hands the reply to the order display screen. onCreate gathers the store,
 * member, totals, dates, delivery details and one order item per cart product, then wraps the
 * order in a JSON envelope with the member's email and pin. onBackgroundTaskCompleted parses the
 * raw reply and either calls showOrder, which caches the order and removes the cart on the NoQ
 * application object, or shows an error and goes back.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonPostTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FinalOrder extends NoQMenu {

	private final String TAG = "Final";

	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String uUID = getIntent().getStringExtra("uUID");
		// due date is passed as milliseconds
		Date OrderDate = new Date(getIntent().getLongExtra("OrderDate", 0));
		int storeId = getIntent().getIntExtra("storeId", 0);
		boolean Delivery = getIntent().getBooleanExtra("delivery", false);
		AppOrder order = new AppOrder();
		this.noq = ((NoQ) getApplicationContext());
		AppStore currentStore;
		// Read before the store lookup; the cart is keyed by the same store id.
		ArrayList<AppProduct> cart = noq.getCart(storeId);
		// get the store
		currentStore = noq.getStoreById(storeId);
		// if the store is null, perhaps we are populating from temp store
		// object (i.e. OrderNow)
		if (currentStore == null)
			currentStore = noq.getTempStore();

		// Needs an authenticated member; the same response supplies the email and pin for the
		// envelope below.
		AppMember user = this.noq.getAuthenticateUserResponse().getMember();
		order.setStoreId(storeId);
		order.setRequestId(uUID);
		order.setCustomerName(user.getName());

		// Cart total plus the store's delivery charge only when delivering; the sum is narrowed to
		// float.
		float total = (float) noq.getCartTotal(storeId)
				+ (Delivery ? currentStore.getDeliveryCharge() : 0);

		order.setAmount(total);
		// Treats the total as GST-inclusive at one eleventh, e.g. a total of 22.00 gives 2.00 GST.
		order.setGstAmount(total / 11f);

		// The Z pattern appends the device's zone offset, such as +1000, after the seconds.
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssZ");
		order.setDateDue(sdf.format(OrderDate));
		order.setDateOrdered(sdf.format(Calendar.getInstance().getTime()));

		if (Delivery) {
			order.setIsDelivery(Delivery);
			order.setDeliveryCharge(currentStore.getDeliveryCharge());
			// Expected to hold five comma-separated parts in the order street, suburb, state,
			// postcode, phone; fewer parts throw, and a comma inside a part shifts the rest.
			String deliveryCompleteAddress = getIntent().getStringExtra(
					"deliveryAddress");
			// address is currently one string separated by comma
			String[] deliveryAddressSeparated = deliveryCompleteAddress
					.split(",");
			// check if user wishes to save the delivery address
			boolean deliverySaveAddress = getIntent().getBooleanExtra(
					"saveAddress", false);
			order.setDeliverySaveAddress(deliverySaveAddress);
			order.setDeliveryAddress(deliveryAddressSeparated[0].trim());
			order.setDeliverySuburb(deliveryAddressSeparated[1].trim());
			order.setDeliveryState(deliveryAddressSeparated[2].trim());
			order.setDeliveryPostcode(deliveryAddressSeparated[3].trim());
			order.setContactPhone(deliveryAddressSeparated[4].trim());
		}

		// An empty cart leaves the order with no items and no coupon flag.
		if (cart.size() > 0) {
			AppOrderItem[] items = new AppOrderItem[cart.size()];
			int couponID = 0;
			// in case a coupon was entered, add if it exists
			if (getIntent().getExtras().containsKey("couponId")) {
				couponID = getIntent().getIntExtra("couponId", 0);
			}
			for (int i = 0; i < cart.size(); i++) {
				items[i] = new AppOrderItem();
				items[i].setId(cart.get(i).getId());
				items[i].setItemName(cart.get(i).getName());
				items[i].setItemIsDefault(i);
				// Each cart entry is sent as a separate item with quantity 1.
				items[i].setItemQty(1);
				// the coupon id is set on every item
				items[i].setCouponID(couponID);
				items[i].setRedeemLoyalty(cart.get(i).isMakeItFree());
				items[i].setDiscountPercent(cart.get(i).getDiscountLevel());

				// Get the product sizes to get price
				AppSize defaultSize = Util.getDefaultSize(cart.get(i).getSizes());
				// Price comes from the product's default size as chosen by Util.getDefaultSize.
				items[i].setItemSize(defaultSize);

				if (cart.get(i).isMakeItFree()) {
					// Items redeemed through loyalty are priced at zero but still carry their
					// size.
					items[i].setItemPrice(0);
				} else {
					items[i].setItemPrice(defaultSize.getPrice());
				}

				// Selected Optional Extras
				List<AppOptionalExtra> optionalExtrasList = new ArrayList<AppOptionalExtra>();
				AppOptionalExtra[] productExtraArray = cart.get(i)
						.getOptionalExtras();
				// Only extras marked selected are sent.
				for (AppOptionalExtra productExtra : productExtraArray) {
					if (productExtra.isSelected()) {
						optionalExtrasList.add(productExtra);
					}
				}
				items[i].setOptionalExtras(optionalExtrasList
						.toArray(new AppOptionalExtra[0]));

				// Selected Removable Ingredients
				List<AppRemovableIngredient> optionalRemovablesList = new ArrayList<AppRemovableIngredient>();
				AppRemovableIngredient[] productRemovableArray = cart.get(i)
						.getRemovableIngredients();
				// Only ingredients marked removed are sent.
				for (AppRemovableIngredient productRemovable : productRemovableArray) {
					if (productRemovable.isRemoved()) {
						optionalRemovablesList.add(productRemovable);
					}
				}
				items[i].setRemovableIngredients(optionalRemovablesList
						.toArray(new AppRemovableIngredient[0]));

				items[i].setOrderNotes(cart.get(i).getOrderNotes());
			}
			order.setItems(items);

			// The order-level flag is set only for a positive coupon id.
			if (couponID > 0) {
				order.setHasDiscountCoupon(true);
			}
		}

		JsonElement orderJsonElement = new Gson().toJsonTree(order);
		// Envelope: the member's email and pin, saveToken false, and the order object under
		// "order".
		JsonObject completeOrder = new JsonObject();
		completeOrder.addProperty("email", this.noq
				.getAuthenticateUserResponse().getMember().getEmail());
		completeOrder.addProperty("userPin", this.noq
				.getAuthenticateUserResponse().getMember().getPin());
		completeOrder.addProperty("saveToken", false);

		// add the order into the parent
		completeOrder.add("order", orderJsonElement);

		// need to make a string out of this Json
		String finalOrder = completeOrder.toString();

		// The reply arrives in onBackgroundTaskCompleted as a raw string.
		new AsyncJsonPostTask(FinalOrder.this).execute("RequestOrder",
				finalOrder, AppOrder.class);
	}

	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject) parser
				.parse((String) responseObject);

		// The service wraps its result in "d"; a JSON null there means the order was not returned.
		if (!jsonObject.get("d").isJsonNull()) {
			AppOrder response = new Gson().fromJson(jsonObject.get("d"),
					AppOrder.class);

			showOrder(response);
		} else {
			// some kind of error occurred
			Toast.makeText(
					this,
					"Something went wrong... please confirm if order went through before trying again",
					Toast.LENGTH_LONG).show();
			// Leaves this screen so the user can check and retry from the previous one.
			this.onBackPressed();
		}

	}

	protected void showOrder(AppOrder response) {
		// add to currentOrders and remove the cart
		noq.addCurrentOrder(response.getId(), response);
		noq.removeCart(response.getStoreId());

		Intent intent1 = new Intent(this, ShowOrderActivity.class);
		intent1.putExtra("orderId", response.getId());
		startActivity(intent1);
	}
}
