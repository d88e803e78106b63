/*
 * Shows one package's detail screen: name, icon and description, plus a list that switches between
 * the package's network links and its running processes. The package comes from
 * UtilWholeConnectionCollection by the index given to newInstance, and its uid drives both the
 * TrafficStats figures and the process lookup. A Timer fires ProcessUpdateTask every INTERVAL
 * seconds, and its work is posted to the UI thread, where it refreshes traffic totals and speed
 * and, in process mode, the running lights. StartMonitorTask and StopMonitorTask are paired
 * through onResume and onPause.
 */
package com.valririo.networkmonitor;

import android.app.Activity;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valririo.networkmonitor.UtilPIDCollection.ProcessCls;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ConViewPkgIPLinkLstFragment extends Fragment {
    private static final boolean DEBUG_LOGGING       = false;
    private static final int     IPLINKSTATE         = 0;
    private static final int     PROCESSSTATE        = 1;
    private static String        TAG                 = "ConnDetail";

    private int                  mPkgInd              = 0;

    private Timer                mProcessUpdateTimer     = null;
    private TimerTask            mProcessUpdateTask      = null;
    /**
     * Called from the background task when the process list is loaded.
     */
    private UtilPIDCollection    pidCollection           = new UtilPIDCollection();

    /**
     * Maps pid to ProcessCls. It is written by the background load and read by the process adapter
     * and the timer ticks, and its key order gives each process its row index.
     */
    SparseArray<ProcessCls>      processArrayList;
    ImageView                    imgquestionView         = null;
    int[]                        imageIDArray            = { R.drawable.ipinfo, R.drawable.process};
    int                          showState               = IPLINKSTATE;
    ListView                     lstview                 = null;
    ProgressBar                  scanBar                 = null;
    private int                  mUid                    = -1;   // package Uid
    PackageProcessStat           mProcstatCollection     = null; // process stat collector
    /**
     * Seconds between ticks. It sets the timer period and is also the divisor for speed, so the
     * two always agree.
     */
    int                          INTERVAL                = 2;
    View                         procTitleView           = null;
    int                          arrayIndex              = -1;
    ArrayList<Integer>           processByUIDArray       = new ArrayList<Integer>();
    /**
     * Pids reported running on the previous tick, or null before the first tick in process mode.
     */
    ArrayList<Integer>           runningProcessArray     = null;
    /**
     * Count of the previous running list. It stays at its last value when that list is null.
     */
    int                          iSize                   = 0;
    private TextView             mSpeedTxtView;
    private TextView             mTotalTXRXTxtView;
    /**
     * The value -1 in both slots means no baseline yet, so the next tick only records totals and
     * shows no speed.
     */
    long[]                       pkgTrafficData          =  {-1,-1}; // 0 - total upload  1- total download

    /**
     * The index travels in the arguments under "num", where onCreate reads it back.
     */
    static ConViewPkgIPLinkLstFragment newInstance(int num) {
        ConViewPkgIPLinkLstFragment f = new ConViewPkgIPLinkLstFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the index falls back to 1.
        mPkgInd = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.connection_detail, container, false);
        procTitleView = inflater.inflate(R.layout.process_list_title,null,false);
        TextView txtView = (TextView) v.findViewById(R.id.packageName);
        PackageConn pkgInfo = UtilWholeConnectionCollection.GetPkgInfo(mPkgInd);
        // The uid is set here and used later by the timer and the process load, so those depend on
        // this view having been created.
        mUid = pkgInfo.mUid;
        txtView.setText(pkgInfo.mPackageName);
        ImageView iv = (ImageView) v.findViewById(R.id.packageIcon);

        if (pkgInfo.mIcon != null) {
            iv.setImageDrawable(pkgInfo.mIcon);
        } else {
            // A package without its own icon shows the launcher icon.
            iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_launcher));
        }

        TextView descriptionView = (TextView) v.findViewById(R.id.packagedescription);

        mSpeedTxtView=(TextView) v.findViewById(R.id.packagespeed);
        mTotalTXRXTxtView=(TextView)v.findViewById(R.id.packagerxtx);
        String description = pkgInfo.mConnDesc;
        // Installed time, when known, is appended to the connection description, or stands alone
        // when there is none.
        if (pkgInfo.mInstalledTime != null) {
            description = (description == null ? "" : description) + getResources().getString(R.string.Installedtitle) + pkgInfo.mInstalledTime;
        }

        if (description != null) {
            descriptionView.setText(description);
        }

        ConViewPkgIPLinkLstAdapter linkAdapter = new ConViewPkgIPLinkLstAdapter(this.getActivity(), this.mPkgInd);
        scanBar = (ProgressBar) v.findViewById(R.id.IPListprogbar);

        lstview = (ListView) v.findViewById(R.id.list_link);
        lstview.setAdapter(linkAdapter);

        lstview.setClickable(false);

        imgquestionView = (ImageView) v.findViewById(R.id.packagequestion);
        imgquestionView.setVisibility(View.VISIBLE);
        imgquestionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips between 0 and 1, so link mode becomes process mode and back. The new value
                // also indexes imageIDArray for the button image.
                showState = 1 - showState;
                imgquestionView.setImageResource(imageIDArray[showState]);
                // Passing 0 as update shows the progress bar during the switch.
                UpdateLst( showState , 0 );
            }
        });

        // onResume calls this again right after; the guard in StartMonitorTask keeps a second
        // schedule from being added.
        StartMonitorTask();

        lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The link list has no header, so the click position indexes the package's link
                // list directly.
                UtilSingleLink sl = UtilWholeConnectionCollection.GetPkgLinkLst(mPkgInd ).get(position);
                // The current query method is copied onto the link before it is passed to the
                // detail screen.
                sl.useIPQueryMethod = UtilWholeConnectionCollection.ipQueryMethod;
                // The two skipped cases are the same rows on which the adapter hides the info
                // icon.
                if ( sl.remoteIP.equalsIgnoreCase("0.0.0.0")) {
                    // no info
                } else if (sl.remoteIP.length() > 20) {
                    // no info
                } else {
                    Intent linkdetailIntent = new Intent(getActivity(), LinkMapViewFragmentActivity.class);
                    linkdetailIntent.putExtra("Link", sl);
                    startActivity(linkdetailIntent);
                }
            }
        });
        return v;
    }

    /**
     * Rebuilds the list for the given mode. An update of 0 shows the progress bar while loading
     * and hides it at the end; other values leave the bar alone.
     */
    public void UpdateLst( int state, int update ) {
        // The list shows nothing until the new mode's adapter is set.
        lstview.setAdapter(null);
        if ( state == IPLINKSTATE ) {
            scanBar.setVisibility(View.VISIBLE);
            // Switching to links stops the timer, so speed and process lights stay still until
            // the process list or onResume starts it again.
            StopMonitorTask();
            // Without the header, link rows start at position 0, which the click handler relies
            // on.
            lstview.removeHeaderView(procTitleView);
            // A new adapter re-reads the package's current link list.
            ConViewPkgIPLinkLstAdapter linkAdapter = new ConViewPkgIPLinkLstAdapter(this.getActivity(), this.mPkgInd);
            scanBar.setVisibility(View.GONE);
            lstview.setAdapter(linkAdapter);
            lstview.setClickable(false);
            lstview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    UtilSingleLink sl = UtilWholeConnectionCollection.GetPkgLinkLst(mPkgInd ).get(position);
                    sl.useIPQueryMethod = UtilWholeConnectionCollection.ipQueryMethod;
                    if ( sl.remoteIP.equalsIgnoreCase("0.0.0.0")) {
                        // no info
                    } else if (sl.remoteIP.length() > 20) {
                        // no info
                    } else {
                        Intent linkdetailIntent = new Intent(getActivity(), LinkMapViewFragmentActivity.class);
                        linkdetailIntent.putExtra("Link", sl);
                        startActivity(linkdetailIntent);
                    }
                }
            });
        } else if ( state ==  PROCESSSTATE ) {
            if ( update == 0 ) {
                scanBar.setVisibility(View.VISIBLE);
            }
            // Process mode needs the timer for its running lights.
            StartMonitorTask();

            // The header takes list position 0, which is why each tick adds 1 when it looks up a
            // process row.
            lstview.addHeaderView(procTitleView);
            // Loads the process list off the UI thread. Results are passed back through the
            // fragment's fields, not through the return value.
            AsyncTask<Integer,Void,String> psTask= new AsyncTask<Integer,Void,String>(){
                int updatescanbar=0;
                @Override
                protected String doInBackground(Integer... params) {
                    processArrayList  = pidCollection.GetProcessNameLstByUID( mUid, 0 ); // GET process lst
                    if( processByUIDArray != null) {
                        processByUIDArray.clear();
                    }
                    // SparseArray keys are the pids, kept in ascending order.
                    for( int i=0; i < processArrayList.size(); i++) {
                        processByUIDArray.add( processArrayList.keyAt(i) );
                    }

                    // Each load replaces the stats collector. Ticks skip the lights while it is
                    // still null.
                    mProcstatCollection = new PackageProcessStat( mUid , processByUIDArray ); // start process stat collection

                    // params[0] is the update argument, kept so onPostExecute knows whether to
                    // hide the bar.
                    updatescanbar = params[0];
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // If the fragment has been detached by the time the load ends, nothing is
                        // shown.
                        if ( ConViewPkgIPLinkLstFragment.this.getActivity() == null ) {
                            return;
                        }

                        ConViewPkgProcessLinkLstAdpater adpt = new ConViewPkgProcessLinkLstAdpater( ConViewPkgIPLinkLstFragment.this.getActivity() );
                        adpt.updateContent(processArrayList);

                        lstview.setAdapter(adpt);
                        if ( updatescanbar ==0  )
                            scanBar.setVisibility(View.GONE);

                        // Process rows do nothing when tapped.
                        lstview.setOnItemClickListener(null);
                    } catch(  Exception e ) {
                        e.printStackTrace();
                    }
                    super.onPostExecute(result);
                }
            };
            psTask.execute(update);
        }
    }

    /**
     * Schedules a tick only when the timer or the task is missing. The first run is immediate,
     * then one runs every 1000*INTERVAL ms, which is 2000 ms with INTERVAL 2.
     */
    public void StartMonitorTask( ) {
        if ( mProcessUpdateTimer == null || mProcessUpdateTask == null ) {
            if ( mProcessUpdateTimer == null ){
                mProcessUpdateTimer = new Timer();
            }
            if ( mProcessUpdateTask == null ) {
                mProcessUpdateTask = new ProcessUpdateTask();
            }
            mProcessUpdateTimer.scheduleAtFixedRate(mProcessUpdateTask, 0, 1000*INTERVAL) ;
        }
    }

    public void StopMonitorTask( ) {
        if ( mProcessUpdateTimer != null ) {
            mProcessUpdateTimer.cancel();
            mProcessUpdateTimer.purge();
            // Both objects are dropped because a cancelled Timer or TimerTask cannot be scheduled
            // again, so StartMonitorTask builds new ones.
            mProcessUpdateTimer = null;
        }
        if ( mProcessUpdateTask != null ) {
            mProcessUpdateTask.cancel();
            mProcessUpdateTask = null;
        }
        // The next start takes a new baseline, so no speed spans the time stopped.
        pkgTrafficData[0] = -1;
        pkgTrafficData[1] = -1;
    }

    class ProcessUpdateTask extends TimerTask {
        /**
         * Runs on the Timer's thread, so all view work is posted to the UI thread. A tick that
         * comes after the fragment has left its activity does nothing.
         */
        public void run() {
            Activity activity = ConViewPkgIPLinkLstFragment.this.getActivity();
            if ( activity != null ) {
                activity.runOnUiThread( new Runnable() {
                    public void run() {
                        try {                          	
                        	long[] pkgSpeed=new long[2];
                            long trafficTXData=TrafficStats.getUidTxBytes(mUid);
                            long trafficRXData=TrafficStats.getUidRxBytes(mUid);
                            // TrafficStats.UNSUPPORTED is shown and counted as zero bytes.
                            trafficTXData=(trafficTXData==TrafficStats.UNSUPPORTED)?0:trafficTXData;
                            trafficRXData=(trafficRXData==TrafficStats.UNSUPPORTED)?0:trafficRXData;
                            // total upload/download of this package's uid
                            mTotalTXRXTxtView.setText("TX:"+ UtilWholeConnectionCollection.ConvertBytesToString(trafficTXData,0)+
                            							"\n"+"RX:"+ UtilWholeConnectionCollection.ConvertBytesToString(trafficRXData,1));
                            if(pkgTrafficData[0]==-1 && pkgTrafficData[1]==-1){ // check if first time starting the activity
                            	pkgTrafficData[0]=trafficTXData;
                            	pkgTrafficData[1]=trafficRXData;
                            	
                            }else{
                            	// calculate speed              
                                long diffTXBytes = trafficTXData-pkgTrafficData[0];
                                long diffRXBytes = trafficRXData-pkgTrafficData[1];
                                // With INTERVAL 2, 4096 more bytes sent since the last tick gives
                                // 4096/2 = 2048 bytes per second. The new totals then become the
                                // next baseline.
                                pkgSpeed[0] = diffTXBytes/INTERVAL;
                                pkgSpeed[1] = diffRXBytes/INTERVAL;  
                                	pkgTrafficData[0]=trafficTXData;
                                	pkgTrafficData[1]=trafficRXData; 
                                String Uploadspeed = UtilWholeConnectionCollection.ConvertBytesToString(pkgSpeed[0],2)+"/s";
                                String Downloadspeed = UtilWholeConnectionCollection.ConvertBytesToString(pkgSpeed[1],2)+"/s";
                                mSpeedTxtView.setText("U:"+Uploadspeed+"\n"+"D:"+Downloadspeed);                                
                            }
                          
                        } catch(  Exception e ) {
                            e.printStackTrace();
                        }
                    }
                });

                // showState and the collector are read on the timer thread when this tick is
                // queued.
                if ( (showState ==  PROCESSSTATE ) && (mProcstatCollection != null) ) {
                    // activity's UI update
                    activity.runOnUiThread( new Runnable() {
                        public void run() {
                            try {
                                if ( runningProcessArray != null ) {
                                    // Size of the previous tick's running list, whose lights are
                                    // turned off before the new list is applied. Read here, on the
                                    // thread that replaces the list.
                                    iSize = runningProcessArray.size();
                                }
                                // Every process that was running on the last tick is marked "S"
                                // and its light turned off before the new list is applied.
                                for ( int i=0; i < iSize; i++ ) {
                                    int pid = runningProcessArray.get( i );
                                    ProcessCls procData = processArrayList.get( pid );
                                    // A pid gone from a reloaded process list has no row left.
                                    if ( procData == null ) {
                                        continue;
                                    }
                                    procData.state = "S";
                                    arrayIndex = processArrayList.indexOfKey( pid ) ;
                                    // The +1 skips the header. For a process at index 4 with list
                                    // position 2 first on screen, the child is 4 - 2 + 1 = 3.
                                    View v = lstview.getChildAt(arrayIndex - lstview.getFirstVisiblePosition() + 1 );

                                    // A row off screen has no child view. Its state is still
                                    // stored in procData, which the adapter uses when the row is
                                    // drawn.
                                    if ( v != null ) {
                                        ImageView img = (ImageView) v.findViewById(R.id.processstaticon);
                                        if ( getActivity() == null || getActivity().getResources() == null ) {
                                            return;
                                        }

                                        img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lightoff));
                                    }
                                }

                                // Update returns the pids running now, and they become the next
                                // tick's previous list.
                                runningProcessArray = mProcstatCollection.Update( null );
                                for ( int i=0; i < runningProcessArray.size(); i++ ) {
                                    int pid = runningProcessArray.get( i );
                                    ProcessCls procData = processArrayList.get( pid );
                                    procData.state = "R";
                                    arrayIndex = processArrayList.indexOfKey( pid ) ;
                                    // The same row lookup as above, here turning the light on.
                                    View v = lstview.getChildAt(arrayIndex - lstview.getFirstVisiblePosition() + 1 );
                                    if ( v != null ) {
                                        ImageView img = (ImageView) v.findViewById(R.id.processstaticon);
                                        if ( getActivity() == null || getActivity().getResources() == null ) {
                                            return;
                                        }
                                        img.setImageDrawable(getResources().getDrawable(R.drawable.lighton));
                                    }
                                }
                            } catch( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                    } );
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Stopping also clears the traffic baseline.
        StopMonitorTask();
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new Timer and task are made here, since onPause discarded the old ones.
        StartMonitorTask();
        super.onResume();
    }
}
