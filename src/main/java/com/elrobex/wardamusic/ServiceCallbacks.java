/*
 * Declares the callback type through which cache status changes, keyed by string, are reported.
 */
package com.elrobex.wardamusic;

/**
 * Implemented by AudioCacheService; its StatusListener hears every status change of the cache.
 */
public interface ServiceCallbacks {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
