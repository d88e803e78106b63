/*
 * Feeds a list view with two-column rows, a title and an info text plus an optional icon. Callers
 * first hand it the row data through UpdateLinkinfo, then may set text size, per-row icon flags
 * and column widths before the list draws. getView recycles row views and fills each one from the
 * matching String array and icon flag.
 */
package com.valririo.networkmonitor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UtilTwoDimAdapter extends BaseAdapter {


    private static final String TAG = "TwoDimAdapter";
    /**
     * Static, so every adapter instance shares one inflater, and each constructor replaces it.
     */
    private static LayoutInflater mInflater = null;
    private Context mContext;
    private ArrayList<String[]> mData;
    private float mTxtSize = 0;
    private ArrayList<Boolean> mIconShowList = null;
    private int col1width = 0;
    private int col2width = 0;
    private int col3width = 0;

    public UtilTwoDimAdapter(Context ct) {
        mContext = ct;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Must be called before the list asks for getCount, which dereferences mData and throws if it
     * is still null.
     */
    public void UpdateLinkinfo(ArrayList<String[]> data) {
        mData = data;
    }

    public void UpdateTextSize(float txtSize) {
        mTxtSize = txtSize;
    }

    public void UpdateIconShowLst(ArrayList<Boolean> iconList) {
        mIconShowList = iconList;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setItemWidth(int w1, int w2, int w3) {
        col1width = w1;
        col2width = w2;
        col3width = w3;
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
        View v = null;

        try {
            v = convertView;

            // Reuses the recycled row when one is passed in and inflates a new one only otherwise.
            if (v == null) {
                v = mInflater.inflate(R.layout.iteminfo_view, null);
            }


            TextView titleTxtView = (TextView) v.findViewById(R.id.itemtitle);
            TextView infoTxtView = (TextView) v.findViewById(R.id.iteminfo);

            // When the first two widths are both set, the columns get fixed widths of 180 and 200
            // pixels, not the stored values.
            if (col1width != 0 && col2width != 0) {
                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) titleTxtView.getLayoutParams();
                LinearLayout.LayoutParams para1 = (LinearLayout.LayoutParams) infoTxtView.getLayoutParams();

                para.width = 180;
                para1.width = 200;

                titleTxtView.setLayoutParams(para);
                infoTxtView.setLayoutParams(para1);
            }

            // The icon is VISIBLE only when the flag at this position exists and is true;
            // otherwise it is INVISIBLE, which keeps its space in the row.
            ImageView iconImage = (ImageView) v.findViewById(R.id.itemicon);

            //update text-view
            String[] data = mData.get(position);
            // Rows holding fewer than two strings leave the text untouched, so a recycled view
            // keeps its previous row's text.
            if (data != null && data.length > 1) {

                // A size of 0 or less keeps the size from the layout.
                if (mTxtSize > 0) {
                    titleTxtView.setTextSize(mTxtSize);
                    infoTxtView.setTextSize(mTxtSize);
                }

                titleTxtView.setText(data[0]);
                infoTxtView.setText(data[1]);
            }

            //update icon
            if (mIconShowList != null && position < mIconShowList.size() && mIconShowList.get(position).booleanValue()) {
                iconImage.setVisibility(View.VISIBLE);
            } else {
                iconImage.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
            // Any failure is logged and null is returned as the row view.
            Log.e(TAG, ex.toString());
            v = null;
        }
        return v;
    }


}
