/*
 * Reads the device's last known location and stores its latitude and longitude as strings in
 * private shared preferences. The GPS provider is preferred when enabled, then the network
 * provider. The method returns quietly when neither is enabled, when neither fine nor coarse
 * location permission is granted, or when no cached fix exists. No new location fix is requested.
 */
package com.mirero.customer.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.List;

public class GpsManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GpsManager gpsManager;
    private LocationManager locationManager;
    private String locationProvider;

    public static GpsManager getInstance() {
        if (gpsManager == null) {
            gpsManager = new GpsManager();
        }
        return gpsManager;
    }

    public void getLocationInfo(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        // One of the two permissions is enough for getLastKnownLocation.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Returns only a cached fix, which may be null if the provider has none.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("wanda-customer-common", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("lat", String.valueOf(location.getLatitude()));
            editor.putString("lng", String.valueOf(location.getLongitude()));
            // commit writes synchronously, so both values are stored before the method returns.
            editor.commit();
        }
    }
}
