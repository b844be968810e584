package com.dorvarel;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's fused location provider (Play services, not installed under Robolectric): answers the app's
 * calls with the device's fix and hands it to the listeners the app registered. Settable in a test class
 * with @Config(instrumentedPackages = "com.google.android.gms.location").
 */
public final class HostLocation {

    private android.location.Location fix;
    /** The listeners the app registered. */
    public final List<LocationListener> listeners = new ArrayList<>();

    /** Puts this provider in place of LocationServices.FusedLocationApi; answers the one it replaced. */
    public FusedLocationProviderApi host() {
        FusedLocationProviderApi before = LocationServices.FusedLocationApi;
        ReflectionHelpers.setStaticField(LocationServices.class, "FusedLocationApi", Proxy.newProxyInstance(
                HostLocation.class.getClassLoader(), new Class<?>[] {FusedLocationProviderApi.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getLastLocation": return fix == null ? null : new android.location.Location(fix);
                        case "getLocationAvailability": return availability(fix != null);
                        case "requestLocationUpdates":
                            if (args[2] instanceof LocationListener) listeners.add((LocationListener) args[2]);
                            return null;
                        default: return null;
                    }
                }));
        return before;
    }

    /** The device's fix is now latitude, longitude (none if null), and the listeners get it. */
    public void fix(double... latLng) {
        fix = null;
        if (latLng == null) return;
        fix = new android.location.Location("fused");
        fix.setLatitude(latLng[0]);
        fix.setLongitude(latLng[1]);
        for (LocationListener l : listeners) l.onLocationChanged(new android.location.Location(fix));
    }

    private static LocationAvailability availability(boolean available) throws IllegalAccessException {
        for (Field f : LocationAvailability.class.getFields()) {
            if (f.getType() == LocationAvailability.class && ((LocationAvailability) f.get(null)).isLocationAvailable() == available) {
                return (LocationAvailability) f.get(null);
            }
        }
        return null;
    }
}
