/*
 * Stand-in for the PLDroid player's Util: tells a live stream (an rtmp or rtsp address) from a
 * recorded file.
 */
package com.pili.pldroid.player.common;

import android.net.Uri;

public class Util {

    public static boolean isLiveStreaming(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "rtmp".equalsIgnoreCase(scheme) || "rtsp".equalsIgnoreCase(scheme);
    }
}
