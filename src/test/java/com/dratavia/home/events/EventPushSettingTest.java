/*
 * Checks the event push switch on EventSettingActivity, which is reached through EventRoute from
 * Groups' settings popup. The flip helper logs in, can spoil the stored token record, starts the
 * screen, clicks its switch and waits for the switch's token request, whose form body it returns.
 * The two tests then check two outcomes. An accepted reply keeps the switch on and marks the
 * stored record as publishing. A refused reply turns the switch back off and leaves the record
 * unpublished.
 */
package com.dratavia.home.events;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event push setting, from Groups' settings popup. */
@RunWith(RobolectricTestRunner.class)
public class EventPushSettingTest {

	@Rule
	public final VmsServerRule server = new VmsServerRule();

	/**
	 * The server host is also the preference key under which the app keeps the push record as a
	 * JSON string.
	 */
	private final String key = VmsServerRule.host();
	private static SharedPreferences prefs() {
		// This is the same application the screens run in, so these are the preferences the app
		// itself reads and writes.
		return PreferenceManager.getDefaultSharedPreferences(EventRoute.app());
	}

	/** Opens the screen, flips its switch on and waits till it shows the outcome; returns what was sent. */
	private Map<String, String> flip(boolean kept) throws Exception {
		Intent it = EventRoute.fromGroups(R.id.setting);
		assertEquals(key, it.getStringExtra("key"));
		// When kept is false, the record's PK_TokenInfo value, quoted or not, is overwritten with
		// "gone" before the screen opens, so the switch's request carries a key that gets a reply
		// that is not ok.
		if (!kept) prefs().edit().putString(key, prefs().getString(key, "").replaceAll("\"PK_TokenInfo\":\"?\\w+\"?", "\"PK_TokenInfo\":\"gone\"")).commit();
		SwitchCompat toggle = (SwitchCompat) EventRoute.start(EventSettingActivity.class, it).findViewById(R.id.broadcast_toggle);
		// The stored record is not yet publishing, so the switch must start off.
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// Request 0 is the registration PUT made at login, so a second request means the click has
		// reached the server; the wait also needs the switch to settle on kept, since a refused
		// reply turns it back off.
		VmsServerRule.waitFor("reply", () -> server.server().tokenRequests().size() > 1 && toggle.isChecked() == kept);
		return server.server().tokenRequests().get(1).body;
	}

	@Test
	public void anIsOkReplyKeepsTheSwitchAndRewritesTheRecord() throws Exception {
		Map<String, String> sent = flip(true);
		JSONObject stored = new JSONObject(prefs().getString(key, ""));
		assertEquals(stored.getString("AuthId"), sent.get("AuthId"));
		assertEquals(stored.getString("PK_TokenInfo"), sent.get("PK_TokenInfo"));
		assertEquals("1", sent.get("Status"));
		assertEquals("true", sent.get("IsPublish"));
		assertEquals(prefs().getString(EventRoute.app().getString(R.string.gcm_token), null), sent.get("Token"));
		// The record is rewritten only after the reply is handled, so it is polled instead of read
		// once.
		VmsServerRule.waitFor("record", () -> prefs().getString(key, "").contains("\"IsPublish\":true"));
		assertTrue(server.server().registrations().get(0).publish);
	}

	@Test
	public void anyOtherReplyFlipsTheSwitchBack() throws Exception {
		flip(false);
		assertFalse(server.server().tokenRequests().get(1).ok);
		assertTrue(prefs().getString(key, "").contains("\"IsPublish\":false"));
	}
}
