/*
 * Feeds a ListView with one row per network link of the package picked by index, using the link
 * list fetched once from UtilWholeConnectionCollection when the adapter is built. Each row shows
 * the local and remote endpoints, a state text looked up in the shared link-state map and an icon
 * chosen by link type. Rows are inflated with the activity's inflater, or reused when the list
 * hands one back.
 */
package com.valririo.networkmonitor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class ConViewPkgIPLinkLstAdapter extends BaseAdapter {
    private static final boolean DEBUG_LOGGING    = false;
    private static final String  TAG              = "LinkAdapter";

    /**
     * The inflater of this adapter's own activity, or null when it was built without one.
     */
    private LayoutInflater         mInflater       = null;
    private Activity               m_activity      = null;
    /**
     * Fetched only in the constructor, so a changed link list is seen only by building a new
     * adapter, as UpdateLst does.
     */
    ArrayList<UtilSingleLink>      m_linkLst       = null;

    public ConViewPkgIPLinkLstAdapter(Activity activity, int pkgIndex) {
        m_activity = activity;
        m_linkLst = UtilWholeConnectionCollection.GetPkgLinkLst(pkgIndex);
        if (m_activity != null) {
            mInflater = m_activity.getLayoutInflater();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return (m_linkLst == null) ? 0 : m_linkLst.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            if (mInflater != null) {
                v = mInflater.inflate(R.layout.link_list_view, null);
            }
        }

        // With no row to reuse and no inflater, no row can be built, so null is returned.
        if (v == null ) {
            return null;
        }

        TextView localip = (TextView) v.findViewById(R.id.localip);
        TextView remoteip = (TextView) v.findViewById(R.id.remoteip);
        TextView linkState = (TextView) v.findViewById(R.id.linkstate);
        ImageView protoIcon = (ImageView) v.findViewById(R.id.protocol_icon);
        ImageView questionIconImageView = (ImageView) v.findViewById(R.id.itemquestionicon);
        UtilSingleLink sl = m_linkLst.get(position);
        if ( sl == null ) {
            return null;
        }
        String temp = m_activity.getResources().getString(R.string.title_localip);
        localip.setText(temp+sl.localIP + ":"+sl.localPort);

        temp = m_activity.getResources().getString(R.string.title_remoteip);
        remoteip.setText(temp+sl.remoteIP + ":"+sl.remotePort);

        String key=sl.localIP+":"+sl.localPort+"-"+sl.remoteIP+":"+sl.remotePort+"-"+UtilSingleLink.GetLinkTypeStr(sl.linkType);
        String[] nsVal = UtilWholeConnectionCollection.mLinkStateMap.get(key.toUpperCase(Locale.US));
        // Remote addresses over 20 characters hide the info icon and shrink all three texts to
        // size 10. Other rows get the icon and size 14 back, which a recycled row may have lost.
        if (sl.remoteIP.length() > 20) {
            questionIconImageView.setVisibility(View.INVISIBLE);
            remoteip.setTextSize(10);
            localip.setTextSize(10);
            linkState.setTextSize(10);
        } else {
            questionIconImageView.setVisibility(View.VISIBLE);
            remoteip.setTextSize(14);
            localip.setTextSize(14);
            linkState.setTextSize(14);
        }

        // This check comes after the size branch so it still hides the icon. It matches one of the
        // cases the fragment's click handler ignores.
        if ( sl.remoteIP.equalsIgnoreCase("0.0.0.0") ) {
            questionIconImageView.setVisibility(View.INVISIBLE);
        }

        // Only the first element of the map's value is shown. A missing entry writes a blank so a
        // recycled row does not keep another link's state.
        if( nsVal != null ) {
            linkState.setText( nsVal[0] );
        } else {
            linkState.setText(" ");
        }

        int [][] protoIconMap = {
                { UtilSingleLink.LINK_TCP6, R.drawable.tcp6 },
                { UtilSingleLink.LINK_TCP,  R.drawable.tcp  },
                { UtilSingleLink.LINK_UDP,  R.drawable.udp  },
                { UtilSingleLink.LINK_UDP6, R.drawable.udp6 },
                { UtilSingleLink.LINK_RAW6, R.drawable.raw6 },
                { UtilSingleLink.LINK_RAW,  R.drawable.raw  }
        };

        // Each pair is checked. A type not in the table leaves the image as it was, so a recycled
        // row keeps its earlier icon.
        for( int i=0; i < protoIconMap.length; i++ ) {
            if ( protoIconMap[i][0] == sl.linkType) {
                protoIcon.setImageResource( protoIconMap[i][1] );
            }
        }

        return v;
    }
}
