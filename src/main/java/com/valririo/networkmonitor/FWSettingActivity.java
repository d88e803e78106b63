/*
 * Settings screen built from R.xml.floatwindowsetting that also drives NetMonitorService. Resuming
 * stops the service if it is running. Pausing starts it only when "enable_floating" is set in the
 * app's named preference file and the service is not already running. The running check scans the
 * system's running-services list for the service's class name.
 */
package com.valririo.networkmonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class FWSettingActivity extends PreferenceActivity
{
	/**
	 * Named values for the argument of UpdateNetMonitorService: true for resume, false for pause.
	 */
	private boolean RESUMEST = true;
	private boolean SUSPENDST= false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.floatwindowsetting); 

	}
	
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
    protected void onPause()
	{		
		UpdateNetMonitorService(SUSPENDST);
		super.onPause();
	}
	
	@Override
    protected void onResume()
	{
		UpdateNetMonitorService(RESUMEST);
		super.onResume();
	}
	
	private void UpdateNetMonitorService(boolean activityStatus)
	{

		// Reads the named preference file, a separate store from the default preferences that hold
		// "sort_pref".
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		boolean floatEnable = sharedPref.getBoolean("enable_floating", false);
		Intent svc = new Intent(this, NetMonitorService.class);
		
		if (activityStatus == RESUMEST)
		{
			if(isNetMonitorServiceRunning())
			{
				stopService(svc);
			}
		}
		else
		{
			if(floatEnable && !isNetMonitorServiceRunning())
			{
				startService(svc);
			}
		}		
	}
	
	public boolean isNetMonitorServiceRunning() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE as the limit asks for every running service, so the search cannot miss
	    // this one because of truncation.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if (NetMonitorService.class.getName().equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}

}
