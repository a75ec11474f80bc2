/*
 * Robolectric tests that open EventListActivity against the server from VmsServerRule, press its
 * edit button and start the filter from the captured intent. They then drive the filter's date and
 * time pickers and type spinner, hand its result back to the list, and check both the list's
 * header and the page query the server receives. openFilter keeps one list across calls, and
 * returnResult replays the result against the last stored edit intent, so it must follow an
 * openFilter.
 */
package com.dratavia.home.events;

import static com.dratavia.home.events.EventRoute.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The event filter, from the event list's "edit". */
@RunWith(RobolectricTestRunner.class)
public class EventFilterTest {

	/**
	 * Starts the server before each test and stops it afterwards.
	 */
	@Rule
	public final VmsServerRule server = new VmsServerRule();

	private EventListActivity list;
	private Intent edit;

	/**
	 * The first call starts the list and waits for its first page of the 45 served events; later
	 * calls reuse the same list.
	 */
	private EventListSettingActivity openFilter() throws Exception {
		if (list == null) {
			list = EventRoute.start(EventListActivity.class, EventRoute.fromGroups(R.id.event_list));
			showing("1~20 / 45");
		}
		list.findViewById(R.id.edit).performClick();
		// The edit intent is kept so the result can be delivered for that same request.
		edit = shadowOf(list).getNextStartedActivityForResult().intent;
		return EventRoute.start(EventListSettingActivity.class, edit);
	}

	private void showing(String info) throws InterruptedException {
		VmsServerRule.waitFor(info, () -> text(list, R.id.list_total_info).startsWith(info));
	}

	private static Calendar daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day;
	}

	/** Picks a day, then a time for a field, pressing each picker's OK. */
	private static void pick(EventListSettingActivity filter, int field, Calendar day, int hour, int minute) {
		filter.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialogs are looked up by tag after idling, once the click has shown them.
		DatePickerDialog date = (DatePickerDialog) filter.getFragmentManager().findFragmentByTag("Datepickerdialog");
		date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getDialog().findViewById(R.id.mdtp_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) filter.getFragmentManager().findFragmentByTag("Timepickerdialog");
		((RadialPickerLayout) time.getDialog().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(hour, minute));
		time.getDialog().findViewById(R.id.mdtp_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent returnResult(EventListSettingActivity filter, int button) {
		// 0 means the system back key rather than a button.
		if (button == 0) filter.onBackPressed();
		else filter.findViewById(button).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		// Delivers the filter's result to the list the way onActivityResult would receive it.
		shadowOf(list).receiveResult(edit, shadowOf(filter).getResultCode(), result);
		return result;
	}

	private String lastPageRequest() {
		List<String> r = server.server().requests();
		// Scans from the newest request backwards; at least one page request must have been made
		// by then.
		for (int i = r.size() - 1; ; i--) if (r.get(i).contains("eventPageQueryWithTitle")) return r.get(i);
	}

	@Test
	public void queryReloadsTheListForTheChosenRangeAndType() throws Exception {
		EventListSettingActivity filter = openFilter();
		// The filter is told where the event types for this host are stored.
		assertEquals("eventtype-" + VmsServerRule.host(), edit.getStringExtra("key"));
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(today + " 00:00", text(filter, R.id.date_from));
		assertEquals(today + " 23:59", text(filter, R.id.date_to));
		// A single day 1000 days back matches no events, so the list shows 0 and a toast.
		pick(filter, R.id.date_from, daysAgo(1000), 0, 0);
		pick(filter, R.id.date_to, daysAgo(1000), 23, 59);
		// The end time gets ":59" seconds appended.
		assertTrue(returnResult(filter, R.id.query).getStringExtra("to").endsWith(" 23:59:59"));
		showing("0 ~ 0 / 0");
		assertEquals(list.getString(R.string.event_no_data), ShadowToast.getTextOfLatestToast());

		filter = openFilter();
		Spinner types = (Spinner) filter.findViewById(R.id.type);
		assertEquals(6, types.getCount());
		assertEquals("All types", types.getItemAtPosition(0));
		Calendar from = daysAgo(4);
		pick(filter, R.id.date_from, from, 9, 5);
		// The filter shows month, day, hour and minute unpadded and the month 1-based, so 09:05
		// appears as "9:5".
		String fromText = from.get(Calendar.YEAR) + "/" + (from.get(Calendar.MONTH) + 1) + "/" + from.get(Calendar.DAY_OF_MONTH) + " 9:5";
		assertEquals(fromText, text(filter, R.id.date_from));
		// Position 0 is "All types"; position 2 is the VideoLoss type sent as the type extra
		// below.
		types.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		Intent result = returnResult(filter, R.id.query);
		assertEquals(fromText + ":00", result.getStringExtra("from"));
		assertEquals(today + " 23:59:59", result.getStringExtra("to"));
		assertEquals("VideoLoss", result.getStringExtra("type"));
		// Nine of the served events are of that type, so they fit on one page.
		showing("1~9 / 9");
		// The type goes to the server as the title parameter, and a new filter starts again from
		// page 1.
		assertTrue(lastPageRequest().contains("page=1&pageSize=20&sort=desc&title=VideoLoss&begin="));
	}

	@Test
	public void exitAndBackClearTheFilter() throws Exception {
		EventListSettingActivity filter = openFilter();
		pick(filter, R.id.date_from, daysAgo(4), 0, 0);
		returnResult(filter, R.id.query);
		// Waits until the list has asked for the filtered range before clearing it.
		VmsServerRule.waitFor("whole range", () -> lastPageRequest().contains("begin=" + daysAgo(4).get(Calendar.YEAR)));

		// Exit and back both return empty from, to and type.
		assertEquals("", returnResult(openFilter(), R.id.exit).getStringExtra("from"));
		Intent back = returnResult(openFilter(), 0);
		assertEquals("", back.getStringExtra("to"));
		assertEquals("", back.getStringExtra("type"));
		// Paging after the clear asks for page 2 with empty begin and end and no title.
		list.findViewById(R.id.list_next).performClick();
		showing("21~40");
		assertTrue(lastPageRequest().endsWith("page=2&pageSize=20&sort=desc&begin=&end="));
	}
}
