/*
 * Obtains one current device location in the background and reports it to the caller, with a fixed
 * fallback location if nothing arrives in time. onPreExecute shows the dialog, picks an enabled
 * provider and registers this object as the listener. doInBackground polls the shared volatile
 * mLocation once a second, and onLocationChanged fills it and unregisters. onPostExecute dismisses
 * the dialog, unregisters again and hands the result with the request code to the caller.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import au.com.mivonix.franchise.NoQProgressDialog;
import au.com.mivonix.franchise.R;

import java.util.List;

public class AsyncGetFreshLocation extends AsyncTask<Void, Void, Location> implements LocationListener
{
	private static final String TAG = "AsyncGetFreshLocation";
	/**
	 * The caller must also be a Context, because both constructors cast it to one.
	 */
	AsyncCaller caller;
	Dialog dialog;
	int requestCode;
	Context context;
	/**
	 * This is written by onLocationChanged on another thread and read by the polling loop, so
	 * volatile lets the loop see the new value.
	 */
	private volatile Location mLocation = null;
	private LocationManager mLocationManager;
	
	/**
	 * This constructor creates its own progress dialog and leaves requestCode at 0.
	 */
	public AsyncGetFreshLocation(AsyncCaller caller)
	{
		this.caller = caller;
		this.context = (Context)caller;
		dialog = new NoQProgressDialog(this.context, R.drawable.loading_logo);
	}

	public AsyncGetFreshLocation(AsyncCaller caller, int requestCode)
	{
		this.caller = caller;
		dialog = caller.getDialog();
		this.requestCode = requestCode;
		context = (Context)caller;
	}
	
	@Override
	protected void onPreExecute()
	{
		dialog.show();
		
		mLocationManager = (LocationManager)((Context)caller).getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();		

		// An empty Criteria sets no requirements, so any enabled provider can be chosen.
		String bestProvider = mLocationManager.getBestProvider(criteria, true);
		if (bestProvider == null) // Null is returned if no provider is enabled
		{
			// Let's get all enabled providers instead
			Log.i(TAG, "getBestProvider returned null. Checking all providers");
			List<String> providers = mLocationManager.getProviders(true);
			for (String provider : providers)
			{
				if (provider != null)
				{
					Log.d(TAG, "Found enabled provider: " + provider);
					bestProvider = provider;
					break;
				}
			}
		}
		
		if (bestProvider == null)
		{
			// This probably means user has turned off all providers, so let's force use of network provider at the very least
			Log.w(TAG, "No enabled provider found. Forcing use of network provider");
			// Updates are requested at least 1000 ms and 1000 m apart, but the first fix alone is
			// enough to end the task.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, this);
		}
		else
			mLocationManager.requestLocationUpdates(bestProvider, 1000, 1000, this);
	}
	
	@Override
	protected Location doInBackground(Void... params)
	{
		int counter = 0;
		// Each pass sleeps one second while counter is 1 to 8, so about eight seconds pass before
		// counter reaches 9 and the fallback location is set.
		while (mLocation == null)
		{
			counter++;
			try
			{
				if (counter > 8)
				{
					// Timeout - use default location (Sydney)
					mLocation = new Location(LocationManager.NETWORK_PROVIDER);
					mLocation.setLatitude(-33.8535146);
					mLocation.setLongitude(151.2229549);
					mLocation.setAccuracy(60);
				}
				else
					Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt only skips one sleep, and the loop continues until a location is
				// set.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return mLocation;
	}
	
	@Override
    protected void onPostExecute(Location result) 
	{
        if (dialog != null)
        	if (dialog.isShowing())
        		dialog.dismiss();
        // A timeout leaves the listener registered; a fix has already removed it.
        mLocationManager.removeUpdates(this);
        caller.onBackgroundTaskCompleted(requestCode, result);
    } 

	@Override
    public void onLocationChanged(Location location)
	{
		Log.i(TAG, "Got new location: " + location.getLatitude() + ", " + location.getLongitude());
		mLocation = location;
		// Unregistering after the first fix stops further updates from replacing mLocation.
		mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
	
}
