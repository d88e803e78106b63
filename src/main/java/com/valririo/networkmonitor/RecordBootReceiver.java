/*
 * Calls RecordAlarmReceiver.setAlarm again when the device reports that boot has completed.
 */
package com.valririo.networkmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the recording alarm again after boot. RecordAlarmReceiver enables this receiver only while
 * recording is on.
 */
public class RecordBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions sent to this receiver set no alarm.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new RecordAlarmReceiver().setAlarm(context);
		}
	}
}
