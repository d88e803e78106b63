/*
 * Schedules a repeating wake-up alarm whose broadcast comes back to this receiver, which then
 * starts RecordService under a wake lock. setAlarm and cancelAlarm work as a pair. Each builds the
 * same PendingIntent (same target and request code), so cancel finds what set registered. Each
 * also switches the boot receiver on or off, records per-uid start or stop counters, and stores an
 * on/off flag that GetAlarmState reads back.
 */
package com.valririo.networkmonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class RecordAlarmReceiver extends WakefulBroadcastReceiver {
	public static final int seconds = 1000;
	/**
	 * 10 × 1000 = 10000 ms. RecordService also passes this value to its per-package DB helper as
	 * the sampling interval, so the two stay in step.
	 */
	public static final int Interval = 10*seconds;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent service = new Intent(context, RecordService.class);
        // The wake lock taken here is held until RecordService calls completeWakefulIntent at the
        // end of onHandleIntent.
        startWakefulService(context,service);
	}
	
	public void setAlarm(Context context) {
		Log.i("Dorin","start alarm");
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,RecordAlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context,8508 ,intent,0);
		// A first trigger at elapsed time 0 fires at once. ELAPSED_REALTIME_WAKEUP wakes the
		// device. Being inexact, later firings may be batched and drift from the 10 s interval.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,0L,Interval,alarmIntent);
		
		ComponentName receiver = new ComponentName(context, RecordBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The boot receiver is enabled only while recording is on; cancelAlarm disables it again.
        pm.setComponentEnabledSetting(receiver,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
        
        // Start counters of every uid: RecordService's per-uid samples take their reference from them.
        new PackageTrafficDBHelp(context).RecordStartTXRXByUid(UtilPIDCollection.GetAllUid(context), System.currentTimeMillis());
        StoreAlarmState(context,true);
	}
	
	public void cancelAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(alarmMgr!=null) {
			Intent intent = new Intent(context,RecordAlarmReceiver.class);
			// Cancelling works only because this PendingIntent matches setAlarm's in target class
			// and request code.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context,8508 ,intent,0);
			alarmMgr.cancel(alarmIntent);
		}
		
		
        ComponentName receiver = new ComponentName(context, RecordBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        
        Log.i("Dorin","cancel alarm");
        pm.setComponentEnabledSetting(receiver,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
        
        new PackageTrafficDBHelp(context).RecordStopTXRXByUid(UtilPIDCollection.GetAllUid(context), System.currentTimeMillis());
        StoreAlarmState(context,false);
	}
	
	private void StoreAlarmState(Context context,Boolean state) {
		  SharedPreferences settings = context.getSharedPreferences("jmm.recordalarm",0);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putBoolean("state", state);
		  // commit writes synchronously, so a GetAlarmState call right after sees the new value.
		  editor.commit();
	}
	
	public static Boolean GetAlarmState(Context context) {
		SharedPreferences settings = context.getSharedPreferences("jmm.recordalarm",0);
		Boolean state = settings.getBoolean("state", false);//False: by default stop
		return state;
	}
}
