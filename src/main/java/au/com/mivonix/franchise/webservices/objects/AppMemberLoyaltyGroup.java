package au.com.mivonix.franchise.webservices.objects;

/**
 * A member's card in one loyalty group: the products with this group id can be redeemed free
 * while redemptions are left.
 */
public class AppMemberLoyaltyGroup {
	private int id;
	private String title;
	private int stamps;
	/** Lowered by LoyaltyProductsActivity on each redemption. */
	public int redemptionsAvailable;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getStamps() {
		return stamps;
	}
}
