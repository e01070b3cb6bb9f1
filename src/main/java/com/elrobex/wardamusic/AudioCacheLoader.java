/*
 * Worker service that handles one load request at a time on its background thread. It reads the
 * named file with AudioCacheMap.readFile, registers the result with AudioCacheService, and answers
 * with one of three local broadcasts.
 */
package com.elrobex.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files for AudioCacheService. The loaded map is registered
 * under the file's name before LOADED goes out, because the service's receiver looks it up there.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.elrobex.wardamusic.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.elrobex.wardamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.elrobex.wardamusic.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Exactly one of the three actions is chosen. A missing file is reported apart from
        // damaged contents, and both of those end without a map.
        String action;
        try {
            // When readFile throws, registerCache is never called, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            action = BROADCAST_ERROR;
        }
        // The request's extras (FILENAME, MERGE_AND_DELETE) go back with the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
