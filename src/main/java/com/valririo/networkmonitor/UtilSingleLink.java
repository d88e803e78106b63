/*
 * Describes one network link: its protocol type, local and remote address and port, owning uid,
 * process name and state. It is Parcelable, so a link can cross component boundaries, but only
 * nine fields travel: the raw link strings, inode and isParse are not written and come back as
 * defaults after unparcelling.
 */
package com.valririo.networkmonitor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class UtilSingleLink implements Parcelable {

    //link info:
    public static final int LINK_TCP = 0;
    /**
     * Link type codes are indexes into LINKPROTO, so LINK_UDP6 (3) maps to "udp6".
     */
    public static final int LINK_TCP6 = 1;
    public static final int LINK_UDP = 2;
    public static final int LINK_UDP6 = 3;
    public static final int LINK_RAW = 4;
    public static final int LINK_RAW6 = 5;

    //for link state
    public static String[] connect_state = {"ESTABLISHED", "CLOSE_WAIT"};

    //link proto
    private static final String[] LINKPROTO = {"tcp", "tcp6", "udp", "udp6", "raw", "raw6"};
    /**
     * Android uses this to rebuild links, and arrays of links, from a Parcel.
     */
    public final static Parcelable.Creator<UtilSingleLink> CREATOR = new Creator<UtilSingleLink>() {

        @Override
        public UtilSingleLink createFromParcel(Parcel in) {
            return new UtilSingleLink(in);
        }

        @Override
        public UtilSingleLink[] newArray(int size) {
            return new UtilSingleLink[size];
        }

    };

    public int uid;
    public String localIP;
    public String remoteIP;
    public String localPort;
    public String remotePort;
    public String processName;
    public int linkType;
    public String localRawLinkInfo;
    public String remoteRawLinkInfo;
    public int linkState;
    public int inode;
    public boolean isParse;
    public int useIPQueryMethod = 0;
    private final String TAG = "SingleLink";

    public UtilSingleLink() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: four strings, process name,
     * then four ints; changing one side without the other shifts every later field.
     */
    public UtilSingleLink(Parcel in) {
        localIP = in.readString();
        remoteIP = in.readString();
        localPort = in.readString();
        remotePort = in.readString();
        processName = in.readString();
        uid = in.readInt();
        linkType = in.readInt();
        linkState = in.readInt();
        useIPQueryMethod = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Logs a verbose line on every write, including the flags.
        Log.v(TAG, "writeToParcel..." + flags);

        dest.writeString(localIP);
        dest.writeString(remoteIP);
        dest.writeString(localPort);
        dest.writeString(remotePort);
        dest.writeString(processName);
        dest.writeInt(uid);
        dest.writeInt(linkType);
        dest.writeInt(linkState);
        dest.writeInt(useIPQueryMethod);
    }

    public UtilSingleLink[] newArray(int size) {
        return new UtilSingleLink[size];
    }

    /**
     * Only linkType values 0 to 5 are valid; anything else throws ArrayIndexOutOfBoundsException.
     */
    public static String GetLinkTypeStr(int linkType) {
        return LINKPROTO[linkType];
    }

}
