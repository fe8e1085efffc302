// Stand-in for Google Maps v2 (a renderer) class com.google.android.gms.maps.CameraUpdate: a camera move
// that fits a box into the map, keeping a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}
