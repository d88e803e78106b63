/*
 * Reads the kernel socket tables under /proc/net (tcp6, tcp, udp6, udp, raw, raw6), parses each
 * row with UtilContentParser and turns it into a UtilSingleLink grouped by uid in mLinkCollection.
 * When ParseIP is set, the hex "address:port" fields are converted to dotted IPv4 or
 * colon-separated IPv6 text with decimal ports. RecNLPlusLastRoundTXRX also takes the uid set from
 * an earlier round and adds NOLINK placeholder links for uids that no longer own a socket. No
 * method here clears mLinkCollection, so repeated calls keep adding to the same groups.
 */
package com.valririo.networkmonitor;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilNetTool 
{
	private static final boolean DEBUG_LOGGING = false;
	private static String TAG = "Dorvik";
	/**
	 * One UtilLinkCollection per distinct uid, in first-seen order, looked up by linear search in
	 * AddLinkConnection.
	 */
	private ArrayList<UtilLinkCollection> mLinkCollection = new ArrayList<UtilLinkCollection>();
	/**
	 * Column names handed to UtilContentParser; the record loops look up only "localIP",
	 * "remoteIP" and "uid" by name, so those entries must keep these spellings.
	 */
	String[] itemNamev6={
		"sl","localIP","remoteIP","st","tx_queue : rx_queue",
		"tr tm->when","retrnsmt","uid","timeout"	
	};
	String[] itemNamev4={
		"sl","localIP","remoteIP","st","tx_queue : rx_queue",
		"tr tm->when","retrnsmt","uid","timeout"	
	};
	String[] itemNameUDP={
		"sl","localIP","remoteIP","st","tx_queue : rx_queue",
		"tr tm->when","retrnsmt","uid","timeout"
	};
	String[] itemNameUDP6={
		"sl","localIP","remoteIP","st","tx_queue : rx_queue",
		"tr tm->when","retrnsmt","uid","timeout"
	};
	public static final String NOLINK = "NOLINK";
	/**
	 * When false, rows keep only the raw address fields, uid and linkType; remoteIP, ports and
	 * localIP are left unset.
	 */
	public boolean ParseIP = false;
	Context mc;
	// proto is a link type of UtilSingleLink
	class NetCommand
	{
		/**
		 * Holds a file path that the record loops read with getStringFromFile, not a command
		 * passed to executeCommand.
		 */
		String command;
		String[] itemName;
		int proto;
		public NetCommand(String c, String[] in, int p)
		{
			command = c;
			itemName = in;
			proto = p;
		}
	}
	/**
	 * The callers test the IPv6 link types to pick the IPv6 converter.
	 */
	NetCommand[] netCommand = new NetCommand[]{
		new NetCommand("/proc/net/tcp6",itemNamev6,UtilSingleLink.LINK_TCP6),
		new NetCommand("/proc/net/tcp",itemNamev4,UtilSingleLink.LINK_TCP),
		new NetCommand("/proc/net/udp6",itemNameUDP6,UtilSingleLink.LINK_UDP6),
		new NetCommand("/proc/net/udp",itemNameUDP,UtilSingleLink.LINK_UDP),
		new NetCommand("/proc/net/raw",itemNameUDP,UtilSingleLink.LINK_RAW),
		new NetCommand("/proc/net/raw6",itemNameUDP6,UtilSingleLink.LINK_RAW6)
	};
	// The hex address in /proc/net is little-endian, so the bytes are read in reverse order.
	public static String convertIPFromIPv4Format(String ipv4)
	{
		String result="";
		// item[0] is the 8-digit hex address and item[1] the hex port; fewer than 8 digits throws
		// StringIndexOutOfBoundsException.
		String[] item = ipv4.split(":");
		for(int i=0;i<4;i++)
		{
			result = Integer.parseInt(item[0].substring(i*2, i*2+2), 16)+result;
			if(i!=3)
			{
				result = "."+result;
			}
		}
		return result;
	}
	public static String convertIPFromIPv6Format(String ipv6) throws Exception
	{
		String result="";
		// IPv4-mapped IPv6 address: the last 8 hex digits hold the IPv4 address
		
		if(ipv6.indexOf("0000000000000000FFFF0000")==0)
		{
			String ipv4=ipv6.substring("0000000000000000FFFF0000".length()
					,"0000000000000000FFFF0000".length()+8);
			for(int i=0;i<4;i++)
			{
				String temp="";

				if(i!=3)
				{
					temp= ".";
				}
				temp += Integer.parseInt(ipv4.substring(i*2, i*2+2), 16);	
				result=temp+result;	
			}
			return result;
		}
		
		// An all-zero address becomes "0", which the record loops then widen to a full zero
		// address.
		if(ipv6.indexOf("00000000000000000000000000000000")==0)
		{
			result="0";
			return result;
		}
		String[] item = ipv6.split(":");
		if(item[0].length()!=32)
		{
			throw new Exception("No illeagl ipv6 address");
		}
		// Each 8-digit word is read back to front in byte pairs, with a colon after every second
		// pair except at the very end: "B80D0120" gives "20", "01", colon, "0D", "B8", so
		// "2001:0DB8:".
		for(int i=0;i<4;i++)
		{
			String strFirstSeparte = item[0].substring(i*8,(i+1)*8);
			for(int j=0;j<4;j++)
			{
				String strSecondSeparte = strFirstSeparte.
						substring(8-(j+1)*2,8-j*2);
				result+=strSecondSeparte;
				if(j%2==1 && (!(i==3 && j==3)))
				{
					result+=":";
				}
				
			}
		}
		return result;
	}
	public static String convertStreamToString(InputStream is) throws Exception 
	{
	    // Every line, including the last, ends in "\n" whatever line ending the input used.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) 
	      sb.append(line).append("\n");
	    reader.close();
	    return sb.toString();
	}
	
	/**
	 * Any failure is only printed, and the method returns whatever output was read before it,
	 * possibly an empty string.
	 */
	public static String executeCommand(String command) throws Exception
	{
		Process proc = null;
		StringBuilder sb = new StringBuilder();
		try {
			proc = Runtime.getRuntime().exec(command);
			// Read to the end before waiting, so a long output never fills the pipe and blocks it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
		    while ((line = reader.readLine()) != null) 
		      sb.append(line).append("\n");
		    reader.close();
			proc.waitFor();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (proc != null)
				proc.destroy();
		}
		return sb.toString();
	}
	public static String getPortFromIPV4Format(String ipv4)
	{
		String[] item = ipv4.split(":");
		String result="";
		// Hex port to decimal, for example "0050" gives "80".
		result += Integer.parseInt(item[1],16);
		return result;
	}
	public static String getPortFromIPV6Format(String ipv6)
	{
		String[] item = ipv6.split(":");
		String result="";
		// Same split as the IPv4 form, because the hex address itself has no colon; the record
		// loops use this one for both families.
		result += Integer.parseInt(item[1],16);
		return result;
	}
	public static String getStringFromFile (String filePath) throws Exception	
	{
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}
	public static String ConvertBytesToString(long value,int pointnum)
	{

        float KNum = 1024;
        float MNum = 1024*1024;
        float GNum = 1024*1024*1024;


        String resultString;

        String DFFormat = "######0";
        String temp = ".";
        for (int i = 0; i < pointnum; i++)
        {
            temp += "0";
        }
        if (pointnum > 0)
        {
        	DFFormat += temp;
        }


        // With pointnum 2 the pattern is "######0.00", so 1536 bytes gives 1.5 and prints "1.50
        // KB".
        DecimalFormat df = new DecimalFormat(DFFormat);

        // Values under 1024, negatives included, print as the plain integer with no decimals.
        if (value < KNum)
        {
            resultString = Long.toString(value) + " B";
        }
        else if (value < MNum)
        {
            float kdata = value / KNum;
            resultString = df.format(kdata) + " KB";
        }
        else if (value < GNum)
        {
            float mdata = value / MNum;
            resultString = df.format(mdata) + " MB";
        }
        else
        {
            float gdata = value / GNum;
            resultString = df.format(gdata) + " GB";
        }
		return resultString;
		
	 }
	 private static final String IPADDRESS_PATTERN = 
		"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
		+"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	  
	 private static Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
	 private static Matcher matcher;
	 public UtilNetTool(Context context)
	 {
		 mc=context; 
	 }
	 public static boolean isValidIP(final String ip)
	 {
		 matcher = pattern.matcher(ip);
		 return matcher.matches();
	 }
	 private void AddLinkConnection(UtilSingleLink link)
	 {
		for(int i=0;i<mLinkCollection.size();i++)
		{	
			UtilLinkCollection packageLink = mLinkCollection.get(i);
			if(packageLink.mUid == link.uid)
			{
				packageLink.InsertUtilSingleLink(link);
				return;
			}
		}
		UtilLinkCollection item = new UtilLinkCollection();
		mLinkCollection.add(item);
		// first link seen for this uid
		item.mUid = link.uid;
		// Byte counts are sampled only when the group is created; later links for the same uid do
		// not refresh them.
		item.mRxBytes = TrafficStats.getUidRxBytes(link.uid);
		item.mTxBytes = TrafficStats.getUidTxBytes(link.uid);
		item.InsertUtilSingleLink(link);
	 }
	 /**
	  * Returns the list itself, so callers see every group added so far and can change it.
	  */
	 public ArrayList<UtilLinkCollection> GetLinkCollection(){return mLinkCollection;}
	 public void RecNLPlusLastRoundTXRX(LinkedHashSet<Integer> lastRoundUidLst)
	 {		
		if(mLinkCollection==null)
		{
			Log.e(TAG, "Error in malloc memory!");
		}else
		{
			// One try covers every table, so a read or parse failure stops all remaining rows and
			// the NOLINK step; links added before it stay.
			try {
				for(int ic=0;ic<netCommand.length;ic++)
				{
					String data = getStringFromFile(netCommand[ic].command);
					UtilContentParser parser = new UtilContentParser(data,netCommand[ic].itemName);
					int iNum = parser.getItemNum();

					// Index 0 is skipped because the first line of each /proc/net table is its
					// column header.
					for(int i=1;i<iNum;i++)
					{
						UtilSingleLink item = new UtilSingleLink();
						String remoteIPSource = parser.getItemByName("remoteIP", i);
						
						String localIPSource = parser.getItemByName("localIP",i);

						item.remoteRawLinkInfo = remoteIPSource;
						item.localRawLinkInfo = localIPSource;
						item.uid = Integer.parseInt(parser.getItemByName("uid", i), 10);
						item.linkType = netCommand[ic].proto;
						if(ParseIP){
							if(netCommand[ic].proto==UtilSingleLink.LINK_TCP6||netCommand[ic].proto==UtilSingleLink.LINK_UDP6||netCommand[ic].proto==UtilSingleLink.LINK_RAW6)
							{
								Log.i(TAG,"Proto: " + netCommand[ic].proto);
								item.remoteIP = convertIPFromIPv6Format(remoteIPSource);
							}else{
								item.remoteIP = convertIPFromIPv4Format(remoteIPSource);
							}
			
							// Ports go through the IPv6 getter for every protocol, which works
							// because both address forms split the same way.
							item.remotePort = getPortFromIPV6Format(remoteIPSource);
							if(netCommand[ic].proto==UtilSingleLink.LINK_TCP6||netCommand[ic].proto==UtilSingleLink.LINK_UDP6||netCommand[ic].proto==UtilSingleLink.LINK_RAW6)	
							{
								Log.i(TAG,"Proto: " + netCommand[ic].proto);
								item.localIP = convertIPFromIPv6Format(localIPSource);
							}else{
								item.localIP = convertIPFromIPv4Format(localIPSource);
							}
							// Only the IPv6 converter returns "0", so the local address picks the
							// form: over 20 characters, or the all-zero "0", means IPv6.
							if((item.localIP.length()>20 || item.localIP.equals("0")) && item.remoteIP.equals("0"))
							{
								item.remoteIP = "0000:0000:0000:0000:0000:0000:0000:0000";
							}else if(item.remoteIP.equals("0"))
							{
								item.remoteIP = "0.0.0.0";
							}
							item.localPort = getPortFromIPV6Format(localIPSource);
						}
						if(lastRoundUidLst!=null && lastRoundUidLst.size()!=0)
						{
							// Each uid seen this round is removed from the caller's set in place,
							// leaving only uids with no current socket.
							lastRoundUidLst.remove(item.uid);
						}
						AddLinkConnection(item);	
					}
				}
				// uids from the last round that no longer have a link
				if(lastRoundUidLst!=null)
				{
					Iterator<Integer> iterator = lastRoundUidLst.iterator();
					while(iterator.hasNext())
					{
						int uid = iterator.next();
						// Placeholder with every address field set to NOLINK and linkType left
						// unset, so the uid still gets a group and byte counts.
						UtilSingleLink item = new UtilSingleLink();
						item.uid = uid;
						item.remoteRawLinkInfo = NOLINK;
						item.remoteIP = NOLINK;
						item.remotePort = NOLINK;
						item.localIP = NOLINK;
						item.localPort = NOLINK;
						item.localRawLinkInfo = NOLINK;
						AddLinkConnection(item);				
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	 }
	 public void RecordNetLink()
	 {		
		if(mLinkCollection==null)
		{
			Log.e(TAG, "Error in malloc memory!");
		}else
		{
			try {
				// Same table walk as RecNLPlusLastRoundTXRX, without the last-round uid set.
				for(int ic=0;ic<netCommand.length;ic++)
				{
					String data = getStringFromFile(netCommand[ic].command);
					UtilContentParser parser = new UtilContentParser(data,netCommand[ic].itemName);
					int iNum = parser.getItemNum();

					for(int i=1;i<iNum;i++)
					{
						UtilSingleLink item = new UtilSingleLink();
						String remoteIPSource = parser.getItemByName("remoteIP", i);
						
						String localIPSource = parser.getItemByName("localIP",i);
						
						item.remoteRawLinkInfo = remoteIPSource;
						item.localRawLinkInfo = localIPSource;
						item.uid = Integer.parseInt(parser.getItemByName("uid", i), 10);
						item.linkType = netCommand[ic].proto;
						if(ParseIP){
							if(netCommand[ic].proto==UtilSingleLink.LINK_TCP6||netCommand[ic].proto==UtilSingleLink.LINK_UDP6||netCommand[ic].proto==UtilSingleLink.LINK_RAW6)
							{
								Log.i(TAG,"Proto: " + netCommand[ic].proto);
								item.remoteIP = convertIPFromIPv6Format(remoteIPSource);
							}else{
								item.remoteIP = convertIPFromIPv4Format(remoteIPSource);
							}
			
							item.remotePort = getPortFromIPV6Format(remoteIPSource);
							if(netCommand[ic].proto==UtilSingleLink.LINK_TCP6||netCommand[ic].proto==UtilSingleLink.LINK_UDP6||netCommand[ic].proto==UtilSingleLink.LINK_RAW6)	
							{
								Log.i(TAG,"Proto: " + netCommand[ic].proto);
								item.localIP = convertIPFromIPv6Format(localIPSource);
							}else{
								item.localIP = convertIPFromIPv4Format(localIPSource);
							}
							if((item.localIP.length()>20 || item.localIP.equals("0")) && item.remoteIP.equals("0"))
							{
								item.remoteIP = "0000:0000:0000:0000:0000:0000:0000:0000";
							}else if(item.remoteIP.equals("0"))
							{
								item.remoteIP = "0.0.0.0";
							}
							item.localPort = getPortFromIPV6Format(localIPSource);
						}
						AddLinkConnection(item);	
					}
	
				}
			} catch (Exception e1) {
				// As above, one failure ends the walk over all remaining tables.
				e1.printStackTrace();
			}
		}
	 }
}
