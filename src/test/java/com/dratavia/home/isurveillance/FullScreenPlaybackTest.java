/*
 * Checks AllScreenVideoPlayer as opened by the recorded-video player's expand button, reusing
 * RecordedVideoTest's helpers to open the lobby recording and to close everything afterwards. It
 * verifies that the intent carries the playing path and that the full-screen VideoView plays that
 * path with its loading view hidden. It also checks that the MediaController placed right after
 * the view tracks elapsed time and pauses and resumes on its play/pause button.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;
import com.dratavia.widget.MediaController;
import com.pili.pldroid.player.widget.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The playing file full screen, from the recorded-video screen's expand button. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlaybackTest {

	@Rule public VmsServerRule vms = new VmsServerRule();

	@After
	public void closeAll() throws Exception {
		// closeAll is an instance method of RecordedVideoTest, so a throwaway instance runs it.
		new RecordedVideoTest().closeAll();
	}

	@Test
	public void expandPlaysTheChosenFileFullScreenWithItsControls() throws Exception {
		VideoPlayerActivity player = RecordedVideoTest.openLobby();
		String playing = RecordedVideoTest.path(player, R.id.video_view);
		player.findViewById(R.id.expand).performClick();
		Intent it = shadowOf(player).getNextStartedActivity();
		assertEquals(playing, it.getStringExtra("mVideoPath"));

		AllScreenVideoPlayer full = RecordedVideoTest.open(AllScreenVideoPlayer.class, it);
		VideoView view = full.findViewById(R.id.all_screen_video_view);
		// Idling runs the posted work that sets and starts the video before its state is read.
		ShadowLooper.idleMainLooper();
		assertEquals(playing, view.getVideoPath());
		assertTrue(view.isPlaying());
		assertEquals(View.GONE, full.findViewById(R.id.all_screen_loading).getVisibility());

		ViewGroup frame = (ViewGroup) view.getParent();
		// The controller bar is found as the sibling that directly follows the video view in their
		// shared parent.
		MediaController bar = (MediaController) frame.getChildAt(frame.indexOfChild(view) + 1);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(bar.isShowing());
		// Two seconds of main-looper time give an elapsed time of "00:02".
		assertEquals("00:02", bar.getTime());
		View playPause = bar.getChildAt(1);
		playPause.performClick();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(view.isPlaying());
		// While paused for three seconds the time stays at "00:02".
		assertEquals("00:02", bar.getTime());
		playPause.performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(view.isPlaying());
		// Another 1.5 s of playing takes the time from 2 s to 3.5 s, shown as "00:03".
		assertEquals("00:03", bar.getTime());
		// The bar's last child, a TextView, must also begin with the current elapsed time.
		assertTrue(((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString().startsWith("00:03"));
	}
}
