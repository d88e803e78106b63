/*
 * Caches app details by uid in static maps shared by every caller. GetAppThumbInfo is the only
 * method that fills them, and the name and icon getters read them. A uid is resolved through
 * installed applications, then through its process name, and otherwise gets "Unknown user".
 */
package com.valririo.networkmonitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Process;
import android.util.SparseArray;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PackageInfoCollection {	
	static SparseArray<String> mPackageNameUIDMap = new SparseArray<String>(); 
	static SparseArray<Drawable> mIconUIDMap = new SparseArray<Drawable>(); 
	static SparseArray<PackageConn> mConnMap = new SparseArray<PackageConn>();
	
	PackageInfoCollection(Context c)
	{
	}
	
	public static String GetPackageNameByUID(Context c, int uid)
	{	
		PackageConn pkg = GetAppThumbInfo(c,uid);		
		// Falls back to the name map only when GetAppThumbInfo returns null, which happens after a
		// NameNotFoundException.
		return pkg != null ? pkg.mPackageName : 
			(mPackageNameUIDMap != null ?  mPackageNameUIDMap.get(uid) : 
				("Under querying, please refresh later! "));		
	}
	
	public static Boolean IsSystemPackage(int uid)
	{
		return uid==0;
	}
	
	/**
	 * Reads only the caches and never queries the package manager, so it gives null until
	 * GetAppThumbInfo has cached this uid. It is also null for process-name entries.
	 */
	public static Drawable GetIconByUID(int uid)
	{
		PackageConn pkg = mConnMap.get(uid);
		return  pkg != null ? pkg.mIcon : (mIconUIDMap != null ? mIconUIDMap.get(uid) : null);		
	}
	
	public static PackageConn GetAppThumbInfo(Context c, int uid) 
	{
		PackageConn pkg = mConnMap.get(uid);
		if(pkg == null)
		{
			PackageInfo packageInfo;
			PackageManager pm = c.getPackageManager();
			// The full installed-application list is fetched on every cache miss, even for system
			// uids that skip the scan.
			List<ApplicationInfo> lstAppInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			try {
				if(uid >= Process.FIRST_APPLICATION_UID)
				{
					for (ApplicationInfo item : lstAppInfo) {						
						if(item.uid == uid)
						{
							pkg = new PackageConn();
							pkg.mUid = uid;
							pkg.mIcon = item.loadIcon(pm);
							
							ApplicationInfo ai = null;
							try {				
								ai = pm.getApplicationInfo(item.packageName, 0);						    
							} catch (final PackageManager.NameNotFoundException e) {
							}
									
							// Uses the app's label when its info can be read, and falls back to
							// the package name otherwise.
							pkg.mPackageName = ai != null ? (String) pm.getApplicationLabel(ai) : item.packageName;

							// A NameNotFoundException here leaves the outer catch returning null,
							// so nothing is cached for this uid.
							packageInfo = pm.getPackageInfo(item.packageName, PackageManager.GET_PERMISSIONS);									
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							pkg.mInstalledTime = dateFormat.format(new Date(packageInfo.firstInstallTime));
							pkg.mUpdatedTime =  dateFormat.format(new Date(packageInfo.lastUpdateTime));
							
							//update traffic statics
							pkg.mRxBytes = TrafficStats.getUidRxBytes(uid);
							pkg.mTxBytes = TrafficStats.getUidTxBytes(uid);
							
							mPackageNameUIDMap.put(uid, pkg.mPackageName);
							mIconUIDMap.put(uid, pkg.mIcon);							
							mConnMap.put(uid, pkg);
							return pkg;
						}
					}
				}

				// No installed application owns this uid: fall back to the process name.
				String processName = UtilWholeConnectionCollection.GetAndroidProcessNameByUID(uid);
				if(processName != null)
				{					
					 pkg =  new PackageConn();
					 pkg.mUid = uid;
					 pkg.mPackageName = processName;
					 pkg.mIcon = null;
					 
					 mPackageNameUIDMap.put(uid, pkg.mPackageName);
					 // Cached in mConnMap, so later calls for this uid skip the scan.
					 mConnMap.put(uid, pkg);
				}					
				else
				{
					pkg =  new PackageConn();
					pkg.mUid = uid;
					pkg.mPackageName = "Unknown user";
					pkg.mIcon = null;					
					// Stored only in the name map and not in mConnMap, so every later call for
					// this uid runs the scan again.
					mPackageNameUIDMap.put(uid, pkg.mPackageName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				pkg = null;
			}
		}
		
		return pkg;
	}
}
