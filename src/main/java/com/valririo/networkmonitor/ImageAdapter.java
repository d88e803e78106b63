/*
 * Backs a three-cell grid of toggle buttons for airplane mode, Wi-Fi and mobile data, at indexes
 * 0, 1 and 2. The constructor reads each setting once into the static buttonStatusArray. getView
 * draws each cell's label and the on or off drawable for that cell's stored state. A tap flips the
 * stored entry, redraws the grid, then asks the system to apply the new state. Because
 * buttonStatusArray is static, all adapter instances share one set of states, and the most
 * recently constructed adapter's readings win.
 */
package com.valririo.networkmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private final int MOBILEDATA_IND  = 2;
	private final int WIFI_IND = 1;
	private final int AIRPLANE_IND= 0;
	private final int OFF = 0;
	private final int ON  = 1;
	/**
	 * Holds 0 (OFF) or 1 (ON) per button index; the value selects the column of drawableArray, so
	 * any other value would index out of bounds.
	 */
	static int[] buttonStatusArray = new int[3];
	
	/**
	 * Rows follow the button index and columns follow the state, so drawableArray[1][0] is the
	 * image for Wi-Fi off.
	 */
	static int[][] drawableArray = new int[][] {
			{
				R.drawable.turnoff, 
			    R.drawable.turnon
			},
			{
				R.drawable.turnoff, 
			    R.drawable.turnon
			},
			{
				R.drawable.turnoff, 
			    R.drawable.turnon
			} 
	};
	
	/**
	 * The label order must match the index constants, and the array's length is the grid's item
	 * count.
	 */
	final int[] ButtonNameArrayID = {
			R.string.airplanebutton, 
			R.string.WIFIbutton,
			R.string.MobileButton
	};
	
	/**
	 * The context must provide the connectivity and Wi-Fi services; all three queries run here
	 * synchronously on the caller's thread.
	 */
	public ImageAdapter(Context c) {
		context = c;
		if(GetMobileDataEnabled() == false) {
			buttonStatusArray[MOBILEDATA_IND] = OFF;
		} else {
			buttonStatusArray[MOBILEDATA_IND] = ON;
		}
		
		if(GetWifiEnabled() == false) {
			buttonStatusArray[WIFI_IND] = OFF;
		} else {
			buttonStatusArray[WIFI_IND] = ON;
		}
		
		if(GetAirPlaneModeEnabled() == false ) {
			buttonStatusArray[AIRPLANE_IND] = OFF;
		} else {
			buttonStatusArray[AIRPLANE_IND] = ON;
		}
	}
	
	public void UpdateImg(int pos) {
		// Toggles between the two states: 1 - 0 gives 1 and 1 - 1 gives 0. The image changes only
		// after a following notifyDataSetChanged.
		buttonStatusArray[pos] = 1 - buttonStatusArray[pos];
		}

	public int getCount() {
		return ButtonNameArrayID.length;
	}

	/**
	 * No item objects are exposed; cells are driven by position alone.
	 */
	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {

		return 0;
	}
	
	@SuppressLint("InlinedApi")
	private Boolean GetAirPlaneModeEnabled() {
		Boolean retValue = false;
		// The setting counts as enabled only when it equals 1; a missing value defaults to 0 and
		// reads as disabled.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			retValue = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		} else {
			retValue = Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		}
		return retValue;
	}
	
	/**
	 * On the older branch the requested state is written as 1 or 0, and a change broadcast carries
	 * the same boolean under "state". On the newer branch the argument is not used, and the
	 * context is cast, so it must be a NetMonitorService.
	 */
	@SuppressLint("NewApi")
	private void SetAirplaneModeEnable(boolean status) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			// Newer systems do not allow apps to change the setting, so open the settings screen instead
			Intent intent = new Intent(
					Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			((NetMonitorService)context).RemoveShowupView();
		} else {
			Settings.System.putInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, status ? 1 : 0);
			Intent intent = new Intent(
					Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", status);
			context.sendBroadcast(intent);
		}
	}
	
    /**
     * Calls the hidden getMobileDataEnabled on the ConnectivityManager's runtime class through
     * reflection. Any reflection failure is printed and the false default is returned, so the
     * button starts as off.
     */
    @SuppressWarnings("unchecked")
    private Boolean GetMobileDataEnabled(){
    	Boolean mobileDataEnabled = false; // Assume disabled
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	try {
    	    Class cmClass = Class.forName(cm.getClass().getName());
    	    Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
    	    method.setAccessible(true); // Make the method callable
    	    // get the setting for "mobile data"
    	    mobileDataEnabled = (Boolean)method.invoke(cm);
    	} catch (NoSuchMethodException e) {
    	e.printStackTrace();
    	} catch (IllegalAccessException e) {
    	e.printStackTrace();
    	} catch (IllegalArgumentException e) {
    	e.printStackTrace();
    	} catch (InvocationTargetException e) {
    	Throwable cause = e.getCause();
    	cause.printStackTrace();
    	e.printStackTrace();
    	} catch (ClassNotFoundException e) {
    	e.printStackTrace();
    	}
    	return mobileDataEnabled;
    }
    
    /**
     * Looks up the public setMobileDataEnabled(boolean) by reflection; a successful call returns
     * at once and skips the fall-through below.
     */
    @SuppressWarnings("unchecked")
	private void SetMobileDataEnabled(boolean status) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method method;
		// Failures are printed, and the already flipped button goes back to the state in force.
		try {
			method = cm.getClass().getMethod("setMobileDataEnabled",
					new Class[] { Boolean.TYPE });
			method.invoke(cm, new Object[] { status });
			return;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Throwable cause = e.getCause();
    	    cause.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// A second flip undoes the flip from onClick, so a state that the tap set to ON returns to
		// OFF and is redrawn.
		UpdateImg(MOBILEDATA_IND);
		notifyDataSetChanged();
	}
    
    /**
     * Does nothing when the Wi-Fi service is unavailable.
     */
    private void SetWifiEnabled(Boolean value) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiManager.setWifiEnabled(value);
		}
	}
    
    /**
     * Reports false when the Wi-Fi service is unavailable.
     */
    private Boolean GetWifiEnabled() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			return wifiManager.isWifiEnabled();
		}
		return false;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View gridView;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A cell is inflated only when there is no recycled view. Its image is made non-clickable
		// and non-focusable so that touches reach the cell's own click listener.
		if (convertView == null) {

			// get layout from databutton.xml
			gridView = inflater.inflate(R.layout.databutton, null);
			
			TextView textView = (TextView)gridView.findViewById(R.id.grid_item_label);
			textView.setText(ButtonNameArrayID[position]); 
			ImageView imageView = (ImageView)gridView.findViewById(R.id.grid_item_image);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);
			imageView.setImageResource(drawableArray[position][buttonStatusArray[position]]);
			
		} else {
			// A recycled view already had its focus flags cleared when it was first inflated, so
			// only the label and image are reset for the new position.
			gridView = convertView;
			
			TextView textView = (TextView)gridView.findViewById(R.id.grid_item_label);
			textView.setText(ButtonNameArrayID[position]); 
			ImageView imageView = (ImageView)gridView.findViewById(R.id.grid_item_image);
			imageView.setImageResource(drawableArray[position][buttonStatusArray[position]]);
		}
		
		// Every bind sets a new listener that replaces the one from the view's previous position,
		// so a recycled cell acts on its current position.
		gridView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state flips before the setter call, so the setter receives the new target
				// state. For example, a tap on Wi-Fi while its state is 0 calls
				// SetWifiEnabled(true).
				UpdateImg(position);
				notifyDataSetChanged();
				if(position == MOBILEDATA_IND) {
					SetMobileDataEnabled(buttonStatusArray[position] == ON);
				} else if(position == WIFI_IND) {
					SetWifiEnabled(buttonStatusArray[position] == ON);
				} else if(position == AIRPLANE_IND) {
					SetAirplaneModeEnable(buttonStatusArray[position] == ON);
				}
            }
		});

		return gridView;
	}
}
