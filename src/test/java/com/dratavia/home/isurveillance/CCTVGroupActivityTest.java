/*
 * Exercises CCTVGroupActivity, the wall of six video slots opened from a group's "show all" row.
 * Each test logs in through GroupsTest's helpers and builds the wall from a row's intent. It then
 * checks slot captions, the page counter, the reminder dialogs, the MJPEG stream requests the
 * server sees and which entry a tapped slot opens in SingleCCTVActivity. Entries fill pages of
 * six, and vertical swipes move between them. Each test ends by waiting for the loading dialogs to
 * close, destroying the wall and waiting for its stream threads to end, so nothing leaks into the
 * next test.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The video wall, from a group's "show all" row. */
@RunWith(RobolectricTestRunner.class)
public class CCTVGroupActivityTest {

	@Rule
	public VmsServerRule vms = new VmsServerRule();

	/**
	 * The caption views of the six slots in slot order; captions joins them with '|' so empty
	 * slots keep their place, e.g. "Lobby entrance|||||" for one named slot.
	 */
	private static final int[] CAPTIONS = {R.id.surfaceView_text, R.id.surfaceView_text2, R.id.surfaceView_text3,
			R.id.surfaceView_text4, R.id.surfaceView_text5, R.id.surfaceView_text6};

	private static String captions(CCTVGroupActivity wall) {
		StringBuilder b = new StringBuilder();
		for (int id : CAPTIONS) b.append(((TextView) wall.findViewById(id)).getText()).append('|');
		return b.toString();
	}

	private static String page(CCTVGroupActivity wall) {
		return ((TextView) wall.findViewById(R.id.page)).getText().toString();
	}

	/** Reminder dialogs shown so far (the loading dialogs left out). */
	private static int reminders(Context context) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly; each
			// counted dialog must show R.string.message or the assertion fails.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				// Only dialogs whose message equals R.string.message count, so a mismatching
				// dialog fails the test rather than being skipped.
				assertEquals(context.getString(R.string.message), shadowOf((AlertDialog) d).getMessage().toString());
				n++;
			}
		}
		return n;
	}

	/** Lets the wall's 1 s timers close its loading dialogs, so none fires into the next test. */
	private static void closeLoading() throws InterruptedException {
		// The condition passes once no ProgressDialog is still showing.
		VmsServerRule.waitFor("the loading dialogs to close", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof ProgressDialog && d.isShowing()) return false;
			}
			return true;
		});
	}

	/** Waits until the server has seen a stream request for each camera. */
	private void waitForStreams(String quality, String... relays) throws InterruptedException {
		List<String> wanted = new ArrayList<>();
		// Each expected request line is "POST /mjpeg/", then the relay id, then the quality query
		// string.
		for (String relay : relays) wanted.add("POST /mjpeg/" + relay + quality);
		VmsServerRule.waitFor("streams " + wanted, () -> vms.server().requests().containsAll(wanted));
	}

	/** A finger moving from y0 to y1 over the wall. */
	private static void swipe(CCTVGroupActivity wall, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time; the move halfway makes the gesture a drag, and in
		// these tests y going from 100 to 400 turns to the next page while 400 to 100 turns back.
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (y0 + y1) / 2, 0));
		wall.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	/** A finger tapping the middle of a slot's frame, above its surface, cover and caption. */
	private static void tap(CCTVGroupActivity wall, int surfaceId) {
		// The surface's parent is the slot frame, and tapping its centre sends the touch to the
		// frame rather than to the views inside it.
		View slot = (View) wall.findViewById(surfaceId).getParent();
		float x = slot.getWidth() / 2f, y = slot.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		slot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs any click handling posted by the touch before the test looks
		// for a started intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The entry that the single view was opened with, or null when nothing was opened. */
	private static VideopanelVO opened(CCTVGroupActivity wall) {
		// getNextStartedActivity removes the intent it returns, so each call sees only what the
		// last tap started.
		Intent single = shadowOf(wall).getNextStartedActivity();
		if (single == null) return null;
		assertEquals(SingleCCTVActivity.class.getName(), single.getComponent().getClassName());
		// The single view receives a list whose first entry is the tapped one.
		return ((List<VideopanelVO>) single.getSerializableExtra("vidoepanelList")).get(0);
	}

	@Test
	public void showAllOpensTheWallWithSixStreamsAPageAndSwipes() throws Exception {
		Set<Thread> streams = GroupsTest.streams();
		Groups groups = GroupsTest.openGroups();
		Intent it = GroupsTest.tapRow(groups, 1); // "East building": 8 slots, 7 cameras
		assertEquals(CCTVGroupActivity.class.getName(), it.getComponent().getClassName());
		// Clearing the login's requests lets waitForStreams see only the wall's stream requests.
		vms.server().resetRecords();
		ActivityController<CCTVGroupActivity> controller = Robolectric.buildActivity(CCTVGroupActivity.class, it).setup();
		CCTVGroupActivity wall = controller.get();
		// The reminder dialog shows once when the wall first opens.
		assertEquals(1, reminders(wall));
		String quality = "?resolutIon=CIF_352X240"; // seeded by ServerList
		waitForStreams(quality, "relay-01", "relay-02", "relay-03", "relay-04", "relay-05", "relay-06");
		assertEquals("Lobby entrance|Reception desk|Corridor 1F|Corridor 2F|Stairwell|Server room|", captions(wall));
		// Eight entries over pages of six give two pages, so the counter reads 1/2.
		assertEquals("1/2", page(wall));

		swipe(wall, 100, 400);
		assertEquals("2/2", page(wall));
		// Page 2 holds entries 7 and 8: the seventh has no camera, so its caption is
		// cameranotdefine, the eighth is "Loading dock", and the other four slots stay empty.
		assertEquals(wall.getString(R.string.cameranotdefine) + "|Loading dock|||||", captions(wall));
		waitForStreams(quality, "relay-07");
		tap(wall, R.id.surfaceView5); // grey, where page 1 had "Stairwell"
		// A grey slot beyond the last entry opens no screen.
		assertEquals(null, opened(wall));
		tap(wall, R.id.surfaceView); // the entry with no camera, where page 1 had "Lobby entrance"
		List<VideopanelVO> entries = (List<VideopanelVO>) it.getSerializableExtra("tempresultList");
		// The entry without a camera still opens the single view; it is the seventh entry of the
		// list, index 6.
		assertEquals(entries.get(6).getRelayid(), opened(wall).getRelayid());
		tap(wall, R.id.surfaceView2);
		assertEquals("relay-07", opened(wall).getRelayid());
		swipe(wall, 400, 100);
		assertEquals("1/2", page(wall));
		assertTrue(captions(wall).startsWith("Lobby entrance|"));

		tap(wall, R.id.surfaceView3);
		assertEquals("relay-03", opened(wall).getRelayid());
		closeLoading();
		controller.pause().stop().destroy();
		GroupsTest.waitForTheEndOf(streams);
	}

	@Test
	public void stoppedAndGreySlotsOpenNothingAndTheReminderShowsOnceOrOnRequest() throws Exception {
		Set<Thread> streams = GroupsTest.streams();
		Groups groups = GroupsTest.openGroups();
		String quality = "?resolutIon=D1_704X480";
		// A stored quality replaces the one ServerList seeded, so every stream request must carry
		// this query string.
		groups.getSharedPreferences("cctvQuilitydata", 0).edit()
				.putString("cctvQuilitydata", "{\"quility\":\"" + quality + "\"}").commit();
		// With both groups expanded, flat position 10 is the first child of the second group: the
		// first header at 0, East building's eight children at 1 to 8, and the second header at 9.
		Intent it = GroupsTest.tapRow(groups, 10); // "Parking and gates"
		vms.server().resetRecords();
		ActivityController<CCTVGroupActivity> first = Robolectric.buildActivity(CCTVGroupActivity.class, it).setup();
		waitForStreams(quality, "relay-08", "relay-09", "relay-01");
		// The third entry is stopped: its caption is camerastop and no stream is requested for it,
		// which is why only three relays are awaited.
		assertEquals("Parking gate|Parking level B1|" + first.get().getString(R.string.camerastop) + "|Lobby entrance|||",
				captions(first.get()));
		assertEquals("1/1", page(first.get()));
		// The stopped entry gets no stream request, so relay-10 never appears in the server's
		// request log.
		assertFalse(vms.server().requests().toString().contains("relay-10"));
		assertEquals(1, reminders(first.get()));
		tap(first.get(), R.id.surfaceView3); // stopped: the notice, as in Groups, and no screen
		assertEquals(first.get().getString(R.string.camerastop), ShadowToast.getTextOfLatestToast());
		assertEquals(null, opened(first.get()));
		tap(first.get(), R.id.surfaceView5); // grey, past the list's end
		assertEquals(null, opened(first.get()));
		tap(first.get(), R.id.surfaceView4);
		assertEquals("relay-01", opened(first.get()).getRelayid());
		closeLoading();
		first.pause().stop().destroy();

		ActivityController<CCTVGroupActivity> again = Robolectric.buildActivity(CCTVGroupActivity.class, it).setup();
		// The count covers dialogs from both walls in this test, so staying at 1 means the
		// reopened wall showed no new reminder.
		assertEquals(1, reminders(again.get()));
		again.get().findViewById(R.id.remind).performClick();
		// The remind button shows the reminder again on request, bringing the count to 2.
		assertEquals(2, reminders(again.get()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		closeLoading();
		again.pause().stop().destroy();
		GroupsTest.waitForTheEndOf(streams);
	}

	@Test
	public void everyCameraOfALongGroupHasAPageAndSwipesWorkAgainAfterAnOfflineOne() throws Exception {
		Set<Thread> streams = GroupsTest.streams();
		Groups groups = GroupsTest.openGroups();
		Intent east = GroupsTest.tapRow(groups, 1), parking = GroupsTest.tapRow(groups, 10);
		ArrayList<VideopanelVO> entries = new ArrayList<>();
		for (Intent it : new Intent[] {east, east, parking}) {
			// Two copies of East building and one of Parking and gates make 8 + 8 + 4 = 20
			// entries, that is four pages: 6, 6, 6 and 2.
			entries.addAll((List<VideopanelVO>) it.getSerializableExtra("tempresultList")); // 8 + 8 + 4
		}
		// The combined list replaces the one the row put in the intent, so the wall is built from
		// all 20 entries.
		east.putExtra("tempresultList", entries);
		ActivityController<CCTVGroupActivity> controller = Robolectric.buildActivity(CCTVGroupActivity.class, east).setup();
		CCTVGroupActivity wall = controller.get();
		swipe(wall, 100, 400);
		assertEquals("2/4", page(wall));
		ConnectivityManager cm = (ConnectivityManager) wall.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the next swipe shows the open_network alert instead of turning
		// the page.
		network.setActiveNetworkInfo(null);
		swipe(wall, 100, 400);
		assertEquals(wall.getString(R.string.open_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		network.setActiveNetworkInfo(online);
		// After the network comes back, the same swipe works again and moves from page 2 to page
		// 3.
		swipe(wall, 100, 400);
		assertEquals("3/4", page(wall));
		// Page 3 holds entries 13 to 18: the second East copy's entries 5 to 8, then Parking's
		// first two.
		assertEquals("Stairwell|Server room|" + wall.getString(R.string.cameranotdefine) + "|Loading dock|Parking gate|Parking level B1|",
				captions(wall));
		swipe(wall, 100, 400);
		// Page 4 holds Parking's last two entries, the stopped camera and "Lobby entrance",
		// followed by four empty slots.
		assertEquals(wall.getString(R.string.camerastop) + "|Lobby entrance|||||", captions(wall));
		closeLoading();
		controller.pause().stop().destroy();
		GroupsTest.waitForTheEndOf(streams);
	}
}
