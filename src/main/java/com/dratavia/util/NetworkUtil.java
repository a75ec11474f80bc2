package com.dratavia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the screens check it.
 */
public class NetworkUtil {

	/**
	 * Returned to callers as plain ints, so these values must keep their numbers.
	 */
	private static final int STATUS_NOT_CONNECTED = 0;
	private static final int STATUS_WIFI = 1;
	private static final int STATUS_MOBILE = 2;

	/**
	 * True when some network is connected.
	 */
	public static boolean getConnectivityStatus(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 1 for Wi-Fi, 2 for mobile data, 0 when not connected (or connected some other way).
	 */
	public static int getConnectionStatus(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return STATUS_NOT_CONNECTED;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return STATUS_WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return STATUS_MOBILE;
		}
		// Ethernet, Bluetooth and other types are reported as not connected.
		return STATUS_NOT_CONNECTED;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no service, or no active network, the state reads as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
