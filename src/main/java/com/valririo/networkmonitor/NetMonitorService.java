/*
 * Runs a background service that keeps a small draggable overlay button on screen showing the
 * current network speed. A short tap on the button swaps it for a larger popup window listing
 * total traffic and per-app traffic. A helper object created in onStartCommand pushes speed
 * samples and per-app descriptions through SendUIUpdateMsg and SendUIUIDSpeedUpdateMsg. These post
 * them to ServiceHandler, so view changes happen on the thread that created the handler. Opening
 * the popup removes the button and clears floatShown; closing it sets floatShown again so the
 * handler may bring the button back. Window position, colour scheme, link mode and the
 * home-screen-only option are reread from preferences each time InitFloatViewPos runs.
 */
package com.valririo.networkmonitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint("InflateParams")
public class NetMonitorService extends Service {
	/**
	 * Message codes for ServiceHandler: code 1 carries download and upload speeds, code 2 carries
	 * the per-app description list.
	 */
	public final static int MSG_SEND_SPEED_UPDATE   = 1;
	public final static int MSG_SEND_UID_SPEED_UPDATE = 2; 

	/**
	 * Bundle key under which the per-app description list travels from SendUIUIDSpeedUpdateMsg to
	 * the handler.
	 */
	private final static String UIDSPEEDDESC = "uidspeeddesc";

	/**
	 * Set true at the end of onCreate and false in onDestroy; being static, it can be read without
	 * an instance of the service.
	 */
	static boolean isRunning = false;

	/**
	 * Link modes as stored in the link_pref preference: 1 is upload only, 2 download only, 3 both.
	 * InitFloatViewPos parses the preference string straight into mLinkMonitor, with 3 as the
	 * default.
	 */
	public static int Downlink = 2;
	public static int UPlink = 1;
	public static int UpDownlink = 3;

	/**
	 * Package of the default home activity, resolved once in onCreate and compared against the top
	 * task by isHome.
	 */
	private String  HOMEACTIVITYNAMEString;

	RelativeLayout mFloatLayout;
	Button mFloatView;
	GridView gridView;
	ProgressBar mProgressBar;
	RelativeLayout mShowupFloatLayout;
	WindowManager mWindowManager;
	WindowManager.LayoutParams wmParams;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the float button, read by the move
	 * handler's drag threshold.
	 */
	private int downx = 0, downy = 0;
	/**
	 * Screen width (x) and height (y) in pixels, read in InitFloatViewPos and used to place the
	 * popup.
	 */
	int showupwindowx = 0, showupwindowy = 0;

	/**
	 * When true, the float button is shown only while the home screen is on top; read from the
	 * onlyinlaunch preference, default false.
	 */
	private boolean OnlyInLaunch = true;
	/**
	 * True while the popup is closed; the speed handler recreates a missing float window only when
	 * this is set.
	 */
	private boolean floatShown = true;

	ImageAdapter imgAdapter = null;

	/**
	 * Colour scheme index from color_pref, 1 to 4 with 4 as default; both drawable tables are
	 * indexed with ind - 1, so any other value throws ArrayIndexOutOfBoundsException.
	 */
	int mColorPatternInd = 0;

	AsyncTask<Void, Void, String> updateDetailInfoTask = null;
	/**
	 * Total device byte counters captured when the popup opens; the popup shows traffic since that
	 * moment as the current total minus these.
	 */
	private long beginTotalTX=0, beginTotalRX=0;

	private ListView mShowUpListView = null;

	private RunningAppAdapter mtwoDimAdapter = null; 
	private SharedPreferences mSharedPref;

	/**
	 * Rows for the popup list, each holding a label, value text and, for app rows, the first
	 * description entry; rebuilt both by the background task and by each per-app update.
	 */
	private ArrayList<String[]> mShowupData;    

	/**
	 * Guards creation and removal of mFloatLayout so the two cannot interleave.
	 */
	private Object Lock = new Object();
	public int FLOATWINDOW = 1;
	public int SHOWUPWINDOW = 2;
	public int INVALIDWINDOW = -1;
	private Boolean DEBUG_LOGGING = false;
	/**
	 * Current link mode, one of UPlink, Downlink or UpDownlink; it sets the button size, its
	 * labels and which speeds are printed.
	 */
	public int mLinkMonitor = Downlink;
	/**
	 * Popup colour sets, one row per scheme; columns are the background for popup and caption, the
	 * buttons, the list and the grid, as applied in updateShowupViewBG.
	 */
	int colorpattern [][] = {{R.drawable.infodlg, R.drawable.infodlgbutton, R.drawable.infodlgmid, R.drawable.infodlgup},
			{R.drawable.infodlgpink, R.drawable.infodlgbuttonpink, R.drawable.infodlgmidpink, R.drawable.infodlguppink},
			{R.drawable.infodlgblue, R.drawable.infodlgbuttonblue, R.drawable.infodlgmidblue, R.drawable.infodlgupblue},
			{R.drawable.infodlggreen, R.drawable.infodlgbuttongreen, R.drawable.infodlgmidgreen, R.drawable.infodlgupgreen}
	};

	/**
	 * Float button backgrounds: row 0 is for single-link modes, row 1 for the larger two-line
	 * button in UpDownlink mode; columns follow the colour scheme.
	 */
	int buttondrawable[][] = {{R.drawable.round_button_drawable_gray,R.drawable.round_button_drawable_pink,R. drawable.round_button_drawable_blue, R.drawable.round_button_drawable_green},
			{R.drawable.infodlgbutton, R.drawable.infodlgbuttonpink, R.drawable.infodlgbuttonblue, R.drawable.infodlgbuttongreen} };
	/**
	 * Remove float window if any
	 */
	void RemoveFloatView(){
		// When no float window exists nothing happens, so repeated calls have no further effect.
		synchronized(Lock){
			if (mFloatLayout != null) {
				mFloatLayout.removeAllViews() ;       
				mWindowManager.removeView(mFloatLayout);
				mFloatLayout = null; 
			}
		}
	}

	/**
	 * Return the currently shown window: FLOATWINDOW, SHOWUPWINDOW or INVALIDWINDOW if none
	 * @return
	 */
	public int GetCurrentWindow(){
		// The float window is checked first, so if both layouts existed FLOATWINDOW would be
		// reported.
		if (mFloatLayout != null){
			return FLOATWINDOW;
		}else if (mShowupFloatLayout != null)
			return SHOWUPWINDOW;
		else
			return INVALIDWINDOW;
	} 

	/**
	 * remove show up view if existing 
	 */
	public void RemoveShowupView(){

		// Cancelling the task keeps its onPostExecute from running for a window about to be
		// removed; per-app monitoring in the helper is stopped whether or not the popup is open.
		if (this.updateDetailInfoTask != null){
			updateDetailInfoTask.cancel(true); 
			updateDetailInfoTask = null;
		}
		monitorHelper.StopMonitorUID();
		if (mShowupFloatLayout != null) {
			mWindowManager.removeView(mShowupFloatLayout);
			mShowupFloatLayout = null; 
			// Marks the float button as wanted again, so the next speed message in ServiceHandler
			// recreates it.
			floatShown = true; 			
		}
	}
	private String GetTopActivityName(){
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost running task is requested. Current releases may give none, and then
		// no package is on top.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		if (taskInfo.isEmpty())
			return "";
		String activityName = taskInfo.get(0).topActivity.getPackageName();
		return activityName;
	}
	/**
	 * Resolves which package answers the HOME intent with default matching, i.e. the default
	 * launcher; called once from onCreate.
	 */
	private String GetLaunchName(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY
				);
		String currentHomePackage = resolveInfo.activityInfo.packageName;
		return currentHomePackage; 
	}
	private boolean isHome(){
		String topActivityName = this.GetTopActivityName();
		// Package names are compared ignoring case; the empty name returned when no task is listed
		// does not match a launcher package.
		Boolean bResult = (topActivityName.compareToIgnoreCase(HOMEACTIVITYNAMEString) == 0); 
		if (DEBUG_LOGGING)
			Log.i("Morwen", "Top Activity is " + topActivityName + " Home Activity is " + HOMEACTIVITYNAMEString);
		return bResult;
	}
	@Override
	public void onCreate() {
		super.onCreate();

		// InitFloatViewPos must run before createFloatView because it creates wmParams and
		// mWindowManager. monitorHelper is still null at this point because onStartCommand builds
		// it, and createFloatView checks for that.
		InitFloatViewPos(); 

		createFloatView();       

		isRunning = true;
		HOMEACTIVITYNAMEString = this.GetLaunchName(); 
		// The handler is created on the thread running onCreate, so messages posted by the helper
		// are handled on that thread's looper.
		mServiceHandler = new ServiceHandler();
	}

	private void InitFloatViewPos(){
		wmParams = new WindowManager.LayoutParams();

		// wmParams is rebuilt from scratch on each call, which discards any x and y that
		// PopupMsgView wrote into the same object.
		mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

		showupwindowy = mWindowManager.getDefaultDisplay().getHeight();
		showupwindowx = mWindowManager.getDefaultDisplay().getWidth() ;

		// TYPE_PHONE places the view above other apps; FLAG_NOT_FOCUSABLE lets key input keep
		// going to the app underneath.
		wmParams.type=LayoutParams.TYPE_PHONE; 
		wmParams.format=PixelFormat.RGBA_8888; 
		wmParams.flags=LayoutParams.FLAG_NOT_FOCUSABLE;

		wmParams.gravity=Gravity.TOP|Gravity.LEFT; 
		wmParams.width=WindowManager.LayoutParams.WRAP_CONTENT; 
		wmParams.height=WindowManager.LayoutParams.WRAP_CONTENT; 

		mSharedPref = this.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// Last dragged position, saved by the touch listener; 100,100 before any drag.
		wmParams.x = mSharedPref.getInt(getString(R.string.float_window_x), 100); 
		wmParams.y = mSharedPref.getInt(getString(R.string.float_window_y), 100); 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		OnlyInLaunch =  prefs.getBoolean("onlyinlaunch", false); 
		String color = prefs.getString("color_pref", "4");

		// Integer.parseInt throws NumberFormatException if the preference holds non-numeric text.
		this.mColorPatternInd = Integer.parseInt(color);

		mLinkMonitor = Integer.parseInt(prefs.getString("link_pref", "3"));
	}
	@SuppressLint("NewApi")
	private void updateShowupViewBG(int ind ) {
		if (mShowupFloatLayout != null) {
			GridView grid = (GridView) mShowupFloatLayout.findViewById(R.id.GridButtonView);
			ListView lstView = (ListView) mShowupFloatLayout.findViewById(R.id.showup_list);

			Button launchButton = (Button) mShowupFloatLayout.findViewById(R.id.launchapp);
			Button exitButton = (Button) mShowupFloatLayout.findViewById(R.id.exit);
			Button settingButton = (Button) mShowupFloatLayout.findViewById(R.id.settings);
			TextView captionView = (TextView) mShowupFloatLayout.findViewById(R.id.caption);

			// The default scheme 4 selects row 3 of colorpattern.
			int[] colordrawable = colorpattern [ind -1];

			// setBackground is used above API 16 and setBackgroundDrawable at or below it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				mShowupFloatLayout.setBackground(getResources().getDrawable(colordrawable[0]));
				grid.setBackground(getResources().getDrawable(colordrawable[3]));
				lstView.setBackground(getResources().getDrawable(colordrawable[2]));
				launchButton.setBackground(getResources().getDrawable(colordrawable[1]));
				exitButton.setBackground(getResources().getDrawable(colordrawable[1]));
				settingButton.setBackground(getResources().getDrawable(colordrawable[1]));
				captionView.setBackground(getResources().getDrawable(colordrawable[0]));
			}
			else
			{
				mShowupFloatLayout.setBackgroundDrawable(getResources().getDrawable(colordrawable[0]));
				grid.setBackgroundDrawable(getResources().getDrawable(colordrawable[3]));
				lstView.setBackgroundDrawable(getResources().getDrawable(colordrawable[2]));
				launchButton.setBackgroundDrawable(getResources().getDrawable(colordrawable[1]));
				exitButton.setBackgroundDrawable(getResources().getDrawable(colordrawable[1]));
				settingButton.setBackgroundDrawable(getResources().getDrawable(colordrawable[1]));
				captionView.setBackgroundDrawable(getResources().getDrawable(colordrawable[0]));

			}
		}
	}
	@SuppressLint("NewApi")
	private void updateFloatViewBG(int ind){

		int drawable ;

		if (mLinkMonitor == UpDownlink){
			// 70 x 30 dp leaves room for the two-line D:/U: text; at a density of 2.0 this is 140
			// x 60 pixels.
			final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (width, height);
			mFloatView.setLayoutParams(params); //causes layout update
			mFloatView.setGravity(Gravity.CENTER);
			// Example: UpDownlink with scheme 2 picks buttondrawable[1][1], while Downlink with
			// scheme 2 picks buttondrawable[0][1].
			drawable = buttondrawable[1][ind - 1];
		}
		else
		   drawable = buttondrawable[0][ind - 1];
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
			mFloatView.setBackground(getResources().getDrawable(drawable));
		}
		else
		{
			mFloatView.setBackgroundDrawable(getResources().getDrawable(drawable));
		}
	}

	@SuppressLint({"ClickableViewAccessibility", "NewApi"})
	@SuppressWarnings("deprecation")
	private void createFloatView(){
		synchronized(Lock){
			// Does nothing when a float window already exists, so repeated calls from the handler
			// add only one view.
			if (mFloatLayout == null ) {
				mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.float_layout, null);        
				mWindowManager.addView(mFloatLayout, wmParams);        
				// Measuring with unspecified sizes fills getMeasuredWidth and getMeasuredHeight,
				// which the touch listener uses to centre the button on the finger.
				mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,    
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,    
								View.MeasureSpec.UNSPECIFIED));   

				mFloatView = (Button) mFloatLayout.findViewById(R.id.speedtxt);        
				// Placeholder label until the first speed message replaces it.
				if (mLinkMonitor == Downlink)
					mFloatView.setText("DL"); 
				else if (mLinkMonitor == UPlink)
					mFloatView.setText("UL"); 
				else if (mLinkMonitor == UpDownlink)
					mFloatView.setText("DL/UL");

				updateFloatViewBG(mColorPatternInd);

				// Null on the first call from onCreate, since the helper is created only in
				// onStartCommand.
				if (monitorHelper != null) monitorHelper.StartMonitoryDataActivity();    

				mFloatView.setOnTouchListener(new OnTouchListener() {                

					// A press shorter than 200 ms counts as a tap and opens the popup.
					private static final int MAX_CLICK_DURATION = 200;   
					private long startClickTime;   
					@SuppressWarnings("deprecation")
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						switch (event.getAction()) {                    
						case MotionEvent.ACTION_DOWN:     
							downx = (int) event.getRawX();
							downy =(int) event.getRawY();
							startClickTime = Calendar.getInstance().getTimeInMillis();   

							break;
						case MotionEvent.ACTION_MOVE:  
							// The window moves only once its stored position differs from the
							// press point by more than 5 pixels on either axis.
							int delta_x = wmParams.x - downx;
							int delta_y = wmParams.y - downy; 
							if (Math.abs(delta_x) > 5 || Math.abs(delta_y) > 5){
								// Centres the button on the finger and 25 pixels above it; raw
								// 300,500 with a 140 x 60 button gives x 230 and y 445.
								wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth()/2;
								wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight()/2 - 25;
								mWindowManager.updateViewLayout(mFloatLayout, wmParams);
								// Each move commits the position, so InitFloatViewPos restores it
								// after the window is rebuilt.
								SharedPreferences.Editor editor = mSharedPref.edit();
								editor.putInt(getString(R.string.float_window_x), wmParams.x);
								editor.putInt(getString(R.string.float_window_y), wmParams.y);    
								editor.commit();
							}
							break;                     
						case MotionEvent.ACTION_UP:  
							// A tap passes wmParams itself to the popup, which then overwrites its
							// x and y; the button position survives only in preferences.
							if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION){
								PopupMsgView(wmParams);                        
								UpdateNetworkStatus();
							}
							else 
							{
								// A longer press ends as a drag, so the final position is applied
								// and saved the same way as during the move.
								wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth()/2;
								wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight()/2 - 25;
								mWindowManager.updateViewLayout(mFloatLayout, wmParams);
								SharedPreferences.Editor editor = mSharedPref.edit();
								editor.putInt(getString(R.string.float_window_x), wmParams.x);
								editor.putInt(getString(R.string.float_window_y), wmParams.y);    
								editor.commit();
							}
							break;
						}  

						// Returning true for every event consumes it, so the button never also
						// receives a click.
						return true;
					}    
				});
			}
		}
	}

	private void UpdateNetworkStatus() {
		// Runs the network status refresh on a new thread rather than on the thread handling the
		// touch.
		Thread updateThread = new Thread(){
			public void run(){
				UtilWholeConnectionCollection.updateNetStatus(getBaseContext()); 
			}
		};
		updateThread.start(); 
	}    
	/**
	 * Pop up show up view 
	 */
	public void PopupMsgView(final LayoutParams params){  
		// Removes the float window and calls CancelMonitorTask on the helper before showing the
		// popup. Clearing floatShown stops the handler from bringing the button back while the
		// popup is open.
		RemoveFloatView();  
		monitorHelper.CancelMonitorTask();
		floatShown = false;   

		mShowupFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.showscreen, null);   

		// Places the popup a quarter of the way down the screen and centred horizontally; a 1080 x
		// 1920 screen with a 600 px width dimension gives x 240 and y 480.
		params.y = showupwindowy/4; 
		int halfwidth = (int) getResources().getDimension(R.dimen.showupwindowwidth)/2; 
		params.x = showupwindowx/2 - halfwidth;    

		mWindowManager.addView(mShowupFloatLayout, params); 
		gridView = (GridView) mShowupFloatLayout.findViewById(R.id.GridButtonView);
		mProgressBar = (ProgressBar) mShowupFloatLayout.findViewById(R.id.showup_scanprogbar);

		gridView.setClickable(true);
		imgAdapter = new ImageAdapter(this);
		gridView.setAdapter(imgAdapter);                  
		mtwoDimAdapter = new RunningAppAdapter(this); 
		mShowupData = new ArrayList<String[]>();
		Button launchButton = (Button) mShowupFloatLayout.findViewById(R.id.launchapp);
		// Counters are captured before the task starts, so its first rows show only bytes moved
		// since the popup opened.
		beginTotalTX = TrafficStats.getTotalTxBytes(); 
		beginTotalRX = TrafficStats.getTotalRxBytes(); 
		updateDetailInfoTask = new AsyncTask<Void, Void, String>(){
			@Override    
			protected String doInBackground(Void... params) 
			{     
				long deltaTX = (TrafficStats.getTotalTxBytes() - beginTotalTX);

				long deltaRX = TrafficStats.getTotalRxBytes() - beginTotalRX;
				// mShowupData is shared with the handler's per-app update, which also clears and
				// refills it.
				mShowupData.clear();
				String[] data = new String[3];
				data[0] = getResources().getString(R.string.TotalTXtitle); 
				data[1] = UtilWholeConnectionCollection.ConvertBytesToString(deltaTX,2);
				mShowupData.add(data); 
				data = new String[3];
				data[0] = getResources().getString(R.string.TotalRXtitle); 
				data[1] = UtilWholeConnectionCollection.ConvertBytesToString(deltaRX,2);
				mShowupData.add(data);  
				// Per-app monitoring starts only after the two total rows exist; later rounds
				// arrive as MSG_SEND_UID_SPEED_UPDATE.
				monitorHelper.StartMonitorUID();
				return null;
			}     
			@Override     
			protected void onCancelled() {     
				super.onCancelled();     
			}     
			@Override     
			protected void onPostExecute(String result) { 
				// The popup may have been closed while the task ran, in which case nothing is
				// drawn.
				if (mShowupFloatLayout != null){
					mtwoDimAdapter.UpdateLinkinfo(mShowupData);
					mShowUpListView = (ListView) mShowupFloatLayout.findViewById(R.id.showup_list);
					mProgressBar.setVisibility(View.GONE);

					mtwoDimAdapter.setItemWidth(60, 120, 0);   

					// Clearing the adapter before setting it again makes the list rebuild its rows
					// from the updated data.
					mShowUpListView.setAdapter(null);        
					mShowUpListView.setAdapter(mtwoDimAdapter);   
					mShowUpListView.setVisibility(View.VISIBLE);
				}
				super.onPostExecute(result);     
			}     
		}; 
		updateDetailInfoTask.execute();

		launchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				getApplicationContext().startActivity(dialogIntent);
				RemoveShowupView();
				// The popup stopped the speed sampler; its next update brings the float window back.
				monitorHelper.StartMonitoryDataActivity();

			}
		});

		Button exitButton = (Button) mShowupFloatLayout.findViewById(R.id.exit);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloading params from preferences after removing the popup puts the button back
				// at its saved place, replacing the centred popup coordinates written into
				// wmParams.
				RemoveShowupView();
				InitFloatViewPos();  
				createFloatView();  

			}
		});
		Button settingButton = (Button) mShowupFloatLayout.findViewById(R.id.settings);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), FWSettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				getApplicationContext().startActivity(intent);
				RemoveShowupView();
			}
		});
		// Colours are applied last, once every popup view has been looked up and wired.
		updateShowupViewBG(mColorPatternInd);
	}

	/**
	 * Binding is not supported, so this always returns null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	private ServiceHandler mServiceHandler;
	private NetMonitorServiceHelper monitorHelper;


	/**
	 * speed[0] is the download rate and speed[1] the upload rate; posting through the handler lets
	 * callers on any thread use this.
	 */
	public void SendUIUpdateMsg(long[] speed) 
	{
		Message msg = mServiceHandler.obtainMessage(MSG_SEND_SPEED_UPDATE);  
		Bundle bundle = new Bundle();                                                     
		bundle.putLong("DLSpeed", speed[0]);
		bundle.putLong("ULSpeed", speed[1]);
		msg.setData(bundle);                  
		mServiceHandler.sendMessage(msg); 
	}
	/**
	 * desc must hold four entries per app; the MSG_SEND_UID_SPEED_UPDATE case reads them.
	 */
	public void SendUIUIDSpeedUpdateMsg(ArrayList<String> desc) 
	{
		Message msg = mServiceHandler.obtainMessage(MSG_SEND_UID_SPEED_UPDATE);
		Bundle bundle = new Bundle();                                                     
		bundle.putStringArrayList(UIDSPEEDDESC, desc);
		msg.setData(bundle);                  
		mServiceHandler.sendMessage(msg); 
	}

	private final class ServiceHandler extends Handler {      
		@Override        
		public void handleMessage(Message msg) {  
			int type   = msg.what;
			Bundle bundle = msg.getData(); 

			switch (type){
			case MSG_SEND_SPEED_UPDATE:
				Long DLSpeed = bundle.getLong("DLSpeed");
				Long ULSpeed = bundle.getLong("ULSpeed");
				String speedTxt = "";
				int color = Color.rgb(46, 20, 141); 


				// Example output: Downlink gives "<dl>/s", UPlink gives "<ul>/s", and UpDownlink
				// gives "D:<dl>/s", a newline, then "U:<ul>/s".
				if (mLinkMonitor == UpDownlink)
					speedTxt += "D:";

				if (mLinkMonitor == Downlink || mLinkMonitor == UpDownlink){
					speedTxt += UtilWholeConnectionCollection.ConvertBytesToString(DLSpeed, 0)
							+"/s";
					if (mLinkMonitor == UpDownlink)
						speedTxt += "\n";
				}

				if (mLinkMonitor == UpDownlink)
					speedTxt += "U:";      

				if (mLinkMonitor == UPlink || mLinkMonitor == UpDownlink)
					speedTxt +=	UtilWholeConnectionCollection.ConvertBytesToString(ULSpeed, 0) +"/s"; 
				// With the home-only option off, the button is shown over any app and uses black
				// text.
				if (!OnlyInLaunch){
					if (floatShown && mFloatLayout == null){                    
						InitFloatViewPos();
						createFloatView(); 
					}                   

					if (!floatShown && mFloatLayout == null){
						RemoveFloatView();           
					}
					if (mFloatLayout != null){
						mFloatView.setText(speedTxt);
						mFloatView.setTextColor(Color.rgb(0,0,0));
					}    
				}else{
					// With the home-only option on, the button is created or updated only while
					// the launcher package is on top, in the dark blue colour, and is removed
					// otherwise; the check repeats on every speed message.
					if (isHome()){
						if (floatShown && mFloatLayout == null){                    
							InitFloatViewPos();
							createFloatView(); 
						}                   

						if (mFloatLayout != null){
							mFloatView.setText(speedTxt);
							mFloatView.setTextColor(color);
						}
					}else
						RemoveFloatView();
				}
				break; 
			case MSG_SEND_UID_SPEED_UPDATE: 
				ArrayList<String> desc = bundle.getStringArrayList(UIDSPEEDDESC);
				// Updates are dropped if the popup was closed before the message arrived.
				if (mShowupFloatLayout != null){
					mShowUpListView = (ListView) mShowupFloatLayout.findViewById(R.id.showup_list);

					boolean isAnyDataAppRunning = false;
					ArrayList<Boolean> iconArray = null; 
					long deltaTX = (TrafficStats.getTotalTxBytes() - beginTotalTX);
					long deltaRX = TrafficStats.getTotalRxBytes() - beginTotalRX;

					mShowupData.clear();

					String[] data = new String[3];
					data[0] = getResources().getString(R.string.TotalTXtitle); 
					data[1] = UtilWholeConnectionCollection.ConvertBytesToString(deltaTX,2);
					mShowupData.add(data); 
					data = new String[3];
					data[0] = getResources().getString(R.string.TotalRXtitle); 
					data[1] = UtilWholeConnectionCollection.ConvertBytesToString(deltaRX,2);
					mShowupData.add(data);  

					// With no active apps, the list gets one prompt row chosen by link mode, and a
					// null icon list is passed.
					if (desc.size() == 0){
						data = new String[3];
						if (mLinkMonitor == Downlink)
							data[0] = getResources().getString(R.string.nodownloadprompt);
						else if (mLinkMonitor == UPlink)
							data[0] = getResources().getString(R.string.nouploadprompt);
						else if (mLinkMonitor == UpDownlink)
							data[0] = getResources().getString(R.string.idleprompt); 

						mShowupData.add(data);
					} else {
						isAnyDataAppRunning = true;
						// Icon flags line up with list rows: the first two false entries cover the
						// TX and RX rows, then one entry follows per app.
						iconArray = new ArrayList<Boolean>();
						iconArray.add(false);
						iconArray.add(false);

						// desc holds groups of four entries per app
						for (int i=0; i < desc.size(); i+=4){
							data = new String[3];

							// Group layout as read here: an empty entry 0 means no app, entry 1 is
							// the row label, and entries 2 and 3 are the download and upload text.
							// For example, 8 entries give two app rows and four rows in all.
							if (desc.get(i).length() == 0){
								iconArray.add(false);
								if (mLinkMonitor == Downlink)
									data[0] = getResources().getString(R.string.nodownloadprompt);
								else if (mLinkMonitor == UPlink)
									data[0] = getResources().getString(R.string.nouploadprompt);
								else if (mLinkMonitor == UpDownlink)
									data[0] = getResources().getString(R.string.idleprompt);

							}else {
								iconArray.add(true); 
								data[0] = desc.get(i+1);
							}  
							// Download text is skipped in UPlink mode and upload text in Downlink
							// mode; in UpDownlink with a and b present the value becomes "D:a
							// U:b".
							if (desc.get(i+2) != null && desc.get(i+2).length() > 0 && mLinkMonitor != UPlink)
								data[1] = "D:"+ desc.get(i+2) + " ";
							else
								data[1] = "";
							if (desc.get(i+3) != null && desc.get(i+3).length() > 0 && mLinkMonitor != Downlink )
								data[1] += "U:" + desc.get(i+3);
							// The first group entry is carried into the third column for the
							// adapter.
							data[2] = desc.get(i); 
							mShowupData.add(data);
						}
					}

					mtwoDimAdapter.setItemWidth(60, 120, 0);
					mtwoDimAdapter.UpdateLinkinfo(mShowupData); 
					if (isAnyDataAppRunning)
						mtwoDimAdapter.UpdateIconShowLst(iconArray);
					else
						mtwoDimAdapter.UpdateIconShowLst(null);
					mShowUpListView.setAdapter(null);        
					mShowUpListView.setAdapter(mtwoDimAdapter);        
					mProgressBar.setVisibility(View.GONE);
				}
				break; 
			}
			super.handleMessage(msg);        
		}      
	} 
	/**
	 * Start the network monitor helper
	 */ 
	@Override    
	public int onStartCommand(Intent intent, int flags, int startId) {   
		// Each start command builds and starts a new helper; START_STICKY asks the system to
		// recreate the service after it is killed.
		monitorHelper = new NetMonitorServiceHelper(this);
		monitorHelper.start();   
		return START_STICKY;
	}

	/**
	 * Stop the network monitor helper
	 */
	@Override
	public void onDestroy() {
		if (monitorHelper != null) monitorHelper.stop(); 

		RemoveFloatView(); 
		RemoveShowupView(); 
		isRunning = false;

		super.onDestroy();
	}
}
