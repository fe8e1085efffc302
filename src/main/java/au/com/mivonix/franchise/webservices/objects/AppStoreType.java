package au.com.mivonix.franchise.webservices.objects;

/**
 * A kind of store, as GetStoreTypes answers it; the title is matched against AppStore.getStoreType().
 */
public class AppStoreType {
	private String title;
	private String imageUrl;

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
