package com.elrobex.wardamusic;

/** SKELETON */
public class StreamMetadataTask extends MetadataTask<String> {
    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    public StreamMetadataTask(Listener listener) { }

    @Override
    protected Void doInBackground(String... params) { return null; }
}
