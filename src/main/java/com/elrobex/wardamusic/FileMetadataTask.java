/*
 * Reads the tags of the one path or URL string passed to execute through MetadataTask's readTags;
 * the listener given at construction gets them on the background thread.
 */
package com.elrobex.wardamusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by a file path or an http(s) URL. */
public class FileMetadataTask extends MetadataTask<String> {
    private final MetadataTask.Listener listener;

    public FileMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // The path-only setDataSource reads local files alone; URLs need the one with headers
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else
            retriever.setDataSource(uri);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only params[0] is read; further strings are ignored.
        readTags(params[0], listener);
        return null;
    }
}
