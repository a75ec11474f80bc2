package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dratavia.VmsServerRule;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.isurveillance.R;
import com.dratavia.stubserver.VmsStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One camera, from a camera row of Groups. */
@RunWith(RobolectricTestRunner.class)
public class SingleCCTVActivityTest {

	@Rule
	public VmsServerRule vms = new VmsServerRule();

	/**
	 * The ten pad buttons: eight directions and two zoom steps. The first test expects ten
	 * distinct tags among them, so a button added here needs a tag no other button has.
	 */
	private static final int[] PTZ = {R.id.ptzCtl_LT, R.id.ptzCtl_T, R.id.ptzCtl_RT, R.id.ptzCtl_L, R.id.ptzCtl_R,
			R.id.ptzCtl_LB, R.id.ptzCtl_B, R.id.ptzCtl_RB, R.id.zoomin, R.id.zoomout};

	private ActivityController<SingleCCTVActivity> open(int flatRow) throws Exception {
		Intent it = GroupsTest.tapRow(GroupsTest.openGroups(), flatRow);
		assertEquals(SingleCCTVActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(SingleCCTVActivity.class, it).setup();
	}

	@Test
	public void cameraRowStreamsAndThePtzPadSendsEachCommand() throws Exception {
		// Taken before the screen opens, then handed to waitForTheEndOf after teardown, so the
		// test ends only once the stream threads are over.
		Set<Thread> streams = GroupsTest.streams();
		ActivityController<SingleCCTVActivity> controller = open(2); // "Lobby entrance", relay-01 (PTZ)
		SingleCCTVActivity single = controller.get();
		// The pad shows only after the PTZ answer arrives, so this waits instead of asserting at
		// once; by then the MJPEG request for relay-01 must have gone out.
		VmsServerRule.waitFor("the PTZ pad", () -> single.findViewById(R.id.ptzlayout).getVisibility() == View.VISIBLE);
		assertTrue(vms.server().requests().contains("POST /mjpeg/relay-01?resolutIon=CIF_352X240"));
		// With PTZ, the screenshot button is invisible while the bottom bar stays shown; the
		// camera without PTZ shows the screenshot button instead.
		assertEquals(View.INVISIBLE, single.findViewById(R.id.screenshot).getVisibility());
		assertEquals(View.VISIBLE, single.findViewById(R.id.bubttomBtn).getVisibility());

		List<String> sent = new ArrayList<>();
		// Each button's tag is the action it sends, so the tags are collected to compare with what
		// the server recorded.
		for (int id : PTZ) {
			View button = single.findViewById(id);
			button.performClick();
			sent.add((String) button.getTag());
		}
		// Commands go out asynchronously, so this waits until the server holds all ten.
		VmsServerRule.waitFor("ten commands", () -> vms.server().ptzCommands().size() == PTZ.length);
		// The camera the screen was opened for is the first entry of the list extra, and its index
		// is the channel each command must carry.
		VideopanelVO camera = ((List<VideopanelVO>) single.getIntent().getSerializableExtra("vidoepanelList")).get(0);
		List<String> got = new ArrayList<>();
		for (VmsStandIn.PtzCommand c : vms.server().ptzCommands()) {
			got.add(c.action);
			assertEquals(c.toString(), 200, c.status);
			assertEquals("srv-east", c.serverId);
			assertEquals("dev-e01", c.deviceId);
			assertEquals(String.valueOf(camera.getIndex()), c.channel);
		}
		// Checking that the ten tags are distinct first means the set comparison below proves one
		// command per button; duplicate tags would let it pass.
		assertEquals(PTZ.length, new HashSet<>(sent).size());
		assertEquals(new HashSet<>(sent), new HashSet<>(got)); // one command a button, each its own

		// Playback starts VideoPlayerActivity with the same camera list, so relay-01 must still be
		// its first entry.
		single.findViewById(R.id.playback).performClick();
		Intent player = shadowOf(single).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("relay-01", ((List<VideopanelVO>) player.getSerializableExtra("vidoepanelList")).get(0).getRelayid());
		// Tearing down first and waiting afterwards checks that leaving the screen ends the stream
		// threads it started.
		controller.pause().stop().destroy();
		GroupsTest.waitForTheEndOf(streams);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the saved file
	public void withoutPtzThePadStaysHiddenAndSnapshotsSaveOrFail() throws Exception {
		// Row 3 is a camera without PTZ. The test waits for its SupportPTZ query to reach the
		// server so the pad's state is settled before it is asserted.
		ActivityController<SingleCCTVActivity> controller = open(3); // "Reception desk", relay-02
		SingleCCTVActivity single = controller.get();
		VmsServerRule.waitFor("the PTZ answer", () -> vms.server().requests().toString().contains("SupportPTZ/get.do?serverId=srv-east&deviceId=dev-e02"));
		View screenshot = single.findViewById(R.id.screenshot);
		// A successful snapshot fetches one frame from the server and writes it as a .jpg in
		// Isurveillance on external storage. It also adds one gallery row and shows
		// snapshot_success.
		screenshot.performClick();
		VmsServerRule.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(single.getString(R.string.snapshot_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, single.findViewById(R.id.ptzlayout).getVisibility());
		assertEquals(View.VISIBLE, screenshot.getVisibility());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Isurveillance").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		try (FileInputStream in = new FileInputStream(saved[0])) {
			// A JPEG file starts with the bytes FF D8, so this shows the saved file holds image
			// data.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
		assertEquals(1, vms.server().requests().stream().filter(r -> r.endsWith("/Snapshot")).count()); // the saved frame is the fetched one
		assertEquals(1, shadowOf(single.getContentResolver()).getInsertStatements().size()); // one gallery entry

		File dir = saved[0].getParentFile();
		assertTrue(saved[0].delete() && dir.delete() && dir.createNewFile()); // the folder cannot be made: the write fails
		// Toasts are reset before each click so the wait sees only the toast from that click.
		ShadowToast.reset();
		screenshot.performClick();
		VmsServerRule.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(single.getString(R.string.snapshot_failed), ShadowToast.getTextOfLatestToast());
		// Removes the blocking file. The next click fails for a different reason: the server has
		// been stopped.
		dir.delete();

		ShadowToast.reset();
		// With the server gone the frame fetch fails, and that path must also end in
		// snapshot_failed.
		vms.stop();
		screenshot.performClick();
		VmsServerRule.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(single.getString(R.string.snapshot_failed), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	/** Bigvideo's surface with a canvas, noting each thread that draws a frame on it. */
	@Implements(SurfaceView.class)
	public static class DrawnSurface extends ShadowSurfaceView {
		/**
		 * Every thread that drew a bitmap, across all instances; it is a synchronized list because
		 * stream threads and the UI thread add to it concurrently.
		 */
		static final List<Thread> drawers = Collections.synchronizedList(new ArrayList<Thread>());
		/**
		 * Each lockCanvas returns a new canvas whose drawBitmap only records the calling thread,
		 * so a frame counts as drawn without touching pixels.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas() {
					@Override
					public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
						drawers.add(Thread.currentThread());
					}
				};
			}
		};

		/**
		 * Makes the view hand out the recording holder, so the activity draws through it.
		 */
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	@Test
	@Config(shadows = DrawnSurface.class)
	public void aResizeRedrawsTheLastFrameAndAStreamTheServerEndsEndsItsThread() throws Exception {
		Set<Thread> streams = GroupsTest.streams();
		ActivityController<SingleCCTVActivity> controller = open(3);
		// The holder of Bigvideo's shadow is then told the surface changed to the view's own size,
		// which lets frames start drawing.
		View big = controller.get().findViewById(R.id.Bigvideo);
		((DrawnSurface) Shadow.extract(big)).holder.emitSurfaceChanged(0, big.getWidth(), big.getHeight());
		// Two drawn frames mean the stream is live before the resize below.
		VmsServerRule.waitFor("two frames", () -> DrawnSurface.drawers.size() >= 2);
		// Laying the view out at half width must redraw the last frame synchronously inside
		// layout, so the current thread is already among the drawers with no waiting.
		big.layout(0, 0, big.getWidth() / 2, big.getHeight());
		assertTrue(DrawnSurface.drawers.contains(Thread.currentThread())); // redrawn at once, on the UI thread

		// Stopping the server cuts the stream, and the wait below passes only if the stream thread
		// finishes by itself, since teardown comes after it.
		vms.stop();
		GroupsTest.waitForTheEndOf(streams); // with the screen still open
		controller.pause().stop().destroy();
	}
}
