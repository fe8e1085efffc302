/*
 * Resolves an address string to a latitude/longitude Location on a background thread and passes it
 * to the caller with the request code. doInBackground asks the platform Geocoder for a single
 * match. If that throws, finds nothing or returns an empty list, it falls back to
 * getLocationFromWebApi, which queries the Google geocoding JSON service over HTTP. A null result
 * means neither source produced coordinates. onPostExecute dismisses the dialog if it is showing
 * and then calls back on the UI thread.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.franchise.NoQProgressDialog;
import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.webservices.WebServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class AsyncGetLocationFromAddress extends AsyncTask<String, Void, Location>
{
	private static final String TAG = "AsyncGetLocationFromAddress";
	AsyncCaller caller;
	Dialog dialog;
	int requestCode;
	Context context;
	
	public AsyncGetLocationFromAddress(AsyncCaller caller, int requestCode)
	{
		this.caller = caller;
		this.dialog = new NoQProgressDialog((Context)caller, R.drawable.loading_logo);
		this.requestCode = requestCode;
		this.context = (Context)caller;
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Location doInBackground(String... params)
	{
		Location location = null;
		
		// Only the first argument is used; execute must be given at least one string.
		String addrArg = params[0];
		
		if (addrArg == null)
			Log.d(TAG, "Null argument passed");
		else
			Log.i(TAG, "Retrieving location for address : " + addrArg);

		List<Address> address = null;
		
		try
		{
			Geocoder coder = new Geocoder(context);
			// A limit of 1 means that at most one candidate address is requested.
			address = coder.getFromLocationName(addrArg, 1);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Exception", e);
			Log.i(TAG, "Exception thrown, trying Google Map web API instead...");
			location = getLocationFromWebApi(addrArg);
		}

		// A non-null location here means the web fallback in the catch block already succeeded.
		if (location == null)
		{
			if (address == null || address.size() == 0)
			{
				// No geocoder result, so fall back to Google Map web API
				location = getLocationFromWebApi(addrArg);
				if (location == null)
					return null;
			}
			else
			{
				location = new Location("");
				location.setLatitude(address.get(0).getLatitude());
				location.setLongitude(address.get(0).getLongitude());
			}
		}

		return location;
		
	}

	private Location getLocationFromWebApi(String addrArg)
	{
		String getURL;
		try
		{
			// The address is URL-encoded as UTF-8 so that spaces and commas in it cannot break the
			// query string; the resulting URL is passed through WebServices.resolveAddress before
			// use.
			getURL = WebServices.resolveAddress("https://maps.googleapis.com/maps/api/geocode/json?sensor=true" + "&address=" + URLEncoder.encode(addrArg, "UTF-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			Log.e(TAG, e1.getMessage(), e1);
			return null;
		}

		HttpURLConnection con = null;
		InputStream is = null;
		try 
		{
			URL url = new URL(getURL);
			con = (HttpURLConnection)url.openConnection();
			// The connect timeout is 15 s and the read timeout is 10 s, so a stalled service fails
			// with an IOException instead of blocking the task.
			con.setReadTimeout(10000 /*milliseconds*/);
			con.setConnectTimeout(15000 /* milliseconds */);
			con.setRequestMethod("GET");
			con.addRequestProperty("Accept", "application/json");
			con.connect();
			is = con.getInputStream();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		// Connection failed, so there is nothing to read
		if (is == null)
		{
			if (con != null)
				con.disconnect();
			return null;
		}

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();

		try
		{
			// Lines are joined without separators, which is harmless for JSON because line breaks
			// are only whitespace there.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (IOException e)
		{
			Log.e(TAG, e.getMessage(), e);
			// Text cut short by a read error is not parsed.
			sb.setLength(0);
		}
		con.disconnect();

		String strJson = sb.toString();
		// Nothing read, so there is nothing to parse
		if (strJson.isEmpty())
			return null;
		// Create a JSON object hierarchy from the results
		JsonObject objJson = new JsonParser().parse(strJson).getAsJsonObject();
		Location loc = null;
		// Any status other than "OK", such as a response with no results, leaves loc null. With
		// "OK", only the first result's geometry.location lat and lng are read.
		if (objJson.get("status").getAsString().equals("OK")) {
			JsonObject geometry = objJson.getAsJsonArray("results").get(0).getAsJsonObject().get("geometry").getAsJsonObject();
			JsonObject locationJson = geometry.get("location").getAsJsonObject();
			loc = new Location("");
			loc.setLatitude(locationJson.get("lat").getAsDouble());
			loc.setLongitude(locationJson.get("lng").getAsDouble());
		}
		return loc;		
	}
	
	@Override
    protected void onPostExecute(Location result) 
	{
        // The null check lets this callback run even when no dialog was created.
        if (dialog != null)
        	if (dialog.isShowing())
        		dialog.dismiss();
        caller.onBackgroundTaskCompleted(requestCode, result);
    } 
}
