/*
 * Stand-in for Google Maps' GoogleMap: it keeps the camera and the markers and writes them into
 * the map fragment's text view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private final TextView mView;
	private CameraPosition mCamera;
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();

	GoogleMap(TextView view) {
		mView = view;
	}

	/**
	 * Sets the camera at once, whereas the real map animates it.
	 */
	public final void animateCamera(CameraUpdate update) {
		mCamera = update.position;
		show();
	}

	public final void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		if (mCamera != null) {
			text.append("Camera: ").append(mCamera.target).append(" zoom ").append(mCamera.zoom);
		}
		for (MarkerOptions marker : mMarkers) {
			text.append("\nMarker: ").append(marker.getPosition());
		}
		mView.setText(text.toString());
	}
}
