/*
 * Drives the launcher start screen under Robolectric and checks which screen it opens once its
 * delay has passed, depending on what the "serverdata" preferences hold before launch. Each test
 * leaves the store empty, writes an empty JSON array, or writes its own profile list, then calls
 * launch. The first-start test also runs the registration service that the start screen queued and
 * checks the token it stores. The last test presses Back before the delay ends and expects no
 * screen to open at all.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratavia.isurveillance.R;
import com.dratavia.services.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The start, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {

	/**
	 * Robolectric gives each test a fresh application, so the preferences start empty unless the
	 * test writes them first.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * File and key share the name "serverdata"; the whole profile list is kept there as one JSON
	 * array string.
	 */
	private SharedPreferences serverData() {
		return app.getSharedPreferences("serverdata", Context.MODE_PRIVATE);
	}

	/** Launches the start screen and lets its 2 s delay pass; returns the screen it opened. */
	private Intent launch() throws InterruptedException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, HomePageActivity.class);
		HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
		Thread.sleep(300); // the delayed message is posted from a background thread
		// Advances the main looper's clock by two seconds so the delayed message runs, finishing
		// the splash and starting the next screen; without it nothing is started yet.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		// Takes the intent off the splash's started-activity queue, so each launch returns only
		// what this splash opened.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstStartSeedsTheDemoProfileAndOpensServerList() throws Exception {
		Intent next = launch();
		assertEquals(ServerList.class.getName(), next.getComponent().getClassName());
		// The empty default makes a missing key fail the contains check below with the stored text
		// as message.
		String stored = serverData().getString("serverdata", "");
		assertTrue(stored, stored.contains("\"ProfileName\":\"iSurveillanceVMS demo site\""));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the token is written before
		// the next line reads it.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		String token = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.gcm_token), "");
		// 36 characters of lowercase hex digits and dashes, the shape of a UUID string.
		assertTrue(token, token.matches("[0-9a-f-]{36}"));
	}

	@Test
	public void anEmptiedListOpensCreateProfile() throws Exception {
		// commit writes synchronously, so the stored "[]" is in place before the start screen
		// reads it.
		serverData().edit().putString("serverdata", "[]").commit();
		assertEquals(CreateProfile.class.getName(), launch().getComponent().getClassName());
		// An emptied list is left as it is: the demo profile is seeded only when nothing is
		// stored.
		assertEquals("[]", serverData().getString("serverdata", ""));
	}

	@Test
	public void aLaterStartKeepsTheStoredListAsItIs() throws Exception {
		String own = "[{\"ProfileName\":\"Lab\",\"ServerAccount\":\"admin\",\"ServerIP\":\"127.0.0.1\",\"ServerPassword\":\"admin123\"}]";
		serverData().edit().putString("serverdata", own).commit();
		assertEquals(ServerList.class.getName(), launch().getComponent().getClassName());
		assertEquals(own, serverData().getString("serverdata", ""));
	}

	@Test
	public void backOnTheSplashOpensNothingLater() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, HomePageActivity.class);
		ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class, main).setup();
		Thread.sleep(300);
		// Back is pressed and the screen is destroyed before the clock advances, so the delayed
		// message runs on a dead screen.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		// Checks the application-wide queue, so a start from any context after destroy would be
		// caught.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
