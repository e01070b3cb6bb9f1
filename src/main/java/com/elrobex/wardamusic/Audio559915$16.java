package com.elrobex.wardamusic;

/**
 * Passes fetched track info to the activity. On error codes -3 or -1 it keeps the returned HTML in
 * lastFailedHtml.
 */
final class Audio559915$16 implements TrackInfoFetcher.ResultListener {
    final Audio559915 this$0;
    final AudioItem item;

    Audio559915$16( Audio559915 aaudio559915, AudioItem audioitem ) {
        this$0 = aaudio559915;
        item = audioitem;
    }

    @Override
    public final void onResult( TrackInfo info ) {
        this$0.showTrackInfo( item, info );
    }

    @Override
    public final void onError( String html, int errorCode ) {
        if ( errorCode == -3 || errorCode == -1 )
            this$0.lastFailedHtml = html;
    }
}
