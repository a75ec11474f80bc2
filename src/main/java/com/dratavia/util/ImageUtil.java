package com.dratavia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image over HTTP.
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * GETs the url and decodes the body; null when the request fails, the reply is not 200 or the
	 * body is not an image.
	 */
	public static Bitmap getLoadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			// Network on the main thread throws a runtime exception, not IOException, so callers
			// must use a worker thread.
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read are bounded separately, so a dead host can take up to 20 s in all.
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// getResponseCode sends the request; a non-200 reply leaves the body unread.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Closed even when decoding throws; the outer finally then disconnects.
				is.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "getLoadBitmap " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
