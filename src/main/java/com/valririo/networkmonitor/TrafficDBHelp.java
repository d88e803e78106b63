/*
 * Stores whole-device traffic samples in one SQLite table keyed by timestamp, each row holding
 * cumulative TX and RX byte counts. RecordService calls AddTraffic on every alarm. GetAllRecords
 * turns the rows back into TrafficRecord objects, DelRecordBefore prunes old rows, and ClearDB
 * drops and rebuilds the table. Two samples taken in the same millisecond share a key, so insert
 * fails for the second and it is lost.
 */
package com.valririo.networkmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TrafficDBHelp extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "TrafficStats";
	private static final String TABLE_TOTAL_TRAFFIC = "TotalTraffic";

	private static final String KEY_TIME = "CurTime";
	private static final String KEY_TX = "TotalTX";
	private static final String KEY_RX = "TotalRX";
	
	public TrafficDBHelp(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// CurTime as INTEGER PRIMARY KEY becomes the table's rowid, so timestamps must be unique.
		String CREATE_TRAFFIC_TABLE = "CREATE TABLE " + TABLE_TOTAL_TRAFFIC + "(" + KEY_TIME 
				+ " INTEGER PRIMARY KEY," + KEY_TX + " INTEGER," + KEY_RX + " INTEGER)";
		db.execSQL(CREATE_TRAFFIC_TABLE);
	}
	
	public void ClearDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTAL_TRAFFIC);
		// onCreate is reused to rebuild the table, so the schema is defined in one place.
		onCreate(db);
	}
	
	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTAL_TRAFFIC);
	
		// Create tables again
		onCreate(db);
	}
	
	public void AddTraffic(TrafficRecord data) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_TIME, data.currTimes);
		values.put(KEY_TX, data.txBytes);
		values.put(KEY_RX, data.rxBytes);
		
		// Inserting Row
		db.insert(TABLE_TOTAL_TRAFFIC, null, values);
		// The connection is closed after each single-row insert.
		db.close(); // Closing database connection
	}
	
	public List<TrafficRecord> GetAllRecords() {
		List<TrafficRecord> trafficDataLst = new ArrayList<TrafficRecord>();
		String selectQuery = "SELECT  * FROM "+TABLE_TOTAL_TRAFFIC;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		if (cursor.moveToFirst()) {
			do {
				// SELECT * returns columns in creation order: time, TX, RX.
				long currTime = Long.parseLong(cursor.getString(0));
				long txData = Long.parseLong(cursor.getString(1));
				long rxData = Long.parseLong(cursor.getString(2));
				// The constructor takes TX, RX, then time, which is not the column order.
				TrafficRecord data = new TrafficRecord(txData,rxData,currTime);
				trafficDataLst.add(data);
				} while (cursor.moveToNext());
		}
		
		cursor.close();
		return trafficDataLst;
	}
	
	public void DelRecordBefore(long time) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Only rows strictly older than the given millisecond time are deleted; a row at exactly
		// that time is kept.
		String deleteQuery = "DELETE FROM "+ TABLE_TOTAL_TRAFFIC + " WHERE "
								+ KEY_TIME + " < " + time;
		db.execSQL(deleteQuery);
	}

}
