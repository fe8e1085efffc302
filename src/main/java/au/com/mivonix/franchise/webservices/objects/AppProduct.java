package au.com.mivonix.franchise.webservices.objects;

/**
 * A product of a store's menu. The instance in a cart also holds the user's choices: the default
 * size, the selected extras, the removed ingredients, the notes and make-it-free.
 */
public class AppProduct {
	private int id;
	private String name;
	private String description;
	private AppSize[] sizes;
	private AppOptionalExtra[] optionalExtras = new AppOptionalExtra[0];
	private AppRemovableIngredient[] removableIngredients = new AppRemovableIngredient[0];
	private String thumbnailUrl;
	private String mainImageUrl;
	private String orderNotes;
	private boolean makeItFree;
	private int averagePrepareTime;
	private int discountLevel;
	private int loyaltyGroupId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public AppSize[] getSizes() {
		return sizes;
	}

	public AppOptionalExtra[] getOptionalExtras() {
		return optionalExtras;
	}

	public AppRemovableIngredient[] getRemovableIngredients() {
		return removableIngredients;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getMainImageUrl() {
		return mainImageUrl;
	}

	public String getOrderNotes() {
		return orderNotes;
	}

	public void setOrderNotes(String orderNotes) {
		this.orderNotes = orderNotes;
	}

	/** A loyalty redemption: the item costs nothing. */
	public boolean isMakeItFree() {
		return makeItFree;
	}

	public void setMakeItFree(boolean makeItFree) {
		this.makeItFree = makeItFree;
	}

	/** Minutes. */
	public int getAveragePrepareTime() {
		return averagePrepareTime;
	}

	public int getDiscountLevel() {
		return discountLevel;
	}

	public int getLoyaltyGroupId() {
		return loyaltyGroupId;
	}
}
