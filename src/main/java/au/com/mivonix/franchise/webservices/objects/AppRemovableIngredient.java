package au.com.mivonix.franchise.webservices.objects;

/**
 * An ingredient that can be left out of a product; a null group name means the "Customize" group.
 */
public class AppRemovableIngredient {
	private String name;
	private boolean removed;
	private String groupName;

	public String getName() {
		return name;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The name, shown by the removals list. */
	@Override
	public String toString() {
		return name;
	}
}
