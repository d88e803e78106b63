package com.valririo.networkmonitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Maps Android uids to the user names "ps" prints, lists known uids, and reads process rows from
 * "ps" and CPU figures from "top".
 */
public class UtilPIDCollection {

    public static final int PIDSORT = 0;
    public static final int STATESORT = 1;
    public static final int NAMESORT = 2;
    private static final String TAG = "UtilPIDCollection";
    private final static int AID_ROOT = 0; /* traditional unix root user */
    private final static int AID_SYSTEM = 1000; /* system server */
    private final static int AID_RADIO = 1001; /* telephony subsystem, RIL */
    private final static int AID_BLUETOOTH = 1002; /* bluetooth subsystem */
    private final static int AID_GRAPHICS = 1003; /* graphics devices */
    private final static int AID_INPUT = 1004; /* input devices */
    private final static int AID_AUDIO = 1005; /* audio devices */
    private final static int AID_CAMERA = 1006; /* camera devices */
    private final static int AID_LOG = 1007; /* log devices */
    private final static int AID_COMPASS = 1008; /* compass device */
    private final static int AID_MOUNT = 1009; /* mountd socket */
    private final static int AID_WIFI = 1010; /* wifi subsystem */
    private final static int AID_ADB = 1011; /* android debug bridge (adbd) */
    private final static int AID_INSTALL = 1012; /* group for installing packages */
    private final static int AID_MEDIA = 1013; /* mediaserver process */
    private final static int AID_DHCP = 1014; /* dhcp client */
    private final static int AID_SDCARD_RW = 1015; /* external storage write access */
    private final static int AID_VPN = 1016; /* vpn system */
    private final static int AID_KEYSTORE = 1017; /* keystore subsystem */
    private final static int AID_USB = 1018; /* USB devices */
    private final static int AID_DRM = 1019; /* DRM server */
    private final static int AID_MDNSR = 1020; /* MulticastDNSResponder (service discovery) */
    private final static int AID_GPS = 1021; /* GPS daemon */
    private final static int AID_UNUSED1 = 1022; /* deprecated, DO NOT USE */
    private final static int AID_MEDIA_RW = 1023; /* internal media storage write access */
    private final static int AID_MTP = 1024; /* MTP USB driver access */
    private final static int AID_UNUSED2 = 1025; /* deprecated, DO NOT USE */
    private final static int AID_DRMRPC = 1026; /* group for drm rpc */
    private final static int AID_NFC = 1027; /* nfc subsystem */
    private final static int AID_SDCARD_R = 1028; /* external storage read access */
    private final static int AID_CLAT = 1029; /* clat part of nat464 */
    private final static int AID_LOOP_RADIO = 1030; /* loop radio devices */
    private final static int AID_MEDIA_DRM = 1031; /* MediaDrm plugins */
    private final static int AID_PACKAGE_INFO = 1032; /* access to installed package details */
    private final static int AID_SDCARD_PICS = 1033; /* external storage photos access */
    private final static int AID_SDCARD_AV = 1034; /* external storage audio/video access */
    private final static int AID_SDCARD_ALL = 1035; /* access all users external storage */
    private final static int AID_SHELL = 2000; /* adb and debug shell user */
    private final static int AID_CACHE = 2001; /* cache access */
    private final static int AID_DIAG = 2002; /* access to diagnostic resources */
    private final static int AID_NET_BT_ADMIN = 3001; /* bluetooth: create any socket */
    private final static int AID_NET_BT = 3002; /* bluetooth: create sco, rfcomm or l2cap sockets */
    private final static int AID_INET = 3003; /* can create AF_INET and AF_INET6 sockets */
    private final static int AID_NET_RAW = 3004; /* can create raw INET sockets */
    private final static int AID_NET_ADMIN = 3005; /* can configure interfaces and routing tables. */
    private final static int AID_NET_BW_STATS = 3006; /* read bandwidth statistics */
    private final static int AID_NET_BW_ACCT = 3007; /* change bandwidth statistics accounting */
    private final static int AID_NET_BT_STACK = 3008; /* bluetooth: access config files */
    private final static int AID_QCOM_DIAG = 3009; /* access to Qualcomm diag */
    private final static int AID_MISC = 9998;
    private final static int AID_NOBODY = 9999;
    private final static int AID_MOT_ACCY = 9000; /* accessory daemon */
    private final static int AID_MOT_PWRIC = 9001; /* power IC daemon */
    private final static int AID_MOT_USB = 9002; /* USB daemon */
    private final static int AID_MOT_DRM = 9003; /* DRM server */
    private final static int AID_MOT_TCMD = 9004; /* telephony command daemon */
    private final static int AID_MOT_SEC_RTC = 9005; /* rtc driver */
    private final static int AID_FINGERP = 9015;

    private static final int AID_MOT_TOMBSTONE = 9006; /* tombstone generation */
    private final static int AID_MOT_TPAPI = 9007; /* Trusted Platform API */
    private final static int AID_MOT_SECCLKD = 9008; /* security clock daemon */
    private final static int AID_MOT_WHISPER = 9009; /* hearable fragment server */
    private final static int AID_MOT_CAIF = 9010; /* MOT CAIF daemon */
    private final static int AID_MOT_DLNA = 9011; /* MOT DLNA DMS port */
    private final static int AID_MOT_ATVC = 9012; /* ALLIANCE TV client */
    private final static int AID_SPRINT_EXTENSION = 9013; /* Sprint extension API daemon */
    private final static int AID_MOT_DBVC = 9014;
    private final static int AID_SMARTCARD = 1128;

    private final static int AID_APP = 10000; /* first app user */
    private final static int AID_ISOLATED_START = 99000; /* Start of uids for fully isolated sandboxed processes */
    private final static int AID_ISOLATED_END = 99999; /* End of uids for fully isolated sandboxed processes */
    private final static int AID_SHARED_GID_START = 50000; /* start of gids for apps in each user to share */
    private final static int AID_SHARED_GID_END = 59999; /* end of gids for apps in each user to share */
    /**
     * A full uid is userid * AID_USER + appid, so uid 1010123 is user 10, appid 10123.
     */
    private final static int AID_USER = 100000; /* offset for uid ranges for each user */
    /**
     * Fixed ids below AID_APP mapped to names; GetAllUid adds every key here to its result.
     */
    public static final SparseArray<String> ANDROIDUIDNAMEMAP_ARRAY = new SparseArray<String>() {
        {
            put(AID_ROOT, "Root");
            put(AID_SYSTEM, "System");
            put(AID_RADIO, "Radio");
            put(AID_BLUETOOTH, "Bluetooth");
            put(AID_GRAPHICS, "graphics");
            put(AID_INPUT, "input");
            put(AID_AUDIO, "audio");
            put(AID_CAMERA, "camera");
            put(AID_LOG, "log");
            put(AID_COMPASS, "compass");
            put(AID_MOUNT, "mount");
            put(AID_WIFI, "wifi");
            put(AID_ADB, "adb");
            put(AID_INSTALL, "install");
            put(AID_MEDIA, "media");
            put(AID_DHCP, "dhcp");
            put(AID_SDCARD_RW, "sdcard_rw");
            put(AID_VPN, "vpn");
            put(AID_KEYSTORE, "keystore");
            put(AID_USB, "usb");
            put(AID_DRM, "drm");
            put(AID_MDNSR, "mdnsr");
            put(AID_GPS, "gps");
            put(AID_MEDIA_RW, "media_rw");
            put(AID_MTP, "mtp");
            put(AID_DRMRPC, "drmrpc");
            put(AID_NFC, "nfc");
            put(AID_SDCARD_R, "sdcard_r");
            put(AID_CLAT, "clat");
            put(AID_LOOP_RADIO, "loop_radio");
            put(AID_MEDIA_DRM, "mediadrm");
            put(AID_PACKAGE_INFO, "package_info");
            put(AID_SDCARD_PICS, "sdcard_pics");
            put(AID_SDCARD_AV, "sdcard_av");
            put(AID_SDCARD_ALL, "sdcard_all");
            put(AID_SHELL, "shell");
            put(AID_CACHE, "cache");
            put(AID_DIAG, "diag");
            put(AID_NET_BT_ADMIN, "net_bt_admin");
            put(AID_NET_BT, "net_bt");
            put(AID_SMARTCARD, "smartcard");
            put(AID_INET, "inet");
            put(AID_NET_RAW, "net_raw");
            put(AID_NET_ADMIN, "net_admin");
            put(AID_NET_BW_STATS, "net_bw_stats");
            put(AID_QCOM_DIAG, "qcom_diag");
            put(AID_NET_BW_ACCT, "net_bw_acct");
            put(AID_NET_BT_STACK, "net_bt_stack");
            put(AID_MISC, "misc");
            put(AID_MOT_ACCY, "mot_accy");
            put(AID_MOT_PWRIC, "mot_pwric");
            put(AID_MOT_USB, "mot_usb");
            put(AID_MOT_DRM, "mot_drm");
            put(AID_MOT_TCMD, "mot_tcmd");
            put(AID_MOT_SEC_RTC, "mot_sec_rtc");
            put(AID_MOT_TOMBSTONE, "mot_tombstone");
            put(AID_MOT_TPAPI, "mot_tpapi");
            put(AID_MOT_SECCLKD, "mot_secclkd");
            put(AID_MOT_WHISPER, "mot_whisper");
            put(AID_MOT_CAIF, "mot_caif");
            put(AID_MOT_DLNA, "mot_dlna");
            put(AID_MOT_ATVC, "mot_atvc");
            put(AID_SPRINT_EXTENSION, "sprint_extension");
            put(AID_MOT_DBVC, "mot_dbvc");
            put(AID_FINGERP, "fingerp");
            put(AID_NOBODY, "nobody");


        }
    };

    /*
    * convert uid to user name
    * */
    static String ConvertUserNameByUid(int uid) {
        String userNameString;
        int appid = uid % AID_USER;
        int userid = uid / AID_USER;

        // Checked first because the isolated range 99000-99999 also lies above
        // AID_SHARED_GID_START and AID_APP.
        if (appid >= AID_ISOLATED_START) {
            userNameString = "u" + Integer.toString(userid) + "_i" + Integer.toString(appid - AID_ISOLATED_START);
        } else if (userid == 0 && appid >= AID_SHARED_GID_START) {
            userNameString = "all_a" + Integer.toString(appid - AID_SHARED_GID_START);
        } else if (appid < AID_APP) {
            // The lookup key is the appid; users other than 0 prefix it, so uid 1001000 is
            // "u10_system".
            userNameString = ANDROIDUIDNAMEMAP_ARRAY.get(appid);
            if (userid != 0 && userNameString != null) {
                userNameString = "u" + Integer.toString(userid) + "_" + userNameString;
            }
        } else {
            userNameString = "u" + Integer.toString(userid) + "_a" + Integer.toString(appid - AID_APP);
        }
        return userNameString;
    }

    //get all uid
    public static LinkedHashSet<Integer> GetAllUid(Context ct) {
        LinkedHashSet<Integer> uidHset = new LinkedHashSet<Integer>();

        /*
        * All uid from apps
        */
        PackageManager pm = ct.getPackageManager();
        List<ApplicationInfo> lstAppInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo item : lstAppInfo) {
            uidHset.add(item.uid);
        }

        /*
        * All uid built in android
        */
        for (int i = 0; i < ANDROIDUIDNAMEMAP_ARRAY.size(); i++) {
            int keyInt = ANDROIDUIDNAMEMAP_ARRAY.keyAt(i);
            uidHset.add(keyInt);
        }

        return uidHset;
    }


    //lists the processes from "ps" that run under the given uid, keyed by pid
    public SparseArray<ProcessCls> GetProcessNameLstByUID(int uid, int compartorMethod) {
        SparseArray<ProcessCls> result = new SparseArray<ProcessCls>();
        // Column names handed to the parser; the lookups below ask for "USER", "PID", "PPID",
        // "NAME" and "State" from this list.
        String[] itemData = {"USER", "PID", "PPID", "VSIZE", "RSS", "WCHAN", "PC", "State", "NAME"};


        try {
            String psResult = UtilWholeConnectionCollection.executeCommand("ps");
            UtilContentParser parser = new UtilContentParser(psResult, itemData);
            int iNum = parser.getItemNum();
            int pidInd = parser.GetItemIndByName("PID");
            int PPIDInd = parser.GetItemIndByName("PPID");
            int nameInd = parser.GetItemIndByName("NAME");
            int stateInd = parser.GetItemIndByName("State");
            int pid;
            int ppid;
            // If the uid has no name this is null, and the first compareToIgnoreCase throws, so
            // the catch returns an empty result.
            String userName = ConvertUserNameByUid(uid);

            //skip header line
            for (int i = 1; i < iNum; i++) {
                String userNameinPS = parser.getItemByName("USER", i);

                if (userNameinPS.compareToIgnoreCase(userName) == 0) {
                    // A non-numeric PID or PPID throws NumberFormatException, which ends the scan
                    // through the catch.
                    pid = Integer.parseInt(parser.getItemByName(pidInd, i));
                    ppid = Integer.parseInt(parser.getItemByName(PPIDInd, i));

                    ProcessCls process = new ProcessCls(pid, uid, ppid, parser.getItemByName(nameInd, i), parser.getItemByName(stateInd, i));
                    result.put(pid, process);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    //returns the CPU usage from "top" keyed by pid, stopping at the first process with 0%
    public SparseArray<String> GetRunningProcessByTop() {
        SparseArray<String> resultArray = null;
        String[] itemData = {"PID", "PR", "CPU"};

        try {
            String psResult = UtilWholeConnectionCollection.executeCommand("top -n 1");
            UtilContentParser parser = new UtilContentParser(psResult, itemData);
            int iNum = parser.getItemNum();
            int pidInd = parser.GetItemIndByName("PID");
            int CPUInd = parser.GetItemIndByName("CPU");
            int pid;
            boolean foundStart = false;
            String pidString, cPUString;

            //skip lines up to the column header
            for (int i = 0; i < iNum; i++) {
                pidString = parser.getItemByName(pidInd, i);

                if (foundStart == false) {
                    if (pidString != null && pidString.compareTo("PID") == 0)
                        foundStart = true;

                } else {
                    if (resultArray == null)
                        resultArray = new SparseArray<String>();

                    // A non-numeric pid throws and ends parsing, keeping the rows already stored.
                    pid = Integer.parseInt(pidString);
                    cPUString = parser.getItemByName(CPUInd, i);

                    // Compared as text, so only a CPU field spelled exactly "0%" (any case) stops
                    // the scan.
                    if (cPUString.compareToIgnoreCase("0%") == 0)
                        break;
                    else
                        resultArray.put(pid, cPUString);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultArray;
    }

    //process obj
    public class ProcessCls {
        int pid;
        int uid;
        int ppid;
        String processName;
        String state;

        public ProcessCls(int pidV, int uidV, int ppidV, String nameV, String stateV) {
            pid = pidV;
            uid = uidV;
            ppid = ppidV;
            processName = nameV;
            state = stateV;
        }

    }

    /**
     * Orders processes by name, case-sensitive; a null processName throws.
     */
    private class ProcessByNameCompator implements Comparator<ProcessCls> {

        @Override
        public int compare(ProcessCls lhs, ProcessCls rhs) {
            return lhs.processName.compareTo(rhs.processName);
        }

    }

    //INCREASE
    private class ProcessByPIDCompator implements Comparator<ProcessCls> {

        @Override
        public int compare(ProcessCls lhs, ProcessCls rhs) {
            // Compares pids directly instead of subtracting them, so the result cannot overflow;
            // the order is ascending.
            return lhs.pid > rhs.pid ? 1 : (lhs.pid == rhs.pid) ? 0 : -1;
        }

    }

    private class ProcessByStateCompartor implements Comparator<ProcessCls> {

        @Override
        public int compare(ProcessCls lhs, ProcessCls rhs) {
            // Plain string order of the state letters; a null state throws.
            return lhs.state.compareTo(rhs.state);
        }

    }


}
