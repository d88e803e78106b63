/*
 * Stores per-UID network traffic samples and remote-link activity in a local SQLite database, and
 * answers time-range queries over them. InsertWholeLinkCollection stamps one shared time on a
 * batch. For each collection in it, Insert appends a byte-counter sample to a per-UID table, opens
 * or extends link time ranges in a per-UID link table and logs the UID in the running table, while
 * InsertLinkToUID records distinct remote IPs per UID. RecordStartTXRXByUid and
 * RecordStopTXRXByUid snapshot TrafficStats counters into the all-UID table, and GetAllUidTXRX
 * reports the difference between those snapshots. Each public method gets the database itself and
 * closes it in a finally block.
 */
package com.valririo.networkmonitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.TrafficStats;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class PackageTrafficDBHelp extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "PakcageTrafficDB";

	// Table prefix and name, this is a complex relationship, so using
	// multiple to track them
	private static final String TABLE_TXRX_UID_PRE = "UIDTXRX";
	/**
	 * Holds one row per UID with start and stop counter snapshots and their times; the Record
	 * methods create it on first use, onCreate does not.
	 */
	private static final String TABLE_ALLUIDTBL = "ALLUIDTBL";
	/**
	 * Created in onCreate; each Insert adds a (time, UID) row, so the UIDs of one batch share a
	 * timestamp.
	 */
	private static final String TABLE_RUN_UID = "RUNNINGUIDTBL";
	/**
	 * Distinct (UID, remote IP) pairs, each with the port seen when the pair was first stored.
	 */
	private static final String TABLE_LINK_UID = "LINKMATCHUIDTBL";
	/**
	 * Prefix only: the per-UID link table name appends the UID, e.g. UIDLINKTBL1000 for UID 1000.
	 */
	private static String TABLE_UID_REC = "UIDLINKTBL"; // Need additional
														// postfix UID number
														// for a table
	// Table Columns names
	private static final String KEY_UID = "UID";
	private static final String KEY_TX = "TX";
	private static final String KEY_RX = "RX";
	private static final String KEY_REMOTE_IP = "RemoteIP";
	private static final String KEY_REMOTE_IPLINK = "RemoteRawLink";
	private static final String KEY_REMOTE_PORT = "RemotePort";
	private static final String KEY_TIME = "CurTime";
	private static final String KEY_START_TIME = "StartTime";
	private static final String KEY_STOP_TIME = "StopTime";

	private static final String KEY_START_TX = "STARTTX";
	private static final String KEY_START_RX = "STARTRX";
	private static final String KEY_STOP_TX = "STOPTX";
	private static final String KEY_STOP_RX = "STOPRX";

	/**
	 * Millisecond timestamp shared by all rows written in one InsertWholeLinkCollection batch;
	 * Insert reads it, so calling Insert directly reuses the previous batch's value, or 0.
	 */
	private long currentTime = 0;
	private boolean debug_sql = false;
	private boolean debug_sql_allapp = false;
	// Time interval between last operation and new one, consider them as
	// continues operation if the interval less than this value
	int IntervalDefault = 36000;

	public PackageTrafficDBHelp(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.i("NetMonitor", "PackageTrafficDBHelp DB help on PackageTrafficDBHelp");
	}

	/**
	 * Only the running-UID table is made here; every other table is created on first use with
	 * CREATE TABLE IF NOT EXISTS, so rerunning onCreate after a drop is enough.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Table recording UID and time
		String CREATE_MAIN_TABLE = "CREATE TABLE " + TABLE_RUN_UID + "("
				+ KEY_TIME + " INTEGER ," + KEY_UID + " INTEGER" + ")";
		db.execSQL(CREATE_MAIN_TABLE);
		if (debug_sql)
			Log.i("NetMonitor", TABLE_RUN_UID + "  help on create");
	}

	/**
	 * Nothing is migrated: every table listed in sqlite_master is dropped, discarding all history,
	 * then onCreate rebuilds the base table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop every table and recreate
		String selectTableQuery = "SELECT name FROM sqlite_master WHERE type='table'";
		Cursor c = db.rawQuery(selectTableQuery, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
				c.moveToNext();
			}
		}
		c.close();
		onCreate(db);
	}

	/**
	 * Same drop-and-recreate as onUpgrade but on demand; per-UID tables vanish too and come back
	 * on the next Insert for that UID.
	 */
	public void ClearDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectTableQuery = "SELECT name FROM sqlite_master WHERE type='table'";
		Cursor c = db.rawQuery(selectTableQuery, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
				c.moveToNext();
			}
		}
		c.close();
		onCreate(db);
	}

	/**
	 * Uses the unit of the stored times, milliseconds from System.currentTimeMillis; the default
	 * 36000 is 36 seconds.
	 */
	public void SetInterval(int val) {
		IntervalDefault = val;
	}

	// Insert link information
	public void InsertLinkToUID(UtilLinkCollection lc) {
		// Null input is ignored; a link is stored once per (UID, remote IP) pair, and later ports
		// for that pair are not recorded.
		if (lc == null)
			return;

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			String CREATE_UID_LINK_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_LINK_UID + "(" + KEY_UID + " INTEGER,"
					+ KEY_REMOTE_IP + " INTEGER," + KEY_REMOTE_PORT + " INTEGER)";
			db.execSQL(CREATE_UID_LINK_TABLE);
			if (debug_sql)
				Log.i("NetMonitor", "SQL: " + CREATE_UID_LINK_TABLE);
			int uid = lc.mUid;

			for (int i = 0; i < lc.m_processLinkColleciton.size(); i++) {

				UtilSingleLink sl = lc.m_processLinkColleciton.get(i);
				String remoteRawInfo = sl.remoteRawLinkInfo;
				// The no-link marker ends the whole method, so entries after it in the list are
				// not stored.
				if (remoteRawInfo.equalsIgnoreCase(UtilNetTool.NOLINK))
					return;
				String[] item = remoteRawInfo.split(":");
				String remoteIP = item[0];
				String remotePort = item[1];

				String querySQL = "SELECT * FROM " + TABLE_LINK_UID + " WHERE "
						+ KEY_REMOTE_IP + " = ? AND "
						+ KEY_UID + " = " + uid;
				if (debug_sql)
					Log.i("NetMonitor", "SQL: " + querySQL);
				Cursor cursor = db.rawQuery(querySQL, new String[] { remoteIP });
				// A match on IP and UID skips this link, so the port is never compared.
				if (cursor.moveToFirst()) {
					cursor.close();
					continue; // no insert if it exists
				}

				cursor.close();

				ContentValues values = new ContentValues();
				values.put(KEY_UID, uid);
				values.put(KEY_REMOTE_IP, remoteIP);
				values.put(KEY_REMOTE_PORT, remotePort);

				db.insert(TABLE_LINK_UID, null, values);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
	}

	// Get last round of records by maximum time
	private LinkedHashSet<Integer> lastRoundUID = new LinkedHashSet<Integer>();

	/**
	 * The set returned is the lastRoundUID field itself, cleared first, so it holds only the UIDs
	 * of the last round.
	 */
	public LinkedHashSet<Integer> GetLastRoundUIDLst() {

		// The UIDs come from the running-table rows with the largest time, i.e. the latest batch,
		// because every UID in a batch is stamped with the same currentTime.
		lastRoundUID.clear();
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			// The subquery picks MAX(CurTime); e.g. rows (5000,1000), (5000,1001) and (9000,1000)
			// yield only UID 1000.
			String querySQL = "SELECT " + KEY_UID + " FROM " + TABLE_RUN_UID
					+ " WHERE (" + KEY_TIME + " = ( SELECT MAX(" + KEY_TIME
					+ ") " + "FROM " + TABLE_RUN_UID + "))";
			Cursor c = db.rawQuery(querySQL, null);
			if (c.moveToFirst())
				while (c.isAfterLast() == false) {
					int uid = c.getInt(0);
					lastRoundUID.add(uid);
					c.moveToNext();
				}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close(); // Closing database connection
		}
		return lastRoundUID;
	}

	/**
	 * Writes one sample for the collection's UID: a counter row, link range updates and a
	 * running-table row, all stamped with currentTime.
	 */
	public void Insert(UtilLinkCollection lc) {

		if (lc == null)
			return;

		SQLiteDatabase db = this.getWritableDatabase();

		try {
			int uid = lc.mUid;
			// Insert into TABLE_TXRX_UID_PRE + uid table
			// Insert into RUNNING UID Table
			// Insert into UID LINK Table
			String TXRXtblName = TABLE_TXRX_UID_PRE + uid;
			String CREATE_UID_TXRX_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ TXRXtblName + "(" + KEY_TIME + " INTEGER," + KEY_RX
					+ " INTEGER," + KEY_TX + " INTEGER" + ")";
			db.execSQL(CREATE_UID_TXRX_TABLE);
			if (debug_sql)
				Log.i("NetMonitor", "SQL: " + CREATE_UID_TXRX_TABLE);

			// The reference point when the UID has been record for a while, we
			// know it has been on before the interval
			String selectSQL = "SELECT * FROM " + TXRXtblName;
			Cursor c = db.rawQuery(selectSQL, null);
			// An empty per-UID counter table means this UID is being sampled for the first time.
			Boolean exists = (c.moveToFirst());
			if (!exists) {
				// Just initialized, insert one more entry as reference point

				// Insert with previous time point
				String queryAllUidSQL = "SELECT * FROM " + TABLE_ALLUIDTBL
						+ " WHERE UID = " + uid;
				Cursor aucursor = db.rawQuery(queryAllUidSQL, null);
				// The last all-UID row for this UID supplies its start counters (column 0 is
				// STARTTX, column 1 STARTRX) as a baseline; with no such row no baseline is
				// written.
				if(aucursor.moveToLast()){
					long startTX = aucursor.getLong(0);
					long startRX = aucursor.getLong(1);
					// The baseline is dated one interval earlier, e.g. currentTime 100000 and
					// interval 36000 give 64000, so it sorts before the first real sample.
					long time = currentTime-IntervalDefault;
					
					ContentValues startvalues = new ContentValues();
					startvalues.put(KEY_TIME, time);
					startvalues.put(KEY_RX, startRX);
					startvalues.put(KEY_TX, startTX);
					
					db.insert(TXRXtblName, null, startvalues);
				
				}
				aucursor.close();
				 
			}
			c.close();

			ContentValues values = new ContentValues();
			values.put(KEY_TIME, currentTime);
			values.put(KEY_RX, lc.mRxBytes);
			values.put(KEY_TX, lc.mTxBytes);

			db.insert(TXRXtblName, null, values);

			// Construct the TBL UID Link here
			String linkTblName = TABLE_UID_REC + uid;
			String CREATE_UID_LINK_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ linkTblName + "(" + KEY_REMOTE_IPLINK + " VCHAR(42),"
					+ KEY_START_TIME + " INTEGER," + KEY_STOP_TIME + " INTEGER"
					+ ")";
			if (debug_sql)
				Log.i("NetMonitor", "SQL: " + CREATE_UID_LINK_TABLE);
			db.execSQL(CREATE_UID_LINK_TABLE);

			// Looks like, I also need a link for each UID
			for (int i = 0; i < lc.m_processLinkColleciton.size(); i++) {

				UtilSingleLink sl = lc.m_processLinkColleciton.get(i);
				String remoteRawInfo = sl.remoteRawLinkInfo;

				// Returning here also skips the running-table row for this UID in this batch.
				if (remoteRawInfo.equalsIgnoreCase(UtilNetTool.NOLINK))
					return;

				// Query the database here
				String selectQuery = "select * from " + linkTblName + " WHERE "
						+ KEY_REMOTE_IPLINK + " = ?";
				if (debug_sql)
					Log.i("NetMonitor", "SQL: " + selectQuery);
				Cursor cursor = db.rawQuery(selectQuery, new String[] { remoteRawInfo });

				// Only the last matching row, the newest range for this link, is checked; column 2
				// is its stop time.
				if (cursor.moveToFirst()) {
					cursor.moveToLast();
					// Should use the last one, I can just use the index,
					// should be aligned
					long time = Long.parseLong(cursor.getString(2));

					// A gap of more than two intervals opens a new range; e.g. with interval 36000
					// and last stop 100000, a sample at 180000 (over 172000) inserts a row, while
					// one at 150000 extends the range.
					if (currentTime > (IntervalDefault * 2 + time)) // INSERT
					{
						// if exceed the interval, insert one
						String insertQuery = "INSERT INTO " + linkTblName
								+ " VALUES(?,"
								+ currentTime + "," + currentTime + ")";
						if (debug_sql)
							Log.i("NetMonitor", "Interval new. SQL: " + insertQuery);
						db.execSQL(insertQuery, new Object[] { remoteRawInfo });

					} else {

						// Matching on the old stop time limits the update to the newest range of
						// this link.
						String updateQuery = "UPDATE " + linkTblName
								+ " SET STOPTIME =" + currentTime + " WHERE "
								+ KEY_REMOTE_IPLINK + " =?"
								+ " AND "
								+ KEY_STOP_TIME + " = " + time;
						db.execSQL(updateQuery, new Object[] { sl.remoteRawLinkInfo });
						if (debug_sql)
							Log.i("NetMonitor", "Update SQL: " + updateQuery);

					}

				} else // INSERT new one
				{

					// A link not seen before starts a range whose start and stop are both
					// currentTime.
					String insertQuery = "INSERT INTO " + linkTblName
							+ " VALUES(?,"
							+ currentTime + "," + currentTime + ")";
					db.execSQL(insertQuery, new Object[] { remoteRawInfo });

					if (debug_sql)
						Log.i("NetMonitor", "Interval new. SQL: " + insertQuery);
				}
				cursor.close();

			}

			// Insert into running
			ContentValues valueuid = new ContentValues();

			valueuid.put(KEY_UID, uid);
			valueuid.put(KEY_TIME, currentTime);
			db.insert(TABLE_RUN_UID, null, valueuid);
			Log.i("NetMonitor", "Insert UID " + uid + " Time is " + currentTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
	}

	
	/**
	 * Null input is logged and ignored; an empty list only updates currentTime.
	 */
	public void InsertWholeLinkCollection(ArrayList<UtilLinkCollection> ulc) {
		if (ulc == null) {
			Log.e("NetMonitor", "Insert empty link collection!");
			return;
		}

		// One timestamp for the whole batch lets GetLastRoundUIDLst group its UIDs by equal time.
		currentTime = System.currentTimeMillis();
		for (int i = 0; i < ulc.size(); i++) {
			UtilLinkCollection ul = ulc.get(i);
			// Each collection gets and closes the database twice, once per call.
			Insert(ul);
			InsertLinkToUID(ul);
		}
	}

	/**
	 * Both bounds are inclusive; equal bounds widen to one interval, e.g. 1000 and 1000 become
	 * 1000 to 37000 with the default interval. The set drops repeated UIDs and keeps first-seen
	 * order.
	 */
	public LinkedHashSet<Integer> GetRunningUid(long starttime, long endtime) {

		if (starttime == endtime)
			endtime = starttime + IntervalDefault;

		SQLiteDatabase db = this.getReadableDatabase();
		LinkedHashSet<Integer> lstRunningUID = new LinkedHashSet<Integer>();
		try {

			String querySQL = "Select * from " + TABLE_RUN_UID + " WHERE "
					+ KEY_TIME + " <= " + endtime + " AND " + KEY_TIME
					+ " >= " + starttime;
			if (debug_sql)
				Log.i("NetMonitor", "Interval new. SQL: " + querySQL);
			Cursor c = db.rawQuery(querySQL, null);
			if (c.moveToFirst())
				while (c.isAfterLast() == false) {

					// Column 1 is the UID because the running table is (CurTime, UID).
					int uid = c.getInt(1);
					lstRunningUID.add(uid);

					c.moveToNext();
				}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
		return lstRunningUID;
	}

	/**
	 * Byte counters of one sample, returned by GetTXRXByUid keyed by sample time.
	 */
	public class TXRX {
		long RXBytes;
		long TXBytes;
	}

	/**
	 * Byte deltas between a UID's start and stop snapshots, with the times of those snapshots.
	 */
	public class TXRXTime {
		long RXBytes;
		long TXBytes;
		long StartTime;
		long StopTime;
	}

	/**
	 * Reads the UID's counter table within inclusive time bounds; the map keeps row order, and a
	 * repeated time keeps the last row. For a UID with no table the query throws, the exception is
	 * caught, and an empty map is returned.
	 */
	public LinkedHashMap<Long, TXRX> GetTXRXByUid(int uid, long starttime,
			long endtime) {

		SQLiteDatabase db = this.getReadableDatabase();
		LinkedHashMap<Long, TXRX> uidTXRXMap = new LinkedHashMap<Long, TXRX>();

		try {
			String TXRXtblName = TABLE_TXRX_UID_PRE + uid;
			String querySQL = "Select * from " + TXRXtblName + " WHERE "
					+ KEY_TIME + " <= " + endtime + " AND " + KEY_TIME
					+ " >= " + starttime;
			Cursor c = db.rawQuery(querySQL, null);

			if (c.moveToFirst())
				while (c.isAfterLast() == false) {
					TXRX txrx = new TXRX();

					Long recTime = c.getLong(0);
					txrx.RXBytes = c.getLong(1);
					txrx.TXBytes = c.getLong(2);
					uidTXRXMap.put(recTime, txrx);
					c.moveToNext();
				}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
		return uidTXRXMap;
	}

	// Start and end time of a link
	public class TimeRange {
		long startTime;
		long endTime;
	}

	// Return Map<IP:port, list of <StartTime,End TIme>> for a UID
	public LinkedHashMap<String, ArrayList<TimeRange>> GetLinkByTimeAndUID(
			int uid, long startTime, long endTime) {

		// A range is returned when it overlaps the window: it starts no later than endTime and
		// stops no earlier than startTime; e.g. window 100-200 matches range 50-120 but not
		// 210-300.
		SQLiteDatabase db = this.getReadableDatabase();
		LinkedHashMap<String, ArrayList<TimeRange>> linkMap = new LinkedHashMap<String, ArrayList<TimeRange>>();
		try {
			String tblName = TABLE_UID_REC + uid;

			String querySQL = "SELECT * FROM " + tblName + " WHERE "
					+ KEY_START_TIME + "<=" + endTime + " AND " + KEY_STOP_TIME
					+ " >= " + startTime;
			if (debug_sql)
				Log.i("NetMonitor", "Query link SQL:" + querySQL);
			Cursor c = db.rawQuery(querySQL, null);

			if (c.moveToFirst())
				while (c.isAfterLast() == false) {

					String remotelinkRawInfo = c.getString(0);
					TimeRange t = new TimeRange();
					t.startTime = c.getLong(1);
					t.endTime = c.getLong(2);
					// Ranges are grouped per raw link text, in query order.
					ArrayList<TimeRange> trLst = linkMap.get(remotelinkRawInfo);
					if (trLst != null)
						trLst.add(t);
					else {
						trLst = new ArrayList<TimeRange>();
						trLst.add(t);
						linkMap.put(remotelinkRawInfo, trLst);

					}

					c.moveToNext();
				}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
		return linkMap;
	}

	// Record the current traffic counters of each UID as its start values
	public void RecordStartTXRXByUid(LinkedHashSet<Integer> uidHashSet,
			long time) {

		// For a UID that already has a row, only the start counters are replaced; its start time
		// and stop values stay. A new row gets the counters as both start and stop values and time
		// as both times, so its delta starts at zero.
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			// The all-UID table is also created in RecordStopTXRXByUid, so either method may run
			// first.
			String CREATE_ALL_UID_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_ALLUIDTBL + "(" + KEY_START_TX + " INTEGER,"
					+ KEY_START_RX + " INTEGER," + KEY_STOP_TX + " INTEGER,"
					+ KEY_STOP_RX + " INTEGER," + KEY_UID + " INTEGER,"
					+ KEY_START_TIME + " INTEGER," + KEY_STOP_TIME + " INTEGER)";
			db.execSQL(CREATE_ALL_UID_TABLE);

			Iterator<Integer> itr = uidHashSet.iterator();
			while (itr.hasNext()) {

				int uid = itr.next();
				if (debug_sql_allapp)
					Log.i("NetMonitor", "UID = " + uid);
				// TrafficStats counters are cumulative totals, so traffic for a period is the
				// difference between two snapshots.
				long rx = TrafficStats.getUidRxBytes(uid);
				long tx = TrafficStats.getUidTxBytes(uid);

				if (debug_sql_allapp)
					Log.i("NetMonitor", "UID " + uid + " Start TX: " + tx
							+ " Start RX: " + rx);
				String querySQL = "SELECT * FROM " + TABLE_ALLUIDTBL
						+ " WHERE UID = " + uid;
				if (debug_sql_allapp)
					Log.i("NetMonitor", "SQL:" + querySQL);
				Cursor c = db.rawQuery(querySQL, null);
				boolean exists = (c.moveToFirst());

				c.close();
				if (exists) {

					String updateSQL = "UPDATE " + TABLE_ALLUIDTBL + " SET "
							+ KEY_START_RX + " = " + rx + ", " + KEY_START_TX
							+ " = " + tx + " WHERE " + KEY_UID + " = " + uid;
					if (debug_sql_allapp)
						Log.i("NetMonitor", "SQL:" + updateSQL);

					db.execSQL(updateSQL);

				} else {
					ContentValues valueuid = new ContentValues();
					valueuid.put(KEY_START_TX, tx);
					valueuid.put(KEY_START_RX, rx);
					valueuid.put(KEY_STOP_TX, tx);
					valueuid.put(KEY_STOP_RX, rx);
					valueuid.put(KEY_STOP_TIME, time);
					valueuid.put(KEY_UID, uid);
					valueuid.put(KEY_START_TIME, time);

					db.insert(TABLE_ALLUIDTBL, null, valueuid);

				}
				c.close();

			}
		} catch (SQLException e) {
			// Only SQLException is caught, so other runtime errors reach the caller after the
			// finally block closes the database.
			Log.e("NetMonitor", "Exception = " + e.toString());
		} finally {
			db.close(); // Closing database connection
		}
	}

	/**
	 * Snapshots counters as stop values. For a UID with a row, only the stop counters change. A
	 * UID that was never started gets zero start counters, so its delta equals its whole counter,
	 * and its start time is the current clock rather than the time argument.
	 */
	public void RecordStopTXRXByUid(LinkedHashSet<Integer> uidHashSet,
			long time) {

		SQLiteDatabase db = this.getWritableDatabase();
		Log.i("NetMonitor", "RecordStopTXRXByUid");
		try {
			String CREATE_ALL_UID_TABLE = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_ALLUIDTBL + "(" + KEY_START_TX + " INTEGER,"
					+ KEY_START_RX + " INTEGER," + KEY_STOP_TX + " INTEGER,"
					+ KEY_STOP_RX + " INTEGER," + KEY_UID + " INTEGER,"
					+ KEY_START_TIME + " INTEGER," + KEY_STOP_TIME + " INTEGER)";
			db.execSQL(CREATE_ALL_UID_TABLE);

			// For each UID, we need to collect the Traffic data
			Iterator<Integer> itr = uidHashSet.iterator();
			while (itr.hasNext()) {

				int uid = itr.next();
				long rx = TrafficStats.getUidRxBytes(uid);
				long tx = TrafficStats.getUidTxBytes(uid);

				String querySQL = "SELECT * FROM " + TABLE_ALLUIDTBL
						+ " WHERE UID = " + uid;

				if (debug_sql_allapp)
					Log.i("NetMonitor", "SQL:" + querySQL);

				if (debug_sql_allapp)
					Log.i("NetMonitor", "UID " + uid + " Stop TX: " + tx
							+ " Stop RX: " + rx);

				Cursor c = db.rawQuery(querySQL, null);
				boolean exists = (c.moveToFirst());

				if (exists) {

					String updateSQL = "UPDATE " + TABLE_ALLUIDTBL + " SET "
							+ KEY_STOP_RX + " = " + rx + ", " + KEY_STOP_TX
							+ " = " + tx + " WHERE " + KEY_UID + " = " + uid;
					if (debug_sql_allapp)
						Log.i("NetMonitor", "SQL:" + updateSQL);

					db.execSQL(updateSQL);

				} else {
					Calendar cl = Calendar.getInstance();
					long starttime = cl.getTimeInMillis();
					ContentValues valueuid = new ContentValues();
					valueuid.put(KEY_START_TX, 0);
					valueuid.put(KEY_START_RX, 0);
					valueuid.put(KEY_STOP_TX, tx);
					valueuid.put(KEY_STOP_RX, rx);
					valueuid.put(KEY_STOP_TIME, time);
					valueuid.put(KEY_START_TIME, starttime);
					valueuid.put(KEY_UID, uid);

					db.insert(TABLE_ALLUIDTBL, null, valueuid);

				}
				c.close();

			}
		} catch (SQLException e) {
			Log.e("NetMonitor", e.toString());
		} finally {
			db.close(); // Closing database connection
		}
	}

	/**
	 * Computes per-UID deltas from the all-UID table by column position (start TX, start RX, stop
	 * TX, stop RX, UID, start time, stop time); e.g. start RX 500 and stop RX 1500 give 1000. A
	 * later row for the same UID replaces an earlier one in the map.
	 */
	public LinkedHashMap<Integer, TXRXTime> GetAllUidTXRX() {
		LinkedHashMap<Integer, TXRXTime> txrxHashMap = new LinkedHashMap<Integer, TXRXTime>();

		SQLiteDatabase db = this.getWritableDatabase();
		try {

			String querySQL = "SELECT * FROM " + TABLE_ALLUIDTBL;
			Cursor c = db.rawQuery(querySQL, null);
			if (c.moveToFirst())
				while (c.isAfterLast() == false) {
					TXRXTime txrx = new TXRXTime();
					Integer uid = c.getInt(4);
					long StartTX = c.getLong(0);
					long StartRX = c.getLong(1);
					long StopTX = c.getLong(2);
					long StopRX = c.getLong(3);
					txrx.RXBytes = StopRX - StartRX;
					txrx.TXBytes = StopTX - StartTX;
					txrx.StartTime = c.getLong(5);
					txrx.StopTime = c.getLong(6);
					txrxHashMap.put(uid, txrx);
					c.moveToNext();
				}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close(); // Closing database connection
		}
		return txrxHashMap;
	}
}
