package com.elrobex.wardamusic;

import android.content.res.AssetFileDescriptor;

/** SKELETON */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) { }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) { return null; }
}
