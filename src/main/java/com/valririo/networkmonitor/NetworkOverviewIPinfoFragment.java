/*
 * Shows the device's addresses as a list. A background task gathers local interface rows into
 * mData; the UI thread then puts a placeholder external-address row at the top and shows the list.
 * A second task fills that row from a remote JSON lookup and rebinds the list. mData is shared by
 * the UI thread and both tasks, and writes to it or to its rows go through lock. onCreateView must
 * find the list, prompt, icon and progress views before UpdateIPInfoView runs, because that method
 * changes the visibility of all of them.
 */
package com.valririo.networkmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkOverviewIPinfoFragment extends Fragment {
	private View mView;
	ListView ipLstView;	
	ProgressBar progressBar;
	private String TAG = "IPINFO";	
	
	/**
	 * Positions inside each three-string row of mData. Title and address are always filled; the
	 * prefix slot is set only by the fallback scan in AddLocalIpAddress.
	 */
	final private int TITLEIND = 0;
	final private int IPADDRIND = 1;
	final private int IPPREFIX = 2;
	
	/**
	 * The rows the list adapters display. Each refresh clears it, then fills it from a background
	 * thread, so reads and writes go through lock.
	 */
	ArrayList<String[]> mData;

	/**
	 * Guards mData and the external-address row that the second task writes from its own thread.
	 */
	private Object lock = new Object();	
	TextView  prompts = null;
	ImageView  iconImageView = null;
	AsyncTask<Void, Void, Void> ipInfoTask = null;	
	/**
	 * Set to true in onPause; nothing in this class resets it.
	 */
	Boolean PauseState = false;
	
	public NetworkOverviewIPinfoFragment()
	{
		super();
		mData = new ArrayList<String[]>();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	/**
	 * Returns the whole response body as UTF-8 text, with no parsing. It gives null when the
	 * response has no entity or when any exception is thrown.
	 */
	public String getExternalIPBackupMethod(){
		HttpClient httpclient;
		HttpGet httpget;		
		String currentIP;
		try {						
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet("http://api.externalip.net/ip");
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if(entity!=null){
				currentIP = EntityUtils.toString(entity, "UTF-8");
			} else {
				currentIP = null;
			}				
		} catch (Exception e) {
			currentIP = null;
			Log.e(TAG, "Exception in getCurrentIPBackupMethod: "+e);
		}
		return currentIP;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// The views are found here before UpdateIPInfoView is called below, which changes their
		// visibility and would fail on null fields.
		mView = inflater.inflate(R.layout.ipinfo_view, container, false);	
		ipLstView = (ListView) mView.findViewById(R.id.ipinfolist);
		
        // These values are raw pixels. The list takes the full width and a fifth of the height,
        // in whole pixels, so 1919 px gives 383.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)ipLstView.getLayoutParams(); 
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.heightPixels/5;
        ipLstView.setLayoutParams(layoutParams); 
        
        iconImageView = (ImageView) mView.findViewById(R.id.info_scan);           
   	    prompts = (TextView) mView.findViewById(R.id.ipinfoprompt);    	
   	    progressBar = (ProgressBar) mView.findViewById(R.id.info_scanprogbar);      
		
		UpdateIPInfoView();
		
		// The cast requires the host activity to be MainActivity.
		String networkDescriptionString = UtilWholeConnectionCollection.GetNetworkDescription(getActivity());
		((MainActivity)getActivity()).UpdateSubtitle(networkDescriptionString, 0);

		return mView;
	}	
	
	/**
	 * Adds rows to datalst, putting wlan and rmnet interfaces at the front. UnknownHostException
	 * or SocketException stops the scan part way, and the rows already added are kept.
	 */
	public void AddLocalIpAddress(ArrayList<String[]> datalst)
	{
		try {
			ArrayList<UtilInterface> interfaceLstArrayList = UtilWholeConnectionCollection.GetInterfaceList(); 
			
			// The raw NetworkInterface scan runs only when the utility list is empty; in that case
			// the loop below adds nothing.
			if(interfaceLstArrayList.size() == 0)
			{		
				for (Enumeration<?> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface intf = (NetworkInterface) en.nextElement();		
					for (InterfaceAddress address : intf.getInterfaceAddresses()) 
					{	
						InetAddress inetAddress = address.getAddress();									
						if (!inetAddress.isLoopbackAddress()) 
						{						
							String IPinfoStrings[] = new String[3];							
							// Drops the "/" from InetAddress.toString and any scope suffix after
							// "%", so "fe80::1%wlan0" becomes "fe80::1".
							IPinfoStrings[IPADDRIND] = inetAddress.toString().replace("/", "").split("%")[0];		
							IPinfoStrings[IPPREFIX] = Integer.toString(address.getNetworkPrefixLength());		
							
							Boolean IsIPv6 = false;
							if(IPinfoStrings[IPADDRIND].contains("fe80"))
							{
								IPinfoStrings[TITLEIND] = getResources().getString(R.string.LinkIPtitle);
								IsIPv6 = true;
							}
							else
							{	
								IPinfoStrings[TITLEIND] = getResources().getString(R.string.LocalIPtitle);
							}	
							
							if(IPinfoStrings[IPADDRIND].length() <= 16 || IsIPv6)
							{
								datalst.add(0,IPinfoStrings);
							}
							else
							{
								datalst.add(IPinfoStrings);
							}							
						}					
					}
				}				
			}
			
			// Each accepted interface adds four rows, together: at the front for a priority
			// interface, with the mask, interface and hardware rows at indices 1, 2 and 3, else at
			// the end.
			for(int i=0;i<interfaceLstArrayList.size();i++){
				Boolean HIGHPRIBoolean = false;
				UtilInterface utilInterface = interfaceLstArrayList.get(i);				
				// Skips loopback addresses starting "127." and the unassigned 0.0.0.0.
				if(utilInterface.IPAddr.indexOf("127.") != 0 && !utilInterface.IPAddr.equalsIgnoreCase("0.0.0.0")){
					
					if(utilInterface.name.contains("wlan")) {
						HIGHPRIBoolean = true;
					}				
					if(utilInterface.name.contains("rmnet")) {
						HIGHPRIBoolean = true;
					}		
					
					String IPinfoStrings[] = new String[3];
					IPinfoStrings[TITLEIND] = getResources().getString(R.string.LocalIPtitle);
					IPinfoStrings[IPADDRIND] = utilInterface.IPAddr;				
					if(HIGHPRIBoolean) {
						datalst.add(0,IPinfoStrings);
					} else {						
						datalst.add(IPinfoStrings);
					}
					
					
					String IPMaskStrings[] = new String[3];
					IPMaskStrings[TITLEIND] = getResources().getString(R.string.LocalIPMask);
					// Builds the netmask from the prefix length. A mask of 24 shifts by 8, giving
					// 0xFFFFFF00 and the bytes 255, 255, 255, 0.
					int maskcc = (0xFFFFFFFF<<(32-utilInterface.mask));
			        byte[] bytes = new byte[] { (byte) (maskcc>>>24), (byte)(maskcc>>16 & 0xFF), (byte)(maskcc>>8 & 0xFF), (byte)(maskcc & 0xFF)};
					IPMaskStrings[IPADDRIND] = InetAddress.getByAddress(bytes).getHostName();
					if(HIGHPRIBoolean)
					{
						datalst.add(1,IPMaskStrings);
					}
					else
					{
						datalst.add(IPMaskStrings);
					}
					
					
					String HWIntStrings[] = new String[3];
					HWIntStrings[TITLEIND] = getResources().getString(R.string.HWintf);
					// Drops the last character and uppercases the rest, so "wlan0" becomes "WLAN".
					HWIntStrings[IPADDRIND] = utilInterface.name.substring(0, utilInterface.name.length()-1).toUpperCase(Locale.getDefault());		
					if(HIGHPRIBoolean)
					{
						datalst.add(2,HWIntStrings);
					}
					else
					{
						datalst.add(HWIntStrings);
					}
					
					String HWAddrStrings[] = new String[3];
			        HWAddrStrings[TITLEIND] = getResources().getString(R.string.HWaddr);
					HWAddrStrings[IPADDRIND] = utilInterface.HWAddr;	
					if(HIGHPRIBoolean)
					{
						datalst.add(3,HWAddrStrings);
					}
					else
					{
						datalst.add(HWAddrStrings);
					}
				}
			}							
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Shows the busy state, then cancels any earlier task, clears mData and starts a new task.
	 * ipInfoTask holds only the most recently started task.
	 */
	public void UpdateIPInfoView() {
		// Hides the list and shows the prompt and progress bar until the new task posts its
		// result.
		ipLstView.setVisibility(View.INVISIBLE);		
		
		prompts.setVisibility(View.VISIBLE);
		iconImageView.setVisibility(View.INVISIBLE);	
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(50);
		
		if (ipInfoTask != null)
			ipInfoTask.cancel(true);
		ipInfoTask = new AsyncTask<Void, Void, Void>() 
		{
			// Kept so that cancelling the outer task also cancels the lookup it started.
			AsyncTask<Void, Void, Void> externalIPTask = null;
			@Override
		    protected void onCancelled() {
		        if(externalIPTask != null)
		        	externalIPTask.cancel(true);
		        super.onCancelled();
		    }
			
			@Override
			protected Void doInBackground(Void... params) 
			{				
				// Runs before AddLocalIpAddress, which reads GetInterfaceList.
				UtilWholeConnectionCollection.CreateIntMap();
				synchronized(lock) {
					AddLocalIpAddress(mData);
				}						
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				progressBar.setVisibility(View.INVISIBLE);
				
				// With no rows, only the no-internet message and icon are shown, and the list
				// stays hidden.
				if(mData.size() == 0){
					iconImageView.setVisibility(View.VISIBLE);	
					prompts.setText(getResources().getString(R.string.NoInternetmsg));
				} else {
					
					prompts.setVisibility(View.INVISIBLE);
					String titleString = getResources().getString(R.string.ExternalIPtitle);
					//add external ip address
					String IPinfoStrings[] = new String[3];
					IPinfoStrings[IPADDRIND] = getResources().getString(R.string.querying); 
					IPinfoStrings[TITLEIND] = titleString;										
					synchronized(lock)
					{
						// Inserted at index 0, so the external row is always first when the list
						// is first shown.
						mData.add(0,IPinfoStrings);
					}
					UtilWholeConnectionCollection.DetectIPQueryMethod();
					
					// Passes the adapter a reference to mData, so later changes to mData show up
					// on the next redraw.
					NetworkOverviewIPinfoListAdapter ipinfoListAdapter = new NetworkOverviewIPinfoListAdapter(getActivity());
					ipinfoListAdapter.UpdateIPinfo(mData);			
					ipLstView.setAdapter(ipinfoListAdapter);
			        ipLstView.setVisibility(View.VISIBLE);
				
					// Fetches the outside address into this task's own row, wherever a later
					// refresh has moved or cleared it. A null or invalid result is stored as
					// "-----", so that row never passes the click check below.
					externalIPTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// Runs off the UI thread; the network call happens outside the lock,
							// and only the row write is done under it.
							String ipAddrString = getExternalIP();							
							synchronized(lock)
							{
								if(ipAddrString !=null && UtilWholeConnectionCollection.isValidIP(ipAddrString))
								{
									IPinfoStrings[IPADDRIND] = ipAddrString;								
								}			
								else
								{
									//continue anyway.											
									IPinfoStrings[IPADDRIND] = "-----";
								}
							}							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) 
						{
							// Builds a fresh adapter and toggles the visibility so that the
							// filled-in external address gets drawn.
							NetworkOverviewIPinfoListAdapter ipinfoListAdapter = new NetworkOverviewIPinfoListAdapter(getActivity());
							ListView ipLstView = (ListView) mView.findViewById(R.id.ipinfolist);					
							ipinfoListAdapter.UpdateIPinfo(mData);	
							ipLstView.setAdapter(ipinfoListAdapter);
					        ipLstView.setVisibility(View.INVISIBLE);							
					        ipLstView.setVisibility(View.VISIBLE);
					        
					        ipLstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Only the external row with a valid address opens details. A
									// row still showing the querying text, or set to "-----", does
									// nothing.
									if(mData.get(position)[TITLEIND].equals(getResources().getString(R.string.ExternalIPtitle))
											&& UtilWholeConnectionCollection.isValidIP(mData.get(position)[IPADDRIND]) )
									{									
										UtilSingleLink sl = new UtilSingleLink();	
										sl.remoteIP = mData.get(position)[IPADDRIND];
										// The same address is used as both endpoints, with uid 0
										// and linkState -1 for a link that no app owns.
										sl.localIP = sl.remoteIP;						
										sl.uid = 0;			
										sl.linkState = -1;
										sl.useIPQueryMethod = UtilWholeConnectionCollection.ipQueryMethod;

										Intent ipdetailIntent = new Intent(getActivity(), LinkMapViewFragmentActivity.class);						
										ipdetailIntent.putExtra("Link", sl);						    
										startActivity(ipdetailIntent);	
									}
								}
					        });

							super.onPostExecute(result);
						}
					};
					// Started only after the list is bound, so the placeholder row is on screen
					// while the lookup runs.
					externalIPTask.execute();					
					super.onPostExecute(result);
				}				
			}			
		};
		
		synchronized(lock)
		{
			// Cleared under the lock so it can't interleave with a cancelled earlier task whose
			// AddLocalIpAddress may still be running.
			mData.clear();
			ipInfoTask.execute();
		}						
	}
	
	/**
	 * Returns the "ip" field of the JSON response. A missing entity leaves it null, and a network
	 * or JSON exception is logged and also gives null.
	 */
	public String getExternalIP(){

	    String UrlString = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
		HttpClient httpclient;
		HttpGet httpget;
		String response = null; 
		String ip = null;
		try {
			httpclient = new DefaultHttpClient();
			httpget = new HttpGet(UrlString);
			HttpResponse httpresponse = httpclient.execute(httpget);			
			HttpEntity entity = httpresponse.getEntity();
			
			if(entity!=null){
				response = EntityUtils.toString(entity);
				
				JSONObject json = new JSONObject(response);
				ip = json.getString("ip");
			}
			
		} catch (Exception e) {		
			Log.e(TAG, "There is exceoption");
		}
	
		return ip;
	}	
	
	@Override
	public void onResume() {		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Cancelling also stops the lookup started from it, through its onCancelled.
		ipInfoTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		PauseState = true;
		super.onPause();
	}	

	/**
	 * Stores index under the "num" argument key.
	 */
	public static NetworkOverviewIPinfoFragment newInstance(int index) {
		NetworkOverviewIPinfoFragment f = new NetworkOverviewIPinfoFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", index);
        f.setArguments(args);
        return f;		
	}
}
