/*
 * Bridges TrackInfoFetcher results for one item to the activity: a success goes straight to
 * showTrackInfo with that item, while a failure shows nothing and at most leaves a mark.
 */
package com.elrobex.wardamusic;

/**
 * Passes fetched track info to the activity. When the status page has no body or no status data,
 * it keeps the stream URL in lastFailedStreamUrl.
 */
final class Audio559915_TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final Audio559915 activity;
    final AudioItem item;

    Audio559915_TrackInfoResultListener( Audio559915 activity, AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult( TrackInfo info ) {
        activity.showTrackInfo( item, info );
    }

    @Override
    public final void onError( String streamUrl, int errorCode ) {
        // Every other error code is dropped. lastFailedStreamUrl keeps only the latest such URL,
        // because each qualifying failure overwrites the one before.
        if ( errorCode == TrackInfoFetcher.ERROR_NO_BODY || errorCode == TrackInfoFetcher.ERROR_NOT_STATUS_DATA )
            activity.lastFailedStreamUrl = streamUrl;
    }
}
