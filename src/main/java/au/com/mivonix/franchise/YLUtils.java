/*
 * Static checks and updates on flags and timestamps kept in the app_prefs preferences. There are
 * two first-run flags that read true until they are stored as false, and two time windows measured
 * against the clock: a 30-minute coupon window and a 24-hour login window.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.SharedPreferences;

public class YLUtils {

	private static final String TAG = "YLUtils";

	public static boolean firstPlayCheck(Context context) 
	{
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports a first play.
		boolean firstPlay = prefs.getBoolean("show_how_to_play", true);
		
		Util.debugLog(TAG, "firstPlayCheck = " + firstPlay);
				
		return firstPlay;
	}
	
	public static boolean firstLoginCheck(Context context) 
	{

		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Also defaults to true while the key has never been stored.
		boolean firstLogin = prefs.getBoolean("show_facebook_requirements", true);
		
		Util.debugLog(TAG, "firstLoginCheck = " + firstLogin);
				
		return firstLogin;
	}
	
	public static final long COUPON_PERIOD = 1800000L; // 30 Min in Milliseconds
	public static boolean couponExpiredCheck(Context context) 
	{
		boolean expiredCheck = false;
		
		SharedPreferences prefs = context.getSharedPreferences("app_prefs"
                , Context.MODE_PRIVATE);
		// A missing start time counts as 0, so the elapsed time is the whole clock value and the
		// coupon reads as expired.
		long lastCoupon = prefs.getLong("coupon_start_time", 0);
		
		Util.debugLog(TAG, "Last coupon start = " + lastCoupon + ", Time Limit = " + COUPON_PERIOD);
		
		long elapsedTime = System.currentTimeMillis() - lastCoupon;
		
		Util.debugLog(TAG, "coupon elapsedTime = " + elapsedTime);

		// The test is strictly greater, so exactly 1800000 ms after the start still counts as
		// valid.
		if(elapsedTime > COUPON_PERIOD)
			expiredCheck = true;
		
		Util.debugLog(TAG, "couponExpiredCheck = " + expiredCheck);
		
		return expiredCheck;
		
	}
	
	public static final long LOGIN_PERIOD = 86400000L; // 24 hours in milliseconds
	public static boolean loginExpiredCheck(Context context) 
	{
		boolean expiredCheck = false;
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// A missing timestamp reads as -1, which makes the elapsed time exceed the period, so with
		// no stored login the check reports expired.
		long lastLoginTime = prefs.getLong("last_checkin_time", -1);
		
		Util.debugLog(TAG, "Last login = " + lastLoginTime + ", Time Limit = " + LOGIN_PERIOD);
		
		long elapsedTime = System.currentTimeMillis() - lastLoginTime;
		
		Util.debugLog(TAG, "Login elapsedTime = " + elapsedTime);

		if(elapsedTime > LOGIN_PERIOD)
			expiredCheck = true;
		
		Util.debugLog(TAG, "loginExpiredCheck = " + expiredCheck);
		
		return expiredCheck;
	}
		
	public static void storeLoginTimeStamp(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Writes the same key that loginExpiredCheck reads, restarting its 24-hour window; commit
		// writes synchronously and its return value is ignored.
		prefs.edit().putLong("last_checkin_time", System.currentTimeMillis()).commit();
	}
	
}
