/*
 * Responds to GCM token rotation by removing the stored token from default preferences, then
 * starting RegistrationIntentService to register again.
 */
package com.dratavia.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.dratavia.isurveillance.R;

public class SurvInstanceIDListenerService extends InstanceIDListenerService {

	private static String TAG = "GCM";
    /**
     * Called if InstanceID token is updated. Drops the stored token and
     * starts registration again.
     */
    @Override
    public void onTokenRefresh() {
    	Log.i(TAG,"onTokenRefresh");
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// commit() writes synchronously, so the old token is gone before the registration service
    	// starts and stores a new one.
    	sp.edit().remove(getResources().getString(R.string.gcm_token)).commit();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
