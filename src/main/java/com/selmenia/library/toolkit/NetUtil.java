/*
 * Asks the connectivity service whether the active network is connected.
 */
package com.selmenia.library.toolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean hasInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as offline. A network that is still connecting
        // also counts as offline.
        return info != null && info.isConnected();
    }
}
