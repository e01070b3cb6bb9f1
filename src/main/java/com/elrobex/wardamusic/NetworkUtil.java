/*
 * Reports whether the active network is connected, and whether it is Wi-Fi, by asking
 * ConnectivityManager through the application context that appContext finds by reflection. Each
 * call queries afresh; nothing is cached.
 */
package com.elrobex.wardamusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    /**
     * The callers hold no Context (AudioCacheMap is built in a field initialiser, before its
     * service has one), so the running application's own context is used.
     */
    static Context appContext() {
        try {
            // A reflection failure becomes an unchecked IllegalStateException, so callers declare
            // nothing.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
