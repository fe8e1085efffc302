package au.com.mivonix.franchise.webservices.objects;

/**
 * A store's hours on one day (0 = Sunday .. 6 = Saturday): opening hours and ordering hours.
 */
public class AppOpeningDay {
	private int day;
	private AppOperationTime open;
	private AppOperationTime order;

	public int getDay() {
		return day;
	}

	public AppOperationTime getOpen() {
		return open;
	}

	public AppOperationTime getOrder() {
		return order;
	}
}
