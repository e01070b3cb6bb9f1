/*
 * Shared tag reading for background tasks: a subclass supplies doInBackground and a setDataSource
 * that points a MediaMetadataRetriever at its kind of source, then calls readTags. readTags
 * extracts title, artist, album and year, always releases the retriever, and calls the listener
 * unless the task was cancelled by then.
 */
package com.elrobex.wardamusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information in the background. Listeners are called on the background thread,
 * and not at all once the task is cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    public interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    // Gives the retriever the track to read; the tasks that read tags override it
    void setDataSource(MediaMetadataRetriever retriever, P source)
    {
    }

    // Absent tags are null. A source that can't be read gives no tags at all, so the screen still
    // shows the track's own title and description.
    void readTags(P source, Listener listener)
    {
        // Start as null, so a failure after some keys were read still delivers those keys and
        // nulls for the rest.
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it can't open
            e.printStackTrace();
        }
        finally {
            try {
                // In finally so the retriever's native resources are freed even when opening the
                // source failed.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Checked once after reading: cancelling does not stop the retriever, only the callback.
        if (isCancelled() == false)
            listener.onMetadataLoaded(title, artist, album, year);
    }
}
