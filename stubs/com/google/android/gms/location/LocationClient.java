/*
 * Stand-in for Google Play services' LocationClient, which is not served (see README). Location
 * is a device service: this client answers the last location from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {

    public static final int NO_LOCATION_SERVICE = 1;

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private LocationManager locationManager;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
                          OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            failedListener.onConnectionFailed(NO_LOCATION_SERVICE);
        } else {
            callbacks.onConnected(null);
        }
    }

    /**
     * The newest last known location of the enabled providers; null before connect or when
     * there is none.
     */
    public Location getLastLocation() {
        Location last = null;
        if (locationManager == null)
            return null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            } catch (SecurityException e) {
                // No permission for this provider.
            }
        }
        return last;
    }
}
