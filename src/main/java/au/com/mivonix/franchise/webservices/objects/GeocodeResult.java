/*
 * Maps Google's geocoding JSON using Google's own key names. The nested Result and
 * AddressComponents classes follow the answer's shape: a status, a list of results, and for each
 * result the address parts. The arrays start empty, so a missing list reads as no entries.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * Google's geocoding answer (/maps/api/geocode/json), with Google's own keys.
 */
public class GeocodeResult {
	private String status;
	private Result[] results = new Result[0];

	public String getStatus() {
		return status;
	}

	public Result[] getResults() {
		return results;
	}

	public static class Result {
		private AddressComponents[] address_components = new AddressComponents[0];

		public AddressComponents[] getAddress_components() {
			return address_components;
		}
	}

	public static class AddressComponents {
		private String long_name;
		private String short_name;
		/**
		 * Holds the kinds of a component; a caller finds a component by scanning this array for
		 * the kind it wants.
		 */
		private String[] types = new String[0];

		public String getLong_name() {
			return long_name;
		}

		public String getShort_name() {
			return short_name;
		}

		public String[] getTypes() {
			return types;
		}
	}
}
