/*
 * Shows a list of stores as markers on a Google map with a custom info window. The store list
 * arrives through a static field that start sets before launching. If location permission is
 * already held, init loads the map at once; otherwise the map loads only from
 * onRequestPermissionsResult, with or without the my-location layer. onMapReady sets the starting
 * camera and the info-window adapter, creates markerMap and registers onMapLoaded, which then
 * places the markers and moves the camera to fit them.
 */
package com.dorvarel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Location;
import com.dorvarel.data.Store;
import com.dorvarel.util.PermissionHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private static final String INTENT_TITLE = "intent.title";
    private static final String INTENT_CAN_SWITCH_VIEW = "intent.can.switch.view";
    
    /**
     * Set by start just before launching and read by placeMarkers; a new start call replaces it.
     */
    private static List<Store> stores;
    private GoogleMap mMap;
    private boolean canSwitchView;
    /**
     * Created in onMapReady and filled by placeMarkers, so the info window can find the store
     * behind a tapped marker.
     */
    private Map<Marker, Store> markerMap;
    /**
     * True when location permission was denied or blocked; it turns off the my-location layer and
     * selects a different fixed starting position.
     */
    private boolean dummyLocation;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    private PermissionHelper locationPermissionHelper;

    @Override
    protected void init(Bundle savedInstanceState) {
        final String title = getString(INTENT_TITLE, getString(R.string.title_activity_maps));
        canSwitchView = getBoolean(INTENT_CAN_SWITCH_VIEW, true);
        initAppBar(R.id.toolbar, title);

        dummyLocation = false;

        locationPermissionHelper = new PermissionHelper(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        // With permission already held, the map loads now; otherwise it loads only after
        // onRequestPermissionsResult handles the answer.
        if (locationPermissionHelper.checkPermission(this)) {
            getMap();
        }
    }

    @Override
    protected int getMenu() {
        return R.menu.request_list_menu;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            int handleResult = locationPermissionHelper.handleRequestResult(this, grantResults);
            // Granted loads the map with the my-location layer. Denied and blocked both load it
            // without. Any other value leaves the map unloaded.
            if (handleResult == PermissionHelper.RESULT_GRANTED) {
                dummyLocation = false;
                getMap();
            } else if (handleResult == PermissionHelper.RESULT_DENIED) {
                dummyLocation = true;
                getMap();
            } else if (handleResult == PermissionHelper.RESULT_BLOCKED) {
                dummyLocation = true;
                getMap();
            }
        }
    }

    private void getMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_list = menu.findItem(R.id.menu_list);
        if (menu_list != null){
            // The list item is shown only when the caller allowed switching views; both it and the
            // home arrow simply go back.
            menu_list.setVisible(canSwitchView);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch (item_id){
            case android.R.id.home:
            case R.id.menu_list:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        
        // One adapter instance, with its single inflated view, serves every marker.
        mMap.setInfoWindowAdapter(new StoreInfoAdapter());
        LatLng hk = null;

        // Both branches start at zoom 11 on fixed coordinates that differ with dummyLocation;
        // placeMarkers later animates the camera away once stores are placed.
        if (dummyLocation) {
            hk = new LatLng(22.3362421, 114.1477074);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hk, 11));
        } else {
            hk = new LatLng(22.34, 114.16);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hk, 11));
        }

        // setMyLocationEnabled throws SecurityException without the permission; if it does, the
        // loaded callback and markerMap are never set, so no markers are placed.
        try {
            if (!dummyLocation) {
                mMap.setMyLocationEnabled(true);
            }
            mMap.setOnMapLoadedCallback(this);
            markerMap = new HashMap<>();
        } catch (SecurityException e) {
            AQUtility.debug(e);
        }
    }

    @Override
    public void onMapLoaded() {
        placeMarkers();
    }

    private void placeMarkers(){
        // With no stores, the camera stays at its starting position.
        if (stores == null || stores.isEmpty()){
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int size = 0;
        // Only stores that produce a marker are counted and added to the bounds. Example: three
        // stores, one without a location, give size 2 and a bounds fit.
        for (Store store : stores){
            Marker marker = placeMarker(store);
            if (marker != null){
                markerMap.put(marker, store);
                builder.include(marker.getPosition());
                size ++;
            }
        }

        if (size == 0){
            return;
        }
        LatLngBounds bounds = builder.build();
        int padding = AQUtility.dip2pixel(this, 15);
        CameraUpdate cameraUpdate = null;
        // Several markers fit the camera to their bounds with 15 dp padding; a lone marker zooms
        // to level 15 on its own point, since the bounds of one point have no extent to fit.
        if (size > 1){
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        }
        else if (size == 1){
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 15f);
        }
        if (cameraUpdate != null){
            mMap.animateCamera(cameraUpdate);
        }
    }
    
    /**
     * Returns null when the store or its location is missing, and placeMarkers skips those.
     */
    private Marker placeMarker(Store store){
        Location location = null;
        if (store != null){
            location = store.getLocation();
        }
        
        if (location != null){
            double lgn = location.getLongitude();
            double lat = location.getLatitude();

            // LatLng takes latitude first, so the values read above are passed back in that order.
            LatLng position = new LatLng(lat, lgn);
            String name = store.getName();

            Marker marker = mMap.addMarker(new MarkerOptions().position(position)
                            .title(name).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_marker))
            );
            return marker;
        }
        
        return null;
    }

    /**
     * Passes a null title and allows switching views.
     */
    public static void start(Context context, List<Store> stores){
        start(context, null, stores);
    }

    public static void start(Context context, String title, List<Store> stores){
        start(context, title, stores, true);
    }

    /**
     * Stores travel through the static field, not the intent; only the title and the switch flag
     * go as extras.
     */
    public static void start(Context context, String title, List<Store> stores, boolean canSwitchView){
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_CAN_SWITCH_VIEW, canSwitchView);
        MapsActivity.stores = stores;
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_maps;
    }

    /**
     * Returns a whole window from getInfoWindow, so the Maps library does not call getInfoContents
     * for these markers.
     */
    private class StoreInfoAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once and reused for every marker; each call refills its texts.
         */
        private final View view;
        
        public StoreInfoAdapter(){
            view = aq.inflate(null, R.layout.map_info_window, null);
        }
        
        @Override
        public View getInfoWindow(Marker marker) {

            // Points the aq2 helper at the shared view before setting its text fields by id.
            aq2.recycle(view);
            Store store = markerMap.get(marker);
            if (store != null){
                aq2.id(R.id.text_brand).text(store.getName());
                String distanceText = store.getDistanceText(MapsActivity.this);
                aq2.id(R.id.text_distance).text(distanceText);
                Location location = store.getLocation();
                if (location != null){
                    String hint = location.getHint();
                    String address = location.getFull();
                    aq2.id(R.id.text_hint).text(hint);
                    aq2.id(R.id.text_address).text(address);
                }
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }
}
