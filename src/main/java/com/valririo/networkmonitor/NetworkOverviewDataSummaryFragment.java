/*
 * Shows a list of label/value rows for traffic since this fragment's view was created: total and
 * mobile TX/RX deltas, the count of in-use sockets, average TX/RX speeds and a start time.
 * onCreateView records the TrafficStats baselines, builds the rows and attaches a
 * UtilTwoDimAdapter. UpdateListInfo rebuilds the rows and reattaches the adapter, keeping the
 * scroll position. Averages are measured from the moment of the first FetchLinkStatusInfo call.
 */
package com.valririo.networkmonitor;

import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NetworkOverviewDataSummaryFragment extends Fragment {
	private ArrayList<String[]> mData;
	private String TAG ="LinkStatusFragment";
	private UtilTwoDimAdapter twoDimAdapter;
	ListView lstStatusView = null;	
	private View mView; 
    /**
     * Counters read once in onCreateView; every displayed byte value is the current counter minus
     * one of these.
     */
    private long beginMobileTx = 0;
    private long beginMobileRx = 0;
    private long beginTotalRx=0;
    private long beginTotalTx=0;
    private String mStartTime=null;
    /**
     * 0 means no start time has been recorded yet; GetLastBootTime sets it together with
     * mStartTime on its first call.
     */
    private long mStartTimeInMill=0;
	public static NetworkOverviewDataSummaryFragment newInstance(int num) {
		NetworkOverviewDataSummaryFragment f = new NetworkOverviewDataSummaryFragment();
		
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
	
		return f;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.link_status_view, container, false);
		lstStatusView = (ListView) mView.findViewById(R.id.linkstatuslst);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.lstStatusView.getLayoutParams();
        
        layoutParams.width = metrics.widthPixels;
        // The list takes the full screen width and one fifth of the screen height.
        layoutParams.height = metrics.heightPixels/5;  
        lstStatusView.setLayoutParams(layoutParams);
		mData = new ArrayList<String[]>();
		// These counters are the baselines that the FetchLinkStatusInfo calls subtract from,
		// the first one included.
		RecordCurrentDataSummary();
		
		FetchLinkStatusInfo();
		
		twoDimAdapter = new UtilTwoDimAdapter(getActivity());
		twoDimAdapter.UpdateLinkinfo(mData);
		if (lstStatusView != null) {
			lstStatusView.setAdapter(twoDimAdapter);
			lstStatusView.setVisibility(View.VISIBLE);
		}
		return mView;
	}

	private void RecordCurrentDataSummary() {
		beginMobileTx = TrafficStats.getMobileTxBytes();
		beginMobileRx = TrafficStats.getMobileRxBytes();
		beginTotalRx = TrafficStats.getTotalRxBytes();
		beginTotalTx =TrafficStats.getTotalTxBytes();

	
		
	}
	/**
	 * Needs onCreateView to have run, since mData and twoDimAdapter are created there. The first
	 * visible row and its top offset are saved before the adapter is reset, then restored so the
	 * refresh does not jump to the top.
	 */
	public void UpdateListInfo() {
		FetchLinkStatusInfo();
		twoDimAdapter.UpdateLinkinfo(mData);
		if (lstStatusView != null) {
		int index = lstStatusView.getFirstVisiblePosition();
		View v = lstStatusView.getChildAt(0);
		int i = (v == null) ? 0 : v.getTop();
		lstStatusView.setAdapter(null);
		lstStatusView.setAdapter(twoDimAdapter);
		lstStatusView.setVisibility(View.VISIBLE);
		lstStatusView.setSelectionFromTop(index, i);
		}
		}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	/**
	 * Rebuilds eight rows; each is a String[3] with only the label [0] and the value [1] filled.
	 * Example: a delta of 1234567 is shown as "1,234,567 Bytes" followed by the converted size in
	 * parentheses.
	 */
	private void FetchLinkStatusInfo()
    {	   	
    	mData.clear();
    	long deltaTime=0;
    	long avSpeed=0;
    	// On the first call the start time is unset, so deltaTime is 0 and both averages show 0;
    	// the start time is recorded by GetLastBootTime at the end of that call.
    	if(mStartTimeInMill!=0)
    		deltaTime=(Calendar.getInstance().getTimeInMillis()-mStartTimeInMill)/1000;
    	
    	String[] data = new String[3];
    	data[0] = getResources().getString(R.string.TotalTXtitle);
    	long deltaTX = TrafficStats.getTotalTxBytes()-beginTotalTx;
    	data[1] = NumberFormat.getNumberInstance(Locale.US).format(deltaTX)+" Bytes"+" ("+UtilWholeConnectionCollection.ConvertBytesToString(deltaTX, 2)+")";
    	mData.add(data);

    	data = new String[3];
    	data[0] = getResources().getString(R.string.TotalRXtitle);
    	long deltaRX = TrafficStats.getTotalRxBytes()- beginTotalRx;
    	data[1] = NumberFormat.getNumberInstance(Locale.US).format(deltaRX)+" Bytes"+" ("+UtilWholeConnectionCollection.ConvertBytesToString(deltaRX, 2)+")";
    	mData.add(data);
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.TotalMobileTXtitle);
    	long delta =TrafficStats.getMobileTxBytes()-beginMobileTx;
    	data[1] = NumberFormat.getNumberInstance(Locale.US).format(delta)+" Bytes"+" ("+UtilWholeConnectionCollection.ConvertBytesToString(delta, 2)+")";
    	mData.add(data);
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.TotalMobileRXtitle);
    	delta =TrafficStats.getMobileRxBytes()-beginMobileRx;
    	data[1] = NumberFormat.getNumberInstance(Locale.US).format(delta)+" Bytes"+" ("+UtilWholeConnectionCollection.ConvertBytesToString(delta, 2)+")";
    	mData.add(data);
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.Inusesockttitle);
    	data[1] = ""+GetTotalSocket();
    	mData.add(data);
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.AverageTXSpeed);
    	if(deltaTime>0)
    	{
    	    // Example: 30 seconds after the start time with deltaTX 600,000, the average is 20,000
    	    // bytes per second.
    	    avSpeed =deltaTX/deltaTime;
    	}
    	else {
    		avSpeed=0;
		}
    	data[1] = UtilWholeConnectionCollection.ConvertBytesToString(avSpeed, 2)+"/s";
    	mData.add(data);
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.AverageRXSpeed);
    	if(deltaTime>0)
    	{
    		avSpeed = deltaRX/deltaTime;
    	}
    	else {
    		avSpeed=0;
		}
    	data[1] = UtilWholeConnectionCollection.ConvertBytesToString(avSpeed, 2)+"/s";
    	mData.add(data);
    	
    	
    	data = new String[3];
    	data[0] = getResources().getString(R.string.lastboottitle);
    	data[1] = GetLastBootTime();
    	mData.add(data);
    }
	/**
	 * Returns the moment of its first call, formatted as "MMM dd,yyyy HH:mm" in the US locale and
	 * cached; later calls return the same text.
	 */
	private String GetLastBootTime()
	{
		String time=null;
		Calendar c = Calendar.getInstance();
		if(mStartTime!=null)
		{
			time= mStartTime;
		}
		else
		{
			mStartTimeInMill = c.getTimeInMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.US);
			mStartTime = sdf.format(c.getTime());
			time=mStartTime;
		}
		return time;
	}
	/**
	 * Sums the num item of every row whose inuse item reads "inuse" in any case, across
	 * /proc/net/sockstat6 and /proc/net/sockstat. Rows are checked by content from row 0. An
	 * exception is logged and the sum so far is returned.
	 */
	private int GetTotalSocket()
	{
		
		int socketNum=0;
		String inusedata;
		String num;
		String[] sockstat =new String[] { "type", "inuse", "num" };
		
		try {
			String data = UtilWholeConnectionCollection.getStringFromFile("/proc/net/sockstat6");	

			UtilContentParser parser = new UtilContentParser(data, sockstat);
			int iNum = parser.getItemNum();
			for (int i = 0; i < iNum; i++) {
			num = parser.getItemByName("num",i);
			inusedata = parser.getItemByName("inuse",i);
			if(inusedata.toLowerCase().equals("inuse"))
				socketNum+=Integer.parseInt(num);	
			}
			data = UtilWholeConnectionCollection.getStringFromFile("/proc/net/sockstat");	
			parser = new UtilContentParser(data, sockstat);
			 iNum = parser.getItemNum();
			for (int i = 0; i < iNum; i++) {
			num = parser.getItemByName("num",i);
			inusedata = parser.getItemByName("inuse",i);
			if(inusedata.toLowerCase().equals("inuse"))
				socketNum+=Integer.parseInt(num);	
			}

	
			
			} catch (Exception e) {
			 Log.e(TAG, e.toString());
			}
		return socketNum;
	}
	

}
