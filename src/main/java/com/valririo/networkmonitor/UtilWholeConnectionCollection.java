/*
 * Builds a snapshot of the device's sockets and network state for a monitor. updateNetStatus reads
 * the socket tables under /proc/net, turns each row's hex addresses and ports into text, and
 * groups the sockets by owning uid into the static mLinkCollection, guarded by Lock. Before that
 * rebuild it calls RecordLinkState, which fills mLinkStateMap from netstat output keyed by address
 * pair and protocol. The getters, sorter and index lookups then read that shared list, so an index
 * is only good until the next rebuild or sort. Other helpers parse netcfg interfaces, describe the
 * active link, fetch the external address and format byte counts.
 */
package com.valririo.networkmonitor;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UtilWholeConnectionCollection {
	private static final boolean DEBUG_LOGGING = false;
	
	/**
	 * One entry per uid, in the order first seen during the last rebuild unless SortLinkConnection
	 * reordered it; guarded by Lock.
	 */
	static ArrayList<UtilPackageLinkCollection> mLinkCollection = new ArrayList<UtilPackageLinkCollection>();
	static ArrayList<UtilIPAddrLinkCollection> mIPLinkCollection = new ArrayList<UtilIPAddrLinkCollection>();
	/**
	 * Key is "local-remote-PROTO" in upper case, built by RecordLinkState; value is {state,
	 * protocol, "unknown address", "unknown address"}.
	 */
	static HashMap<String, String[]> mLinkStateMap = new HashMap<String, String[]>();

	private static String TAG = "WholeConnectionCollection";
	/**
	 * Codes accepted by SortLinkConnection; any other value leaves the list order unchanged.
	 */
	private static final int SORTBYTX = 1;
	private static final int SORTBYRX = 2;
	private static final int SORTBYUID = 3;
	private static final int SORTBYLINK = 4; 
	private static final int SORTBYNAME = 5; 
	private static final String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	public static String KEY_PACKAGE_NAME = "PackageName";
	public static String KEY_PACKAGE_ICON = "PackageIcon";
	public static String KEY_CONN_DESC = "ConnDesc";

    public static final int NOLINK = 0;
    public static final int WIFILINKONLY = 1;
    public static final int MOBILELINKONLY = 2;
    public static final int MOBILEWIFILINK = 3;
    
    public static final String NOLINKSTR = "NOLINK";

    /**
     * Running maximum of a single uid's RX or TX byte count, raised by GetPkgConnList; nothing in
     * this class lowers it.
     */
    private static double mPkgRXTXMaxBytes = 0;
    
    /**
     * 0 by default; DetectIPQueryMethod sets it to 1 when the curl probe fails and back to 0
     * otherwise.
     */
    public static int ipQueryMethod = 0; 
    
	private static Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);  
	private static Matcher matcher;  
	
	/**
	 * Reset by updateNetStatus, incremented by AddLinkConnection and shown by GetConnDesc.
	 */
	private static int mTotalPackageNum = 0, mTotalLinkNum = 0;
	private static ArrayList<UtilInterface> mIntMapArrayList = new ArrayList<UtilInterface>();
	/**
	 * Column names handed to UtilContentParser; CreateIntMap reads them by index 0 to 4 in this
	 * order.
	 */
	static String[] netcfgItem = {"Name", "status", "IP", "flags", "HWaddr"};	

	public static int IFF_UP = 1;
	public static int IFF_DOWN = 0;
	public static final String KEY_IP_SEPA = "-";
	/**
	 * Guards mLinkCollection so that a rebuild, a sort and the readers never interleave.
	 */
	private static Object Lock = new Object();

	/**
	 * Holds one process's links in a list that is created on the first insert, so GetLinkNum
	 * reports 0 until then.
	 */
	public class LinkCollection
	{
		public ArrayList<UtilSingleLink> m_processLinkColleciton;
		public int GetLinkNum()
		{
			return m_processLinkColleciton == null ? 0 : m_processLinkColleciton.size();
		}
		public void InsertUtilSingleLink(UtilSingleLink pLink)
		{
			if(m_processLinkColleciton == null)
				m_processLinkColleciton = new ArrayList< UtilSingleLink>();
			
			m_processLinkColleciton.add(pLink);
		}
		
	}
    public static boolean isValidIP(String ip) {   
         matcher = pattern.matcher(ip);   
         return matcher.matches();   
     }
 
    static ArrayList<UtilInterface> GetInterfaceList()
	{
		return mIntMapArrayList;	
	}
   	
	static void CreateIntMap() 
	{
		try {
			mIntMapArrayList.clear();			
			String data = executeCommand("netcfg");
			UtilContentParser parser = new UtilContentParser(data, netcfgItem);
			int iLen = parser.getItemNum(); 
			for(int i = 0; i < iLen; i++)
			{
				UtilInterface item = new UtilInterface();
				item.name = parser.getItemByName(netcfgItem[0], i);
				if(parser.getItemByName(netcfgItem[1], i).equalsIgnoreCase("up"))
					item.status = IFF_UP;
				else
					item.status = IFF_DOWN;
				
				if(item.status == IFF_UP)
				{
					String ipInfoString = parser.getItemByName(netcfgItem[2], i);					
					if(ipInfoString != null)
					{
						 String[] items = ipInfoString.split("/");
						 if(items.length > 1 && isValidIP(items[0]))
						 {
							 item.IPAddr = items[0];
							 item.mask = Integer.parseInt(items[1]);
							 item.flags = Integer.parseInt(parser.getItemByName(netcfgItem[3], i).substring(2), 16);
							 item.HWAddr = parser.getItemByName(netcfgItem[4], i);
							 mIntMapArrayList.add(item);
						 }
					}					
				}
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * The probe runs on a background AsyncTask, so ipQueryMethod changes some time after this
	 * returns. executeCommand swallows its own failures and returns an empty string, which
	 * CheckCurlResult rejects, so a missing curl binary also leads to 1.
	 */
	public static void DetectIPQueryMethod()
	{
		AsyncTask<Void, Void, Void> ipqueryMethod = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String curlCommand = "curl ipinfo.io";
					String data = executeCommand(curlCommand);
					if(CheckCurlResult(data) == false)
						ipQueryMethod = 1;
					else
						ipQueryMethod = 0;					
				} catch (Exception e) {
					ipQueryMethod = 0;
					Log.e(TAG, e.toString());
				}
				return null;
			}
		};
		
		ipqueryMethod.execute();
	}
	
	public static boolean CheckCurlResult(String data)
	{
		if(data == null || data.length() == 0 ||
			data.contains("Couldn't resolve host"))
			return false;
		return true;
	}
	
	public static String GetAndroidProcessNameByUID(int nUid)
	{
		return UtilPIDCollection.ANDROIDUIDNAMEMAP_ARRAY.get(nUid);
	}	
	
	/**
	 * Tries WLAN first, then mobile, then Ethernet, and returns the first connected one. If WLAN
	 * is connected but the WifiManager or its connection info is null, it falls through to mobile.
	 */
	public static String GetNetworkDescription(Context c)
	{
		String linkDesc = "No Link Available";
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni;
		
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null && ni.isConnected()) {
			WifiManager wifMangeManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			if((wifMangeManager != null))
			{
				//	For WiFi, we want to display the SSID if possible 
				WifiInfo info = wifMangeManager.getConnectionInfo();
				if (info != null) 
				{
					String ssidString = info.getSSID();
					// getSSID can wrap the name in double quotes; "\"HomeNet\"" becomes "HomeNet",
					// so the result is "WLAN HomeNet".
					if((ssidString != null) && (ssidString.length() > 1) && (ssidString.charAt(0) == '"') && (ssidString.charAt(ssidString.length() - 1)== '"'))
						ssidString = ssidString.substring(1, ssidString.length() - 1);

					linkDesc = "WLAN ";
					if((ssidString != null) && ssidString.length() != 0)
						linkDesc += ssidString;
					return linkDesc;
				}
			}
		}			

		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && ni.isConnected()) 
		{
			TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			String networkType = getNetworkTypeName(tm.getNetworkType());
			// The text starts with a space: " Carrier LTE" with an operator name, or " LTE"
			// without one.
			linkDesc = "";
			String networkOperator = tm.getNetworkOperatorName();
			if((networkOperator != null) && networkOperator.length() != 0)
				linkDesc += " " + networkOperator;

			linkDesc += " ";
			linkDesc += networkType;
		}
		else
		{
			ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if(ni != null && ni.isConnected())
			{
				linkDesc = "Ethernet Link";
			}
		}

		return linkDesc;
	}
	
	
	/**
	 * Any type not listed here, including newer radio types, comes back as "UNKNOWN".
	 */
	public static String getNetworkTypeName(int type) 
    {
        String name = "UNKNOWN";
        switch(type) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            name = "CDMA - 1xRTT";
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            name = "CDMA";
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            name = "EDGE";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            name = "CDMA - EvDo rev. 0";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            name = "CDMA - EvDo rev. A";
            break;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            name = "CDMA - EvDo rev. B";
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            name = "GPRS";
            break;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            name = "HSDPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            name = "HSPA";
            break;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            name = "HSUPA";
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            name = "UMTS";
            break;
        case TelephonyManager.NETWORK_TYPE_GSM:
            name = "GSM";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            name = "CDMA - eHRPD";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            name = "HSPA+";
            break;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            name = "iDEN";
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            name = "LTE";
            break;
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        	name = "TD_SCDMA";
        	break;
        }
        return name;
    }

    public static double GetMaxRXTXPkgBytes()
    {
    	return mPkgRXTXMaxBytes;
    }
    
	private long mTotalRXBytes = 0, mTotalTXBytes = 0;
	Context mC;

	PackageInfoCollection mPI = null;
	
	public int GetPkgNum()
	{
		synchronized(Lock)
		{
			return mLinkCollection.size();
		}
	}

	/**
	 * Queries the device-wide counter on every call and caches the latest value in the instance
	 * field.
	 */
	public long GetTotalRxBytes(){
		this.mTotalRXBytes = android.net.TrafficStats.getTotalRxBytes(); 
        return this.mTotalRXBytes;
	}

	public long GetTotalTxBytes(){
		this.mTotalTXBytes = android.net.TrafficStats.getTotalTxBytes(); 
        return this.mTotalTXBytes;
	}
	
	/**
	 * The RX, TX and link-count orders are descending, while uid and name are ascending. The byte
	 * orders use mRxBytes and mTxBytes as GetPkgConnList last wrote them onto each entry's package
	 * info.
	 */
	public static void SortLinkConnection(int sortMethod)
	{
		synchronized(Lock)
		{
			switch(sortMethod)
			{
			case SORTBYTX:
				Collections.sort(mLinkCollection, new PackageByTXBytesComparator());
				break;
			case SORTBYRX:
				Collections.sort(mLinkCollection, new PackageByRXBytesComparator());
				break;
			case SORTBYUID: 
				Collections.sort(mLinkCollection, new PackageByUIDComparator());
				break;

			case SORTBYLINK:
				Collections.sort(mLinkCollection, new PackageByLinkNumBytesComparator());
				break;
				
			case SORTBYNAME:
				Collections.sort(mLinkCollection, new PackageByNameComparator());
				break;
			}
		}
	}
	
	/**
	 * Must be called while holding Lock, as updateNetStatus does. It does a linear search by uid
	 * per link, and a new entry is given its uid before the lookup so that later links from the
	 * same uid find it. If GetAppThumbInfo returns null, the entry keeps its default package info
	 * with only the uid set.
	 */
	private static void AddLinkConnection(Context context, UtilSingleLink ppLink) {
		boolean bLinkFound = false;
		UtilPackageLinkCollection pItem;
		mTotalLinkNum++;
		
		for (int i = 0; i < mLinkCollection.size(); i++) {
			pItem = mLinkCollection.get(i);
			if (pItem.mPkgInfo.mUid == ppLink.uid) {
				pItem.InsertUtilSingleLink(ppLink);
				bLinkFound = true;
				break;
			}
		}

		if (!bLinkFound) {
			pItem = new UtilPackageLinkCollection();
			mTotalPackageNum++;
			mLinkCollection.add(pItem);
			pItem.mPkgInfo.mUid = ppLink.uid;
			PackageConn pkgInfo = PackageInfoCollection.GetAppThumbInfo(context, pItem.mPkgInfo.mUid);
			if (pkgInfo != null) {
				pItem.mPkgInfo = pkgInfo;
			}
			
			pItem.InsertUtilSingleLink(ppLink);
		}
	}

	/**
	 * Pads each group to four hex digits and fills the "::" gap with "0000" groups. The last
	 * colon-separated item is left unpadded and is not counted among the eight groups, because it
	 * holds the port. For example, "2001:db8::1:443" gives begin "2001:0db8:" (2 groups), end
	 * "0001:443" (1 group), and 5 filler groups, for
	 * "2001:0db8:0000:0000:0000:0000:0000:0001:443".
	 */
	public static String convLiteralIPV6(String literal_IPV6_Addr){
		String result = "";
		String beginString = "";
		String endString = "";
		int start_colon_num = 0,end_colon_num = 0;
		if(literal_IPV6_Addr.contains("::"))
		{
			String[] beginIPV6 = literal_IPV6_Addr.split("::");
			String[] strItems = beginIPV6[0].split(":");
			for(int i = 0; i < strItems.length; i++)
			{
				int group_width = strItems[i].length();
				for(int j = 4; j > group_width; j--)
				{
					beginString += "0";
				}
				beginString += strItems[i];
				beginString += ":";
				start_colon_num++;
			}
			
			if(beginIPV6.length == 2)
			{
				strItems = beginIPV6[1].split(":");
				for(int i = 0; i < strItems.length - 1; i++)
				{
					int group_width = strItems[i].length();
					for(int j = 4; j > group_width; j--)
					{
						endString += "0";
					}
					endString += strItems[i];
					end_colon_num++;
					endString += ":";
				}
				
				endString += strItems[strItems.length-1];
			}
			
			int midNum = 8 - start_colon_num - end_colon_num;
			
			result += beginString;
			for(int k = 0; k < midNum; k++){
				result += "0000:";
			}
			
			result += endString;
			return result;
		}else{
			// Without "::" every item but the last is padded to four digits; the last one, the
			// port, stays as written.
			String[] strItems = literal_IPV6_Addr.split(":");
			for(int i = 0; i < strItems.length - 1; i++){
				String s = "";
				for(int j = 4; j > strItems[i].length(); j--)
				{
					s += "0";
				}
				s += strItems[i];
				result += s+":";
			}
			result += strItems[strItems.length-1];
			return result;
		}
	}
	
	/**
	 * The loop starts at parsed item 1 and skips item 0. A later row with the same key overwrites
	 * an earlier one.
	 */
	public static void RecordLinkState()
	{
		String[] itemNetstat = {"Proto", "Recv-Q", " Send-Q", "Local Address", "Foreign Address", "State"};	
		
		try {
			String data = executeCommand("netstat");
			String ipv6Head = "::ffff:";
			int prefixLen = ipv6Head.length();
			UtilContentParser parser = new UtilContentParser(data, itemNetstat);
			int iNum = parser.getItemNum();
			for(int i = 1; i < iNum; i++)
			{
				String localIP = parser.getItemByName(itemNetstat[3], i);
				String remoteIP = parser.getItemByName(itemNetstat[4], i);
				String[] value = new String[4];
				value[0] = parser.getItemByName(itemNetstat[5],i);//State
				value[1] = parser.getItemByName(itemNetstat[0],i);//Proto
				value[2] = "unknown address";
				value[3] = "unknown address";
				String key = "";
				String protocol = value[1];
				if(value[1].equalsIgnoreCase("tcp6"))
				{
					if(remoteIP.indexOf(ipv6Head) == 0)
						remoteIP = remoteIP.substring(prefixLen, remoteIP.length());
					else
						remoteIP = convLiteralIPV6(remoteIP);
					if(localIP.indexOf(ipv6Head) == 0)
						localIP = localIP.substring(prefixLen, localIP.length());
					else
						localIP = convLiteralIPV6(localIP);
				}else{
					// A wildcard remote port is written as 0 so the key matches the ":0" form.
					if(remoteIP.equals("0.0.0.0:*"))
						remoteIP = "0.0.0.0:0";
				}
				
				key = localIP + KEY_IP_SEPA + remoteIP + KEY_IP_SEPA + protocol;
				key = key.toUpperCase(Locale.US);
				mLinkStateMap.put(key, value);				
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Exception in exec NetStat" + e);
		}
	}
	
	/**
	 * Returns the response body unparsed, or null if there is no entity or the request fails. The
	 * request blocks, and on the Android main thread the platform throws, which the catch turns
	 * into null.
	 */
	public String getExternalIPBackupMethod() 
	{
		 String currentIP = null;

		 try {   
	            HttpClient httpclient = new DefaultHttpClient();   
	            HttpGet httpget = new HttpGet("http://api.externalip.net/ip");   
	            HttpResponse response = httpclient.execute(httpget);   
	            HttpEntity entity = response.getEntity();   
	              
	            if (entity != null) {    
	                 currentIP = EntityUtils.toString(entity, "UTF-8");             
	            }   
	        } catch (Exception e) {   
	           Log.e(TAG, "Exception in getCurrentIPBackupMethod: " + e);
	        }   
	        return currentIP;   
	}
	
	/**
	 * Expects a JSON body with an "ip" field. A missing field, bad JSON or a network error all
	 * give null.
	 */
	public String getExternalIP() {

		String result = null;
		String url2 = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url2);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String jsonResult = EntityUtils.toString(entity);

				JSONObject json = new JSONObject(jsonResult);
				result = json.getString("ip");
			}
		} catch (Exception e) {
			Log.e("TAG", "There is exception");
		}
		return result;
	}

	/**
	 * Reads all of the process's stdout, then waits for it to exit; reading first keeps a long
	 * output from filling the pipe and blocking it. Failures are caught here, so callers get an
	 * empty or partial string instead of an exception.
	 */
	public static String executeCommand(String command) throws Exception {
		Process proc = null;
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder(); 
		try {
			proc = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (proc != null)
				proc.destroy();
		}

		return sb.toString();
	}
	
	/**
	 * Rebuilds the package/link snapshot from the six /proc/net tables while holding Lock, so
	 * readers never see a half-cleared list.
	 */
	public static void updateNetStatus(Context context){
		String[]  itemNamev6 = {"sl", "localIP", "remoteIP", "st",  "tx_queue : rx_queue", "tr tm->when", "retrnsmt", "uid", "timeout"};
		String[]  itemNamev4 = {"sl", "localIP", "remoteIP", "st",  "tx_queue : rx_queue", "tr tm->when", "retrnsmt", "uid", "timeout"};
		String[] itemNameUDP = {"sl", "localIP", "remoteIP", "st",  "tx_queue : rx_queue", "tr tm->when", "retrnsmt", "uid", "timeout"};
		String[] itemNameUDP6 = {"sl", "localIP", "remoteIP", "st",  "tx_queue : rx_queue", "tr tm->when", "retrnsmt", "uid", "timeout"};
		
		if(mLinkCollection == null){
			Log.e(TAG, "Error in malloc memory!");
		}else{
			// RecordLinkState runs inside the lock, before the list is cleared, so the state map
			// is refreshed together with the new list.
			synchronized(Lock) {
				RecordLinkState();
	            //	Remove all the elements
	            mLinkCollection.clear();
	            
	    		mTotalLinkNum = 0; mTotalPackageNum = 0;
				// One try covers all six tables, so an exception in one table skips the tables
				// after it and leaves a partial list.
				try {
					String data = getStringFromFile("/proc/net/tcp6");
					UtilContentParser parser = new UtilContentParser(data, itemNamev6);
					int iNum = parser.getItemNum();
					// The loop starts at parsed item 1 and skips item 0, as every table loop below
					// does.
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String remoteIPSource = parser.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv6Format(remoteIPSource);
						String localIPSource = parser.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv6Format(localIPSource);
						
						// A local address longer than 20 characters can only be the 39-character
						// IPv6 form, because dotted IPv4 is at most 15; so is the all-zero "0".
						if ((item.localIP.length() > 20 || item.localIP.equals("0")) && (item.remoteIP.equals("0"))) {
							item.remoteIP = "0000:0000:0000:0000:0000:0000:0000:0000";
						} else if (item.remoteIP.equals("0")) {
							item.remoteIP = "0.0.0.0";
						}
						
						item.uid = Integer.parseInt(parser.getItemByName("uid", i), 10);
						item.localPort = getPortFromIPV6Format(localIPSource);
						item.remotePort = getPortFromIPV6Format(remoteIPSource);	
						// IPv4-mapped rows convert to dotted form of at most 15 characters, so
						// they are typed TCP. Only full 39-character IPv6 addresses count as TCP6,
						// and an all-zero local "0" is typed TCP.
						if(item.localIP.length() > 20)
						{
							item.linkType = UtilSingleLink.LINK_TCP6;
						}else{
							item.linkType = UtilSingleLink.LINK_TCP;
						}
						AddLinkConnection(context, item);
					}
	
					data = getStringFromFile("/proc/net/tcp");
					UtilContentParser parser1 = new UtilContentParser(data, itemNamev4);
					iNum = parser1.getItemNum();
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String localIPSource = parser1.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv4Format(localIPSource);
						String remoteIPSource = parser1.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv4Format(remoteIPSource);
						item.localPort = getPortFromIPV4Format(localIPSource);
						item.remotePort = getPortFromIPV4Format(remoteIPSource);
						item.uid = Integer.parseInt(parser1.getItemByName("uid", i), 10);
						item.linkType = UtilSingleLink.LINK_TCP;			
						AddLinkConnection(context, item);
					}
					
					data = getStringFromFile("/proc/net/udp");
					parser1 = new UtilContentParser(data, itemNameUDP);
					iNum = parser1.getItemNum();
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String localIPSource = parser1.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv4Format(localIPSource);
						String remoteIPSource = parser1.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv4Format(remoteIPSource);
						item.localPort = getPortFromIPV4Format(localIPSource);
						item.remotePort = getPortFromIPV4Format(remoteIPSource);
						item.uid = Integer.parseInt(parser1.getItemByName("uid", i), 10);
						item.linkType = UtilSingleLink.LINK_UDP;			
						AddLinkConnection(context, item);
					}
					data = getStringFromFile("/proc/net/udp6");
					parser1 = new UtilContentParser(data, itemNameUDP6);
					iNum = parser1.getItemNum();
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String localIPSource = parser1.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv6Format(localIPSource);
						String remoteIPSource = parser1.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv6Format(remoteIPSource);
						// As for tcp6: the all-zero "0" becomes the zero address of the local one's family.
						if (item.remoteIP.equals("0"))
							item.remoteIP = (item.localIP.length() > 20 || item.localIP.equals("0")) ? "0000:0000:0000:0000:0000:0000:0000:0000" : "0.0.0.0";
						item.uid = Integer.parseInt(parser1.getItemByName("uid", i), 10);
						item.localPort = getPortFromIPV6Format(localIPSource);
						item.remotePort = getPortFromIPV6Format(remoteIPSource);
						item.linkType = UtilSingleLink.LINK_UDP6;			
						AddLinkConnection(context, item);
					}
					data = getStringFromFile("/proc/net/raw");
					// The raw tables reuse the udp6 column names, since the columns used here have
					// the same names.
					parser1 = new UtilContentParser(data, itemNameUDP6);
					iNum = parser1.getItemNum();
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String localIPSource = parser1.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv4Format(localIPSource);
						String remoteIPSource = parser1.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv4Format(remoteIPSource);
						item.localPort = getPortFromIPV4Format(localIPSource);
						item.remotePort = getPortFromIPV4Format(remoteIPSource);
						item.uid = Integer.parseInt(parser1.getItemByName("uid", i), 10);
						item.linkType = UtilSingleLink.LINK_RAW;			
						AddLinkConnection(context, item);
					}
					data = getStringFromFile("/proc/net/raw6");
					parser1 = new UtilContentParser(data, itemNameUDP6);
					iNum = parser1.getItemNum();
					for(int i = 1; i < iNum; i++){
						UtilSingleLink item = new UtilSingleLink();
						String localIPSource = parser1.getItemByName("localIP", i);
						item.localIP = convertIPFromIPv6Format(localIPSource);
						String remoteIPSource = parser1.getItemByName("remoteIP", i);
						item.remoteIP = convertIPFromIPv6Format(remoteIPSource);
						// As for tcp6: the all-zero "0" becomes the zero address of the local one's family.
						if (item.remoteIP.equals("0"))
							item.remoteIP = (item.localIP.length() > 20 || item.localIP.equals("0")) ? "0000:0000:0000:0000:0000:0000:0000:0000" : "0.0.0.0";
						item.uid = Integer.parseInt(parser1.getItemByName("uid", i), 10);
						item.localPort = getPortFromIPV6Format(localIPSource);
						item.remotePort = getPortFromIPV6Format(remoteIPSource);
						item.linkType = UtilSingleLink.LINK_RAW6;			
						AddLinkConnection(context, item);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Exception caught " + e);
				}
			}	
		}
	}

	/**
	 * The lowest byte becomes the first octet, so 0x0100A8C0 gives bytes C0, A8, 00, 01, which is
	 * 192.168.0.1. getByAddress only rejects a wrong length, so the catch cannot be reached with
	 * four bytes.
	 */
	public static InetAddress intToInetAddress(int hostAddress) {
		byte[] addressBytes = { (byte)(0xff & hostAddress),
		 (byte)(0xff & (hostAddress >> 8)),
		 (byte)(0xff & (hostAddress >> 16)),
		 (byte)(0xff & (hostAddress >> 24)) };
		
		try {
			return InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
			throw new AssertionError();
		}
	}
	
	public static String convertIPFromIPv6Format(String ipv6) throws Exception {
		String result = "";
		if (ipv6.indexOf("0000000000000000FFFF0000") == 0) {
			String ipv4 = ipv6.substring("0000000000000000FFFF0000".length(), "0000000000000000FFFF0000".length() + 8);
			for(int i = 0; i < 4; i++){
				String s = "";
				if (i != 3) {
					s = ".";
				}
				s += Integer.parseInt(ipv4.substring(i * 2, i * 2+2), 16);
				result = s + result;
			}
			return result;
		} else if (ipv6.indexOf("00000000000000000000000000000000") == 0) {
			result = "0";
			return result;
		}

		// Each 8-digit word has its byte pairs reversed, and a colon follows every second pair
		// except the last. The word "B80D0120" becomes "2001:0DB8", so the full result has eight
		// four-digit groups and 39 characters. A first field other than 32 digits throws.
		String[] strItems = ipv6.split(":");
		for(int i = 0; i < 4; i++){
			String s = "";
			if (strItems[0].length() != 32) {
				throw new Exception("No illeagl ipv6 address");
			}
			String strFirstSeparte = strItems[0].substring(i * 8, (i + 1) * 8);
			for(int j = 0; j < 4; j++){
				String strSecondSeparte = strFirstSeparte.substring(8 - (j + 1) * 2, 8 - j * 2);
				s += strSecondSeparte;
				if((j % 2 == 1) && !(i == 3 && j == 3))
					s += ":";
			}
			result += s;
		}

		return result;
	}
	
	public static String convertIPFromIPv4Format(String ipv4) {
		String result = "";
		String[] strItems = ipv4.split(":");
		for(int i = 0; i < 4; i++){
			String s = "";
			String strFirstSeparte = strItems[0].substring(i * 2, (i * 2 + 2));
			s += Integer.parseInt(strFirstSeparte,16);
			result = s + result;
			if((i != 3))
				result = "." + result;
		}

		return result;
	}
	
	/**
	 * The port after the colon is hex, so "…:01BB" gives "443". The IPv4 variant below parses
	 * ports the same way.
	 */
	public static String getPortFromIPV6Format(String ipv6) {
		String[] strItems = ipv6.split(":");
		String result = "";
		result += Integer.parseInt(strItems[1], 16);

		return result;
	}
	
	public static String getPortFromIPV4Format(String ipv4) {
		String[] strItems = ipv4.split(":");
		String result = "";
		result += Integer.parseInt(strItems[1], 16);

		return result;
	}
	
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}
	
	/**
	 * Every line gets a trailing "\n", including the last, and the reader is closed, which also
	 * closes the stream passed in.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	
	/**
	 * Shows the package and link counts from the last updateNetStatus.
	 */
	public static String GetConnDesc(Context c)
	{
		String connDesc = String.format(c.getResources().getString(R.string.connectiondescription), mTotalPackageNum, mTotalLinkNum);
		return connDesc;
	}
	
	/**
	 * Uses 1024-based units and the pattern "######0" plus pointNum decimal zeros. For example,
	 * 1536 with pointNum 2 is 1.5 KB, shown as "1.50 KB". Values under 1024, including negative
	 * ones, are shown as the plain count with " B". A pointNum of 0 or less gives whole numbers.
	 */
	public static String ConvertBytesToString(long bytesNum, int pointNum)
	{
		String resultString = "";
		String DFFormat = "######0";

		float num = bytesNum;
		float KNum = 1024f, MNum = 1024.0f*1024f, GNum = 1024.0f*1024.0f*1024.0f;
		
		String temp = ".";
		for(int i=0;i < pointNum; i++)
			temp += "0";
		if(pointNum > 0)
			DFFormat += temp;
		float data;
		
		DecimalFormat df = new DecimalFormat(DFFormat);
		if (num < KNum) {
			resultString = Long.toString(bytesNum);
			resultString += " B";
		} else if (num < MNum) {
			data = num / KNum;
			resultString = df.format(data);
			resultString += " KB";
		} else if (num < GNum) {
			data = num / MNum;
			resultString = df.format(data);
			resultString += " MB";
		} else {
			data = num / GNum;
			resultString = df.format(data);
			resultString += " GB";
		}
		
		return resultString;
	}
	
	/**
	 * Returns null rather than an empty list when there are no packages. The list holds the same
	 * PackageConn objects as mLinkCollection, so the description and byte fields set here also
	 * change those entries and feed the byte sorts. The uid counters are read from TrafficStats on
	 * each call.
	 */
	public static ArrayList<PackageConn> GetPkgConnList(Context c)
	{
		ArrayList<PackageConn> connCollection = null;
		
		synchronized(Lock)
		{
			int iPackageNum =  mLinkCollection.size();
			PackageConn pkgLink;
			UtilPackageLinkCollection pLC;
			for (int i = 0; i < iPackageNum; i ++) 
			{
				pLC = mLinkCollection.get(i);
				if (connCollection == null) {
					connCollection = new ArrayList<PackageConn>();
				}
				int iLinkNum = pLC.GetLinkNum();

				double rxBytes = TrafficStats.getUidRxBytes(pLC.mPkgInfo.mUid);
				double txBytes = TrafficStats.getUidTxBytes(pLC.mPkgInfo.mUid);
				double tempMaxbytes;
				if(rxBytes > txBytes)
					tempMaxbytes = rxBytes;
				else
					tempMaxbytes = txBytes;
				if(tempMaxbytes > mPkgRXTXMaxBytes)
					mPkgRXTXMaxBytes = tempMaxbytes;

				String description;
				// Exactly one link picks the singular resource string; every other count, zero
				// included, picks the plural one.
				if (iLinkNum == 1) {
					description = "Uid: " + pLC.mPkgInfo.mUid + " " + String.format(c.getResources().getString(R.string.singleconnectionlinknumberfrontparttitle), iLinkNum);
				} else {
					description = "Uid: " + pLC.mPkgInfo.mUid + " " +String.format(c.getResources().getString(R.string.multipleconnectionlinknumberfrontparttitle), iLinkNum);
				}

				pkgLink = pLC.mPkgInfo;
				pkgLink.SetPkgDesciption(description);
				pkgLink.mTxBytes = txBytes;
				pkgLink.mRxBytes = rxBytes;
				connCollection.add(pkgLink);
			}
		}

		return connCollection;
	}
	
	/**
	 * Returns null when index is at or past the end. Its "UID :" description overwrites the one
	 * GetPkgConnList stored on the same object.
	 */
	public static PackageConn GetPkgInfo(int index)
	{
		PackageConn pkgInfo = null;
		synchronized(Lock)
		{
			UtilPackageLinkCollection pLC;
			if(index < mLinkCollection.size())
			{
				pLC = mLinkCollection.get(index);
				if (pLC != null) {
					String description = "UID :" + pLC.mPkgInfo.mUid;
					pkgInfo = pLC.mPkgInfo;
					pkgInfo.SetPkgDesciption(description);
				}
			}
		}

		return pkgInfo;
	}
	
	/**
	 * Returns -1 when no entry has this uid. The index is only valid until the next rebuild or
	 * sort.
	 */
	public static int GetPkgIndByUid(int uid)
	{

		synchronized(Lock)
		{
			for (int i = 0; i < mLinkCollection.size(); i ++) {
				UtilPackageLinkCollection pLC = mLinkCollection.get(i);
				if (pLC.mPkgInfo.mUid == uid) {
					return i;
				}
			}
		}

		return -1;
	}
	
	/**
	 * Returns the entry's own link list, not a copy, or null when index is at or past the end.
	 */
	public static ArrayList<UtilSingleLink> GetPkgLinkLst(int index)
	{
		ArrayList<UtilSingleLink> list = null;
		synchronized(Lock)
		{
			UtilPackageLinkCollection pkgLC;
			if(index < mLinkCollection.size())
			{
				pkgLC = mLinkCollection.get(index);
				if (pkgLC != null) {
					list = pkgLC.m_processLinkColleciton;			
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Large and extra-large screen layouts count as tablets, since the masked size value is
	 * compared with SCREENLAYOUT_SIZE_LARGE.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private static class PackageByUIDComparator implements Comparator<UtilPackageLinkCollection> {
        @Override
        public int compare(UtilPackageLinkCollection object1, UtilPackageLinkCollection object2) {
        	int iResult;
        	
            if (object1.mPkgInfo.mUid > object2.mPkgInfo.mUid) {
                iResult = 1;
            }else if(object1.mPkgInfo.mUid < object2.mPkgInfo.mUid) {
                iResult = -1;
            }else{
            	iResult = 0;
            }
            
            return iResult;
        }
    }
	
	
	/**
	 * Larger RX counts sort first, using the values GetPkgConnList last stored.
	 */
	private static class PackageByRXBytesComparator implements Comparator<UtilPackageLinkCollection> {
        @Override
        public int compare(UtilPackageLinkCollection object1, UtilPackageLinkCollection object2) {

        	int iResult;
            if (object1.mPkgInfo.mRxBytes < object2.mPkgInfo.mRxBytes) {
                iResult = 1;
            }
            else if(object1.mPkgInfo.mRxBytes > object2.mPkgInfo.mRxBytes) {
                iResult = -1;
            }
            else{
            	iResult = 0;
            }
            
            return iResult;
        }
    }
	
	private static class PackageByTXBytesComparator implements Comparator<UtilPackageLinkCollection> {
        @Override
        public int compare(UtilPackageLinkCollection object1, UtilPackageLinkCollection object2) {

        	int iResult;
            if (object1.mPkgInfo.mTxBytes < object2.mPkgInfo.mTxBytes) {
                iResult = 1;
            }
            else if(object1.mPkgInfo.mTxBytes > object2.mPkgInfo.mTxBytes) {
                iResult = -1;
            }else{
            	iResult = 0;
            }

            return iResult;
        }
    }

	/**
	 * Uses String.compareTo, so the order is case-sensitive: upper-case names sort before
	 * lower-case ones.
	 */
	private static class PackageByNameComparator implements Comparator<UtilPackageLinkCollection> {
        @Override
        public int compare(UtilPackageLinkCollection object1, UtilPackageLinkCollection object2) {
            return object1.mPkgInfo.mPackageName.compareTo(object2.mPkgInfo.mPackageName);
        }
    }
	
	/**
	 * Packages with more links sort first, and equal counts keep their order because
	 * Collections.sort is stable.
	 */
	private static class PackageByLinkNumBytesComparator implements Comparator<UtilPackageLinkCollection> {
        @Override
        public int compare(UtilPackageLinkCollection object1, UtilPackageLinkCollection object2) {
            int iResult; 
        	int o1Byte = object1.GetLinkNum();
            int o2Byte = object2.GetLinkNum();

            if (o1Byte < o2Byte) {
                iResult = 1;
            }
            else if(o1Byte > o2Byte) {
                iResult = -1;
            }
            else{
            	iResult = 0;
            }
            
            return iResult;
        }
    }
	
}
