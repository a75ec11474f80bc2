/*
 * Test helpers that reach the event screens the way a user does. fromGroups first stores a profile
 * and runs the registration service so a push token exists. It then logs in through ServerList's
 * first row, starts the Groups activity that login launches and waits for the settings icon and
 * the host's stored record. Finally it picks a popup item and returns the intent Groups fired.
 * start and text are shortcuts shared with the tests.
 */
package com.dratavia.home.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.home.isurveillance.Groups;
import com.dratavia.home.isurveillance.ServerList;
import com.dratavia.isurveillance.R;
import com.dratavia.services.RegistrationIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The user's way to the event screens: push token, log in from ServerList, Groups' settings popup. */
public final class EventRoute {

	private EventRoute() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs in to the stand-in from ServerList and picks an item of Groups' settings popup; returns the intent it fires. */
	public static Intent fromGroups(int menuItem) throws Exception {
		VmsServerRule.storeProfile(app(), "Lab", VmsServerRule.PASSWORD);
		// The service's handler runs synchronously here, so its work is finished before ServerList
		// is built.
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app(), RegistrationIntentService.class)).handleIntent();
		ServerList list = Robolectric.buildActivity(ServerList.class).setup().get();
		((ListView) list.findViewById(R.id.ServerListView)).performItemClick(null, 0, 0);
		// Login finishes off the main thread; peeking leaves the intent queued for the
		// getNextStartedActivity call below.
		VmsServerRule.waitFor("login", () -> shadowOf(list).peekNextStartedActivity() != null);
		Groups groups = start(Groups.class, shadowOf(list).getNextStartedActivity());
		View icon = groups.findViewById(R.id.setting);
		// A visible icon alone is not enough: the host's record must also be stored, because the
		// setting screen is started with the host as its key.
		VmsServerRule.waitFor("settings icon", () -> icon.getVisibility() == View.VISIBLE
				&& PreferenceManager.getDefaultSharedPreferences(app()).contains(VmsServerRule.host()));
		icon.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The shadow's listener is called directly with the item found by id, so the popup never
		// has to be drawn or tapped.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
		return shadowOf(groups).getNextStartedActivity();
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
