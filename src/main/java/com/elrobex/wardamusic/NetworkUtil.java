package com.elrobex.wardamusic;

/** SKELETON */
final class NetworkUtil {
    static boolean isNetworkAvailable() { return true; }
    static boolean isOnWifi() { return false; }
}
