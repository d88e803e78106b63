/*
 * Shows the details of one network link passed in the launching Intent under "Link": the owning
 * app's name and icon, the remote IP, a geolocation looked up for that IP, and a map centred on
 * it. onCreate fills the views with a querying placeholder, starts one of two background lookups
 * chosen by the link's useIPQueryMethod, and sets up the map. Each lookup makes its network call
 * in an AsyncTask, then parses the JSON reply into a flat string map with IPinfoJsonParser on the
 * UI thread. It hands that map to the matching view updater, and an unparsable reply shows the
 * error view instead. The ad view lifecycle hooks act only when adView is set.
 */
package com.valririo.networkmonitor;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LinkMapViewFragmentActivity extends FragmentActivity {
	private static final String TAG = "LinkDetailFragmentActivity";
	private UtilSingleLink mLink;
	/**
	 * The zoom level is shared by the initial camera and by each located position.
	 */
	private int mapCameraZoomsize= 14;
	private AdView adView;
	/**
	 * Flattens the top-level keys of a JSON object into a string map. The constructor throws for
	 * text that is not a JSON object, such as the "Nothing found!" fallback, and the callers turn
	 * that into the error view.
	 */
	private class IPinfoJsonParser
	{
		private HashMap<String, String> mMapInfo;
		IPinfoJsonParser(String result) throws Exception
		{
			try {
				
				mMapInfo = new HashMap<String, String>();
				JSONObject jsonObject = new JSONObject(result);
				
				//Iterate the jsonObject and store all its values
				Iterator<String> keys = jsonObject.keys();
				
				while (keys.hasNext()) {
				    String currentDynamicKey = keys.next();
				    String currentDynamicValue = jsonObject.getString(currentDynamicKey);
				    mMapInfo.put(currentDynamicKey, currentDynamicValue);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		public String GetValueByName(String name)
		{
			
			// Returns null for any key that is absent from the reply.
			return mMapInfo.get(name);
		}
		
	}
	
	private GoogleMap googleMap;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The "Link" extra must be present, since the rest of the setup reads its fields.
	        mLink = getIntent().getParcelableExtra("Link");
	        int ipqueryMethod = mLink.useIPQueryMethod;
	        setContentView(R.layout.link_detail_view);
	        String pakagename = PackageInfoCollection.GetPackageNameByUID(this, mLink.uid);
	        Drawable icon = PackageInfoCollection.GetIconByUID(mLink.uid);
	        
	        // The title and icon are set only when the UID maps to a package name.
	        if(pakagename != null) {
	        	setTitle(getResources().getString(R.string.packagetitle)+pakagename);
	        	getActionBar().setIcon(icon);
	        }
	        
			TextView remoteIPView = (TextView)findViewById(R.id.linkdetail_remoteip);
			TextView locationView = (TextView) findViewById(R.id.linkdetail_location);
			TextView orgView = (TextView) findViewById(R.id.linkdetail_org);
			
			locationView.setText(getResources().getString(R.string.querying));
			orgView.setText(getResources().getString(R.string.querying));
			
			// Addresses longer than 18 characters, such as IPv6 forms, get a smaller font so the
			// line still fits.
			if(mLink.remoteIP.length() >18) {
				remoteIPView.setTextSize(12.0f);
			}
			remoteIPView.setText(getResources().getString(R.string.IPtitle)+mLink.remoteIP);
			
			// A value of 0 selects the curl lookup, which UpdateView reads. Any other value
			// selects the HTTP lookup read by UpdateViewByBackupMethod. The two replies use
			// different field names.
			if(ipqueryMethod == 0) {
				getHostName(mLink.remoteIP);
			} else {
				getHostNameBackMethod(mLink.remoteIP);
			}
			
	        // onPostExecute runs later on this same UI thread, after onCreate returns, so
	        // googleMap is already assigned when either updater runs. A null map only skips the
	        // camera and marker steps.
	        try {
	            // Loading map
	            initilizeMap();
	            if(googleMap != null) {
	            	// The camera starts on a fixed coordinate until a lookup supplies the real
	            	// position.
	            	CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(41.8337329, -87.7321554)) 
                    .zoom(mapCameraZoomsize).build();
	            	googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }            
		}
	
	    /**
	     * function to load map. If map is not created it will create it for you
	     * */
	    private void initilizeMap() {
	        // Only the first call fetches the map from the fragment. getMap can return null; a
	        // toast then reports it, and later steps skip the map.
	        if (googleMap == null) {
	            googleMap = ((MapFragment) getFragmentManager().findFragmentById(
	                    R.id.map)).getMap();
	 
	            // check if map is created successfully or not
	            if (googleMap == null) {
	                Toast.makeText(getApplicationContext(),
	                        getResources().getString(R.string.errcreatemap), Toast.LENGTH_SHORT)
	                        .show();
	            }
	        }
	    }

	
	/**
	 * Joins the output lines with no separator, then waits for the process to exit. Errors are
	 * only printed, and whatever was read so far, possibly empty, is returned.
	 */
	public String executeCommand(String command) throws Exception {
 
		StringBuilder output = new StringBuilder();
 
		try {
			//Run the command
			Process proc = Runtime.getRuntime().exec(command);
			BufferedReader reader =  new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			String line = "";			
			while ((line = reader.readLine())!= null) {
				output.append(line);
			}
			reader.close();
			proc.waitFor();
			proc.destroy();
 
			} catch (Exception e) {
				e.printStackTrace();
			}
		return output.toString();
	}
	
	/**
	 * Works like the single-string overload, but the argument array reaches the process as given,
	 * so the address is never split on spaces.
	 */
	private String executeCommand(String[] command) throws Exception {
		StringBuilder output = new StringBuilder();
		try {
			//Run the command with each argument passed as is
			Process proc = Runtime.getRuntime().exec(command);
			BufferedReader reader =  new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = "";
			while ((line = reader.readLine())!= null) {
				output.append(line);
			}
			reader.close();
			proc.waitFor();
			proc.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output.toString();
	}
 
	/**
	 * Used when a reply cannot be parsed: it clears the location line and shows a red no-address
	 * message in the org line.
	 */
	private void UpdateViewWithErrorMessage()
	{
		TextView locationView = (TextView) findViewById(R.id.linkdetail_location);
		TextView orgView = (TextView) findViewById(R.id.linkdetail_org);
		
		locationView.setText("");
		orgView.setTextColor(Color.rgb(255, 0, 0));
		orgView.setText(getResources().getString(R.string.NoPhysaddr));
	}
	
	/**
	 * Expects ipinfo.io fields. "loc" is "lat,lng", for example "41.5,-87.6" splits into two
	 * numbers. A private address's answer has neither "loc" nor "country": no map position and
	 * no flag.
	 */
	private void UpdateView(IPinfoJsonParser ipinfo)
	{
		try {
			String city = ipinfo.GetValueByName("city");
			String org  = ipinfo.GetValueByName("org");
			String country = ipinfo.GetValueByName("country");
			String region = ipinfo.GetValueByName("region");
			String locinfo = ipinfo.GetValueByName("loc");
			// Splitting "41.5,-87.6" on the comma gives two parts; any other count skips the map
			// update.
			String[] locitem = (locinfo == null) ? null : locinfo.split(",");
			
			// zoom- to location
			if(googleMap != null && locitem != null && locitem.length == 2) {
				// parseDouble can throw NumberFormatException; the catch below then prints it, and
				// the remaining view updates are skipped.
				double latitude = Double.parseDouble(locitem[0]);
				double longtitude = Double.parseDouble(locitem[1]);
				
				CameraPosition cameraPosition = new CameraPosition.Builder()
				                .target(new LatLng(latitude, longtitude)) 
				                .zoom(mapCameraZoomsize).build();
            	googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            	
            	MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longtitude));
            	googleMap.addMarker(marker);
			}
			
			// add locaiton information to view.
			TextView locationView = (TextView) findViewById(R.id.linkdetail_location);
			String locationstring = getResources().getString(R.string.Locationtitle);
			// The bare title length lets the check below tell whether any part was appended.
			int titleLen = locationstring.length();
			// Empty values and the literal text "null" both count as absent.
			if (city != null && city.length() != 0 && ! city.equalsIgnoreCase("null")) {
				locationstring += " ";
				locationstring += city;
			}
			
			if (region !=null && region.length() != 0 && ! region.equalsIgnoreCase("null")) {
				locationstring += " ";
				locationstring += region;
			}
			
			if (country!=null && country.length() != 0 && ! country.equalsIgnoreCase("null")) {
				locationstring += " ";
				locationstring += country;
			}
			
			// An unchanged length means that no city, region or country was added, so the no-data
			// message follows the title instead.
			if(locationstring.length() == titleLen) {
				locationstring += " ";
				locationstring += (getResources().getString(R.string.errnoipindb));
			}
			
			locationView.setText(locationstring);
			
			// add org info to view.
			if (org != null) {
				// Reached only when org is present; otherwise the org line keeps its querying
				// text.
				TextView orgView = (TextView) findViewById(R.id.linkdetail_org);
		        orgView.setText(getResources().getString(R.string.Orgtitle)+ org);
			}
			
			if(country != null && country.length() != 0) {
				// Lowercasing with Locale.US turns the code "US" into the asset name "us.png". A
				// missing asset makes open throw IOException, which is caught below, so no flag is
				// shown.
				String countryicon = country.toLowerCase(Locale.US);
				String resname = countryicon + ".png";
				InputStream flagInput = getResources().getAssets()
						.open(resname);
				if(flagInput != null) {
					ImageView imgView=(ImageView)findViewById(R.id.linkdetail_ProtoIcon);
					imgView.setImageBitmap(BitmapFactory.decodeStream(flagInput));
					flagInput.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fetches the reply with an HTTP GET in the background and decodes the body as UTF-8. Any
	 * failure leaves the fallback text, which the parser rejects, so the error view is shown.
	 */
	private void getHostNameBackMethod(String ipaddr){
		AsyncTask<String, Void, String> getHostNameTask = new AsyncTask<String, Void, String>(){
			@Override  
		    protected String doInBackground(String... params) {  
		        String result = "Nothing found!";
		        try {  
		        	HttpClient httpclient = new DefaultHttpClient();
		        	HttpGet httpget = new HttpGet("http://freegeoip.net/json/"+params[0]);
		        	HttpResponse response = httpclient.execute(httpget);
		        	HttpEntity entity = response.getEntity();
		        	if (entity != null) {
		        	    result =  EntityUtils.toString(entity,"UTF-8");
		        	}
		        	httpclient.getConnectionManager().shutdown();
		        } catch (UnknownHostException e) {
		        	Log.e(TAG,"No host name found!");
		        }catch (Exception e) {  
		            e.printStackTrace();  
		        }  
		        return result;  
		    }
			@Override
		    protected void onPostExecute(String result) {
				try {
					IPinfoJsonParser ipinfo =  new IPinfoJsonParser(result);
					UpdateViewByBackupMethod(ipinfo);
				} catch (Exception e) {
					e.printStackTrace();
					UpdateViewWithErrorMessage();
				}
			}
		};
		getHostNameTask.execute(ipaddr);
	}
	
	/**
	 * Reads this service's field names: city, region_name, country_name and country_code, with
	 * latitude and longitude as separate strings instead of one "loc" pair.
	 */
	private void UpdateViewByBackupMethod(IPinfoJsonParser ipinfo)
	{
		try {
			String city = ipinfo.GetValueByName("city");
			String regionname  = ipinfo.GetValueByName("region_name");
			String countryname = ipinfo.GetValueByName("country_name");
			String country = ipinfo.GetValueByName("country_code");
			String latitude = ipinfo.GetValueByName("latitude");
			String longitude = ipinfo.GetValueByName("longitude");
			
			if(googleMap != null && latitude != null && longitude != null && latitude.length() != 0 && longitude.length() != 0) {
				double latitudevalue = Double.parseDouble(latitude);
				double longtitudevalue = Double.parseDouble(longitude);
				
				// zoom- to location
				CameraPosition cameraPosition = new CameraPosition.Builder()
				                .target(new LatLng(latitudevalue, longtitudevalue)) 
				                .zoom(mapCameraZoomsize).build();
            	googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            	
            	MarkerOptions marker = new MarkerOptions().position(new LatLng(latitudevalue, longtitudevalue));
            	googleMap.addMarker(marker);	
			}
			
			// add locaiton information to view.
			TextView locationView = (TextView) findViewById(R.id.linkdetail_location);
			// This prefix is a literal here, not taken from the string resources.
			String locationstring = "Location:";
			
			// When all four fields are empty, only the no-data message is appended to the prefix.
			if ((city.length() == 0) && (regionname.length() == 0) 
				&& (countryname.length()==0) && (country.length() == 0)) {
				locationstring += (getResources().getString(R.string.errnoipindb));
			} else {
				// In this view the city goes on the org line, and a blank is shown when there is
				// no city.
				TextView orgView = (TextView) findViewById(R.id.linkdetail_org);
				if(city.length() != 0) {
					if ( city != null) {
				        orgView.setText(getResources().getString(R.string.citytitle)+":"+ city);
					}
				} else {
					orgView.setText(" ");
				}
				
				if ( regionname.length() != 0) {
					// locationstring always begins with the prefix, so both separators are always
					// added: a region R and a country C give "Location: R ,C".
					if(locationstring.length() != 0){
						locationstring += " ";
					}
				    locationstring +=regionname;
				}
			
				if ( countryname.length() != 0) {
					if(locationstring.length() != 0){
						locationstring += " ,";
					}
					locationstring +=countryname;
				}
			}
			
			locationView.setText(locationstring);
			
			// The flag lookup matches UpdateView, using the two-letter country_code field.
			if(country.length() != 0) {
				String countryicon = country.toLowerCase(Locale.US);
				String resname = countryicon + ".png";
				InputStream flagInput = getResources().getAssets()
						.open(resname);
				if(flagInput != null) {
					ImageView imgView=(ImageView)findViewById(R.id.linkdetail_ProtoIcon);
					imgView.setImageBitmap(BitmapFactory.decodeStream(flagInput));
					flagInput.close();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs curl against the lookup service with the address appended, and collects the reply body
	 * as a single joined line. An empty result from a failed command is rejected by the parser,
	 * which leads to the error view.
	 */
	private void getHostName(String ipaddr){
		AsyncTask<String, Void, String> getHostNameTask = new AsyncTask<String, Void, String>(){
			@Override  
		    protected String doInBackground(String... params) {  
		        String result = "Nothing found!";
		        String commandformat = "ipinfo.io/";
		        try {  
		            String[] command = new String[] { "curl", commandformat + params[0] };
		            result = executeCommand(command);
		        } catch (UnknownHostException e) {
		        	Log.e(TAG,"No host name found!");
		        }catch (Exception e) {  
		            e.printStackTrace();  
		        }  
		        return result;  
		    }
			@Override
		    protected void onPostExecute(String result) {
				try {
					IPinfoJsonParser ipinfo =  new IPinfoJsonParser(result);
					UpdateView(ipinfo);
				} catch (Exception e) {
					e.printStackTrace();
					UpdateViewWithErrorMessage();
				}
			}
		};
		getHostNameTask.execute(ipaddr);
	}
	
	/**
	 * Pause, resume and destroy are passed on to the ad view so that it stops work while the
	 * activity is hidden and releases itself at the end.
	 */
	@Override  
    protected void onPause() {  
        super.onPause();  
        if (adView != null) {  
          adView.pause();  
        }  
      }  
      
     @Override  
      protected void onDestroy() {  
         if (adView != null) {  
           adView.destroy();  
         }  
         super.onDestroy();  
       }  
     @Override  
     protected void onResume() {  
       super.onResume();  
       if (adView != null) {  
         adView.resume();  
       }  
     }  
     /**
      * Saves nothing beyond the default, so lookup results are not kept, and a recreated activity
      * runs onCreate and queries again.
      */
     @Override  
     protected void onSaveInstanceState(Bundle outState) {  
       super.onSaveInstanceState(outState);  
     }
}
