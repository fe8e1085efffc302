package au.com.mivonix.franchise.webservices.objects;

/**
 * One reward of a member at a store, as GetRewards answers it. An "order" coupon orders its
 * products; a "redeem" coupon shows its QR code at the counter.
 */
public class AppReward {
	private int id;
	private String type;
	private String title;
	private String description;
	private float originalPrice;
	private float discountedPrice;
	private int percentOff;
	private int daysLeft;
	private String qrCodeUrl;
	private String imageUrl;
	private AppProduct[] products;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public float getDiscountedPrice() {
		return discountedPrice;
	}

	public int getPercentOff() {
		return percentOff;
	}

	public int getDaysLeft() {
		return daysLeft;
	}

	public String getQrCodeUrl() {
		return qrCodeUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public AppProduct[] getProducts() {
		return products;
	}
}
