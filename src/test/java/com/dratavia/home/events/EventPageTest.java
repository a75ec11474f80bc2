/*
 * Opens the event list, taps its second row and starts EventPage from the captured intent. Once
 * the event's time and a decoded snapshot are shown, it checks the type, server and device names
 * and the image width, then checks that back starts no other activity.
 */
package com.dratavia.home.events;

import static com.dratavia.home.events.EventRoute.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event page (bound by ButterKnife through EventPage_ViewBinder), opened from the event list. */
@RunWith(RobolectricTestRunner.class)
public class EventPageTest {

	@Rule
	public final VmsServerRule server = new VmsServerRule();

	@Test
	public void pageShowsTheTappedEventAndItsImage() throws Exception {
		EventListActivity list = EventRoute.start(EventListActivity.class, EventRoute.fromGroups(R.id.event_list));
		// Any header text means the first page is bound and the rows exist to be tapped.
		VmsServerRule.waitFor("page 1", () -> text(list, R.id.list_total_info).length() > 0);
		((RecyclerView) list.findViewById(R.id.event_list_view)).getChildAt(1).performClick();

		EventPage page = EventRoute.start(EventPage.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Event", text(page, R.id.toptextView));
		ImageView image = (ImageView) page.findViewById(R.id.snapshot);
		// Runs the main looper until the event's time is filled in and the ImageView holds a
		// decoded bitmap.
		VmsServerRule.waitFor("event and image", () -> text(page, R.id.event_time).length() > 0
				&& image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		assertEquals("Video lost", text(page, R.id.event_type));
		assertEquals("West building", text(page, R.id.server_name));
		assertEquals("Parking gate", text(page, R.id.device_name));
		// The snapshot served for this event is 640 px wide.
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		page.onBackPressed();
		// Back leaves the page without starting another activity.
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
