// Stand-in for Play services FusedLocationProviderClient: no fused location service here; answers from the framework LocationManager's last known fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    /** Tried in this order; the first non-null fix wins. */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER, "fused"};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Completes at once: the last known location, null when there is none; fails with the SecurityException when permission is missing. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            source.setResult(findLastKnown());
        } catch (SecurityException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private Location findLastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        // Unlike Play services, which asks its fused provider, this returns the first of these
        // providers that has any last fix.
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return location;
            } catch (IllegalArgumentException unknownProvider) {
                // provider absent on this device: try the next one
            }
        }
        return null;
    }
}
