package au.com.mivonix.franchise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/** Collection of utility methods. */
public class Util {

	private static final String TAG = "Util";
	public static final int FIRST = 0;
	public static final int LAST = 1;
	static NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
	// Email validator regex
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("^[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+(\\.[!#-'\\*\\+\\-/0-9=\\?A-Z\\^_`a-z{-~]+)*@[A-Za-z0-9]+((\\.|-+)[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

	// Verification Pin regex
	private static final Pattern USER_PIN_PATTERN = Pattern
			.compile("([0-9][0-9][0-9][0-9])");

	/** Suppressed constructor */
	private Util() {
		throw new AssertionError();
	}

	/** For debugging */
	@SuppressWarnings("unused")
	public static void debugLog(String tag, String msg) {
	}

	/**
	 * Checks parameter email is correctly formatted or not.
	 * 
	 * @param email
	 *            email address that need to validate
	 * @return true or false
	 */
	public static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * Checks parameter pin is correctly formatted or not.
	 * 
	 * @param pin
	 *            pin that need to validate
	 * @return true or false
	 */
	public static boolean checkPin(String pin) {
		return USER_PIN_PATTERN.matcher(pin).matches();
	}

	/**
	 * Formats the specified float into a currency string.
	 * 
	 * @param value
	 *            The float to be converted to a currency string
	 * @return The float converted to a currency string
	 */
	public static String formatCurrency(float value) {

		return nf.format(value);
	}

	/**
	 * Determines which size is the default and returns its position.
	 * 
	 * @param sizes
	 *            Array of sizes
	 * @return index of the default size
	 */
	public static int getDefaultSizePosition(AppSize[] sizes) {
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i].isIsDefault()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns the default size.
	 * 
	 * @param sizes
	 *            Array of sizes
	 * @return the default size, or null if none is marked as default
	 */
	public static AppSize getDefaultSize(AppSize[] sizes) {
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i].isIsDefault()) {
				return sizes[i];
			}
		}
		return null;
	}

	/**
	 * Converts JSON date string to a Date object.
	 * 
	 * @param jsonDate
	 *            Json date string to be converted
	 * @return date object version of the json date string
	 */
	public static Date jsonDateToDate(String jsonDate) {
		int idx1 = jsonDate.indexOf("(");
		int idx2 = jsonDate.indexOf(")");
		String s = jsonDate.substring(idx1 + 1, idx2);
		long l = Long.valueOf(s);
		return new Date(l);
	}

	/**
	 * Creates a <code>Drawable</code> form the <code>Bitmap</code> in the
	 * link.</br></br>WARNING: This method makes a network call. It must be
	 * called outside the UIThread if network calls are no allowed in the
	 * UIThread. Could be called form <code>AsyncTask</code> that overrides
	 * <code>doInBackground()<code>
	 * 
	 * @param src
	 *            Link of the Bitmap that is to be converted to a Drawable
	 * @return The Drawable created from the source image
	 */
	public static Drawable drawableFromUrl(String src) {

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();

			final Bitmap b = BitmapFactory.decodeStream(connection
					.getInputStream());

			return new BitmapDrawable(b);

		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException in StoresMapActivity class");
			e.printStackTrace();

		} catch (IOException e) {
			Log.e(TAG, "IOException in StoresMapActivity class");
			e.printStackTrace();

		}

		return null;
	}

	/**
	 * Checks the AppStore times associated with a particular the specified
	 * store to see which one is applicable to the specified <code>Date</code>
	 * 
	 * @param store
	 *            The AppStore whose times to check for
	 * @param date
	 *            The Date to be checked against
	 * @return The operating times object for the specified day
	 */
	public static AppOpeningDay getOperatingTimesForDay(AppStore store,
			Calendar date) {

		AppOpeningDay[] operatingTimes = store.getOperationTimes();

		int selectedDay = date.get(Calendar.DAY_OF_WEEK) - 1;

		for (AppOpeningDay openingDay : operatingTimes) {
			if (openingDay.getDay() == selectedDay) {
				return openingDay;
			}
		}

		return null;

	}

	/**
	 * Gets a <code>Bitmap</code> from the specified link.</br></br>WARNING:
	 * This method makes a network call. It must be called outside the UIThread if
	 * network calls are no allowed in the UIThread. Could be called form
	 * <code>AsyncTask</code> that overrides <code>doInBackground()<code>
	 * 
	 * @param mainImageUrl
	 *            The link to the <code>Bitmap</code>
	 * @return The <code>Bitmap</code> from the link provided
	 */
	public static Bitmap bitmapFromUrl(String mainImageUrl) {
		Bitmap mainBitmap = null;

		try {
			URL url = new URL(mainImageUrl);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();

			mainBitmap = BitmapFactory.decodeStream(connection
					.getInputStream());

		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException in StoresMapActivity class");
			e.printStackTrace();

		} catch (IOException e) {
			Log.e(TAG, "IOException in StoresMapActivity class");
			e.printStackTrace();

		}

		return mainBitmap;
	}

	/**
	 * Converts the passed in DP value into pixels value.
	 * 
	 * @param dpValue The value in DP to be converted to pixels
	 * @return The pixel equivalent of the specified dpValue on the supplied Context 
	 */
	public static int dpToPixels(Context context, int dpValue) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dpValue * scale + 0.5f);
	}

	
	/**
	 * Returns the string component (a.k.a first or last word) of the specified
	 * <code>dualLanguageString</code> which has multiple language
	 * support. The multiple language string has the format
	 * </br>
	 * ENGLISH_WORD|LANGUAGE_WORD </br>
	 * In the event there is no "|", the string is returned as is.
	 * 
	 * @param dualLanguageString The string from which the translation is sought
	 * @param arrayLocation The position of the word desired from
	 * <code>dualLanguageString</code> split on "|"
	 * @return The requested string component
	 */
	public static String getDualLanguageStringComponent(
			String dualLanguageString, int arrayLocation) {
		int pipePosition = dualLanguageString.indexOf("|");
		String component = null;
		if (pipePosition != -1) {
			switch (arrayLocation) {
			case Util.FIRST:
				component = dualLanguageString.substring(0, pipePosition);
				break;
			case Util.LAST:
				// Everything after the first "|" is returned, including any further "|"
				component = dualLanguageString.substring(pipePosition + 1);
				break;
			}
		} else {
			switch (arrayLocation) {
			case Util.FIRST:
				component = dualLanguageString;
				break;
			case Util.LAST:
				component = "";
				break;
			}
		}
		return component;
	}

}
