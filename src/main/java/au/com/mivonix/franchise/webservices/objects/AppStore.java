/*
 * A store with its address, type, contact phone, logo addresses, position, weekly opening days and
 * delivery terms. Everything but the name, postcode and store type is read-only here, so those
 * values come from reading a server answer. getLocation turns the stored latitude and longitude
 * into an Android Location for distance checks.
 */
package au.com.mivonix.franchise.webservices.objects;

import android.location.Location;

/**
 * A store of the franchise, as GetStore and GetStores answer it.
 */
public class AppStore {
	private int id;
	private String name;
	private String address;
	private String suburb;
	private String state;
	private String postcode;
	private String storeType;
	private String contactPhone;
	private String logoListingUrl;
	private String logoDetailsUrl;
	private String logoFeaturedUrl;
	private double latitude;
	private double longitude;
	/**
	 * Starts empty, so a store with no opening days lists nothing instead of giving null.
	 */
	private AppOpeningDay[] operationTimes = new AppOpeningDay[0];
	private int extraPrepareTime;
	private int deliveryTime;
	private float deliveryCharge;

	public AppStore() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getSuburb() {
		return suburb;
	}

	public String getState() {
		return state;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getLogoListingUrl() {
		return logoListingUrl;
	}

	public String getLogoDetailsUrl() {
		return logoDetailsUrl;
	}

	public String getLogoFeaturedUrl() {
		return logoFeaturedUrl;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The store's position as a Location, for distanceTo. */
	public Location getLocation() {
		// Builds a new Location on each call; "store" is only the provider label, and changing the
		// returned object does not change this store.
		Location location = new Location("store");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	public AppOpeningDay[] getOperationTimes() {
		return operationTimes;
	}

	/** Minutes added to the preparation time of the cart. */
	public int getExtraPrepareTime() {
		return extraPrepareTime;
	}

	/**
	 * Returned as a plain int with no conversion.
	 */
	public int getDeliveryTime() {
		return deliveryTime;
	}

	public float getDeliveryCharge() {
		return deliveryCharge;
	}

	/** The name, shown by the stock ArrayAdapter of the store search. */
	@Override
	public String toString() {
		return name;
	}
}
