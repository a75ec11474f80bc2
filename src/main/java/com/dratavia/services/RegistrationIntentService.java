package com.dratavia.services;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.dratavia.isurveillance.R;

/**
 * Gets this install's push token and stores it in the default preferences under the gcm_token
 * key, where Groups, EventUtil and EventSettingActivity read it.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "GCM";
    private static final String SCOPE = "GCM";

    public RegistrationIntentService() {
        // The name only labels the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No sender id is configured, so the app's own id names the token's sender.
        String token = InstanceID.getInstance(this).getToken(getPackageName(), SCOPE, null);
        Log.i(TAG, "token: " + token);
        // commit() writes before returning, so readers see the token once this intent is handled.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.gcm_token), token).commit();
    }
}
