// Stand-in for Google Maps v2 (a renderer) class com.google.android.gms.maps.GoogleMap: keeps the markers
// and the camera, and draws the markers as a list of their titles in its SupportMapFragment's view; a tap
// on a title is a click on that marker's info window.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private static final double MAX_ZOOM = 21;

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private LinearLayout view;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		if (view != null) {
			addRow(marker);
		}
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Centres the box and takes the largest zoom at which it, less the padding, fits the view (256-pixel tiles). */
	public void moveCamera(CameraUpdate update) {
		LatLngBounds bounds = update.bounds;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
		double lngZoom = log2((view.getWidth() - 2 * update.padding) / 256.0 / lngFraction);
		double latZoom = log2((view.getHeight() - 2 * update.padding) / 256.0 / latFraction);
		cameraPosition = new CameraPosition(bounds.getCenter(), (float) Math.min(MAX_ZOOM, Math.min(lngZoom, latZoom)));
	}

	/** Called by SupportMapFragment with its new view; the camera listener hears once it is laid out. */
	void attach(LinearLayout view) {
		this.view = view;
		for (Marker marker : markers) {
			addRow(marker);
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}

	/** A marker without a title has no info window, so it gets no row. */
	private void addRow(final Marker marker) {
		if (marker.getTitle() == null) {
			return;
		}
		TextView row = new TextView(view.getContext());
		row.setText(marker.getTitle());
		row.setPadding(16, 16, 16, 16);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		view.addView(row);
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
