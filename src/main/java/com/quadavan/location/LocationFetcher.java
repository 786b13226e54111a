/*
 * Everything starts in the constructor. After a permission check it picks the newest last known
 * fix across the enabled providers. When none has one, it asks the first enabled provider for a
 * single update delivered on the main looper. Both paths end in onLocationChanged, which
 * reverse-geocodes on a new thread and writes the preferences from there. The only state the
 * instance keeps is the application context.
 */
package com.quadavan.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;

import java.util.List;
import java.util.Locale;

/**
 * Fetches the device location once (the last known fix, or else one update) and stores it as
 * USER_Location "lat;lng;city;state;country" with Fetch_Location true. Without a location
 * permission nothing is stored, so the next start tries again.
 */
public class LocationFetcher implements LocationListener {

    private final Context context;

    public LocationFetcher(Context context) {
        // The application context is kept because the geocoding thread and a pending update can
        // outlive the caller's context.
        this.context = context.getApplicationContext();
        // Either permission is enough; the constructor stops only when both are missing.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            BKUtilLogger.showInfoLog("bk_test", "no location permission");
            return;
        }
        LocationManager manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            Location best = null;
            // Only enabled providers are scanned and the latest fix wins: a gps fix at time 1000
            // and a network fix at 2000 give the network one.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                onLocationChanged(best);
            } else if (!manager.getProviders(true).isEmpty()) {
                manager.requestSingleUpdate(manager.getProviders(true).get(0), this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            BKUtilLogger.showErrorLog("bk_test", "location not available", e);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Geocoding may wait on the network, so it runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A part left null, by no match or by a geocoder failure, is written as unknown,
                // while latitude and longitude are still stored.
                String city = null, state = null, country = null;
                try {
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        city = found.get(0).getLocality();
                        state = found.get(0).getAdminArea();
                        country = found.get(0).getCountryName();
                    }
                } catch (Exception e) {
                    BKUtilLogger.showErrorLog("bk_test", "geocoding failed", e);
                }
                AppPreferences prefs = AppPreferences.getInstance(context);
                // For example, 12.5 and 77.25 with no city found give 12.5;77.25;unknown followed
                // by the state and the country.
                prefs.putString("USER_Location", location.getLatitude() + ";" + location.getLongitude() + ";"
                        + orUnknown(city) + ";" + orUnknown(state) + ";" + orUnknown(country));
                prefs.putBoolean("Fetch_Location", true);
            }
        }, "BKLocationFetcher").start();
    }

    // The readers split on ';' and need five non-empty fields.
    private static String orUnknown(String value) {
        // A value A;B becomes A,B, so the field count stays at five.
        return TextUtils.isEmpty(value) ? "unknown" : value.replace(";", ",");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
