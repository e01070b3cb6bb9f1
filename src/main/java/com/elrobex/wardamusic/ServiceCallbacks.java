package com.elrobex.wardamusic;

/** SKELETON */
public interface ServiceCallbacks {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
