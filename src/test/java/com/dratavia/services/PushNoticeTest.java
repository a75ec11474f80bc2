/*
 * Plays the push service's part by starting SurvGcmListenerService with a message intent, then
 * reads the notification it posts and the intent a tap on it would open. An event notice must
 * carry the server host and open that event on that server, with back leading home. A message
 * notice or a plain notice opens HomePageActivity directly.
 */
package com.dratavia.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dratavia.VmsServerRule;
import com.dratavia.home.events.EventPage;
import com.dratavia.home.events.EventRoute;
import com.dratavia.home.isurveillance.HomePageActivity;
import com.dratavia.isurveillance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push notices, as the push service delivers a message to SurvGcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {

	@Rule
	public final VmsServerRule server = new VmsServerRule();

	/** Delivers a message of key/value pairs; checks the notification's title and text and returns what it opens. */
	private static Intent deliver(String title, String text, String... data) {
		// The "from" extra is passed as the sender. The data strings must come in an even count,
		// read as key then value.
		Intent message = new Intent(EventRoute.app(), SurvGcmListenerService.class).putExtra("from", "vms");
		for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
		Robolectric.buildService(SurvGcmListenerService.class, message).create().startCommand(0, 1);
		// Both event notices are read from id 0, so for the checks to pass a later delivery must
		// replace the earlier one.
		Notification n = shadowOf((NotificationManager) EventRoute.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The intent saved in the notification's content PendingIntent is what a tap would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void theShownEventNoticeOpensItsEventOnItsServerAndBackGoesHome() throws Exception {
		// Reaching the event list from Groups leaves a registration on the server, and its authId
		// is reused in the messages below.
		EventRoute.fromGroups(R.id.event_list);
		String authId = server.server().registrations().get(0).authId;
		deliver("Alarm", "Input 3", "authId", authId, "eventId", "evt-0003", "title", "Alarm", "body", "Input 3");
		// Two notices in a row. The second one is the one opened, and it must name the server host
		// as "serverip".
		Intent open = deliver("Alarm", "Lost", "authId", authId, "eventId", "evt-0004", "title", "Alarm", "body", "Lost");
		assertEquals(VmsServerRule.host(), open.getStringExtra("serverip"));

		EventPage page = EventRoute.start(EventPage.class, open);
		// The page loads evt-0004 from the server, so this waits until its type reads "Camera
		// disconnected".
		VmsServerRule.waitFor("event", () -> EventRoute.text(page, R.id.event_type).equals("Camera disconnected"));
		page.onBackPressed();
		assertEquals(HomePageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageOrPlainNoticeOpensHome() {
		// The first notice carries "message" and gets the default title; the second has a title
		// and body but no authId. Either way a tap opens HomePageActivity.
		String home = HomePageActivity.class.getName();
		Intent open = deliver(EventRoute.app().getString(R.string.gcm_default_title), "Restarted",
				"message", "Restarted", "authId", "a", "eventId", "evt-0001");
		assertEquals(home, open.getComponent().getClassName());
		open = deliver("Maintenance", "At 10", "title", "Maintenance", "body", "At 10", "eventId", "evt-0001");
		assertEquals(home, open.getComponent().getClassName());
	}
}
