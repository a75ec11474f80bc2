package com.dratavia;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dratavia.stubserver.VmsStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Runs the video-management server stand-in on this machine for one test: port 80, as the app's
 * URLs (and PTZ's fixed ":80") expect, on 127.0.0.1 unless -Dvms.host names another loopback address.
 */
public class VmsServerRule extends ExternalResource {

	public static final String ACCOUNT = "admin";
	public static final String PASSWORD = "admin123";

	private VmsStandIn server;

	@Override
	protected void before() throws Throwable {
		// On many systems binding a port below 1024 needs extra privileges, so tests fail here
		// without them.
		server = VmsStandIn.start(host(), 80);
	}

	@Override
	protected void after() {
		stop();
	}

	public void stop() {
		// A test may stop the server early; after() then does nothing.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public VmsStandIn server() {
		return server;
	}

	/** What a profile's IP field holds to reach the stand-in. */
	public static String host() {
		return System.getProperty("vms.host", "127.0.0.1");
	}

	/** Stores one profile pointing at the stand-in, as CreateProfile saves it. */
	public static void storeProfile(Context context, String name, String password) {
		// Name and password go into the JSON unescaped, so they must hold no quotes or
		// backslashes.
		String json = "[{\"ProfileName\":\"" + name + "\",\"ServerAccount\":\"" + ACCOUNT
				+ "\",\"ServerIP\":\"" + host() + "\",\"ServerPassword\":\"" + password + "\"}]";
		// Same file name and key as the app's stored profile list.
		context.getSharedPreferences("serverdata", Context.MODE_PRIVATE).edit()
				.putString("serverdata", json).commit();
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// One 15 s budget for the whole wait, not per check.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Runs posted main-thread work so replies handed over by the app's threads reach the
			// views.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
