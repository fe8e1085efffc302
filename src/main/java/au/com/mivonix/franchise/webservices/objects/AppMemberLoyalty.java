/*
 * Holds a member's loyalty groups in an array that starts empty rather than null.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A member's loyalty schemes.
 */
public class AppMemberLoyalty {
	private AppMemberLoyaltyGroup[] groups = new AppMemberLoyaltyGroup[0];

	public AppMemberLoyaltyGroup[] getGroups() {
		return groups;
	}
}
