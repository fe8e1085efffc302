// Stand-in for Google Maps v2 (a renderer) class com.google.android.gms.maps.model.BitmapDescriptor: a
// marker icon. The stand-in map lists the markers' titles only, so the icon carries nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
