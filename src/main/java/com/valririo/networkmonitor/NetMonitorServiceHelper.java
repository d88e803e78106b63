/*
 * Samples device-wide and per-UID traffic on timers and hands the results to the owning
 * NetMonitorService, which must be the Context passed in. start() registers a screen on/off
 * receiver and, if the screen is on, schedules FetchSpeedTask to turn TrafficStats totals into
 * bytes-per-second pairs. StartMonitorUID builds a UID list from the /proc/net socket tables, and
 * UpdateUIDDataTask then refreshes per-UID deltas each period and sends formatted rows. Screen-off
 * cancels whichever timer matches the service's current window, and screen-on restarts it once
 * mSuspend has been set. lockObject guards UIDlist across the timer thread and callers, and
 * lockTimerObject serialises UID timer start and stop.
 */
package com.valririo.networkmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NetMonitorServiceHelper{
	Resources res = null;
	private Context ctx=null;
	private String TAG ="Background Monitor ";
	 private final boolean DEBUG_LOGGING = false;

    /**
     * Set only on screen-off; the receiver restarts monitors on screen-on only when this is true,
     * so a screen-on that comes before any screen-off does nothing.
     */
    Boolean mSuspend = false;
	TextView mView = null;
	LinearLayout mFloatLayout;
	Button mFloatView;
	WindowManager mWindowManager;
	WindowManager.LayoutParams wmParams;
	private Timer mDataUpdateTimer;
	private Timer mUIDSpeedTimer;
	private TimerTask mFetchSpeedTask;
	private TimerTask mUIDSpeedTask;
	public void SetTxtView(TextView v) {
		mView = v;
	}
	private NetMonitorService motherService;
	public NetMonitorServiceHelper(Context c) {
		res = c.getResources();
		ctx=c;
		// The cast throws ClassCastException unless the context is the NetMonitorService itself.
		motherService = (NetMonitorService)c;
		
	}
    /**
     * The service's current window picks the monitor: FLOATWINDOW pairs with the total-speed
     * timer, SHOWUPWINDOW with the per-UID timer; any other window leaves both alone.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            	if(mSuspend)
            	{
            		if((motherService.GetCurrentWindow()==
            				motherService.FLOATWINDOW))
            			StartMonitoryDataActivity();
            		if((motherService.GetCurrentWindow()==motherService.SHOWUPWINDOW))
            			StartMonitorUID();
            	}
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            	mSuspend=true;
            	if(motherService.GetCurrentWindow()==
        			motherService.FLOATWINDOW)
            		CancelMonitorTask();
            	if(motherService.GetCurrentWindow()==motherService.SHOWUPWINDOW)
            		StopMonitorUID();
            }
        }
    };
    /**
     * Only when the screen is already on is the total-speed timer started here; unregisterReceiver
     * in stop() expects this registration to have happened.
     */
    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);      
        ctx.registerReceiver(mBroadcastReceiver, filter, null, null);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
        	StartMonitoryDataActivity();
        }
    }
        
	/**
	 * Seconds; used both as the timer period (times 1000 ms) and as the divisor turning a byte
	 * delta into bytes per second.
	 */
	private int UPDATE_INTERVAL = 2;
	
	public void StartMonitoryDataActivity()
	{
		// Both objects present means a schedule is already running, so a second call does not
		// schedule twice; CancelMonitorTask nulls both because a cancelled Timer or TimerTask
		// cannot be scheduled again.
		if ((mDataUpdateTimer != null) && (mFetchSpeedTask != null))
			return;
	
		if (mDataUpdateTimer == null) {
			mDataUpdateTimer = new Timer();
		}
	
		if (mFetchSpeedTask == null) {
			mFetchSpeedTask = new FetchSpeedTask(UPDATE_INTERVAL);
		}
	
		Log.e(TAG, "StartMonitoryDataActivity");
	
		// The first run fires at once with no delay and only records baselines, so the first speed
		// arrives one period later.
		mDataUpdateTimer.scheduleAtFixedRate(mFetchSpeedTask, 0, UPDATE_INTERVAL *1000);
	}
	
	/**
	 * A value of -1 in prevTXData means no baseline yet; the first run of a direction stores the
	 * counter and returns without sending anything.
	 */
	class FetchSpeedTask extends TimerTask {
		static final int DownInd = 0;
		static final int UpInd=1;	
	
	// prevTxData, first element is download prev data, second element is
	// upload prev data
	// deltaTXdata, similar first element is download data, second element is upload data
	// deltaTXSpeed, indicator similar
		long[] prevTXData = { -1, -1 };
		int mInterval=2;
		public FetchSpeedTask(int time) {
		mInterval=time;
		}
	
	@Override
	public void run() {
		long downloadDataBytes=0;
		long uploadDataBytes = 0;
		long[] deltaTXdata = new long[2];
		long deltaTXSpeed[] = new long[2];
	
		if (motherService.mLinkMonitor == motherService.Downlink) {
			downloadDataBytes = TrafficStats.getTotalRxBytes();
			if (prevTXData[DownInd] == -1) {
				prevTXData[DownInd] = downloadDataBytes;
			return;
			}
	
		} else if (motherService.mLinkMonitor == motherService.UPlink) {
			uploadDataBytes = TrafficStats.getTotalTxBytes();
			if (prevTXData[UpInd] == -1) {
				prevTXData[UpInd] = uploadDataBytes;
			return;
			}
	
		}
		else if(motherService.mLinkMonitor==motherService.UpDownlink)
		{
			downloadDataBytes = TrafficStats.getTotalRxBytes();
			uploadDataBytes = TrafficStats.getTotalTxBytes();
			if (prevTXData[UpInd] == -1) {
				prevTXData[DownInd] = downloadDataBytes;
				prevTXData[UpInd] = uploadDataBytes;
			return;
			}
		}
	
		// Example: interval 2, previous receive total 10,000, now 14,000 gives a delta of 4,000
		// and a speed of 2,000 bytes per second; a direction whose baseline is still -1 stays 0.
		if (prevTXData[DownInd] != -1) {
			deltaTXdata[DownInd] = downloadDataBytes - prevTXData[DownInd];
			deltaTXSpeed[DownInd] = deltaTXdata[DownInd] / mInterval;
			prevTXData[DownInd] = downloadDataBytes;
		}
	
		if (prevTXData[UpInd] != -1) {
			deltaTXdata[UpInd] = uploadDataBytes - prevTXData[UpInd];
			deltaTXSpeed[UpInd] = deltaTXdata[UpInd] / mInterval;
			prevTXData[UpInd] = uploadDataBytes;
		}
		// The array is sent as {download, upload} in bytes per second.
		motherService.SendUIUpdateMsg(deltaTXSpeed);
	}
	}
	// ********************************************************************
	// Connection analysis
	// ********************************************************************
	public static String executeCommand(String cmd) throws Exception {
	StringBuilder result = new StringBuilder();
	try {
	// Output is read before waiting for the exit, so a long output never fills the pipe and
	// blocks it. Each line is returned ending in a newline. Any exception is printed, and
	// whatever was collected, possibly an empty string, is returned.
	Process process = Runtime.getRuntime().exec(cmd);
	
	BufferedReader reader = new BufferedReader(
	new InputStreamReader(process.getInputStream()));
	String output = "";
	while ((output = reader.readLine()) != null) {
	result.append(output).append("\n");
	}
	reader.close();
	process.waitFor();
	process.destroy();
	} catch (Exception e) {
	e.printStackTrace();
	}
	return result.toString();
	}

	/**
	 * Index 0 is download and 1 is upload, as in FetchSpeedTask; prevData holds the last counters
	 * read and deltaData the bytes moved during the last period.
	 */
	class UidData {
		int uid;
		long[] prevData;
		long[] deltaData;
	}
	private Object lockObject = new Object();
	private Object lockTimerObject=new Object();
	private ArrayList<UidData> UIDlist = new ArrayList<UidData>();
	
	
	/**
	 * Does nothing while a UID task exists. Otherwise it resets tick and builds the UID list anew
	 * before scheduling, so the first run already has baselines.
	 */
	public void StartMonitorUID()
	{
		synchronized (lockTimerObject) {
		if(mUIDSpeedTask==null){
		mUIDSpeedTask = new UpdateUIDDataTask();
		if(mUIDSpeedTimer ==null)
		mUIDSpeedTimer = new Timer();
		tick=0;
		// Baselines left from before a stop are stale, so the first list starts afresh.
		synchronized (lockObject) {
		UIDlist.clear();
		}
		CreateIPAPPUidSpeedList();
		// Runs every MonitorTime seconds, starting at once.
		mUIDSpeedTimer.scheduleAtFixedRate(mUIDSpeedTask, 0, MonitorTime*1000);
		}
		}
	}
	/**
	 * Both fields are nulled so the next StartMonitorUID builds a fresh Timer and task; a non-null
	 * timer is assumed to come with a non-null task.
	 */
	public void StopMonitorUID()
	{
		synchronized (lockTimerObject) {
		if(mUIDSpeedTimer!=null)
		{
		mUIDSpeedTimer.cancel();
		mUIDSpeedTimer.purge();
		mUIDSpeedTask.cancel();
		mUIDSpeedTask=null;
		mUIDSpeedTimer = null;
		}

	}
	}
	/**
	 * Returns a flat list with four strings per active UID: uid, package name, download speed and
	 * upload speed, with "" for a zero speed; UIDs whose two deltas are both 0 are skipped.
	 * Example: download delta 6,000 with MonitorTime 2 gives 3,000 bytes, formatted with "/s".
	 */
	public ArrayList<String> GetUIDSpeedDesc() {		
	ArrayList<String> resultStringArray = new ArrayList<String>();
	synchronized (lockObject) {
	for (int i = 0; i < UIDlist.size(); i++) {
	UidData uidSpeedData = UIDlist.get(i);
	if ((uidSpeedData.deltaData[FetchSpeedTask.DownInd] != 0) 
		||(uidSpeedData.deltaData[FetchSpeedTask.UpInd] != 0)) {
	long dlspeed = uidSpeedData.deltaData[FetchSpeedTask.DownInd] / MonitorTime;
	long ulspeed = uidSpeedData.deltaData[FetchSpeedTask.UpInd] / MonitorTime;
	
	String packageName = PackageInfoCollection.GetPackageNameByUID(ctx, uidSpeedData.uid);
	
	resultStringArray.add(Integer.toString(uidSpeedData.uid));
	resultStringArray.add(packageName);
	
	if(dlspeed!=0)
	resultStringArray.add(UtilWholeConnectionCollection.ConvertBytesToString(dlspeed, 2) + "/s");
	else 
	{
		resultStringArray.add("");
	}
	if(ulspeed!=0)
		resultStringArray.add(UtilWholeConnectionCollection.ConvertBytesToString(ulspeed, 2) + "/s");
	else 
	{
		resultStringArray.add("");
	}
	}
	
	}
		return resultStringArray;
	}
	
	
	}
	/**
	 * Returns the whole file with every line ending in a newline.
	 */
	public String getStringFromFile(String filePath) throws Exception {
	File fl = new File(filePath);
	FileInputStream fin = new FileInputStream(fl);
	String ret = convertStreamToString(fin);
	// Make sure you close all streams.
	fin.close();
	return ret;
	}
	
	public String convertStreamToString(InputStream is) throws Exception {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();
	String line = null;
	while ((line = reader.readLine()) != null) {
	sb.append(line).append("\n");
	}
	reader.close();
	return sb.toString();
	}
	/**
	 * Static, so all instances share one run counter; StartMonitorUID resets it to 0.
	 */
	private static long tick = 0;
	private int[] mStateCount;
	
	/**
	 * Reads six /proc/net socket tables and adds each distinct uid column value once; row 0 is the
	 * header, so rows are read from 1. An exception, such as a missing file or a non-numeric uid,
	 * stops the rebuild, and the list keeps only the UIDs inserted before it.
	 */
	public void CreateIPAPPUidSpeedList() {
		String[] itemName = new String[] { "sl","localIP" ,"remoteIP",
				"st", "tx_queue : rx_queue", "tr tm->when","retrnsmt","uid","timeout" };
		String[] command = new String[] { "/proc/net/tcp6", "/proc/net/tcp",
			"/proc/net/udp","/proc/net/udp6","/proc/net/raw","/proc/net/raw6" };
			
			try {
			synchronized (lockObject) {
			// The list is rebuilt, so UIDs without sockets drop out; a UID still listed keeps its
			// baseline, so its next delta spans one period.
			ArrayList<UidData> lastList = new ArrayList<UidData>(UIDlist);
			UIDlist.clear();
			for (int i = 0; i < command.length; i++) {
				String data = getStringFromFile(command[i]);
				UtilContentParser parser = new UtilContentParser(data, itemName);
				int itemNum= parser.getItemNum();
			
					for (int j = 1; j < itemNum; j++) {
					int uid = Integer.parseInt(parser.getItemByName("uid",j));
					insertUIDToList(uid);
					}
				}	
			// New entries already hold baselines from insertUIDToList; a UID that was listed
			// before takes its old prevData back instead.
			for (UidData uidData : UIDlist)
				for (UidData last : lastList)
					if (last.uid == uidData.uid)
						uidData.prevData = last.prevData;
			
			}
			} catch (Exception e) {
			e.printStackTrace();

		}
	}
	/**
	 * For each UID, delta = counter now minus prevData, and the counter is then stored as the new
	 * baseline. Example: previous receive 50,000, now 56,000 gives a deltaData of 6,000; only the
	 * directions of the current mLinkMonitor mode are updated.
	 */
	private void RefreshUIDDataList() {
	synchronized (lockObject) {
	int iNum = UIDlist.size();
	for (int i = 0; i < iNum; i++) {
	if (motherService.mLinkMonitor == motherService.Downlink
			|| motherService.mLinkMonitor == motherService.UpDownlink){
	UIDlist.get(i).deltaData[FetchSpeedTask.DownInd] = TrafficStats
			.getUidRxBytes(UIDlist.get(i).uid)
			- UIDlist.get(i).prevData[FetchSpeedTask.DownInd];
	
	UIDlist.get(i).prevData[FetchSpeedTask.DownInd] = TrafficStats
			.getUidRxBytes(UIDlist.get(i).uid);
	}
	
	if ((motherService.mLinkMonitor == motherService.UPlink)
			|| (motherService.mLinkMonitor == motherService.UpDownlink)){
	UIDlist.get(i).deltaData[FetchSpeedTask.UpInd] = TrafficStats
			.getUidTxBytes(UIDlist.get(i).uid)
			- UIDlist.get(i).prevData[FetchSpeedTask.UpInd];
	UIDlist.get(i).prevData[FetchSpeedTask.UpInd] = TrafficStats
			.getUidTxBytes(UIDlist.get(i).uid);
	}
	}
	}
	}
	/**
	 * Each run refreshes and sends; every fourth run it first rebuilds the UID list, which is
	 * every 8 seconds with MonitorTime 2. Since tick starts at 0, the first rebuild by the task
	 * comes on its fourth run.
	 */
	class UpdateUIDDataTask extends TimerTask {
	@Override
	public void run() {
	tick++;
	if ((tick % 4) == 0) {
	CreateIPAPPUidSpeedList();
	}
	RefreshUIDDataList();
	ArrayList<String> uidData = GetUIDSpeedDesc();
	motherService.SendUIUIDSpeedUpdateMsg(uidData);
	}	
	}
	
	/**
	 * A linear search ignores duplicates. A new entry gets baselines from the current counters for
	 * the directions of the active mode, and deltas of 0. It is called only from
	 * CreateIPAPPUidSpeedList, which holds lockObject.
	 */
	private void insertUIDToList(int uid) {
		int iNum = UIDlist.size();
		int i;
		for (i = 0; i < iNum; i++) {
			UidData uidData = UIDlist.get(i);
			if (uid == uidData.uid) {
			break;
			}
		}
		if (i == iNum) {
		UidData uidData = new UidData();
		uidData.uid = uid;
		uidData.prevData = new long[2];
		uidData.deltaData = new long[2];
		if(motherService.mLinkMonitor==motherService.Downlink
		|| motherService.mLinkMonitor==motherService.UpDownlink)
		uidData.prevData[FetchSpeedTask.DownInd] = TrafficStats.getUidRxBytes(uid);
		
		if ((motherService.mLinkMonitor==motherService.UPlink)
		 ||(motherService.mLinkMonitor==motherService.UpDownlink))
		  uidData.prevData[FetchSpeedTask.UpInd] = TrafficStats.getUidTxBytes(uid);
		uidData.deltaData[FetchSpeedTask.DownInd]=0;
		uidData.deltaData[FetchSpeedTask.UpInd]=0;
		UIDlist.add(uidData);
		}
		}
	/**
	 * Names are matched case-insensitively against netstat's State column; the last entry collects
	 * every unmatched state.
	 */
	private String[] IPSTATE = new String[] { "NONE", "ESTABLISHED", "SYN_SENT",
	"SYN_RECV", "FIN_WAIT", "TIME_WAIT", "CLOSE", "CLOSE_WAIT",
	"LAST_ACK", "LISTEN", "SYNACK", "UNKNOWN" };
	private int mLinkCount=0;
	/**
	 * Runs netstat, counts data rows per state and builds a summary in IPSTATE order. Example:
	 * three ESTABLISHED rows and one LISTEN row give "Current hold 4 IP links.", "3 links
	 * ESTABLISHED" and "1 links LISTEN", each on its own line.
	 */
	public String GetLinkStats() {
	String[] itemNetstat = new String[] { "Proto", "Recv-Q", " Send-Q",
	"Local Address", "Foreign Address", "State" };
	String result = "";
	
	mStateCount = new int[IPSTATE.length];
	
	try {
	
	String data = executeCommand("netstat");
	UtilContentParser parser = new UtilContentParser(data, itemNetstat);
	int iNum = parser.getItemNum();
	// The header row is excluded, so output holding only the header gives 0 and the "No link exist
	// now." reply.
	mLinkCount = iNum - 1;
	
	
	for (int i = 1; i < iNum; i++) {
	String state = parser.getItemByName("State", i);
	int j;
	for (j = 0; j < IPSTATE.length; j++) {
	if (IPSTATE[j].compareToIgnoreCase(state) == 0)
	break;
	}
	// A state not in the list, such as a UDP row's, counts as UNKNOWN, the last entry.
	if (j == IPSTATE.length)
	j = IPSTATE.length - 1;
	mStateCount[j]++;	
	}
	
	} catch (Exception e) {
	Log.e(TAG, "Exception in exec NetStat" + e);
	}
	if (mLinkCount != 0) {
	result += "Current hold " + mLinkCount + " IP links.\n";
	for (int i = 0; i < mStateCount.length; i++) {
	if (mStateCount[i] != 0) {
	result += Integer.toString(mStateCount[i]) + " links "
	+ IPSTATE[i] + "\n";
	}
	}
	return result;
	} else
	return "No link exist now.";
	}	

	/**
	 * Seconds; the UID task period and the divisor in GetUIDSpeedDesc.
	 */
	private int MonitorTime = 2;
	
	/**
	 * Nulling both lets the guard in StartMonitoryDataActivity build and schedule new ones.
	 */
	public void CancelMonitorTask()
	{
		if (mDataUpdateTimer != null) {
			mDataUpdateTimer.cancel();
			mDataUpdateTimer.purge();
			mDataUpdateTimer = null;
		}
	
		if (mFetchSpeedTask != null) {
			mFetchSpeedTask.cancel();
			mFetchSpeedTask = null;
		}
	
		Log.e(TAG, "StopMonitoryDataActivity");
	}
	/**
	 * start() must have run first, as unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	public void stop() {
	if (mBroadcastReceiver != null) {
		ctx.unregisterReceiver(mBroadcastReceiver);
	}	
		CancelMonitorTask();
	}
}
