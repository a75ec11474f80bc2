/*
 * Exercises four helpers in one test. It covers PasswordUtil's encode, decode and password check
 * and the line its main prints, the seeded switches of SharedPreferencesApplication and how it
 * writes through to the DB_DATA file, and IntentUtil's four ways of starting a screen. It ends
 * with LogCatUtil logging at each level. Each section asserts only the outputs it observes.
 */
package com.dratavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dratavia.home.isurveillance.About;
import com.dratavia.home.isurveillance.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/** The utility calls, as written. */
@RunWith(RobolectricTestRunner.class)
public class UtilityCallsTest {

	@Test
	public void utilityCallsWorkAsWritten() throws Exception {
		// PasswordUtil: the Basic-auth header value, its reverse, and the check on it
		PasswordUtil pu = new PasswordUtil();
		// The static form takes a charset, and the instance form must give the same string for the
		// same input; decode turns it back.
		assertEquals("YWTgcM24RBDrbV9oRdF=", PasswordUtil.encode("admin:admin123", "UTF-8"));
		assertEquals("YWTgcM24RBDrbV9oRdF=", pu.encode("admin:admin123"));
		assertEquals("admin:admin123", pu.decode("YWTgcM24RBDrbV9oRdF="));
		// checkPwd compares a plain password with an encoded one, so only the matching password
		// passes.
		assertTrue(pu.checkPwd("1926", "MTkyNg=="));
		assertFalse(pu.checkPwd("1927", "MTkyNg=="));
		// System.out is swapped for a buffer and restored in finally, even if main throws, so
		// later output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PasswordUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The printed line, trimmed of its line ending, is asserted exactly as it stands.
		assertEquals("??enstr=1926", printed.toString("UTF-8").trim());

		// SharedPreferencesApplication: switches seeded to "0", set values kept in DB_DATA
		Application app = RuntimeEnvironment.getApplication();
		// On a fresh install each of the three switches reads "0".
		SharedPreferencesApplication prefs = SharedPreferencesApplication.getInstance(app);
		assertEquals("0", prefs.getData(SharedPreferencesApplication.DB_PUSH_SWITCH));
		assertEquals("0", prefs.getData(SharedPreferencesApplication.DB_VOICE_SWITCH));
		assertEquals("0", prefs.getData(SharedPreferencesApplication.DB_LANGUAGE_SWITCH));
		prefs.setData(SharedPreferencesApplication.DB_PUSH_SWITCH, "1");
		// A second getInstance must see the value set through the first, and the value must be in
		// the DB_DATA preferences file under the same key.
		assertEquals("1", SharedPreferencesApplication.getInstance(app).getData(SharedPreferencesApplication.DB_PUSH_SWITCH));
		assertEquals("1", app.getSharedPreferences(SharedPreferencesApplication.DB_DATA, Context.MODE_PRIVATE)
				.getString(SharedPreferencesApplication.DB_PUSH_SWITCH, ""));

		// IntentUtil: the named screen, the bundle and the request code
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The shadow queues started activities, and each getNext call takes the oldest one not yet
		// taken.
		ShadowActivity shadow = shadowOf(from);
		Bundle bundle = new Bundle();
		bundle.putString("key", "value");
		IntentUtil.intentStartToActivity(from, About.class);
		assertEquals(About.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		IntentUtil.intentBundleStartToActivity(from, Setting.class, bundle);
		Intent it = shadow.getNextStartedActivity();
		assertEquals(Setting.class.getName(), it.getComponent().getClassName());
		assertEquals("value", it.getStringExtra("key"));
		// The result variants must pass the request code through unchanged, here 7 and then 8.
		IntentUtil.intentStartToActivityResult(from, About.class, 7);
		ShadowActivity.IntentForResult r = shadow.getNextStartedActivityForResult();
		assertEquals(About.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(7, r.requestCode);
		IntentUtil.intentBundleStartToActivityResult(from, Setting.class, bundle, 8);
		r = shadow.getNextStartedActivityForResult();
		assertEquals(Setting.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("value", r.intent.getStringExtra("key"));
		assertEquals(8, r.requestCode);

		// LogCatUtil: logs at each level while its flag is on
		assertTrue(LogCatUtil.isOpenLogFlag());
		LogCatUtil.info("UtilTag", "i");
		LogCatUtil.debug("UtilTag", "d");
		LogCatUtil.debug("UtilTag", "e", new Exception("x"));
		LogCatUtil.verbose("UtilTag", "v");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UtilTag");
		assertEquals(4, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals(Log.DEBUG, logs.get(2).type);
		assertEquals("x", logs.get(2).throwable.getMessage());
		assertEquals(Log.VERBOSE, logs.get(3).type);
	}
}
