/*
 * Foreground worker that marks one key as persisted and DOWNLOADED in a named cache file. It
 * prefers the live registered map over the file, so the two agree, and reports SAVED or ERROR with
 * the request's extras.
 */
package com.elrobex.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one (its only
 * action, SET_DOWNLOADED, with the file's name, KEY and PATH).
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.elrobex.wardamusic.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.elrobex.wardamusic.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elrobex.wardamusic.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.elrobex.wardamusic.extra.KEY";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Enters the foreground for the same reason as the saver, reusing its notification content
        // under its own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action;
        try {
            // A registered map is the live copy of that file: updating it keeps a later save of
            // that map from undoing this update.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; the update starts a fresh map, so the file
                    // written then holds only this key.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPersist(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, not just this entry; when the map is the registered one,
            // its other items are written to the file as well.
            map.writeFile(this, filename);
            action = BROADCAST_SAVED;
        } catch (IOException | IllegalArgumentException e) {
            action = BROADCAST_ERROR;
        }
        // All the request's extras go back, the autoplay ones included, which the service fires.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
