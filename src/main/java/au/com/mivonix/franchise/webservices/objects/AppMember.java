package au.com.mivonix.franchise.webservices.objects;

/**
 * A member (user account). The PIN travels as "userPin"; "_type" is the server's type tag, which
 * UpdateAddress drops before sending the member back.
 */
public class AppMember {
	private String _type;
	private String userPin;
	private String email;
	private String name;
	private String userGuid;
	private String streetAddress;
	private String suburb;
	private String state;
	private String postcode;
	private String contactPhone;
	private String CCNumber;
	private String CCExpiryMonth;
	private String CCExpiryYear;
	private AppMemberLoyalty appMemberLoyalty;

	public String getPin() {
		return userPin;
	}

	public void setPin(String pin) {
		this.userPin = pin;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getSuburb() {
		return suburb;
	}

	public void setSuburb(String suburb) {
		this.suburb = suburb;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	/** The saved card's number as the server shows it, null when the member has no card. */
	public String getCCNumber() {
		return CCNumber;
	}

	public String getCCExpiryMonth() {
		return CCExpiryMonth;
	}

	public String getCCExpiryYear() {
		return CCExpiryYear;
	}

	public AppMemberLoyalty getAppMemberLoyalty() {
		return appMemberLoyalty;
	}
}
