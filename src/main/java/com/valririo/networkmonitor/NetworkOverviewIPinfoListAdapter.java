/*
 * Binds the fragment's row list to list items: UpdateIPinfo shares the caller's list rather than
 * copying it, and getView reads the title from slot 0 and the address from slot 1. The icon is
 * shown only on the row titled as the external address. UpdateIPinfo must be called before the
 * list asks for getCount.
 */
package com.valririo.networkmonitor;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NetworkOverviewIPinfoListAdapter extends BaseAdapter {	
	private Activity m_activity;
	/**
	 * The inflater of this adapter's own activity, or null when it was built without one.
	 */
	private LayoutInflater mInflater = null;

	private static final String TAG = "IPinfoListAdapter";
	private ArrayList<String[]> mData;
	public NetworkOverviewIPinfoListAdapter(Activity a)
	{
		m_activity = a;	
		if(m_activity != null) {
			mInflater = m_activity.getLayoutInflater();
		}
	}
	
    public void UpdateIPinfo(ArrayList<String[]> data) 
    {
    	mData = data;
    }	

	@Override
	public int getCount() 
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{

		return 0;
	}


	/**
	 * Reuses convertView when given and otherwise inflates a new item. Any exception, such as a
	 * null m_activity when reading resources, is logged and makes it return null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		
		try {
			if (convertView == null && mInflater != null) {
				vi = mInflater.inflate(R.layout.iteminfo_view, null);
			}

			if(vi == null)
				return null;
			
			TextView title = (TextView) vi.findViewById(R.id.itemtitle);
			TextView info = (TextView) vi.findViewById(R.id.iteminfo);
			ImageView iconImage = (ImageView) vi.findViewById(R.id.itemicon);
			// Hidden first because recycled views may still show the icon from an external-address
			// row.
			iconImage.setVisibility(View.INVISIBLE);
			
			String[] itemData = mData.get(position);
			if(itemData!=null && itemData.length > 1) {
				title.setText(itemData[0]);
				info.setText(itemData[1]);
				
				if(itemData[0].equals(m_activity.getResources().getString(R.string.ExternalIPtitle))) {
					iconImage.setVisibility(View.VISIBLE);
				}				
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
			vi = null;
		}
		return vi;
	}
}
