package au.com.mivonix.franchise.webservices.objects;

/**
 * A category of the FAQ with its questions.
 */
public class AppFaqCategory {
	private int id;
	private String title;
	private AppFaqItem[] items = new AppFaqItem[0];

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public AppFaqItem[] getItems() {
		return items;
	}
}
