/*
 * Background task that reads the tags of one asset track. doInBackground points the retriever at
 * the descriptor's slice of the package file through setDataSource, lets MetadataTask's readTags
 * report to the listener, and then closes the descriptor.
 */
package com.elrobex.wardamusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, opened by the screen as an AssetFileDescriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final MetadataTask.Listener listener;

    public AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
    {
        // An asset is a slice of the package file
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        readTags(params[0], listener);
        try {
            // The task owns the descriptor once executed and closes it itself; only the first
            // parameter is read.
            params[0].close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
