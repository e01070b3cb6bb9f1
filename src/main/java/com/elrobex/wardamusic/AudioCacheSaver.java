/*
 * Foreground worker service that saves one cache map per request. It enters the foreground, looks
 * up the map AudioCacheService has registered under the requested file name, writes it with
 * writeFile, and reports SAVED, CANCELLED or ERROR by local broadcast together with that file
 * name.
 */
package com.elrobex.wardamusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.elrobex.wardamusic.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.elrobex.wardamusic.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.elrobex.wardamusic.AudioCacheSaver.broadcast.ERROR";

    // Its own id: a notification shared with another service would go when either stops.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must call
     * startForeground. The "audio_cache" channel is made by AudioCacheService, which starts them.
     */
    static Notification savingNotification(Context context) {
        // Ongoing and without a timestamp, so the user cannot swipe it away while the write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first on every intent, before any work: a service started with
        // startForegroundService that does not call startForeground in time is stopped by the
        // system.
        startForeground(NOTIFICATION_ID, savingNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        if (map == null) {
            // Nothing is registered under that name any more, so there is nothing to save.
            action = BROADCAST_CANCELLED;
        } else {
            try {
                map.writeFile(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Unlike the loader, only the file name goes back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
