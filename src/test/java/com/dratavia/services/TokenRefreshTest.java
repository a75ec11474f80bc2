package com.dratavia.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratavia.isurveillance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A token refresh signalled by the push service. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

	@Test
	public void refreshDropsTheTokenAndRegistrationStoresANewOne() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String key = app.getString(R.string.gcm_token);
		// A first registration run stores a token under the gcm_token key.
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).handleIntent();
		String old = prefs.getString(key, null);
		assertNotNull(old);

		// Starting the listener service must drop the stored token and start
		// RegistrationIntentService; that queued intent is taken and run here.
		Robolectric.buildService(SurvInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
		assertFalse(prefs.contains(key));
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, registration).handleIntent();
		// Defaulting to old makes this check fail if no new token was stored at all.
		assertNotEquals(old, prefs.getString(key, old));
	}
}
