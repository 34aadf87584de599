/*
 * Stand-in for Google Play services' client callbacks, which are not served (see README):
 * only what the app's AppsBuilderExtra implements. A failed connection is told by an error code.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(int errorCode);
    }
}
