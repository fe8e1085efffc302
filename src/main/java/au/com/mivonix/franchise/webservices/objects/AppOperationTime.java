package au.com.mivonix.franchise.webservices.objects;

/**
 * A span of hours as HHMM integers (930 = 09:30); an end at or before the start runs past midnight.
 */
public class AppOperationTime {
	private int start;
	private int end;

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
