/*
 * Feeds the process list with one row per entry of a SparseArray of ProcessCls, in the array's key
 * order. Each row shows the pid, the parent pid when the layout has that field, the process name
 * and a light for the state. Data and context are held through weak references: if the array is
 * collected the adapter reports zero rows, and if the context is gone getView builds none.
 */
package com.valririo.networkmonitor;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valririo.networkmonitor.UtilPIDCollection.ProcessCls;

import java.lang.ref.WeakReference;

public class ConViewPkgProcessLinkLstAdpater extends BaseAdapter {
    private static final String TAG        = "ConViewPkgProcessLinkLstAdpater";
    /**
     * Static, so all instances share it. Each constructor call that has a live context replaces
     * it.
     */
    private static LayoutInflater mInflater  = null;
    /**
     * Held weakly, so the caller must keep its own reference to the array, as the fragment does in
     * processArrayList, or the rows disappear.
     */
    WeakReference<SparseArray<ProcessCls>> mData;
    private WeakReference<Context> mContext = null;

    public ConViewPkgProcessLinkLstAdpater(Context context) {
        mContext = new WeakReference<Context> (context);
        Context mC = mContext.get();
        if ( mC != null) {
            mInflater = (LayoutInflater) mC.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public void updateContent( SparseArray<ProcessCls> data ) {
    	mData = new WeakReference<SparseArray<ProcessCls>>( data );
    }

    @Override
    public int getCount() {
    	// Once the array has been collected, the count is zero.
    	SparseArray<ProcessCls> data = mData.get();
        return data != null ? data.size() : 0 ;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SparseArray<ProcessCls> data = mData.get();
        // An empty or collected array gives no row.
        if ( data == null || data.size() == 0) {
            Log.i(ConViewPkgProcessLinkLstAdpater.TAG, "No data to show");
            return null;
        }
        Context c = mContext.get();

        if ( c == null ) {
            return null;
        }

        try {
            if (v == null) {
                v = mInflater.inflate(R.layout.process_list_item, null);
            }

            TextView pidTV = (TextView) v.findViewById(R.id.pid);
            ImageView processStatusIV = (ImageView) v.findViewById(R.id.processstaticon);
            TextView processNameTV = (TextView) v.findViewById(R.id.processName);
            TextView ppidTV = (TextView) v.findViewById(R.id.ppid);
            // valueAt follows ascending pid order, which matches the index the fragment gets from
            // indexOfKey when it looks for a pid's row.
            ProcessCls processData = data.valueAt( position );
            pidTV.setText(Integer.toString(processData.pid));
            if ( ppidTV != null ) {
                ppidTV.setText(Integer.toString(processData.ppid));
            }
            processNameTV.setText(processData.processName);
            // "R" shows the light on; "S" and any other state show it off.
            if ( processData.state.compareToIgnoreCase("S") == 0 ) {
                processStatusIV.setImageDrawable(c.getResources().getDrawable(R.drawable.lightoff));
            } else if ( processData.state.compareToIgnoreCase("R") == 0 ) {
                processStatusIV.setImageDrawable(c.getResources().getDrawable(R.drawable.lighton));
            } else {
                processStatusIV.setImageDrawable(c.getResources().getDrawable(R.drawable.lightoff));
            }

            v.setClickable( false );
        } catch ( Exception e ) {
            Log.e( ConViewPkgProcessLinkLstAdpater.TAG , e.toString() );
            return null;
        }
        return v;
    }
}
