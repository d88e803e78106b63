/*
 * Stand-in for Google Maps' MapFragment: no served package has MapFragment.getMap(). The map's
 * view is a text that tells where its camera is and where its markers are.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		mMap = new GoogleMap(view);
		return view;
	}

	/**
	 * Null until the fragment's view exists.
	 */
	public final GoogleMap getMap() {
		return mMap;
	}
}
