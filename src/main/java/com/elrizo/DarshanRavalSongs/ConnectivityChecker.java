/*
 * Reports whether the device has a connected active network, using the context the application
 * stored at startup.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
    /**
     * The application context, set by AudioApplication when the app starts.
     */
    static Context context;

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        // Needs AudioApplication.onCreate to have run first, or context is still null.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
