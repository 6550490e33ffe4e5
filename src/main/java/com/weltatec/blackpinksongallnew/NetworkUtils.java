/*
 * Reports whether the device has a connected network, using a Context that init must store first;
 * before init, isAvailable answers false.
 */
package com.weltatec.blackpinksongallnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application Context is kept, so this static field never holds an Activity passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isAvailable() {
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
