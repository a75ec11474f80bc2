/*
 * Covers editing a stored profile from ServerList's edit mode. The first test logs in and
 * registers push, so the host has a record and its AuthId maps back to the host. It then renames
 * the profile and checks four things: the entry is overwritten in place, a Status 2 request with
 * the old key is sent, the registration disappears and both preference entries are removed. The
 * second test checks which rows show edit controls as the mode toggles. It also checks that
 * editing after a search saves the row that was on screen.
 */
package com.dratavia.home.isurveillance;

import static com.dratavia.home.isurveillance.ServerListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;
import com.dratavia.stubserver.VmsStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing a profile from ServerList's edit mode. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	@Rule
	public final VmsServerRule vms = new VmsServerRule();

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void savingOverwritesTheEntryAndRemovesItsPushRegistration() throws Exception {
		Activity list = start(DEMO, profile("Lab", "admin123"));
		// loginAndRegister comes from ServerListTest and logs in with row 1, leaving a push
		// registration on the server.
		loginAndRegister(list, 1);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(list);
		String authId = new JSONObject(sp.getString(VmsServerRule.host(), "")).getString("AuthId");
		String pk = vms.server().registrations().get(0).pk;
		// The record's AuthId is itself a key whose value is the host, a reverse entry that must
		// also go when the profile is edited.
		assertEquals(VmsServerRule.host(), sp.getString(authId, null));

		// The top edit button switches the list into edit mode, and only then does row 1's own
		// edit button open the form.
		list.findViewById(R.id.edit).performClick();
		click(list, 1, R.id.edit);
		Activity edit = next(list);
		assertEquals("Lab", text(edit, R.id.profile_name));
		assertEquals(VmsServerRule.host(), text(edit, R.id.server_ip));
		assertEquals("admin", text(edit, R.id.server_account));
		assertEquals("admin123", text(edit, R.id.server_password));
		((EditText) edit.findViewById(R.id.profile_name)).setText("Lab 2");
		edit.findViewById(R.id.savedata).performClick();

		assertEquals("[" + DEMO + "," + profile("Lab 2", "admin123") + "]", stored());
		assertEquals(ServerList.class, next(edit).getClass());
		VmsServerRule.waitFor("deregistration", () -> vms.server().registrations().isEmpty());
		// Request 0 is the registration PUT from login; request 1 is the one sent when the edited
		// profile is saved.
		VmsStandIn.TokenRequest last = vms.server().tokenRequests().get(1);
		assertEquals(pk, last.pk);
		assertEquals("2", last.body.get("Status"));
		// Removal happens after the server's reply, so the record is polled for.
		VmsServerRule.waitFor("record removed", () -> !sp.contains(VmsServerRule.host()));
		assertFalse(sp.contains(authId));
	}

	@Test
	public void editModeSparesTheFirstRowAndASearchedRowIsTheOneSaved() throws Exception {
		Activity list = start(DEMO, profile("Lab A", "a"), profile("Lab B", "b"));
		View top = list.findViewById(R.id.edit);
		top.performClick();
		// The first row, the demo profile, never gets an edit button.
		assertEquals(View.GONE, list(list).getChildAt(0).findViewById(R.id.edit).getVisibility());
		assertEquals(View.VISIBLE, list(list).getChildAt(2).findViewById(R.id.edit).getVisibility());
		assertEquals(View.VISIBLE, list(list).getChildAt(2).findViewById(R.id.Delete).getVisibility());
		top.performClick();
		// A second press leaves edit mode; the row buttons become INVISIBLE, not GONE, and a third
		// press enters edit mode again before the search.
		assertEquals(View.INVISIBLE, list(list).getChildAt(2).findViewById(R.id.edit).getVisibility());
		top.performClick();

		search(list, "lab");
		// The search leaves only "Lab A" and "Lab B", so position 1 is "Lab B", which is at
		// position 2 in the full list.
		click(list, 1, R.id.edit);
		Activity edit = next(list);
		assertEquals("Lab B", text(edit, R.id.profile_name));
		((EditText) edit.findViewById(R.id.server_password)).setText("c");
		edit.findViewById(R.id.savedata).performClick();
		assertEquals("[" + DEMO + "," + profile("Lab A", "a") + "," + profile("Lab B", "c") + "]", stored());
	}
}
