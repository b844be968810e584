/*
 * Obtains one device location fix for a caller-supplied LocationResult by racing the GPS and
 * network providers against a 10-second timer. getLocation stores the callback, reads which
 * providers are enabled, registers a listener for each enabled one and schedules GetLastLocation.
 * The first listener to fire cancels the timer, delivers its fix and unregisters both listeners.
 * If neither fires in time, the timer task unregisters them and falls back to the providers' last
 * known locations. The fields locationResult, lm and the two enabled flags are set by getLocation
 * and read by the listeners and the timer task, so getLocation must run first.
 */
package com.dorvarel.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.androidquery.util.AQUtility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Get Location by GPS, Network
 *
 */
public class LocationUtil {
    // timer: if GPS or Network can't get in 10 secs, then Timer will be interrupted and send last known location
    Timer timer;
    /**
     * Callback for the current request; each getLocation call replaces it, so only the latest
     * caller is notified.
     */
    LocationResult locationResult;
    /**
     * Captured when getLocation runs; GetLastLocation reads these flags again to decide which
     * cached fixes to query.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Obtained from the first Context passed in and reused on later calls.
     */
    LocationManager lm;

    /**
     * Returns false without starting listeners or the timer when neither provider is enabled, but
     * whileLoadingLocation has already been called by then. Returns true once the timer is
     * scheduled, even if registering the listeners threw SecurityException; in that case the timer
     * fallback delivers the result.
     */
    public boolean getLocation(Context context, LocationResult result) {
        // LocationResult callback passes the location value to user code.
        locationResult = result;
        locationResult.whileLoadingLocation();
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        //exceptions will be thrown if provider is not permitted.
        try {gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch (Exception ex) {}
        try {network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch (Exception ex) {}

        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        try {
            if (gps_enabled) {
                // A minimum time of 0 and a minimum distance of 0 ask for updates as soon as the
                // provider has any, and the first update ends the request.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }

            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
        } catch (SecurityException se) {
            AQUtility.debug(se);
        }
        timer = new Timer();
        // Fallback after 10000 ms. GetLastLocation runs on the Timer's own thread, so gotLocation
        // can be called off the main thread from that path.
        timer.schedule(new GetLastLocation(), 10000);
        return true;
    }

    /**
     * Returns the distance in meters computed by Location.distanceBetween, read from the first
     * slot of the result array.
     */
    public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    /**
     * Location Listener for GPS
     */
    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The timer is cancelled first so that GetLastLocation cannot deliver a second result
            // after this fix.
            timer.cancel();
            locationResult.gotLocation(location);

            try{
                // Both listeners are removed so the other provider cannot report again.
                lm.removeUpdates(this);
                lm.removeUpdates(locationListenerNetwork);
            } catch (SecurityException se) {
                AQUtility.debug(se);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Location Listener for Network
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);

            try {
                lm.removeUpdates(this);
                lm.removeUpdates(locationListenerGps);
            } catch (SecurityException se) {
                AQUtility.debug(se);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // The task is single-shot; cancelling lets the Timer thread end once this run
            // finishes.
            timer.cancel();
            try {
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
            } catch (SecurityException se) {
                AQUtility.debug(se);
            }
            Location net_loc = null, gps_loc = null;
            try {
                if (gps_enabled) {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (network_enabled) {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException se) {
                AQUtility.debug(se);
            }
            //if there are both values, use the latest one
            if (gps_loc != null && net_loc != null) {
                // Picks the newer fix by its time, and the network fix wins when the times are
                // equal. For example, GPS at 1000 ms and network at 1500 ms delivers the network
                // fix.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Neither provider had a cached fix, so the caller receives null and must handle it.
            locationResult.gotLocation(null);
        }
    }

    /**
     * Callers subclass this. whileLoadingLocation is called synchronously at the start of
     * getLocation, and gotLocation receives the fix or null.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
        public abstract void whileLoadingLocation();
    }
}
