/*
 * Turns incoming GCM push messages into system notifications. onMessageReceived picks one of three
 * forms from the data bundle. A plain "message" gets a title from resources, an authId and eventId
 * pair opens EventPage for that event, and anything else uses the bundle's own title and body.
 * Every notification uses ID 0, so each new one replaces the one already shown.
 */
package com.dratavia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.dratavia.home.events.EventPage;
import com.dratavia.home.isurveillance.HomePageActivity;
import com.dratavia.isurveillance.R;

public class SurvGcmListenerService extends GcmListenerService {
	private static String TAG = "GCM";
	/**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
	
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // All keys are read up front; a key that is absent yields null.
        String message = data.getString("message");
        String body = data.getString("body");
        String title = data.getString("title");
        String auth_id = data.getString("authId");
        String event_id = data.getString("eventId");

        // "message" takes precedence even when event ids are also present.
        if (message != null) {
        	String gcm_title = getResources().getString(R.string.gcm_default_title);
            sendNotification(gcm_title, message);
        } else if(!TextUtils.isEmpty(auth_id) && !TextUtils.isEmpty(event_id)) {
	        	sendNotificationWithIntent(title, body, getEventPageIntent(auth_id, event_id));
        } else {
        	// Title or body may be null here, in which case that line of the notification is left
        	// empty.
        	sendNotification(title, body);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param title notification title.
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, HomePageActivity.class);
        // CLEAR_TOP makes a tap return to an existing HomePageActivity, finishing activities above
        // it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; the intent carries no extras,
        // so a reused match loses nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.isurveillance)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    
    /**
     * Builds the same notification as sendNotification, but the tap action comes from the caller.
     */
    private void sendNotificationWithIntent(String title, String message, PendingIntent intent) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.isurveillance)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(intent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    
    private PendingIntent getEventPageIntent(String auth_id, String event_id) {
    	// Server info is stored under the auth id as key; "-1" is used when none is stored and is
    	// passed on unchanged as "serverip".
    	String server_info = PreferenceManager.getDefaultSharedPreferences(this).getString(auth_id, "-1");
    	Intent intent = new Intent(this, EventPage.class);
    	intent.putExtra("serverip", server_info);
    	intent.putExtra("eventid", event_id);
        intent.putExtra("tohome", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notice replaces the one on screen, so its PendingIntent takes this event's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    	return pendingIntent;
    }
}
