package au.com.mivonix.franchise.webservices.objects;

/**
 * The answer of GetStores: the stores found round a location.
 */
public class AppStoreResult {
	private int totalOnlineStores;
	private AppStore[] stores = new AppStore[0];

	public int getTotalOnlineStores() {
		return totalOnlineStores;
	}

	public AppStore[] getStores() {
		return stores;
	}
}
