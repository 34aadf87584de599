/*
 * Connects a location client when the application reports GPS as enabled. The client is kept in
 * the static AppsBuilderApplication.mLocationClient, where other code can reach it. This object
 * serves as both its connection and its failure callback, and both callbacks only log the outcome.
 */
package com.pellevel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Starts the retrieval of the user's location for the application.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = AppsBuilderExtra.class.getSimpleName();

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        // When GPS is off nothing happens, and mLocationClient keeps whatever value it had.
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
        // connect returns at once; the outcome arrives later in onConnected or onConnectionFailed
        // below.
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "location client connected");
    }

    @Override
    public void onConnectionFailed(int errorCode) {
        Log.w(TAG, "location client failed: " + errorCode);
    }
}
