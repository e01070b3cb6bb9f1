package com.elrobex.wardamusic;

/** SKELETON */
public class TrackInfoFetcher {
    public interface ResultListener {
        void onResult(TrackInfo info);
        void onError(String html, int errorCode);
    }
}
