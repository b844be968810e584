/*
 * Keeps one GoogleApiClient for the fused location API, built on the application context, inside a
 * lazily created singleton. Callers drive the connection with onStart and onStop. Once the client
 * connects, onConnected requests location updates, and each update is stored in cachelocation.
 * getLastLocation reads the provider's last known fix and rounds it to four decimal places. When
 * the client is null, or the lookup throws IllegalStateException, it returns a fixed coordinate
 * instead and records that in isDummyLocation.
 */
package com.elvovia.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.dorvarel.MainApplication;
import com.dorvarel.util.PermissionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.math.BigDecimal;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{	
	
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LocationManager instance;
	private GoogleApiClient api;
	private Location cachelocation;
	/**
	 * Set to true once requestLocationUpdates returns, and reset by onStop when it disconnects.
	 */
	private boolean listening=false;
	/**
	 * Set by getDummyLocation and cleared by any getLastLocation lookup that reaches the connected
	 * client, even one that finds no fix. setDummy can also set it directly.
	 */
	private boolean isDummyLocation=false;
	
	public static LocationManager getInstance(){
		if(instance==null){
			instance = new LocationManager();
		}
		return instance;
	}
	
	private LocationManager(){
		makeApiClient();
	}
	
	private synchronized void makeApiClient()
	{
		 // The client is built here but not connected; onStart must run before onConnected fires
		 // and updates begin.
		 api=new GoogleApiClient.Builder(MainApplication.getContext())
	     .addConnectionCallbacks(this)
	     .addOnConnectionFailedListener(this)
	     .addApi(LocationServices.API)
	     .build();
	}
	
	public void onStart(){
		// connect is asynchronous, and onConnected or onConnectionFailed reports the outcome
		// later.
		if(api!=null&&!api.isConnected()){
			api.connect();
		}
		
	}
	
	public void onStop(){
		if(api!=null&&api.isConnected()){
			api.disconnect();
			// Cleared only on an actual disconnect, so the next onConnected requests updates
			// again.
			listening = false;
		}
		
	}
	
	public boolean isLocationAvailable(){
		boolean available=false;
		if(api!=null){
			try{
				AQUtility.debug("google api is ready,wang");
				// Any exception thrown here is logged, and the method then returns false.
				available=LocationServices.FusedLocationApi.getLocationAvailability(api).isLocationAvailable();
				
			}
			catch(Exception e){
				AQUtility.debug(e);
			}
		}
		return available;
	}
	
	public void startRequest(){
		// listening is set once updates are requested and is cleared on disconnect, so location
		// updates are requested at most once per connection.
		if (listening) return;
		
		try{
			// Returning before listening is set means a later call tries again, for example once
			// the permission is granted.
			if(!PermissionHelper.havePermission(MainApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)){
				AQUtility.debug("no permission! ignoring gps request");
				return;
			}
			else{
				LocationRequest lr=new LocationRequest();
				
				lr.setInterval(100);  //request location every 100 ms
				lr.setFastestInterval(50);//If another app requested more frequent, you will get at this rate.
				lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				if(api!=null){
					AQUtility.debug("location available?",LocationServices.FusedLocationApi.getLocationAvailability(api));
					AQUtility.debug("requested location update");
					LocationServices.FusedLocationApi.requestLocationUpdates(api,lr,new LocationListener(){
	
				        @Override
				        public void onLocationChanged(Location loc)
				        {
				        	// Each fix replaces the previous one without rounding, so only the
				        	// most recent raw update is kept.
				        	cachelocation = loc;
				            
				            AQUtility.debug("loc changed", loc);
				        }
	
				        
				    });
					// Set after the request call, so if requestLocationUpdates throws, later
					// calls try again.
					listening = true;
				}
				else{
					AQUtility.debug("google api is not ready");
				}
			}
		}
		
		catch(Exception e){
			AQUtility.debug(e);
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		AQUtility.debug("onConected");
		try {
			startRequest();
			// startRequest catches its own exceptions, so this catch covers the getLastLocation
			// call, which needs location permission.
			AQUtility.debug("last:"+LocationServices.FusedLocationApi.getLastLocation(api));
			
		} catch (SecurityException e) {
			AQUtility.debug(e);
		}
		
	}
	
	/** fallback location used when the google api client is not available **/
    private Location getDummyLocation() {
        // Marks the result as the fallback; a Location with an empty provider name and these fixed
        // coordinates is returned.
        isDummyLocation = true;
        Location loc = new Location("");
        loc.setLatitude(22.3579);
        loc.setLongitude(113.9809);
        return loc;
    }
    
    public boolean isDummyLocation() {
        return isDummyLocation;
    }

	
	public Location getLastLocation(){
        // Defaults to true, so callers get the fixed fallback instead of null when the client is
        // unavailable.
        return getLastLocation(true);
    }
	
	/**
	 * The flag only applies when api is null or not connected. A connected client that has no fix returns null
	 * either way, and still clears isDummyLocation.
	 */
	public Location getLastLocation(boolean returnDefaultIfGPSUnavailable){
		if (api==null) {
			if (returnDefaultIfGPSUnavailable) {
				return getDummyLocation();
			} else {
				return null;
			}
		}
		Location loc;
		try {
			// Throws IllegalStateException when the client is not connected.
			loc = LocationServices.FusedLocationApi.getLastLocation(api);
		} catch (IllegalStateException e) {
			// The client is not connected.
			return returnDefaultIfGPSUnavailable ? getDummyLocation() : null;
		}
        if(loc!=null){
        	// Changes the Location returned by the provider in place.
        	loc = roundOff(loc);
        }
        
        // Cleared even when loc is null, since the value came from the client and not from the
        // fallback.
        isDummyLocation = false;
		return loc;
	}
	
	private Location roundOff(Location loc){
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        
        lat = roundOff(lat, 4);
        lng = roundOff(lng, 4);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        
        return loc;
    }
    
    private double roundOff(double value, int precision){
        BigDecimal bd = new BigDecimal(value);
        // new BigDecimal(double) keeps the exact binary value, so HALF_DOWN differs from HALF_UP
        // only on exact ties. For example, 22.35791 becomes 22.3579 and 113.98096 becomes
        // 113.9810.
        bd = bd.setScale(precision, BigDecimal.ROUND_HALF_DOWN);
        double newValue = bd.doubleValue();
        return newValue;
    }

	@Override
	public void onConnectionSuspended(int arg0) {
		AQUtility.debug("onConnectionSuspended");
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		AQUtility.debug("onConnectionFailed");
		
	}

	public void setDummy(boolean b) {
		// Overrides the flag directly, independent of which location was last returned.
		isDummyLocation = b;
	}
	
	public static boolean isGPSEnabled(Context c){
        android.location.LocationManager locationManager = (android.location.LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }


}
