/*
 * Asks ConnectivityManager for the active network on each call; a missing manager or no active
 * network counts as not connected.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks made before downloading. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /** True when the device has a connected network. */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // isConnected excludes a network that is still connecting.
        return info != null && info.isConnected();
    }
}
