package com.elrobex.wardamusic;

import android.os.AsyncTask;

/** SKELETON */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    public interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }
}
