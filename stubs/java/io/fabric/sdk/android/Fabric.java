/*
 * Stand-in for Fabric (crash reporting): with() only logs the kits it was given; nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "stand-in, not started: " + kit.getClass().getSimpleName());
        }
    }
}
