/*
 * Stand-in for Google Play services' InstanceID (push tokens). A token is a random UUID made on
 * first request and kept in this install's private preferences, one per sender and scope, so it
 * stays the same until deleteInstanceID() drops them all (as InstanceIDListenerService does when a
 * run signals a token refresh).
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Made locally; Play services' getToken goes to the network and throws IOException.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        synchronized (InstanceID.class) {
            String key = authorizedEntity + "/" + scope;
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteInstanceID() {
        synchronized (InstanceID.class) {
            mPrefs.edit().clear().commit();
        }
    }
}
