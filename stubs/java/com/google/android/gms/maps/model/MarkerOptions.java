/*
 * Stand-in for Google Maps' MarkerOptions: where a marker stands.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng mPosition;

	public MarkerOptions position(LatLng latlng) {
		// Accepts null; the real one throws.
		mPosition = latlng;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
