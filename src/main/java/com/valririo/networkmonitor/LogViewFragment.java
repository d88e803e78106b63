/*
 * Inflates the log_view layout without attaching it to the container, because the fragment manager
 * adds the returned view, and keeps that root view in mView.
 */
package com.valririo.networkmonitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LogViewFragment extends Fragment {
	private String TAG = "IPINFO";
	private View mView;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.log_view, container, false);
        return mView;
    }
}
