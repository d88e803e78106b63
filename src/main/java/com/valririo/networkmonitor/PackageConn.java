/*
 * Holds what is cached for one app uid: display name, icon, install and update dates as yyyy-MM-dd
 * text, received and sent byte totals, and a description.
 */
package com.valririo.networkmonitor;

import android.graphics.drawable.Drawable;

public class PackageConn 
{
	int mUid;
	String mPackageName;
	Drawable mIcon;
	String mInstalledTime;
	String mUpdatedTime;
	/**
	 * Filled from TrafficStats when PackageInfoCollection caches the uid; there is no later update
	 * in this document.
	 */
	double mTxBytes = 0;
	double mRxBytes = 0;
	
	String mConnDesc;
	
	public PackageConn(){}
	
	public PackageConn(String lpackageName,String desc,
			Drawable bitmap, String installedTime, String updateTime)
	{
		mPackageName = lpackageName;
		mConnDesc = desc;
		mIcon = bitmap;
		mInstalledTime = installedTime;
		mUpdatedTime = updateTime;
	}
	
	public void SetPkgDesciption(String description)
	{
		mConnDesc = description;
	}
}
