package au.com.mivonix.franchise.webservices.objects;

/**
 * A size of a product with its price; the default size is the one ordered.
 */
public class AppSize {
	private boolean isDefault;
	private String name;
	private float price;

	public boolean isIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	/** The name, shown by the size spinner. */
	@Override
	public String toString() {
		return name;
	}
}
