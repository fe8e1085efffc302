package au.com.mivonix.franchise.webservices.objects;

/**
 * An extra a product may have at a price; a null group name means the "Customize" group.
 */
public class AppOptionalExtra {
	private String name;
	private float price;
	private boolean selected;
	private String groupName;

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The name, shown by the extras list. */
	@Override
	public String toString() {
		return name;
	}
}
