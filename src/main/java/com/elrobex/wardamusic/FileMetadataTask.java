package com.elrobex.wardamusic;

/** SKELETON */
public class FileMetadataTask extends MetadataTask<String> {
    public FileMetadataTask(MetadataTask.Listener listener) { }

    @Override
    protected Void doInBackground(String... params) { return null; }
}
