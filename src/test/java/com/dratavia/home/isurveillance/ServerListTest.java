/*
 * Tests the profile list and holds the helpers that LoginTest imports statically. start writes the
 * given profiles as one JSON array under "serverdata", launches the start screen, runs the
 * registration service it queued, lets the splash delay pass and starts whatever screen it opened.
 * The row helpers read visible children after idling the main looper. The tests cover search and
 * delete, with push registration and deregistration seen on the test server; the drawer entries,
 * the version label and the Back confirmation; and edit mode's buttons after rows are recycled.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;
import com.dratavia.services.RegistrationIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The profile list (search, edit mode, delete, drawer, version, Back). */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	@Rule
	public final VmsServerRule vms = new VmsServerRule();

	/**
	 * Named as the seeded demo profile; every test here passes it first, so it is always row 0.
	 */
	static final String DEMO = "{\"ProfileName\":\"iSurveillanceVMS demo site\",\"ServerAccount\":\"admin\","
			+ "\"ServerIP\":\"203.0.113.10\",\"ServerPassword\":\"DEMO_PASSWORD\"}";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Name and password go into the JSON unescaped, so they must hold no quotes or backslashes.
	 */
	static String profile(String name, String password) {
		return "{\"ProfileName\":\"" + name + "\",\"ServerAccount\":\"admin\",\"ServerIP\":\"" + VmsServerRule.host()
				+ "\",\"ServerPassword\":\"" + password + "\"}";
	}

	/**
	 * Empty string when nothing is stored.
	 */
	static String stored() {
		return app().getSharedPreferences("serverdata", 0).getString("serverdata", "");
	}

	/** Stores the profiles, runs the start (and the service it starts); returns the screen it opens. */
	static Activity start(String... profiles) throws Exception {
		// With no profiles nothing is written, so the start screen sees a first start.
		if (profiles.length > 0) {
			app().getSharedPreferences("serverdata", 0).edit()
					.putString("serverdata", "[" + String.join(",", profiles) + "]").commit();
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), HomePageActivity.class);
		Activity home = Robolectric.buildActivity(HomePageActivity.class, main).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs the queued registration service on the test thread before the splash delay passes.
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
		Thread.sleep(300); // the delayed message is posted from a background thread
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return next(home);
	}

	/** Starts the screen that the given one opened, with its intent. */
	@SuppressWarnings("unchecked")
	static Activity next(Activity from) throws Exception {
		Intent it = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component name, so any screen the caller opened can be
		// built.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static ListView list(Activity a) {
		// Idles first so pending list updates, such as filter results, are laid out before
		// children are read.
		ShadowLooper.idleMainLooper();
		return (ListView) a.findViewById(R.id.ServerListView);
	}

	static void search(Activity a, String text) throws Exception {
		((SearchView) a.findViewById(R.id.search_view)).setQuery(text, false);
		Thread.sleep(200); // the adapter's filter runs on its own thread
		ShadowLooper.idleMainLooper();
	}

	static String rowText(Activity a, int row, int id) {
		// row is the visible child index, not the adapter position.
		return ((TextView) list(a).getChildAt(row).findViewById(id)).getText().toString();
	}

	static void click(Activity a, int row, int id) {
		list(a).getChildAt(row).findViewById(id).performClick();
	}

	/** Logs in on a row; Groups registers push and stores its record. */
	static void loginAndRegister(Activity a, int row) throws Exception {
		ListView lv = list(a);
		lv.performItemClick(lv.getChildAt(row), row, row);
		// peek, so next can still take the intent for Groups.
		VmsServerRule.waitFor("Groups", () -> shadowOf(a).peekNextStartedActivity() != null);
		Activity groups = next(a);
		// Groups stores its push record under the server host in the default preferences; its
		// presence ends the wait.
		VmsServerRule.waitFor("push record",
				() -> PreferenceManager.getDefaultSharedPreferences(a).contains(VmsServerRule.host()));
		// Groups is finished here; only its registration matters to the caller.
		groups.finish();
	}

	@Test
	public void searchFiltersByNameAndDeleteRemovesThatProfileAndItsPush() throws Exception {
		// Four rows in stored order: demo, Lab A, Lab B, Yard; logging in on row 2 registers Lab
		// B's push.
		Activity a = start(DEMO, profile("Lab A", "admin123"), profile("Lab B", "admin123"), profile("Yard", "x"));
		assertEquals(4, list(a).getCount());
		assertEquals("Yard", rowText(a, 3, R.id.Server_neme));
		assertEquals("IP " + VmsServerRule.host(), rowText(a, 3, R.id.Server_ip));
		loginAndRegister(a, 2);
		assertEquals(1, vms.server().registrations().size());

		// The query matches names regardless of case, keeping Lab A and Lab B, with Lab B at row
		// 1.
		search(a, "lAB");
		assertEquals(2, list(a).getCount());
		assertEquals("Lab B", rowText(a, 1, R.id.Server_neme));
		a.findViewById(R.id.edit).performClick();
		// Edit mode shows the Delete button on a row.
		assertEquals(View.VISIBLE, list(a).getChildAt(1).findViewById(R.id.Delete).getVisibility());
		click(a, 1, R.id.Delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.delete), shadowOf(ask).getMessage().toString());
		// Deletion happens only after the confirm dialog's positive button.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After deletion the list shows all three remaining profiles, not the filtered result.
		assertEquals(3, list(a).getCount());
		assertFalse(stored(), stored().contains("Lab B"));
		assertTrue(stored(), stored().contains("Lab A") && stored().contains("Yard"));
		// Deregistration and removal of the host-keyed record both happen off the main thread, so
		// each is polled.
		VmsServerRule.waitFor("deregistration", () -> vms.server().registrations().isEmpty());
		VmsServerRule.waitFor("record removed",
				() -> !PreferenceManager.getDefaultSharedPreferences(a).contains(VmsServerRule.host()));
	}

	@Test
	public void drawerEntriesVersionAndBack() throws Exception {
		Activity a = start(DEMO);
		// The label is the version_name string followed directly by "1.0.0".
		assertEquals(a.getString(R.string.version_name) + "1.0.0",
				((TextView) a.findViewById(R.id.version)).getText().toString());
		a.findViewById(R.id.btnSlide).performClick();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawerLayout);
		for (int i = 0; i < 60; i++) { // the slide runs in draw passes, which Robolectric doesn't make
			// 60 passes of 16 ms each give the slide about a second.
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		// Entries and screens pair up by index; profile_management opens ServerList again.
		int[] entries = { R.id.profile_management, R.id.setting, R.id.add_profile, R.id.about };
		Class<?>[] screens = { ServerList.class, Setting.class, CreateProfile.class, About.class };
		for (int i = 0; i < entries.length; i++) {
			a.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		// A full key press, down then up, reaches the Back handling.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.close_message), shadowOf(ask).getMessage().toString());
		assertFalse(a.isFinishing()); // only the dialog's yes closes the screen
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		// Yes finishes the list and starts the home screen.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void editModeKeepsTheFirstRowsButtonsHiddenAfterScrolling() throws Exception {
		// Sixteen profiles, demo first, make the list longer than the screen so scrolling recycles
		// rows.
		String[] profiles = new String[16];
		profiles[0] = DEMO;
		for (int i = 1; i < profiles.length; i++) profiles[i] = profile("Site " + i, "x");
		Activity a = start(profiles);
		a.findViewById(R.id.edit).performClick();
		list(a).scrollListBy(320); // the rows scrolled off the top are reused below them
		list(a).scrollListBy(-320);
		assertEquals("iSurveillanceVMS demo site", rowText(a, 0, R.id.Server_neme));
		// Row 0 is the demo profile; even on a recycled view its edit button stays GONE while row
		// 1's shows.
		assertEquals(View.GONE, list(a).getChildAt(0).findViewById(R.id.edit).getVisibility());
		assertEquals(View.VISIBLE, list(a).getChildAt(1).findViewById(R.id.edit).getVisibility());
	}
}
