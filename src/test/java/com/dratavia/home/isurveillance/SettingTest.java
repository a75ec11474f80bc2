/*
 * Opens Setting from ServerList's drawer and drives its two choice dialogs: stream quality behind
 * relativeLayout and language behind relativeLayout2. Each pick restarts Setting with a CLEAR_TOP
 * intent, and pick builds that intent as the new screen, so later checks read the restarted
 * screen. Quality is checked in the stored JSON, the stored index and the suffix
 * SingleCCTVActivity puts on its MJPEG request. Language is checked in screen texts,
 * Util.getLanguageType and the ServerList and About screens opened afterwards, also on a device
 * set to Traditional Chinese.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.home.vo.CCTVQuilityVO;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.util.Util;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The settings screen, opened from ServerList's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Rule
	public final VmsServerRule vms = new VmsServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the screen the activity started last, with that very intent. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Asserts the started screen's class before building it with that very intent.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	/** ServerList as the start opens it, its drawer opened and "setting" tapped. */
	private Setting openFromServerList() {
		// Built without an intent; the setting entry is clicked right after the slide button,
		// without running the slide.
		ServerList list = Robolectric.buildActivity(ServerList.class).setup().get();
		list.findViewById(R.id.btnSlide).performClick();
		list.findViewById(R.id.setting).performClick();
		return next(list, Setting.class);
	}

	/** Opens the dialog behind the given row, checks its preselected item and picks one. */
	private static Setting pick(Setting s, int row, int preselected, int which) {
		s.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog preselects the stored choice; this checks it before picking.
		assertEquals(preselected, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(which);
		Intent it = shadowOf(s).getNextStartedActivity();
		assertEquals(Setting.class.getName(), it.getComponent().getClassName());
		// A pick restarts Setting with CLEAR_TOP, and the restarted screen is returned for further
		// checks.
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return Robolectric.buildActivity(Setting.class, it).setup().get();
	}

	@Test
	public void qualityPickIsStoredShownAndRequestedByTheSingleView() throws Exception {
		Setting s = openFromServerList();
		// A fresh install shows Low quality and Automatic language.
		assertEquals("Low", text(s, R.id.high_medium_low));
		assertEquals("Automatic", text(s, R.id.currently_language));

		// Index 1, from preselected 2, picks Medium: its suffix is stored as JSON and the index as
		// an int.
		s = pick(s, R.id.relativeLayout, 2, 1);
		assertEquals("Medium", text(s, R.id.high_medium_low));
		assertEquals("?resolutIon=VGA_640X480", new Gson().fromJson(app.getSharedPreferences("cctvQuilitydata", 0)
				.getString("cctvQuilitydata", ""), CCTVQuilityVO.class).getQuility());
		assertEquals(1, app.getSharedPreferences("cctv_Quility_Index", 0).getInt("cctv_Quility_Index", -1));
		s.findViewById(R.id.relativeLayout).performClick();
		// Reopening the dialog preselects the stored index 1.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		s.onBackPressed(); // no language change: Back just closes the screen
		assertTrue(s.isFinishing());
		// Back after a quality pick alone starts no screen.
		assertNull(shadowOf(s).getNextStartedActivity());

		// the single view streams with the stored suffix
		VideopanelVO panel = new VideopanelVO();
		// Only streamer url, subtitle and server url are set; no session cookie is needed for this
		// stream.
		panel.setStreamerurl("http://" + VmsServerRule.host() + "/mjpeg/relay-02");
		panel.setSubtitle("Camera 2");
		panel.setSeverUrl(VmsServerRule.host());
		ArrayList<VideopanelVO> panels = new ArrayList<VideopanelVO>();
		panels.add(panel);
		Intent single = new Intent(app, SingleCCTVActivity.class).putExtra("vidoepanelList", panels);
		ActivityController<SingleCCTVActivity> c = Robolectric.buildActivity(SingleCCTVActivity.class, single).setup();
		// The single view's MJPEG request carries the stored VGA suffix.
		VmsServerRule.waitFor("the stream request", () -> vms.server().requests()
				.contains("POST /mjpeg/relay-02?resolutIon=VGA_640X480"));
		// The single view goes through pause, stop and destroy before the test ends.
		c.pause().stop().destroy();
	}

	@Test
	public void drawerEntriesOpenServerListSettingAndAbout() {
		Setting s = openFromServerList();
		s.findViewById(R.id.btnSlide).performClick();
		// Each drawer entry starts its screen, Setting included; next checks each class in turn.
		s.findViewById(R.id.profile_management).performClick();
		next(s, ServerList.class);
		s.findViewById(R.id.setting).performClick();
		next(s, Setting.class);
		s.findViewById(R.id.about).performClick();
		next(s, About.class);
	}

	@Test
	public void traditionalChineseRestartsTheScreenAndBackOpensServerListInIt() {
		Setting s = openFromServerList();
		// Index 1, from preselected 0 for Automatic, picks Traditional Chinese; LANGUAGE_SP_NAME
		// is both file and key.
		s = pick(s, R.id.relativeLayout2, 0, 1);
		assertEquals(1, app.getSharedPreferences(Setting.LANGUAGE_SP_NAME, 0).getInt(Setting.LANGUAGE_SP_NAME, -1));
		assertEquals("設定", text(s, R.id.toptextView));
		assertEquals("繁體中文", text(s, R.id.currently_language));
		// The quality label follows the chosen language as well.
		assertEquals("低", text(s, R.id.high_medium_low));
		assertEquals("zh-TW", Util.getLanguageType(app));

		s.findViewById(R.id.about).performClick();
		About about = next(s, About.class);
		// About, opened after the change, shows its version line in the chosen language.
		assertEquals("版本 1.0.0", text(about, R.id.about_version));

		// After a language change Back finishes Setting and starts ServerList with CLEAR_TOP,
		// shown in the new language.
		s.onBackPressed();
		assertTrue(s.isFinishing());
		Intent back = shadowOf(s).peekNextStartedActivity();
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ServerList list = next(s, ServerList.class);
		assertEquals("伺服器設定檔", text(list, R.id.toptextView));
		assertEquals("設定", text(list, R.id.setting));
	}

	/** The device speaks Traditional Chinese; the other choices, then "automatic" back to the device's. */
	@Test
	@Config(qualifiers = "zh-rTW")
	public void otherLanguagesAndAutomaticFollowTheirOwnStrings() {
		// Automatic follows the device's Traditional Chinese.
		Setting s = openFromServerList();
		assertEquals("自動", text(s, R.id.currently_language));
		// Preselected positions track the stored index: 0, then 2 after Simplified Chinese, then 3
		// after English.
		s = pick(s, R.id.relativeLayout2, 0, 2);
		assertEquals("设置", text(s, R.id.toptextView));
		assertEquals("简体中文", text(s, R.id.currently_language));
		assertEquals("zh-CN", Util.getLanguageType(app));
		s = pick(s, R.id.relativeLayout2, 2, 3);
		assertEquals("Settings", text(s, R.id.toptextView));
		assertEquals("English", text(s, R.id.currently_language));
		assertEquals("Low", text(s, R.id.high_medium_low));
		assertEquals("en", Util.getLanguageType(app));
		// Back to Automatic, texts and language type follow the device again.
		s = pick(s, R.id.relativeLayout2, 3, 0);
		assertEquals("設定", text(s, R.id.toptextView));
		assertEquals("自動", text(s, R.id.currently_language));
		assertEquals("zh-TW", Util.getLanguageType(app));
	}
}
