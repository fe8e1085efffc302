// Stand-in for Google Maps v2 (a renderer) class com.google.android.gms.maps.model.Marker: a marker added
// to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String title;

	public Marker(MarkerOptions options) {
		this.title = options.getTitle();
	}

	public String getTitle() {
		return title;
	}
}
