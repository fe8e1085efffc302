package au.com.mivonix.franchise.webservices.objects;

/**
 * The FAQ: categories of questions and answers.
 */
public class AppFaqStructure {
	private AppFaqCategory[] categories = new AppFaqCategory[0];

	public AppFaqCategory[] getCategories() {
		return categories;
	}
}
