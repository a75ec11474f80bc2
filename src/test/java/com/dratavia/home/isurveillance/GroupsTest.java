/*
 * Tests the Groups screen reached by logging in from ServerList, and holds openGroups, tapRow,
 * streams and waitForTheEndOf for other tests. openGroups stores a profile and a push token, taps
 * the first ServerList row, waits for the background login to fire the Groups intent, and builds
 * Groups until its list adapter is set. The tests check group and camera rows and the push-token
 * PUT sent at login. They also check the record stored from the PUT's reply and the two popup
 * screens with the session they receive. Finally they check that an existing record skips
 * registration, and how empty or partly broken view data from differently seeded servers is shown.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.events.EventListActivity;
import com.dratavia.home.events.EventSettingActivity;
import com.dratavia.isurveillance.R;
import com.dratavia.mjpeg.MjpegThread;
import com.dratavia.stubserver.VmsStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Camera groups, reached by logging in from ServerList. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Rule
	public VmsServerRule vms = new VmsServerRule();

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores a profile and a push token, taps the profile in ServerList and opens the Groups it starts. */
	static Groups openGroups() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VmsServerRule.storeProfile(app, "Lab", VmsServerRule.PASSWORD);
		// The token must be stored before login, since the registration PUT sends it as Token.
		prefs().edit().putString(app.getString(R.string.gcm_token), "tok-1").commit();
		ServerList list = Robolectric.buildActivity(ServerList.class).setup().get();
		ListView rows = list.findViewById(R.id.ServerListView);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in a
		// one-slot array rather than calling again and getting null.
		VmsServerRule.waitFor("login", () -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
		Groups groups = Robolectric.buildActivity(Groups.class, next[0]).setup().get();
		ExpandableListView view = groups.findViewById(R.id.expandableListView);
		// The adapter is set only after view data has loaded, so its presence is the signal that
		// Groups is ready.
		VmsServerRule.waitFor("the view tree", () -> view.getExpandableListAdapter() != null);
		return groups;
	}

	/** Taps a row of the expanded list (flat position) and returns the intent it fires. */
	static Intent tapRow(Groups groups, int flat) {
		ExpandableListView view = groups.findViewById(R.id.expandableListView);
		// getChildAt counts rows on screen, so this assumes every row is visible and expanded;
		// e.g. flat 1 is East building's "show all" row.
		view.performItemClick(view.getChildAt(flat), flat, 0);
		return shadowOf(groups).getNextStartedActivity();
	}

	/** Waits until the stream threads started since the given set was taken have ended. */
	static void waitForTheEndOf(Set<Thread> before) throws InterruptedException {
		// The wait ends once every live MjpegThread was already alive when before was taken, so
		// threads that were running beforehand do not hold it up.
		VmsServerRule.waitFor("the streams to stop", () -> before.containsAll(streams()));
	}

	/** The live MJPEG stream threads. */
	static Set<Thread> streams() {
		Set<Thread> all = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only MjpegThread instances that are still alive are collected; all other threads are
			// ignored.
			if (t instanceof MjpegThread && t.isAlive()) all.add(t);
		}
		return all;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void loginListsViewsWithCamerasAndRegistersThePushToken() throws Exception {
		Groups groups = openGroups();
		ExpandableListView view = groups.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount()); // "Spare wall" has no cameras
		assertEquals("East building", text(adapter.getGroupView(0, true, null, view), R.id.text1));
		assertEquals("Parking and gates", text(adapter.getGroupView(1, true, null, view), R.id.text1));
		assertEquals(8, adapter.getChildrenCount(0));
		View camera = adapter.getChildView(0, 1, false, null, view);
		assertEquals("Lobby entrance", text(camera, R.id.text3));
		// Child 3 of the second group is a camera row.
		assertEquals("Rear gate", text(adapter.getChildView(1, 3, false, null, view), R.id.text3));
		// a camera row reused for a "show all" row
		View all = adapter.getChildView(1, 0, false, camera, view);
		assertEquals("Show all videos", text(all, R.id.text3));
		assertEquals("4 videos", text(all, R.id.text2));
		assertEquals(View.VISIBLE, all.findViewById(R.id.text2).getVisibility());
		// The recycled camera row must come back with text2 shown and a zero top margin on text3,
		// which the "show all" row needs.
		assertEquals(0, ((RelativeLayout.LayoutParams) all.findViewById(R.id.text3).getLayoutParams()).topMargin);
		// The "show all" row counts the group's cameras: 7 in East building.
		assertEquals("7 videos", text(adapter.getChildView(0, 0, false, null, view), R.id.text2));

		View icon = groups.findViewById(R.id.setting);
		VmsServerRule.waitFor("the settings icon", () -> icon.getVisibility() == View.VISIBLE);
		VmsStandIn.TokenRequest put = vms.server().tokenRequests().get(0);
		// Exactly one token request, the PUT, is sent at login.
		assertEquals(1, vms.server().tokenRequests().size());
		assertEquals("PUT", put.method);
		assertEquals("tok-1", put.body.get("Token"));
		assertEquals("Lab", put.body.get("AuthName"));
		String host = VmsServerRule.host();
		JSONObject record = new JSONObject(prefs().getString(host, "{}"));
		assertEquals(put.body.get("AuthId"), record.getString("AuthId"));
		// The record stores the key the server returned for the registration as PK_TokenInfo.
		assertEquals(put.pk, record.getString("PK_TokenInfo"));
		// The AuthId also works as a key whose value is the host.
		assertEquals(host, prefs().getString(record.getString("AuthId"), null));

		Class<?>[] screens = {EventSettingActivity.class, EventListActivity.class};
		int[] items = {R.id.setting, R.id.event_list};
		for (int i = 0; i < 2; i++) {
			// The popup is opened afresh on each pass, since one pick closes it.
			icon.performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
			Intent it = shadowOf(groups).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			assertEquals(host, it.getStringExtra("key"));
			assertEquals(host, it.getStringExtra("serverUrl"));
			// the session Groups logged in with
			assertTrue(ApiHelper.GetAllServers(host, "ns-main", it.getStringExtra("sid")).contains("srv-east"));
		}
	}

	@Test
	public void aStoredRecordShowsTheIconWithoutRegisteringAgain() throws Exception {
		// A record with only an AuthId is enough to show the icon and skip the registration PUT.
		prefs().edit().putString(VmsServerRule.host(), "{\"AuthId\":\"a1\"}").commit();
		Groups groups = openGroups();
		VmsServerRule.waitFor("the settings icon", () -> groups.findViewById(R.id.setting).getVisibility() == View.VISIBLE);
		assertEquals(0, vms.server().tokenRequests().size());
	}

	@Test
	public void noViewsShowsNoData() throws Exception {
		// The rule's server is stopped so another one can bind the same host and port 80 with
		// different seed data.
		vms.stop();
		VmsStandIn other = VmsStandIn.start(VmsServerRule.host(), 80, "src/test/resources/vms-no-views.properties");
		try {
			Groups groups = openGroups();
			ExpandableListView view = groups.findViewById(R.id.expandableListView);
			assertEquals(0, view.getExpandableListAdapter().getGroupCount());
			assertEquals(groups.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping it in finally frees the port even when an assertion fails.
			other.stop();
		}
	}

	@Test
	public void aViewEntryWithoutAServerIsDroppedAlone() throws Exception {
		vms.stop();
		VmsStandIn other = VmsStandIn.start(VmsServerRule.host(), 80, "src/test/resources/vms-serverless-entry.properties");
		try {
			ExpandableListView view = openGroups().findViewById(R.id.expandableListView);
			ExpandableListAdapter adapter = view.getExpandableListAdapter();
			assertEquals(1, adapter.getGroupCount());
			assertEquals(2, adapter.getChildrenCount(0)); // "show all" and the camera on its server
			assertEquals("Lobby entrance", text(adapter.getChildView(0, 1, false, null, view), R.id.text3));
		} finally {
			other.stop();
		}
	}
}
