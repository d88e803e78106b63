/*
 * Supplies a list view with rows of two text fields, taken from a caller-supplied list of string
 * arrays. The caller pushes data, text size, per-row icon flags and column widths through setters
 * before the list draws. getView reuses recycled rows. Rows flagged true in the icon list show an
 * icon and, when tapped, highlight and open ConnViewPkgIPLinkLstActivity with the row's third
 * string as the uid extra. Other rows have any leftover listener removed.
 */
package com.valririo.networkmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RunningAppAdapter extends BaseAdapter {

    private static final String TAG = "TwoDimAdapter";
    /**
     * Static, so every new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater mInflater = null;
    private Context mContext;
    private ArrayList<String[]> mData;
    /**
     * 0 keeps the layout's own text size, because getView applies it only when it is above 0.
     */
    private float mTxtSize = 0;
    /**
     * Null means no row shows an icon or accepts clicks.
     */
    private ArrayList<Boolean> mIconShowList = null;
    /**
     * If either the first or second width is 0, getView skips resizing the text views. The third
     * width is stored but never read here.
     */
    private int col1width = 0;
    private int col2width = 0;
    private int col3width = 0;
    
    public RunningAppAdapter(Context c) {
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is held by reference. getCount reads it directly, so it must be set before the list
     * asks for a count.
     */
    public void UpdateLinkinfo(ArrayList<String[]> data) {
        mData = data;
    }
    
    public void UpdateTextSize(float txtSZ) {
    	mTxtSize = txtSZ;
    }
    

    public void UpdateIconShowLst(ArrayList<Boolean> iconList) {
    	mIconShowList = iconList;
    }
    
    public int getCount() {
        return mData.size();
    }
    
    public void setItemWidth(int len1, int len2, int len3){
    	col1width = len1;
    	col2width = len2;
    	col3width = len3;
    }
    
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Any exception during binding is logged and the row comes back as null.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View v = null;
    	try{
    		v = convertView;
    
    		
    		if (v == null) {
    			v = mInflater.inflate(R.layout.iteminfo_view, null);
    		}
    		TextView titleTxtView = (TextView)v.findViewById(R.id.itemtitle);
    		TextView infoTxtView = (TextView)v.findViewById(R.id.iteminfo);
    		// Text views are resized only after setItemWidth has given nonzero first and second
    		// widths.
    		if (col1width!=0 && col2width!= 0){
    			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTxtView.getLayoutParams();
    			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) infoTxtView.getLayoutParams();
    			params.width = 180;
    			params1.width = 200;
    			titleTxtView.setLayoutParams(params);
    			infoTxtView.setLayoutParams(params1);
    		}
    		
    		ImageView iconImage = (ImageView)v.findViewById(R.id.itemicon);
    		
    		String[] data = mData.get(position);
    		// A row with fewer than two strings keeps whatever text the recycled view last showed.
    		if(data!=null && data.length>1){
    			if (mTxtSize>0f){
    				titleTxtView.setTextSize(mTxtSize);
    				infoTxtView.setTextSize(mTxtSize);
    			}
    			titleTxtView.setText(data[0]);
    			infoTxtView.setText(data[1]);
    		}
    	    // A position past the end of the icon list is treated as having no icon.
    	    if (mIconShowList!=null && position<mIconShowList.size()&& mIconShowList.get(position)){
    	    	iconImage.setVisibility(View.VISIBLE);
    	    	v.setOnClickListener(new View.OnClickListener() {
        	    	@SuppressLint("NewApi")
    				@SuppressWarnings("deprecation")
    				public void onClick(View v) {
        	    		// Chooses setBackground or the deprecated setBackgroundDrawable by SDK
        	    		// level.
        	    		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
                	    	v.setBackground(mContext.getResources().getDrawable(R.drawable.gradient_bg_hover));
        	    		} else {
        	    			v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gradient_bg_hover));
        	    		}
        	    	    
        	    	    Intent intent = new Intent(mContext, ConnViewPkgIPLinkLstActivity.class);
        	    	    // mData is read at click time, so the row must still carry a third string,
        	    	    // the uid, when tapped.
        	    	    intent.putExtra(ConnViewPkgIPLinkLstActivity.INTENTDETAILUID, mData.get(position)[2]);
        	            // NEW_TASK is required because mContext is only known to be a Context,
        	            // which may not be an Activity.
        	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    	    mContext.startActivity(intent);
        	    	}
        	    });
    	    } else {
    	    	iconImage.setVisibility(View.INVISIBLE);
    	    	// A recycled row may still hold another row's listener.
    	    	v.setOnClickListener(null);
    	    	v.setClickable(false);
    	    }
    		
    	}catch(Exception e){
    		Log.e(TAG,e.toString());
    		v = null;
    	}
    	
        return v;
    }
}
