/*
 * Shows the user's position and each cached store as markers on a map, then fits the camera around
 * all of them. Each store marker uses the store name as its title. Tapping a marker's info window
 * opens the category screen for the store with that name. If NoQ has no store list, the activity
 * closes.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class StoresMapActivity extends FragmentActivity implements
		GoogleMap.OnInfoWindowClickListener {

	private final static String TAG = "StoresMapActivity";

	private NoQ noq;
	private GoogleMap mMap;
	private ArrayList<AppStore> stores;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.storesmapfragment);

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		noq = (NoQ) getApplication();

		stores = noq.getStores();

		// A null list ends the activity. An empty list still shows the map, with only the user's
		// marker.
		if (stores == null)
		{
			finish();
		} else {

			// add myLocation to the map.
			LatLng myLatLng = new LatLng(noq.getMyLocation().getLatitude(),
					noq.getMyLocation().getLongitude());

			MarkerOptions mo = new MarkerOptions().position(myLatLng);

			mMap.addMarker(mo);
			
			// The bounds start at the user's position, so the fitted view includes it.
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder().include(myLatLng);
			
			for(AppStore store: stores) {
				LatLng storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());
				boundsBuilder.include(storeLatLng);

				mMap.addMarker(new MarkerOptions().position(storeLatLng).
								icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).
								title(store.getName()));
				
			}
			
			mMap.setOnInfoWindowClickListener(this);
			
			
			//Using a callback to position the map after the bounds have been set.
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
					
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
		
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		String storeName = marker.getTitle();
		
		// Markers are matched by name, so each store sharing the tapped title starts its own
		// activity.
		for(AppStore store: stores){
			if(store.getName().equals(storeName)) {
				Intent intent = new Intent(this,
						StoreProductCategoriesActivity.class);
				
				intent.putExtra("storeId", store.getId());
				
				startActivity(intent);
			}
		}
		
	}

}
