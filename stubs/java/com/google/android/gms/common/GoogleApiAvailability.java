/*
 * Stand-in for Google Play services' GoogleApiAvailability: the push service stand-in (gcm, iid)
 * is always there, so it reports the services available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed SUCCESS, unlike Play services, which checks the device.
        return ConnectionResult.SUCCESS;
    }
}
