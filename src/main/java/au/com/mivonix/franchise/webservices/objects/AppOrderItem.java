/*
 * One line of an order as it is sent to the server. Each value is set through its setter, and only
 * itemName and itemPrice can be read back. The size, extras and ingredients are the same objects
 * the setters are given, not copies.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * One line of an order: the product with its size, selected extras and removed ingredients.
 */
public class AppOrderItem {
	private int id;
	private String itemName;
	/**
	 * Kept as an int rather than a boolean, so the setter takes a number.
	 */
	private int itemIsDefault;
	private int itemQty;
	private int couponID;
	private boolean redeemLoyalty;
	private int discountPercent;
	private AppSize itemSize;
	private float itemPrice;
	/**
	 * Both arrays start empty, so a line built without extras or removals sends empty lists rather
	 * than nulls.
	 */
	private AppOptionalExtra[] optionalExtras = new AppOptionalExtra[0];
	/**
	 * Holds the product's removable ingredients; each one's removed flag shows whether it is left
	 * out.
	 */
	private AppRemovableIngredient[] removableIngredients = new AppRemovableIngredient[0];
	private String orderNotes;

	public AppOrderItem() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemIsDefault(int itemIsDefault) {
		this.itemIsDefault = itemIsDefault;
	}

	public void setItemQty(int itemQty) {
		this.itemQty = itemQty;
	}

	public void setCouponID(int couponID) {
		this.couponID = couponID;
	}

	public void setRedeemLoyalty(boolean redeemLoyalty) {
		this.redeemLoyalty = redeemLoyalty;
	}

	public void setDiscountPercent(int discountPercent) {
		this.discountPercent = discountPercent;
	}

	public void setItemSize(AppSize itemSize) {
		this.itemSize = itemSize;
	}

	public float getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(float itemPrice) {
		this.itemPrice = itemPrice;
	}

	/**
	 * Keeps the caller's array, so later changes to it, such as a changed selected flag on an
	 * extra, also change this line.
	 */
	public void setOptionalExtras(AppOptionalExtra[] optionalExtras) {
		this.optionalExtras = optionalExtras;
	}

	public void setRemovableIngredients(AppRemovableIngredient[] removableIngredients) {
		this.removableIngredients = removableIngredients;
	}

	public void setOrderNotes(String orderNotes) {
		this.orderNotes = orderNotes;
	}
}
