/*
 * Logs in by tapping a profile row on the list that ServerListTest.start opens, with the demo
 * profile at row 0 and a "Lab" profile for the VmsServerRule test server at row 1. Login answers
 * arrive off the main thread, so the tests poll with waitFor until Groups is started or the
 * failure toast appears. A good password passes the account, password, host, profile name and
 * session id on to Groups. A wrong password leaves a toast and no new screen, and with no active
 * network a dialog appears on the tap itself, before any wait.
 */
package com.dratavia.home.isurveillance;

import static com.dratavia.home.isurveillance.ServerListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in by tapping a profile. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final VmsServerRule vms = new VmsServerRule();

	/**
	 * list idles the main looper before returning, so the rows are laid out and getChildAt finds
	 * them.
	 */
	private static void tap(Activity list, int row) {
		ListView lv = list(list);
		// The row index is passed as both position and id, which matches rows that are not
		// scrolled.
		lv.performItemClick(lv.getChildAt(row), row, row);
	}

	@Test
	public void theRightAccountOpensGroups() throws Exception {
		Activity list = start(DEMO, profile("Lab", VmsServerRule.PASSWORD));
		tap(list, 1);
		// peek leaves the intent queued, so getNextStartedActivity can still take it on the next
		// line.
		VmsServerRule.waitFor("login", () -> shadowOf(list).peekNextStartedActivity() != null);
		Intent groups = shadowOf(list).getNextStartedActivity();
		assertEquals(Groups.class.getName(), groups.getComponent().getClassName());
		Bundle b = groups.getExtras();
		assertEquals(VmsServerRule.ACCOUNT, b.getString("serverAccount"));
		assertEquals(VmsServerRule.PASSWORD, b.getString("serverPassword"));
		assertEquals(VmsServerRule.host(), b.getString("serverUrl"));
		assertEquals("Lab", b.getString("serverName"));
		// The session id may arrive with or without surrounding quotes; either way it must be 36
		// hex digits and dashes.
		assertTrue(b.getString("CookieSID"), b.getString("CookieSID").matches("\"?[0-9a-f-]{36}\"?"));
	}

	@Test
	public void aWrongPasswordShowsTheFailureAndStays() throws Exception {
		Activity list = start(DEMO, profile("Lab", "wrong"));
		tap(list, 1);
		String failed = list.getString(R.string.ip_password_filter);
		// The toast is the only signal of a refused login, so the wait ends when its text matches.
		VmsServerRule.waitFor("refusal", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());
	}

	@Test
	public void withoutNetworkItAsksToTurnItOn() throws Exception {
		Activity list = start(DEMO, profile("Lab", VmsServerRule.PASSWORD));
		ConnectivityManager cm = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check report no network; the dialog is read
		// with no wait right after the tap.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(list, 1);
		assertEquals(list.getString(R.string.open_network),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
