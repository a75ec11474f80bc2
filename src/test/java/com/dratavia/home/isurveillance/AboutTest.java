/*
 * Opens ServerList, slides open its drawer and taps About, then checks that the started intent
 * targets About. It builds About from that intent and checks the app name and version texts it
 * shows.
 */
package com.dratavia.home.isurveillance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dratavia.isurveillance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About, opened from ServerList's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsTheAppNameAndTheManifestVersion() {
		ServerList list = Robolectric.buildActivity(ServerList.class).setup().get();
		// The drawer is opened first, as a user would, before its About entry is clicked.
		list.findViewById(R.id.btnSlide).performClick();
		list.findViewById(R.id.about).performClick();
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(About.class.getName(), it.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, it).setup().get();
		assertEquals("Surveillance", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
		assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}
}
