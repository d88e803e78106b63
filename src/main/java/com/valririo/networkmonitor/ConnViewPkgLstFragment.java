/*
 * Shows the per-package connection list and keeps it current. Each refresh runs a
 * ConListUpdateTask. Its background step, under lockObject, rescans network status and sorts by
 * the index from the "sort_pref" preference. Its UI step then sets the activity subtitle, builds a
 * new ConnViewPkgLstAdapter, restores the scroll position and sends row clicks to
 * ConnViewPkgIPLinkLstActivity. onCreateView starts the first scan and a Timer that repeats it
 * every five seconds. onPause saves the scroll position and stops the timer, and onResume restarts
 * both except on the resume that directly follows view creation. The hosting activity must be a
 * MainActivity, since several casts depend on it.
 */
package com.valririo.networkmonitor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ConnViewPkgLstFragment extends Fragment
{
	private static final String TAG = "ConnectionStatusFragment";
	private Boolean DEBUG_LOGGING = false;
	private View mView = null;
	/**
	 * Overwritten in onCreate and in each later onResume from "sort_pref" (default "4"), so the
	 * initial 1 is never used by a task; a non-numeric preference makes parseInt throw.
	 */
	private int mSortMethodInd = 1;
	/**
	 * Serialises scan-and-sort between overlapping tasks, since a timer tick, a menu refresh and
	 * onResume can each start one before an earlier one finishes.
	 */
	private Object lockObject = new Object();
    /**
     * Set in onCreateView so that the onResume right after it does not run a second scan and
     * reload the sort index.
     */
    private boolean firstStart = false;
    private ProgressBar scanBar = null;
    private TextView scanBarPromptTextView = null;
    private Timer mUpdateTimer = null;
	private TimerTask mUpdateTask = null;
    
	/**
	 * Saved scroll state: first visible row and the pixel offset of its top edge, as
	 * setSelectionFromTop expects.
	 */
	int itemDispIndex = 0;
	int top = 0;  
	
	/**
	 * Value given to newInstance under "num", or 1 when the fragment was created without
	 * arguments.
	 */
	int mNum;

	/**
	 * Create a new instance of ConnViewPkgLstFragment, providing "num" as an argument.
	 */
	static ConnViewPkgLstFragment newInstance(int num)
	{
		ConnViewPkgLstFragment f = new ConnViewPkgLstFragment();
	
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
	
		return f;
	}
	
	@Override
    public void onResume()
	{
		
		// On the first resume the scan and timer were already started by onCreateView; later
		// resumes pick up a changed sort preference, refresh without the scan bar and restart the
		// timer stopped in onPause.
		if (firstStart)
		{
			firstStart = false;
			super.onResume();
		}
		else
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mSortMethodInd = Integer.parseInt(sharedPref.getString("sort_pref", "4"));
			refresh(false);
			StartMonitorTask();
			super.onResume();
		}

	}
	@Override
	public void onPause()
	{
		super.onPause();
		// The saved position is applied by setSelectionFromTop in onCreateView when the view is
		// rebuilt on this same fragment instance.
		ListView lstview = (ListView) mView.findViewById(R.id.list);
		if (lstview == null)
			return;
		itemDispIndex = lstview.getFirstVisiblePosition();
		View v =  lstview.getChildAt(0);         
		top = (v == null) ? 0 : v.getTop();
		
		StopMonitorTask();

		
	}
	

	   @Override  
	   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  
	   {
	       super.onCreateContextMenu(menu, v, menuInfo);  
	   }  

	   
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{     
		  inflater.inflate(R.menu.setting, menu); 
		  if (DEBUG_LOGGING) Log.i(TAG, "onCreateOptionsMenu");
	      super.onCreateOptionsMenu(menu, inflater);     
	  }

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Re-reads the alarm state every time the menu is shown, so the check mark matches it even
		// if it changed elsewhere.
		menu.findItem(R.id.menu_record).setChecked(RecordAlarmReceiver.GetAlarmState(getActivity()));
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_settings:
			startActivity(new Intent(getActivity(), FWSettingActivity.class));
			return true;
		case R.id.menu_refresh:
			refresh(true);
			return true;
		case R.id.menu_record:
			// Toggles recording, then reads the state back instead of assuming the toggle took
			// effect.
			RecordAlarmReceiver recordAlarm = new RecordAlarmReceiver();
			if (RecordAlarmReceiver.GetAlarmState(getActivity()))
				recordAlarm.cancelAlarm(getActivity());
			else
				recordAlarm.setAlarm(getActivity());
			item.setChecked(RecordAlarmReceiver.GetAlarmState(getActivity()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if (DEBUG_LOGGING) Log.i("Orvell", "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (DEBUG_LOGGING) Log.i("Orvell", "onCreate");
		mNum = ((getArguments() != null) ? getArguments().getInt("num") : 1);
		setHasOptionsMenu(true);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mSortMethodInd = Integer.parseInt(sharedPref.getString("sort_pref", "4"));
		
	}
	
	public void StartMonitorTask()
	{
		// Returns when both already exist, so repeated calls from onCreateView and onResume never
		// schedule twice.
		if ((mUpdateTimer != null) && (mUpdateTask != null))
			return;
		
		if (mUpdateTimer == null)
			mUpdateTimer = new Timer();
		
		if (mUpdateTask == null)
			mUpdateTask = new UpdateTimerTask();
		if (DEBUG_LOGGING) Log.i(TAG, "StartMonitor Task");
		mUpdateTimer.scheduleAtFixedRate(mUpdateTask, 2000, 5000); // first run after 2 s, then every 5 s
	}
	
	public void StopMonitorTask()
	{
		if (DEBUG_LOGGING) Log.i(TAG, "Stop Monitor Task");
		// Both objects are dropped rather than kept, because a cancelled Timer cannot schedule
		// again and a TimerTask can be scheduled only once; StartMonitorTask then builds fresh
		// ones.
		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
		}
		
		if (mUpdateTask != null)
		{
			mUpdateTask.cancel();
			mUpdateTask = null;
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.connection_status, container, false);
		mView = v;
		ListView lstview = (ListView) v.findViewById(R.id.list);
		scanBar = (ProgressBar) v.findViewById(R.id.connlistprogbar);
		scanBarPromptTextView = (TextView) v.findViewById(R.id.connprogresspromt);
		// Starts with the scan bar shown and the list hidden; the first task runs with shownscan
		// true, so its onPostExecute hides the bar and reveals the list if any rows exist.
		scanBar.setVisibility(View.VISIBLE);
		scanBarPromptTextView.setVisibility(View.VISIBLE);
		lstview.setClickable(true);
		lstview.setVisibility(View.INVISIBLE);
		lstview.setSelectionFromTop(itemDispIndex, top);
		firstStart = true; // this is for the start 
		ConListUpdateTask dataSyncTask = new ConListUpdateTask((MainActivity)getActivity(), mSortMethodInd, true);
		dataSyncTask.execute();
		StartMonitorTask();
		return v;
	}
	
	public void refresh(boolean shownscan) 
	{
		if (DEBUG_LOGGING) Log.i(TAG, "Pkg connection fragment refresh!");
		
		ListView lstview = (ListView) mView.findViewById(R.id.list);
		if (lstview == null)
			return;
		// With shownscan false the current list stays visible until the new adapter replaces it.
		if (shownscan)
		{
			lstview.setVisibility(View.INVISIBLE);
			scanBar.setVisibility(View.VISIBLE);
			scanBarPromptTextView.setVisibility(View.VISIBLE);
		}	
		
		ConListUpdateTask dataSyncTask = new ConListUpdateTask((MainActivity)getActivity(), mSortMethodInd, shownscan);
		dataSyncTask.execute();
	}	
	

	
	private class ConListUpdateTask extends AsyncTask<Void,Void,Void>
	{
	
		private int mSortMethod = 0;
		private boolean mShownScan = false;
		private WeakReference<MainActivity> activityReference;


		
	    public ConListUpdateTask(MainActivity a, int sortInd, boolean shownscan) 
	    {
        	activityReference = new WeakReference<MainActivity>(a);
        	mSortMethod = sortInd;
        	mShownScan = shownscan;
	    }
	

		@Override
		protected Void doInBackground(Void... params) 
		{
			// The lock covers both calls, so a sort always follows a completed scan and never runs
			// during another task's scan.
			synchronized(lockObject)
			{
				UtilWholeConnectionCollection.updateNetStatus(activityReference.get());

				UtilWholeConnectionCollection.SortLinkConnection(mSortMethod);
				return null;
			}

		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Results are dropped if the activity was collected before the scan finished.
			final MainActivity a = activityReference.get();
			if (a != null)
			{
				String desc = UtilWholeConnectionCollection.GetConnDesc(a);
				a.UpdateSubtitle(desc, 1);
				
		        final ConnViewPkgLstAdapter connAdpter = new ConnViewPkgLstAdapter(a);
		        //Set scanbar item invisible
				if (mShownScan)
				{
					scanBar.setVisibility(View.GONE);
					scanBarPromptTextView.setVisibility(View.GONE);
				}
				ListView lstview = (ListView) mView.findViewById(R.id.list);
				// Captures the current scroll position before setAdapter below moves the list back
				// to the top.
				itemDispIndex = lstview.getFirstVisiblePosition();
				View v =  lstview.getChildAt(0);
				top = (v == null) ? 0 : v.getTop();
				TextView conPromptTextView = (TextView) mView.findViewById(R.id.connectionprompt);
				
		        // With no packages only the prompt is shown; the list's adapter and visibility are
		        // left as they were.
		        if (connAdpter.getCount() == 0)
		        {
		    		conPromptTextView.setText(a.getResources().getString(R.string.connectionprompt));
		    		conPromptTextView.setVisibility(View.VISIBLE);
		    	}
		        else
		        {
		        	conPromptTextView.setVisibility(View.INVISIBLE);
		        	lstview.setAdapter(connAdpter);
		        	lstview.setVisibility(View.VISIBLE);
    				// Restores the position only if that row still exists; e.g. with row 12 saved
    				// but 8 packages now, the list stays at the top.
    				if (itemDispIndex < connAdpter.getCount())
    				{
    					lstview.setSelectionFromTop(itemDispIndex, top);
    				}
		        	
					lstview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			        {
			           @Override
			           public void onItemClick(AdapterView<?> parent, View view,
			                   int position, long id)
			           {
			        	   Intent intent = new Intent(getActivity(), ConnViewPkgIPLinkLstActivity.class);
			        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			        		Log.i("ConnViewPkgIPLinkLstActivity", "Send intent " + position);
			    			// The row position becomes the package index that the detail activity
			    			// hands to its fragment.
			    			intent.putExtra(ConnViewPkgIPLinkLstActivity.INTENTDETAILCONNIND, position);
			    			startActivity(intent);
			        	   
			           
			           }
			        });
			        
		        }
			}       
		}
	}

	private class UpdateTimerTask extends TimerTask 
	{
		@Override public void run() 
		{
			if (DEBUG_LOGGING) Log.i("Orvell", "ConnectionStatusFragment UpdateTimerTask");
			// Each tick starts a scan with the progress bar shown, from the UI thread as the task
			// needs.
			final MainActivity a = (MainActivity)getActivity();
			// Null once the fragment is detached; the tick then does nothing but the timer keeps
			// running.
			if (a == null)
				return;
			a.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					ConListUpdateTask dataSyncTask = new ConListUpdateTask(a, mSortMethodInd, true);
					dataSyncTask.execute();
				}
			});
		}
	}

}
