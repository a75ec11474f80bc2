/*
 * Exercises the recorded-video player against the VmsServerRule test server: listing playback
 * files for a time range, playing and switching them, snapshots, the search time panel, the live
 * window toggle and player error handling. Most tests build VideoPlayerActivity directly through
 * openPlayer with one VideopanelVO carrying a fresh login session, while the first test reaches it
 * through ServerList, Groups and SingleCCTVActivity. Every screen is opened through open, which
 * records its controller in the static list opened; closeAll destroys them after each test and
 * then waits until no MjpegThread is alive. Request checks filter the server's recorded request
 * lines by substring, often after resetRecords, so only the requests of the screen under test are
 * counted.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dratavia.VmsServerRule;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.mjpeg.MjpegThread;
import com.pili.pldroid.player.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Recorded video of one camera, opened from its single view's playback button. */
@RunWith(RobolectricTestRunner.class)
public class RecordedVideoTest {

	/**
	 * Gives access to server() for recorded requests; host, account and password are static on the
	 * rule.
	 */
	@Rule public VmsServerRule vms = new VmsServerRule();
	/**
	 * Static and shared by open and closeAll; emptied after each test so controllers never carry
	 * over.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<>();

	/** Destroys every screen through its lifecycle, then waits until no MJPEG thread streams on. */
	@After
	public void closeAll() throws Exception {
		// Each screen goes through pause, stop and destroy in that order, the way Android tears a
		// screen down.
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		opened.clear();
		// Polls every live thread; a stream still running when the wait gives up fails the test
		// with this message.
		VmsServerRule.waitFor("MJPEG threads to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof MjpegThread && t.isAlive()));
	}

	/**
	 * setup takes the screen to resumed; the intent may be null, as for ServerList in the first
	 * test.
	 */
	static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** The playback screen of a camera, with the extras that Groups builds and SingleCCTVActivity passes on. */
	static VideoPlayerActivity openPlayer(String relay, String server, String device, String job, String title) throws Exception {
		VideopanelVO panel = new VideopanelVO();
		panel.setRelayid(relay);
		panel.setServerid(server);
		panel.setJobID(job);
		panel.setDeviceID(device);
		panel.setSubtitle(title);
		panel.setSeverUrl(VmsServerRule.host());
		// relay-10 gets an rtmp streamer url and every other relay an http MJPEG url on the test
		// host; the relay-10 test relies on this to expect no /mjpeg/ request.
		panel.setStreamerurl(relay.equals("relay-10") ? "rtmp://" + VmsServerRule.host() + "/live/relay-10"
				: "http://" + VmsServerRule.host() + "/mjpeg/" + relay);
		// Logs in on the test thread and strips quotes and whitespace from the returned id before
		// the player uses it as its cookie.
		panel.setCookieSID(ApiHelper.memberLogin(VmsServerRule.ACCOUNT, VmsServerRule.PASSWORD, VmsServerRule.host()).replace("\"", "").trim());
		ArrayList<VideopanelVO> list = new ArrayList<>();
		list.add(panel);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("vidoepanelList", list);
		VideoPlayerActivity a = open(VideoPlayerActivity.class, it);
		ListView rows = a.findViewById(R.id.HistoryListView);
		// The adapter is set once file loading ends, even with zero files, so this wait also
		// covers the no-recordings case.
		VmsServerRule.waitFor("the file list", () -> rows.getAdapter() != null);
		return a;
	}

	static VideoPlayerActivity openLobby() throws Exception {
		return openPlayer("relay-01", "srv-east", "dev-e01", "job-01", "Lobby entrance");
	}

	static String path(android.app.Activity a, int id) {
		return ((VideoView) a.findViewById(id)).getVideoPath();
	}

	/**
	 * Builds the row afresh from the adapter, so its color reflects the adapter's current playing
	 * row; the cast expects a plain color background.
	 */
	private static int rowColor(ListView rows, int i) {
		View row = rows.getAdapter().getView(i, null, rows);
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private List<String> requests(String part) {
		List<String> out = new ArrayList<>();
		// Plain substring match over every recorded request line, in the order the server received
		// them.
		for (String r : vms.server().requests()) if (r.contains(part)) out.add(r);
		return out;
	}

	@Test
	public void playbackFromALoggedInCameraListsPlaysAndSwitchesFiles() throws Exception {
		VmsServerRule.storeProfile(RuntimeEnvironment.getApplication(), "Lab", VmsServerRule.PASSWORD);
		ServerList list = open(ServerList.class, null);
		ListView profiles = list.findViewById(R.id.ServerListView);
		profiles.performItemClick(profiles.getAdapter().getView(0, null, profiles), 0, 0);
		VmsServerRule.waitFor("login", () -> shadowOf(list).peekNextStartedActivity() != null);
		Groups groups = open(Groups.class, shadowOf(list).getNextStartedActivity());
		ExpandableListView tree = groups.findViewById(R.id.expandableListView);
		VmsServerRule.waitFor("the camera groups", () -> tree.getExpandableListAdapter() != null);
		// Clicks flat position 2 of the camera tree with no view; the relay id of whatever camera
		// that opens is read back from the intent.
		tree.performItemClick(null, 2, 0);
		Intent toSingle = shadowOf(groups).getNextStartedActivity();
		String relay = ((ArrayList<VideopanelVO>) toSingle.getSerializableExtra("vidoepanelList")).get(0).getRelayid();
		SingleCCTVActivity single = open(SingleCCTVActivity.class, toSingle);
		// Clears the server's records so the counts below hold only requests made from the
		// playback button on.
		vms.server().resetRecords();
		single.findViewById(R.id.playback).performClick();
		VideoPlayerActivity a = open(VideoPlayerActivity.class, shadowOf(single).getNextStartedActivity());
		ListView rows = a.findViewById(R.id.HistoryListView);
		VmsServerRule.waitFor("the file list", () -> rows.getAdapter() != null);

		assertEquals(1, requests("record/list.do?server=").size());
		// Keeps only the text after "&begin=", that is "begin&end=end", each time 19 characters
		// long with '+' for the space.
		String range = requests("file/list.do").get(0).replaceAll(".*&begin=", "");
		SimpleDateFormat plus = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
		// begin is characters 0 to 19; skipping those 19 plus the five characters of "&end=" puts
		// end at index 24.
		long begin = plus.parse(range.substring(0, 19)).getTime(), end = plus.parse(range.substring(24)).getTime();
		// The default range is exactly 24 hours and ends within one minute of now.
		assertEquals(24 * 3600_000L, end - begin);
		assertTrue(Math.abs(System.currentTimeMillis() - end) < 60_000);
		List<String> urls = requests("getplaybackfile.do");
		// One getplaybackfile request per listed file: 12 requests, 12 rows.
		assertEquals(12, urls.size());
		assertEquals(12, rows.getAdapter().getCount());
		// Exactly one MJPEG request is made for the camera's relay, with the CIF_352X240 suffix.
		assertEquals(1, requests("POST /mjpeg/" + relay + "?resolutIon=CIF_352X240").size());
		DateFormat shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		for (int i = 0; i < 12; i++) { // file ids end in their start second
			// The number after the last dash, times 1000, gives the start in milliseconds; each
			// must be later than the one before, so rows are in ascending time order.
			long started = Long.parseLong(urls.get(i).replaceAll(".*-", "")) * 1000;
			assertTrue(i == 0 || started > Long.parseLong(urls.get(i - 1).replaceAll(".*-", "")) * 1000);
			TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
			// Each row shows its start in the default locale's medium date and time format.
			assertEquals(shown.format(started), row.getText().toString());
		}
		// The first file plays on opening, at playback.do with the query string of its
		// getplaybackfile request.
		assertEquals("http://" + VmsServerRule.host() + "/svc-bin/relay/file/playback.do?" + urls.get(0).replaceAll(".*\\?", ""),
				path(a, R.id.video_view));
		// gray8 marks the playing row; it starts on row 0.
		int gray = a.getResources().getColor(R.color.gray8);
		assertEquals(gray, rowColor(rows, 0));

		// Picking row 3 plays its id and moves the gray from row 0 to row 3.
		rows.performItemClick(null, 3, 3);
		assertTrue(path(a, R.id.video_view).endsWith(urls.get(3).replaceAll(".*id=", "id=")));
		assertEquals(gray, rowColor(rows, 3));
		assertNotEquals(gray, rowColor(rows, 0));
	}

	@Test
	public void aCameraWithoutRecordingsShowsNoHistoryAndCannotSnapOrExpand() throws Exception {
		// relay-10 on srv-west has no recordings on the test server.
		VideoPlayerActivity a = openPlayer("relay-10", "srv-west", "dev-w03", "job-10", "Rear gate");
		assertEquals(a.getString(R.string.no_history), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) a.findViewById(R.id.HistoryListView)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.View1).getVisibility());
		// With an rtmp streamer url no /mjpeg/ request is made.
		assertTrue(requests("/mjpeg/").isEmpty());
		a.findViewById(R.id.expand).performClick();
		// With no file loaded, expand starts no screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.takepicture).performClick();
		// The snapshot answer comes back asynchronously, so the failure toast is polled for.
		VmsServerRule.waitFor("the snapshot answer", () -> a.getString(R.string.snapshot_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the saved file
	public void takePictureSavesThePreviewAtThePlayersSecond() throws Exception {
		VideoPlayerActivity a = openLobby();
		// The file id is everything after "id=" in the playing path.
		String id = path(a, R.id.video_view).replaceAll(".*id=", "");
		// Seven seconds of main-looper time pass; the preview request below must ask for second=7
		// of this file.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		File dir = new File(Environment.getExternalStorageDirectory(), "Isurveillance_1");
		// Counts the saved pictures before the tap, zero when the folder does not exist yet.
		int saved = dir.exists() ? dir.listFiles().length : 0;
		a.findViewById(R.id.takepicture).performClick();
		VmsServerRule.waitFor("the snapshot answer", () -> a.getString(R.string.snapshot_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, requests("file/preview.do?server=srv-east&id=" + id + "&second=7").size());
		assertEquals(saved + 1, dir.listFiles().length);

		for (File f : dir.listFiles()) f.delete();
		assertTrue(dir.delete() && dir.createNewFile()); // the folder cannot be made: the write fails
		// Clears the success toast so only this second tap's answer can end the wait.
		ShadowToast.reset();
		a.findViewById(R.id.takepicture).performClick();
		VmsServerRule.waitFor("the snapshot answer", () -> a.getString(R.string.snapshot_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Sets a time field through its date and time pickers. */
	private static void pick(VideoPlayerActivity a, int field, Calendar when) {
		// Tapping the field opens the date dialog; its positive button leads to the time dialog,
		// which shows only after the looper idles.
		a.findViewById(field).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker tp = time.findViewById(R.id.timePicker);
		tp.setHour(when.get(Calendar.HOUR_OF_DAY));
		tp.setMinute(when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clears toasts first, so a null result means the tap showed none.
	 */
	private static String enter(VideoPlayerActivity a) {
		ShadowToast.reset();
		a.findViewById(R.id.enter).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Keeps the current seconds but zeroes the minutes; at 14:37 now, hoursAgo(5) is 09:00, and
	 * the field shows it as "09:00:00".
	 */
	private static Calendar hoursAgo(int hours) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.HOUR_OF_DAY, -hours);
		return c;
	}

	@Test
	public void theTimePanelChecksItsFieldsAndReloadsTheRange() throws Exception {
		VideoPlayerActivity a = openLobby();
		View panel = a.findViewById(R.id.select_time), shade = a.findViewById(R.id.transparentView);
		TextView start = a.findViewById(R.id.start_time), end = a.findViewById(R.id.end_time);
		View search = a.findViewById(R.id.history_search), enter = a.findViewById(R.id.enter);
		// The search button toggles the panel and its shade together between VISIBLE and
		// INVISIBLE; the third tap leaves them open.
		search.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, shade.getVisibility());
		search.performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.INVISIBLE, shade.getVisibility());
		search.performClick();

		// With both fields empty, and with only the start set, enter answers date_time_not_input.
		assertEquals(a.getString(R.string.date_time_not_input), enter(a));
		pick(a, R.id.start_time, hoursAgo(5));
		assertEquals(a.getString(R.string.date_time_not_input), enter(a));
		String from = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(hoursAgo(5).getTime()) + ":00";
		assertEquals(from, start.getText().toString());
		// An end equal to or before the start answers datejudge: the end must be strictly later.
		pick(a, R.id.end_time, hoursAgo(5));
		assertEquals(a.getString(R.string.datejudge), enter(a));
		pick(a, R.id.end_time, hoursAgo(6));
		assertEquals(a.getString(R.string.datejudge), enter(a));

		pick(a, R.id.end_time, hoursAgo(1));
		String to = end.getText().toString();
		ListView rows = a.findViewById(R.id.HistoryListView);
		// A reload sets a new adapter, so waiting for a different object shows the reload has
		// finished.
		ListAdapter before = rows.getAdapter();
		vms.server().resetRecords();
		assertNull(enter(a));
		VmsServerRule.waitFor("the reloaded list", () -> rows.getAdapter() != before);
		// Both times are sent with '+' for the space, matching the picked texts exactly.
		assertEquals(1, requests("&begin=" + from.replace(' ', '+') + "&end=" + to.replace(' ', '+')).size());
		// relay-01 records 10 min every 2 h from the hour: the files from 4 h and 2 h ago
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals(2, requests("getplaybackfile.do").size());
		// After the reload the first of the two files plays.
		assertTrue(path(a, R.id.video_view).endsWith(requests("getplaybackfile.do").get(0).replaceAll(".*id=", "id=")));
		assertEquals(View.INVISIBLE, panel.getVisibility());
		// A successful search closes the panel and empties the start field.
		assertEquals("", start.getText().toString());

		search.performClick();
		pick(a, R.id.start_time, hoursAgo(3));
		// Cancel closes the panel and clears the start field as a search does.
		a.findViewById(R.id.cancle).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals("", start.getText().toString());
	}

	@Test
	public void pipTogglesTheLiveWindowOnEveryOpenedScreen() throws Exception {
		// A pip tap on one screen before the second is opened; the second still starts with its
		// live window shown.
		openLobby().findViewById(R.id.pip).performClick();
		VideoPlayerActivity a = openLobby();
		View live = a.findViewById(R.id.real_time), cover = a.findViewById(R.id.blackview);
		// Each pip tap swaps live window and black cover between VISIBLE and INVISIBLE.
		a.findViewById(R.id.pip).performClick();
		assertEquals(View.INVISIBLE, live.getVisibility());
		assertEquals(View.VISIBLE, cover.getVisibility());
		a.findViewById(R.id.pip).performClick();
		assertEquals(View.VISIBLE, live.getVisibility());
		assertEquals(View.INVISIBLE, cover.getVisibility());
	}

	@Test
	public void playerErrorsEndInTheDialogOrTheHiddenIndicatorByCode() throws Exception {
		VideoPlayerActivity a = openLobby();
		View indicator = a.findViewById(R.id.buffering_indicator);
		// Each pair is the what and extra passed to onError; dialogs holds the expected message
		// per pair, null where no new dialog may appear.
		int[][] cases = {{-10000, -2}, {-10000, -541478725}, {-10000, -875574520}, {-10000, -5}, {-10000, -110}, {-10000, -1}, {1, -5}};
		String[] dialogs = {null, null, "Error, code: -875574520", "Error, code: -5", "Connection Timeout, code: -110", null, null};
		for (int i = 0; i < cases.length; i++) {
			a.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			assertEquals(View.VISIBLE, indicator.getVisibility());
			// Dialog identity before and after onError tells whether a new one was shown.
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// onError must report the error as handled in every case.
			assertTrue(a.onError(null, cases[i][0], cases[i][1]));
			AlertDialog now = ShadowAlertDialog.getLatestAlertDialog();
			if (dialogs[i] != null) {
				assertNotEquals(shown, now);
				assertEquals(dialogs[i], shadowOf(now).getMessage().toString());
			} else {
				assertEquals(shown, now);
			}
			// The indicator hides only when what is -10000 and extra is not -1; so {-10000, -5}
			// shows "Error, code: -5" and hides it, while {1, -5} shows nothing and keeps it
			// visible.
			boolean hides = cases[i][0] == -10000 && cases[i][1] != -1;
			assertEquals("case " + i, hides ? View.GONE : View.VISIBLE, indicator.getVisibility());
		}
	}
}
