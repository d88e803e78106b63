package com.valririo.networkmonitor;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class RecordService extends IntentService {
	TrafficDBHelp myDbHelp = new TrafficDBHelp(this);
	PackageTrafficDBHelp mPTDbHelp = new PackageTrafficDBHelp(this);
	public static final String TAG = "Record Data Demo";
	private SQLiteDatabase mDB;
	private static int count=0;
	public RecordService() {
	    super("SchedulingService");
	}
	@Override
	protected void onHandleIntent(Intent intent){

		count += 1;
		//Get the traffic status and write it into the Database
		SaveTXRXToDB();
		SaveLinkToDB();
		// Release the wake lock provided by the WakefulBroadcastReceiver.
        RecordAlarmReceiver.completeWakefulIntent(intent);
	}
	
	private void SaveTXRXToDB(){
		
		// This wall-clock time becomes the primary key of TotalTraffic. A second sample in the
		// same millisecond cannot be inserted.
		long curTime = System.currentTimeMillis();
		// TrafficStats totals count from boot, so they drop after a reboot. Unsupported devices
		// return TrafficStats.UNSUPPORTED (-1).
		long TX = TrafficStats.getTotalTxBytes();
		long RX = TrafficStats.getTotalRxBytes();
		TrafficRecord rec = new TrafficRecord(TX,RX,curTime);
		myDbHelp.AddTraffic(rec);
		
		/***********************Record All the IP link************************/
		
		UtilNetTool ut = new UtilNetTool(this);
		ut.RecordNetLink();
		
	}
	
	private void SaveLinkToDB(){
		
		UtilNetTool ut = new UtilNetTool(this);
		// include the uids recorded in the previous round
		LinkedHashSet<Integer> lastRoundUid = mPTDbHelp.GetLastRoundUIDLst();
		ut.RecNLPlusLastRoundTXRX(lastRoundUid);
		ArrayList<UtilLinkCollection> lc = ut.GetLinkCollection();
		
		// Passes the nominal alarm period in ms (10000). Real delivery spacing can differ because
		// the alarm is inexact.
		mPTDbHelp.SetInterval(RecordAlarmReceiver.Interval);
		mPTDbHelp.InsertWholeLinkCollection(lc);
		
	}

}
