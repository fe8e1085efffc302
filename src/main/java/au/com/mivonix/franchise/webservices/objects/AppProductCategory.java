/*
 * One menu category with its title, product count and image address. Each field has a plain getter
 * and setter, and the empty constructor leaves the count at zero and the strings null.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A category of a store's menu, as GetStoreProductCategories answers it.
 */
public class AppProductCategory {
	private String title;
	private int totalProducts;
	private String imageUrl;

	public AppProductCategory() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTotalProducts() {
		return totalProducts;
	}

	public void setTotalProducts(int totalProducts) {
		this.totalProducts = totalProducts;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
