/*
 * Shows info for an item when no tags are read, following the same sequence as the metadata
 * listener but with every tag field blank.
 */
package com.elrobex.wardamusic;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked so values from an earlier track do not remain.
 */
final class Audio559915_TrackInfoWithoutTags implements Runnable {
    final Audio559915 activity;
    final AudioItem item;

    Audio559915_TrackInfoWithoutTags( Audio559915 activity, AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        // Unlike the metadata listener, the source link is invalidated here before the fields
        // change rather than after displayTrackInfo.
        activity.savePlaylist();
        activity.invalidateSourceLink();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.displayTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
