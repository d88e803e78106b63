/*
 * Draws two live line graphs of the whole device's upload and download traffic on a pair of
 * SurfaceViews, and hosts a switch for a stored preference and two child fragments. Once the
 * surfaces exist, a Timer runs a task every UPDATE_INTERVAL seconds that posts its work to the UI
 * thread. That work refreshes the data summary child, turns TrafficStats totals into per-interval
 * deltas, keeps them in a ring of samples with a self-adjusting scale, and redraws both graphs
 * while mVisble is set. The view sizes are static fields written in surfaceCreated and read when
 * the task is built, so the task must be created after a surface exists. Pausing, destroying the
 * fragment or losing a surface cancels the timer, and onResume starts it again only while the
 * surfaces still exist.
 */
package com.valririo.networkmonitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkOverviewFragment extends Fragment implements
        SurfaceHolder.Callback {
	private static final String TAG = "NetworkOverview";

	private static final int LEFT_PADDING = 5;// pixel
	private static final int TOP_PADDING = 5;// pixel
	private static final boolean DEBUG_LOGGING = true;
	/**
	 * Each graph's height is split into this many bands. Because the scale unit is an eighth of
	 * the full-scale value, a sample equal to the full scale reaches 8 of the 10 bands.
	 */
	private static final int INTERVAL_NUM = 10;

	private SurfaceView mUploadView;
	private SurfaceView mDownloadView;
	private Switch mFloatSwitch;
	/**
	 * These are read from the upload view only, and both graphs use them; onCreateView gives both
	 * views the same size. Being static, they are shared by every instance of the fragment.
	 */
	private static int mUploadViewHeight = 0;// pixel
	private static int mUploadViewWidth = 0;// pixel

	private SurfaceHolder mShUpload;
	private SurfaceHolder mShDownload;

	private Timer mDataUpdateTimer;
	private boolean ENABLE_ADVIEW = false;
	/**
	 * IsMyAppRunning compares this with the package name of the top task.
	 */
	private String PACKAGENAME = "com.valririo.networkmonitor";

	/**
	 * This mirrors setMenuVisibility. Sampling goes on while it is false, but the graphs are
	 * redrawn only while it is true.
	 */
	private boolean mVisble = false;
	/**
	 * Set at the end of surfaceCreated and cleared in surfaceDestroyed.
	 */
	private boolean mSurfacesCreated = false;

	@Override
	public void onDestroy() {
		Log.i("Orwin", "NetworkOverviewFragment onDestroy");
		CancelDrawTask();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	   CancelDrawTask();
		Log.i("Orwin", "onPause");
	}

	/**
	 * Asks ActivityManager for the single most recent task and returns the package name of its top
	 * activity, not a class name.
	 */
	private String GetTopActivityName() {
		ActivityManager am = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		String topActivityName = taskInfo.get(0).topActivity.getPackageName();
		return topActivityName;
	}

	public boolean IsMyAppRunning() {
		String topActivityName = GetTopActivityName();
		Log.i("Orwin", "Top Activity is " + topActivityName);
		return topActivityName.equalsIgnoreCase(PACKAGENAME);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause stopped the drawing; surfaces that outlived the pause get no new surfaceCreated.
		if (mSurfacesCreated)
			StartMonitoryDataActivity(20);

		Log.i("Orwin", "NetworkOverview onResume");
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		mVisble = visible;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("Orwin", "NetworkOverview onStop");
	}

	/**
	 * Both fields are cancelled and set to null because a cancelled Timer or TimerTask cannot be
	 * scheduled again. The next StartMonitoryDataActivity builds new ones, so the sample ring and
	 * the scale start over.
	 */
	public void CancelDrawTask() {
		if (mDataUpdateTimer != null) {
			mDataUpdateTimer.cancel();
			mDataUpdateTimer.purge();
			mDataUpdateTimer = null;

		}

		if (mDrawDataAcitivyTask != null) {
			mDrawDataAcitivyTask.cancel();
			mDrawDataAcitivyTask = null;
		}

	}

	int mNum;
	/**
	 * Stores num in the arguments Bundle; onCreate reads it into mNum, which is 1 when no
	 * arguments are set.
	 */
	static NetworkOverviewFragment newInstance(int num) {
		NetworkOverviewFragment f = new NetworkOverviewFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.network_status, container, false);

		TextView dlGraphyTextView = (TextView) v
				.findViewById(R.id.download_title);
		dlGraphyTextView.setText(getResources().getString(
				R.string.downloadgraphtitle));

		TextView ulGraphyTextView = (TextView) v.findViewById(R.id.upload_title);
		ulGraphyTextView.setText(getResources().getString(
				R.string.uploadgraphtitle));

		mDownloadView = (SurfaceView) v.findViewById(R.id.download_graph);
		mUploadView = (SurfaceView) v.findViewById(R.id.upload_graph);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDownloadView
				.getLayoutParams();
		// Each graph gets half the screen width less 10 px and a quarter of the height; a
		// 1080x1920 screen gives 530x480.
		layoutParams.width = metrics.widthPixels / 2 - 10;
		layoutParams.height = metrics.heightPixels / 4;
		mDownloadView.setLayoutParams(layoutParams);

		layoutParams = (RelativeLayout.LayoutParams) mUploadView
				.getLayoutParams();
		layoutParams.width = metrics.widthPixels / 2 - 10;
		layoutParams.height = metrics.heightPixels / 4;
		mUploadView.setLayoutParams(layoutParams);

		mShUpload = mUploadView.getHolder();
		// The fragment is the callback for both holders, so surfaceCreated and surfaceDestroyed
		// run once for each surface.
		mShUpload.addCallback(this);

		mShDownload = mDownloadView.getHolder();
		mShDownload.addCallback(this);

		// init switch
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		boolean floatEnable = sharedPref.getBoolean("enable_floating", false);
		mFloatSwitch = (Switch) v.findViewById(R.id.float_switches);
		// The switch is set before its listener is attached, so this initial state is not written
		// back to the preferences.
		if (floatEnable) {
			mFloatSwitch.setChecked(true);
		} else {
			mFloatSwitch.setChecked(false);
		}
		OnCheckedChangeListener OnOffListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sharedPref = getActivity()
						.getSharedPreferences(
								getString(R.string.preference_file_key),
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("enable_floating", isChecked);
				// commit writes the change synchronously.
				editor.commit();
			}
		};
		mFloatSwitch.setOnCheckedChangeListener(OnOffListener);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		NetworkOverviewIPinfoFragment ipfragment = NetworkOverviewIPinfoFragment
				.newInstance(0);

		NetworkOverviewDataSummaryFragment linkStatusFragment = NetworkOverviewDataSummaryFragment
				.newInstance(0);

		// The child fragments go into the activity's fragment manager, in place of any earlier
		// ones. The task later finds the summary one by its container id.
		fragmentTransaction.replace(R.id.datastatus_container,
				linkStatusFragment);
		fragmentTransaction.replace(R.id.ipinfofragment_container, ipfragment);

		fragmentTransaction.commit();

		return v;
	}

	/**
	 * This puts a fresh pair of child fragments in place of the old, the same way onCreateView
	 * does.
	 */
	public void refresh() {

		Log.i("NetworkOverview", "Network Overview Fragment refresh");

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		NetworkOverviewIPinfoFragment ipfragment = NetworkOverviewIPinfoFragment
				.newInstance(0);

		NetworkOverviewDataSummaryFragment linkStatusFragment = NetworkOverviewDataSummaryFragment
				.newInstance(0);

		fragmentTransaction.replace(R.id.datastatus_container,
				linkStatusFragment);
		fragmentTransaction.replace(R.id.ipinfofragment_container, ipfragment);

		fragmentTransaction.commit();
	}

	static int mDataMonitorNum = 0;

	/**
	 * Returns early when both the timer and the task already exist, for example on the second
	 * surfaceCreated. Otherwise it creates whichever is missing and schedules the task to run at
	 * once and then every UPDATE_INTERVAL * 1000 ms, which is 2000 ms. num sets the ring size and
	 * the number of x steps.
	 */
	public void StartMonitoryDataActivity(int num) {
		if (mDataUpdateTimer != null && mDrawDataAcitivyTask != null) {
			return;
		}

		if (mDataUpdateTimer == null)
			mDataUpdateTimer = new Timer();

		if (mDrawDataAcitivyTask == null) {
			mDrawDataAcitivyTask = new DrawDataAcitivyTask(num);
		}

		Log.e("Orwin", "StartMonitoryDataActivity");
		mDataUpdateTimer.scheduleAtFixedRate(mDrawDataAcitivyTask, 0,
				UPDATE_INTERVAL * 1000);
	}

	TimerTask mDrawDataAcitivyTask = null;
	/**
	 * Seconds between samples; it is also the divisor that turns a per-interval byte delta into
	 * bytes per second.
	 */
	private int UPDATE_INTERVAL = 2;

	/**
	 * An inner class so that it can reach the fragment's holders, view sizes and mVisble.
	 */
	class DrawDataAcitivyTask extends TimerTask {
		private static final int UPLOADIND = 0;
		private static final int DOWNLOADIND = 1;
		private static final int UPDOWNLOADMAXIND = 2;

		/**
		 * A ring of {upload delta, download delta} pairs with capacity mArraySize. mArrayIndex
		 * counts the samples stored so far, and sample n goes to slot n % mArraySize.
		 */
		ArrayList<long[]> mArrayDeltaData = null;
		int mArraySize = 0;
		int mArrayIndex = 0;
		private long mPrevUploadDataBytes = 0;
		private long mPrevDownloadDataBytes = 0;
		private boolean mDrawStarted = false;
		/**
		 * The largest delta seen for each direction since this task was created; it never
		 * decreases.
		 */
		private long[] mMaxUpDownloadSpeedBytes = new long[2];

		private float mWidthInterval = (mUploadViewWidth / 20);
		private float mHeightInterval = 0;
		/**
		 * The full-scale value for each direction; the unit is one eighth of it and is drawn as
		 * one band of height.
		 */
		private float[] mUpDownLoadScaleBytes = { 0, 0 };
		private float[] mUpDownloadScaleUnitBytes = { 0, 0 };
		private int mXIntervalNum = 0;

		DrawDataAcitivyTask(int num) {
			mArrayDeltaData = new ArrayList<long[]>(num);
			mArraySize = num;

			// Integer division happens before the float assignment: a height of 480 gives bands of
			// 48, and a width of 530 with num 20 gives a step of 26.
			mHeightInterval = (mUploadViewHeight / INTERVAL_NUM);
			mWidthInterval = (mUploadViewWidth / num);

			Log.i("Orwin", "DrawDataAcitivyTask: mWidthInterval = "
					+ mWidthInterval + " mUploadViewWidth:" + mUploadViewWidth
					+ " num:" + num);
			mXIntervalNum = num;
		}

		/**
		 * Runs on the Timer thread. All sampling and drawing is posted to the UI thread, so these
		 * task fields are only touched there.
		 */
		public void run() {
			Log.i("Orwin", "DrawDataAcitivyTask");

			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					if (getActivity() != null) {
						FragmentManager fragmentManager = getActivity()
								.getSupportFragmentManager();

						if (fragmentManager != null) {
							NetworkOverviewDataSummaryFragment dataSummaryFragment = (NetworkOverviewDataSummaryFragment) fragmentManager
									.findFragmentById(R.id.datastatus_container);
							if (dataSummaryFragment != null) {
								// The summary is refreshed on every tick, whether or not the
								// graphs are visible.
								dataSummaryFragment.UpdateListInfo();
							}
						}
					}
					Log.i("Orwin", "Still running update information");
					// These are cumulative totals over all interfaces, so only differences between
					// ticks are plotted.
					long uploadDataBytes = TrafficStats.getTotalTxBytes();
					long downloadDataBytes = TrafficStats.getTotalRxBytes();

					if (mDrawStarted) {
						long[] deltaData = { uploadDataBytes
								- mPrevUploadDataBytes,
								downloadDataBytes - mPrevDownloadDataBytes };
						mPrevUploadDataBytes = uploadDataBytes;
						mPrevDownloadDataBytes = downloadDataBytes;

						for (int typeIndex = 0; typeIndex < 2; typeIndex++) {
							if (mMaxUpDownloadSpeedBytes[typeIndex] < deltaData[typeIndex])
								mMaxUpDownloadSpeedBytes[typeIndex] = deltaData[typeIndex];

							// The scale is set when it is still zero and a non-zero maximum has
							// appeared, or when the maximum is more than 20% above it. With a
							// scale of 1000, a maximum of 1150 (ratio 1.15) leaves it unchanged,
							// while 1300 sets the scale to 1300 and the unit to 162.5. With both
							// values zero, 0/0 is NaN and the test is false.
							if ((mUpDownLoadScaleBytes[typeIndex] == 0 && mMaxUpDownloadSpeedBytes[typeIndex] != 0)
									|| (float) mMaxUpDownloadSpeedBytes[typeIndex]
											/ mUpDownLoadScaleBytes[typeIndex] > 1.2) {
								mUpDownLoadScaleBytes[typeIndex] = mMaxUpDownloadSpeedBytes[typeIndex];
								mUpDownloadScaleUnitBytes[typeIndex] = mUpDownLoadScaleBytes[typeIndex] / 8;
							}
						}
						Log.e("NetworkOverview", "keep updating in timertask");
						// While the ring is filling, mArrayIndex equals the list size, so add
						// appends. After that, set overwrites the oldest slot; with size 20,
						// sample 20 goes to slot 0.
						if (mArrayIndex < mArraySize) {
							mArrayDeltaData.add(mArrayIndex % mArraySize,
									deltaData);
						} else {
							mArrayDeltaData.set(mArrayIndex % mArraySize,
									deltaData);
						}

						// mArrayIndex is not yet incremented here, so it is zero only when a
						// single sample exists, which is too few for a line segment.
						if (mArrayIndex != 0 && mVisble) {
							UpdateDataDiagram();
						}

						mArrayIndex++;
					} else {
						// The first tick only records a baseline, so the first delta covers one
						// full interval.
						mDrawStarted = true;
						mPrevUploadDataBytes = uploadDataBytes;
						mPrevDownloadDataBytes = downloadDataBytes;
					}
				}
			});
		}

		/**
		 * Locks both canvases at once. If either lock returns null, drawing throws, the catch logs
		 * it, and finally posts only the canvases it actually got.
		 */
		private void UpdateDataDiagram() {
			Canvas[] cv = { mShUpload.lockCanvas(),
					mShDownload.lockCanvas() };
			Log.i("Orwin", "UpdateDataDiagram");
			try {
				Paint p = new Paint();
				p.setColor(Color.GREEN);
				p.setStrokeWidth(2.0f);
				p.setTextSize(getActivity().getResources().getDimension(
						R.dimen.extra_tiny_text_size));
				for (int canvInd = 0; canvInd < 2; canvInd++) {
					DrawTable(cv[canvInd]);

					// Once the ring is full, the oldest sample is in the slot after the newest.
					int arrayInd = (mArrayIndex + 1) % mXIntervalNum;
					// The number of segments is mArrayIndex until the buffer fills, then num less
					// one. Each segment joins slot ind to the slot after it.
					int iXNum = 0;
					if (mXIntervalNum > mArrayIndex)
						iXNum = mArrayIndex;
					else
						iXNum = mXIntervalNum - 1;

					long[] deltaData = new long[2];

					Log.i("Orwin", "ixNum is " + iXNum
							+ ", the value should large than 0. " + "Canvid "
							+ canvInd);
					for (int i = 0; i < iXNum; i++) {
						int ind = 0;
						// While filling, slot i is the i-th oldest sample. After the ring is full,
						// arrayInd walks forward from the oldest slot.
						if (mArrayIndex < mXIntervalNum) {
							ind = i;
							deltaData = mArrayDeltaData.get(ind);
						} else {
							ind = arrayInd % mXIntervalNum;
							deltaData = mArrayDeltaData.get(ind);
						}

						// Segment i runs from x = i*w + 5 to (i+1)*w + 5; with w = 26, segment 0
						// spans 5 to 31.
						float preXPoint = i * mWidthInterval + LEFT_PADDING;
						float curXPoint = (i + 1) * mWidthInterval
								+ LEFT_PADDING;
						float preYPoint;
						float curYPoint;

						// Until any traffic has set a unit, the line lies flat on the bottom,
						// which also avoids dividing by zero.
						if (mUpDownloadScaleUnitBytes[canvInd] == 0.0f) {
							preYPoint = mUploadViewHeight - TOP_PADDING;
							curYPoint = mUploadViewHeight - TOP_PADDING;
						} else {
							// y is measured up from the bottom, and the long-by-float division
							// keeps fractions. With height 480, band 48, unit 125 and delta 500, y
							// = 480 - 4*48 - 5 = 283.
							preYPoint = mUploadViewHeight
									- (deltaData[canvInd] / mUpDownloadScaleUnitBytes[canvInd])
									* mHeightInterval - TOP_PADDING;

							// In this branch deltaData ends on the later sample of each segment,
							// so after the last segment it holds the newest sample, which the
							// current-speed text below shows.
							deltaData = mArrayDeltaData
									.get((ind + 1) % mXIntervalNum);
							curYPoint = mUploadViewHeight
									- (deltaData[canvInd] / mUpDownloadScaleUnitBytes[canvInd])
									* mHeightInterval - TOP_PADDING;

						}

						
						Log.i("Orwin", "ind: " + ind + " Delta Data:"
								+ deltaData + " mWidthInterval:"
								+ mWidthInterval);
						Log.i("Orwin", "Drawline on canvs" + canvInd
								+ " preXPoint:" + preXPoint + " preYPoint:"
								+ preYPoint + " curXPoint:" + curXPoint
								+ " curYPoint:" + curYPoint);
						

						cv[canvInd].drawLine(preXPoint, preYPoint, curXPoint,
								curYPoint, p);
						arrayInd++;
					}

					// Per-second speed: 4096 bytes over a 2 s interval gives 2048.
					String speedTxt = getResources().getString(
							R.string.currentspeedtitle);
					speedTxt += UtilWholeConnectionCollection
							.ConvertBytesToString(deltaData[canvInd]
									/ UPDATE_INTERVAL, 2) + "/S";
					String maxTxt = getResources().getString(
							R.string.maxspeedtitle);
					maxTxt += UtilWholeConnectionCollection
							.ConvertBytesToString(
									mMaxUpDownloadSpeedBytes[canvInd] / UPDATE_INTERVAL,
									2) + "/S";

					// The current speed is placed at two thirds of the width and the maximum at
					// the left padding, both with their baseline one band below the top.
					cv[canvInd].drawText(speedTxt,
							(mUploadViewWidth * 2) / 3,
							mUploadViewHeight / INTERVAL_NUM, p);
					cv[canvInd].drawText(maxTxt, LEFT_PADDING,
							mUploadViewHeight / INTERVAL_NUM, p);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "UpdateDataDiagram exception:" + e.toString());
			} finally {
				if (cv[0] != null)
					mShUpload.unlockCanvasAndPost(cv[0]);
				if (cv[1] != null)
					mShDownload.unlockCanvasAndPost(cv[1]);
			}
		}
	}

	/**
	 * Clears the canvas to black, draws the vertical axis at x = 5, then draws INTERVAL_NUM - 1
	 * horizontal lines one band apart upward from y = height - 5. With height 480, these lie at
	 * 475, 427 and so on up to 91.
	 */
	private void DrawTable(Canvas cv) {
		try {
			cv.drawColor(Color.BLACK);
			Paint tablePaint = new Paint();
			tablePaint.setColor(Color.GRAY);

			cv.drawLine(LEFT_PADDING, TOP_PADDING, LEFT_PADDING,
					mUploadViewHeight - TOP_PADDING, tablePaint);
			float interVal = mUploadViewHeight / INTERVAL_NUM;

			for (int i = 0; i < INTERVAL_NUM - 1; i++) {
				cv.drawLine(LEFT_PADDING, mUploadViewHeight - TOP_PADDING - i
						* interVal, mUploadViewWidth - LEFT_PADDING,
						mUploadViewHeight - TOP_PADDING - i * interVal,
						tablePaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Shows the waiting message at one fifth of the width and half the height, with text size 18
	 * px.
	 */
	private void DrawTxt(Canvas cv, String txt) {
		Paint txtPaint = new Paint();
		txtPaint.setColor(Color.GREEN);
		txtPaint.setTextSize(18);
		cv.drawText(txt, mUploadViewWidth / 5, mUploadViewHeight / 2, txtPaint);
	}

	/**
	 * The sizes are read only when a surface is created, so a resize keeps the earlier graph
	 * geometry.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		return;
	}

	/**
	 * Runs for each of the two surfaces. It draws the grid and the waiting message on that
	 * surface, then starts sampling. The sizes are stored first because the task's constructor
	 * reads them.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Canvas cv = null;
		if (DEBUG_LOGGING)
			Log.i("Orwin", "surfaceCreated");
		try {
			mUploadViewHeight = mUploadView.getHeight();
			mUploadViewWidth = mUploadView.getWidth();
			cv = holder.lockCanvas();
			if (cv != null) {

				DrawTable(cv);
				DrawTxt(cv,
						getResources().getString(R.string.msgcalculate));
			}
			StartMonitoryDataActivity(20);
			mSurfacesCreated = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cv != null) {
				holder.unlockCanvasAndPost(cv);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing either surface stops sampling for both graphs.
		CancelDrawTask();
		mSurfacesCreated = false;

		if (DEBUG_LOGGING)
			Log.i("Orwin", "SurfaceDestroyed");
		return;
	}

}
