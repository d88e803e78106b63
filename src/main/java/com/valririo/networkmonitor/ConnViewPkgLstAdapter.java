/*
 * Supplies the rows of the package connection list, one per PackageConn taken from
 * UtilWholeConnectionCollection. Each row shows the package name, description and icon, plus
 * receive and transmit byte counts as text. Two progress bars show those counts scaled against the
 * largest byte total in the collection. The activity and inflater are held through weak
 * references, so once the activity is gone no new rows are inflated and the default icon is not
 * set. UpdateData reloads the list and the maximum but does not notify the list view.
 */
package com.valririo.networkmonitor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ConnViewPkgLstAdapter extends BaseAdapter
{
	
	private WeakReference<Activity> mActivityRef;
	private WeakReference<LayoutInflater> mLayoutRef;
	private ArrayList<PackageConn> mData;
	/**
	 * Divisor for both bars; with a double 0 the division in getView yields Infinity or NaN rather
	 * than throwing, and the int cast turns those into Integer.MAX_VALUE or 0.
	 */
	private double mMaxByte = 0;
	private String rxTitleString;
	private String txTitleString;
	public ConnViewPkgLstAdapter(Activity a)
	{		
		// With a null activity every field stays null, and getCount reports 0.
		if (a != null)
		{
			mActivityRef = new WeakReference<Activity> (a);
			mLayoutRef = new WeakReference<LayoutInflater> (a.getLayoutInflater());
			mData = UtilWholeConnectionCollection.GetPkgConnList(a);
			mMaxByte = UtilWholeConnectionCollection.GetMaxRXTXPkgBytes();
			rxTitleString = a.getResources().getString(R.string.RXtitle);
			txTitleString = a.getResources().getString(R.string.TXtitle);
		}
	}
	@Override
	public int getCount() {
		return (mData == null) ? 0 : mData.size();
	}
	
	public void UpdateData()
	{
		// Empties the old list first, so if the activity has been collected mData is left empty
		// instead of stale.
		mData.clear();
		Activity a = mActivityRef.get();
		if (a != null)
		{
			mData = UtilWholeConnectionCollection.GetPkgConnList(a);
			mMaxByte = UtilWholeConnectionCollection.GetMaxRXTXPkgBytes();
		}
	}

	@Override
	public Object getItem(int position) {
		
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Row position doubles as the id; ids are not stable across reloads.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		LayoutInflater layInflator = mLayoutRef.get();
		
		// Reuses a recycled row when the list passes one, inflating only when there is none and
		// the inflater is still reachable.
		if (view == null && layInflator != null)
		{
			view = layInflator.inflate(R.layout.custom_view, null);
		}
		
		if (view == null)
		{
			return null;
		}
		
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView desc = (TextView) view.findViewById(R.id.desciption);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ProgressBar rxbar = (ProgressBar) view.findViewById(R.id.rxprogessBar);
		ProgressBar txbar = (ProgressBar) view.findViewById(R.id.txprogessBar);
		
		// The 0..1,000,000 range turns bytes / mMaxByte into millionths; e.g. 250,000 bytes
		// received against a 1,000,000-byte maximum gives progress 250,000, a quarter-full bar.
		rxbar.setMax(1000000);
		txbar.setMax(1000000);
		PackageConn data = mData.get(position);
		name.setText(data.mPackageName);
		desc.setText(data.mConnDesc);
		rxbar.setProgress((int)(data.mRxBytes * 1E06 / mMaxByte));
		txbar.setProgress((int)(data.mTxBytes * 1E06 / mMaxByte));
		
		TextView rxDesc = (TextView) view.findViewById(R.id.rxdes);
		TextView txDesc = (TextView) view.findViewById(R.id.txdesc);
		String strRXKBytes = UtilWholeConnectionCollection.ConvertBytesToString((long)data.mRxBytes, 3);
		String strTXKBytes = UtilWholeConnectionCollection.ConvertBytesToString((long)data.mTxBytes, 3);
		rxDesc.setText(rxTitleString + strRXKBytes);
		txDesc.setText(txTitleString + strTXKBytes);
		// Packages without their own icon get the launcher icon, which needs the activity's
		// resources.
		if (data.mIcon != null)
		{
			icon.setImageDrawable(data.mIcon);
		}
		else 
		{
			Activity a = mActivityRef.get();
			if (a != null)
			{
				icon.setImageDrawable(a.getResources().getDrawable(R.drawable.ic_launcher));
			}
		}
		
		return view;
	}


}
