package au.com.mivonix.franchise;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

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

/**
 * Shows one store (the "storeId" extra, else the temporary store) as a marker centred on the map.
 * Tapping the marker shows a popup with the store's name and address.
 */
public class SingleStoreMapActivity extends FragmentActivity implements
		GoogleMap.OnInfoWindowClickListener {

	private GoogleMap mMap;
	private SupportMapFragment mapFragment;
	private AppStore store;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storesmapfragment);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mMap = mapFragment.getMap();

		NoQ noq = (NoQ) getApplication();
		store = noq.getStoreById(getIntent().getIntExtra("storeId", 0));
		if (store == null) {
			store = noq.getTempStore();
		}

		final LatLng storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());
		mMap.addMarker(new MarkerOptions().position(storeLatLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
				.title(store.getName()));
		mMap.setOnInfoWindowClickListener(this);

		// Positions the map once it is laid out, with the store in the middle.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
						new LatLngBounds.Builder().include(storeLatLng).build(), 100));
				mMap.setOnCameraChangeListener(null);
			}
		});
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		View content = getLayoutInflater().inflate(R.layout.popup_map_marker, null);
		((TextView) content.findViewById(R.id.textview_popup_store_name)).setText(store.getName());
		((TextView) content.findViewById(R.id.textview_popup_store_details)).setText(store.getAddress()
				+ "\n" + store.getSuburb() + " " + store.getState() + " " + store.getPostcode());

		MapMarkerPopup popup = new MapMarkerPopup(this);
		popup.setContentView(content);
		// The camera keeps the store's marker in the middle of the map view.
		View mapView = mapFragment.getView();
		popup.show(mapView, new Point(mapView.getWidth() / 2, mapView.getHeight() / 2));
	}
}
