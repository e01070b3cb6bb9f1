/*
 * Completes a metadata read for one AudioItem. The item is held from construction, so the title
 * and description come from the item the read was started for, whatever the screen shows by the
 * time the result arrives.
 */
package com.elrobex.wardamusic;

/**
 * Fills the activity's track info fields from the fetched metadata and opens dialog 2, after
 * removing dialog 3 and saving the playlist.
 */
final class Audio559915_TrackMetadataListener implements TrackInfoListener {
    final Audio559915 activity;
    final AudioItem item;

    Audio559915_TrackMetadataListener(Audio559915 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.savePlaylist();
        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with the title and description taken from the item
        // and the other fields empty.
        if(metadata != null) {
            // Values are copied as given, so a null field in the metadata becomes a null trackInfo
            // field, not an empty string.
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.displayTrackInfo();
        activity.showingTrackInfo = true;
        activity.invalidateSourceLink();
        activity.showDialog(2);
    }
}
