/*
 * Robolectric tests of EventListActivity against the server from VmsServerRule. One checks
 * localized rows and the intent that opens a tapped event; the other checks that paging stops at
 * both ends and that the shown rows survive until the next page arrives. Each test opens the list
 * the way Groups does and waits for the header's range text.
 */
package com.dratavia.home.events;

import static com.dratavia.home.events.EventRoute.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.home.isurveillance.Setting;
import com.dratavia.isurveillance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event list, from Groups' settings popup. */
@RunWith(RobolectricTestRunner.class)
public class EventListTest {

	@Rule
	public final VmsServerRule server = new VmsServerRule();

	private EventListActivity list;

	private void open() throws Exception {
		list = EventRoute.start(EventListActivity.class, EventRoute.fromGroups(R.id.event_list));
		showing("1~20 / ");
	}

	private void showing(String range) throws InterruptedException {
		VmsServerRule.waitFor(range, () -> text(list, R.id.list_total_info).startsWith(range));
		Thread.sleep(100); // the reply's thread frees the paging buttons just after posting the page
	}

	private View row(int i) {
		return ((RecyclerView) list.findViewById(R.id.event_list_view)).getChildAt(i);
	}

	/**
	 * Counts page queries so a test can tell whether a click asked the server for anything.
	 */
	private long pageRequests() {
		return server.server().requests().stream().filter(r -> r.contains("eventPageQueryWithTitle")).count();
	}

	@Test
	public void listShowsLocalizedEventsAndOpensTheTappedOne() throws Exception {
		// The language is stored before the list opens, so the list comes up in the language the
		// Chinese strings below expect.
		EventRoute.app().getSharedPreferences(Setting.LANGUAGE_SP_NAME, 0).edit().putInt(Setting.LANGUAGE_SP_NAME, 2).commit();
		open();
		assertTrue(text(list, R.id.list_total_info).endsWith("45 条"));
		// The event types are stored in the default preferences under "eventtype-" plus the host.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list)
				.getString("eventtype-" + VmsServerRule.host(), "").contains("\"LocalizedName\":\"视频丢失\",\"Name\":\"VideoLoss\""));
		assertEquals("侦测到移动", ((TextView) row(0).findViewById(R.id.event_info)).getText().toString());
		assertEquals("视频丢失", ((TextView) row(1).findViewById(R.id.event_info)).getText().toString());

		row(1).performClick();
		Intent page = shadowOf(list).getNextStartedActivity();
		// The second row is the event with id evt-0002.
		assertEquals("evt-0002", page.getStringExtra("eventid"));
		assertEquals(VmsServerRule.host(), page.getStringExtra("serverip"));
	}

	@Test
	public void pagingStopsAtBothEndsAndKeepsTheShownRowsTillAPageIsShown() throws Exception {
		open();
		View next = list.findViewById(R.id.list_next), previous = list.findViewById(R.id.list_previous);
		long asked = pageRequests();
		// On page 1, previous sends no request.
		previous.performClick();
		assertEquals(asked, pageRequests());
		next.performClick();
		showing("21~40 / 45");
		next.performClick();
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle()) { // till the 5-event page's reply is posted
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		((RecyclerView) list.findViewById(R.id.event_list_view)).scrollBy(0, 5000); // rows shown still bind
		showing("41~45 / 45");
		next.performClick();
		// Only pages 2 and 3 were asked for; next on the last page sent nothing.
		assertEquals(asked + 2, pageRequests());
		previous.performClick();
		// Previous from the last page shows page 2 again.
		showing("21~40 / 45");
	}
}
