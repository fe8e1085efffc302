/*
 * Carries one order between the app and the server: the store, customer, totals, due and ordered
 * dates as strings, delivery details, coupon flag and the item lines. An order to send is filled
 * field by field through the setters. The id has no setter here, so it only gets a value when an
 * answer from the server is read into the object. Several fields, such as requestId, gstAmount and
 * the delivery fields, have setters but no getters, so they only travel outward.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * An order: built by FinalOrder and sent with RequestOrder, answered back with its new id, and
 * listed by GetPreviousOrders.
 */
public class AppOrder {
	private int id;
	private int storeId;
	private String requestId;
	private String customerName;
	private float amount;
	private float gstAmount;
	private String dateDue;
	private String dateOrdered;
	private boolean isDelivery;
	private float deliveryCharge;
	private boolean deliverySaveAddress;
	private String deliveryAddress;
	private String deliverySuburb;
	private String deliveryState;
	private String deliveryPostcode;
	private String contactPhone;
	/**
	 * Starts as an empty array, so getItems gives an empty array rather than null until setItems
	 * is called.
	 */
	private AppOrderItem[] items = new AppOrderItem[0];
	private boolean hasDiscountCoupon;

	/**
	 * The empty constructor leaves every number at zero, every flag false and every string null
	 * until the setters run.
	 */
	public AppOrder() {
	}

	public int getId() {
		return id;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setGstAmount(float gstAmount) {
		this.gstAmount = gstAmount;
	}

	public String getDateDue() {
		return dateDue;
	}

	public void setDateDue(String dateDue) {
		this.dateDue = dateDue;
	}

	public String getDateOrdered() {
		return dateOrdered;
	}

	public void setDateOrdered(String dateOrdered) {
		this.dateOrdered = dateOrdered;
	}

	public void setIsDelivery(boolean isDelivery) {
		this.isDelivery = isDelivery;
	}

	public void setDeliveryCharge(float deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}

	public void setDeliverySaveAddress(boolean deliverySaveAddress) {
		this.deliverySaveAddress = deliverySaveAddress;
	}

	public void setDeliveryAddress(String deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public void setDeliverySuburb(String deliverySuburb) {
		this.deliverySuburb = deliverySuburb;
	}

	public void setDeliveryState(String deliveryState) {
		this.deliveryState = deliveryState;
	}

	public void setDeliveryPostcode(String deliveryPostcode) {
		this.deliveryPostcode = deliveryPostcode;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public AppOrderItem[] getItems() {
		return items;
	}

	/**
	 * Stores the given array itself, not a copy, so later changes to that array also change the
	 * order's lines.
	 */
	public void setItems(AppOrderItem[] items) {
		this.items = items;
	}

	public void setHasDiscountCoupon(boolean hasDiscountCoupon) {
		this.hasDiscountCoupon = hasDiscountCoupon;
	}
}
