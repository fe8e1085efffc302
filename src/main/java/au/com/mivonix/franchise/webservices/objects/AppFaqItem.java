package au.com.mivonix.franchise.webservices.objects;

/**
 * A question of the FAQ with its answer.
 */
public class AppFaqItem {
	private int id;
	private String question;
	private String answer;

	public int getId() {
		return id;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
