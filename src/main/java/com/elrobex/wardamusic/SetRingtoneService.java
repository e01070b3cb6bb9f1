/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the intent. copyAudio writes the audio into the
 * public directory for that type, and addToMediaStore registers the copy and returns its content
 * URI, which then becomes the type's default. An IOException or RuntimeException at any step, or a
 * null URI from the insert, ends in ACTION_ERROR, so each request gets exactly one of the two
 * broadcasts.
 */
package com.elrobex.wardamusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public folder for ringtones, notification sounds or alarms, adds it to
 * MediaStore and makes it that type's default sound. The result goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A parcelable AudioItem; it must be present, because copyAudio dereferences it without a
     * check.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.elrobex.wardamusic.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder; used only for asset items, as folder + "/" + item.uri.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.elrobex.wardamusic.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; when missing it is TYPE_RINGTONE, and any value other than
     * notification or alarm is copied to the ringtones folder.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.elrobex.wardamusic.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The two outcome actions carry no extras; a receiver learns only success or failure.
     */
    public static final String ACTION_RINGTONE_SET = "com.elrobex.wardamusic.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.elrobex.wardamusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays false unless the default sound was actually written, so every failure path reports
        // ACTION_ERROR.
        boolean set = false;
        try {
            // The copy must exist before it can be registered, so copyAudio runs first and its
            // File goes straight into the insert.
            Uri soundUri = addToMediaStore(item, copyAudio(item, folder, ringtoneType), ringtoneType);
            // insert can return null, in which case no default is set and the error broadcast
            // follows.
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                set = true;
            }
        }
        catch (IOException | RuntimeException e) {
            // Writing settings without the grant throws SecurityException, as MediaStore may
            e.printStackTrace();
        }

        // Sent whether or not an exception was caught, so a listener always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private File copyAudio(AudioItem item, String folder, int ringtoneType) throws IOException {
        // Only assets and downloaded copies are on the device; other tracks can't be set
        InputStream in;
        // The cache may not be registered yet; a null map is treated like an uncached track.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isAsset())
            in = getAssets().open(folder + "/" + item.uri);
        else if (cache != null && cache.isCached(item.uri))
            in = new FileInputStream(cache.getPath(item.uri));
        else
            throw new FileNotFoundException(item.uri);

        // Picks the public directory from the type, for example TYPE_ALARM gives DIRECTORY_ALARMS;
        // every other value keeps the ringtones directory.
        String directoryType = Environment.DIRECTORY_RINGTONES;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
            directoryType = Environment.DIRECTORY_ALARMS;
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result is ignored because the directory usually exists already; if it cannot be
        // made, the FileOutputStream below fails and the request ends in ACTION_ERROR.
        directory.mkdirs();

        // The name comes from the track's uri, so setting the same track again truncates and
        // overwrites the earlier copy.
        File file = new File(directory, AudioItem.getFileName(item.uri));
        // The nested finally blocks close the output first, and the input even when opening the
        // output throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(AudioItem item, File file, int ringtoneType) {
        String path = file.getAbsolutePath();
        // For example a path ending in "night_song.MP3" gives "mp3", which MimeTypeMap turns into
        // the stored MIME type.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // At most one of the three flags is true, matching the folder copyAudio chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // Setting the same track again replaces its row rather than adding a second one
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }
}
