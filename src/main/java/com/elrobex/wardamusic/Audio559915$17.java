package com.elrobex.wardamusic;

/**
 * Fills the activity's track info fields from the fetched metadata and opens dialog 2, after
 * removing dialog 3 and saving the playlist.
 */
final class Audio559915$17 implements TrackInfoListener {
    final Audio559915 this$0;
    final AudioItem item;

    Audio559915$17(Audio559915 aaudio559915, AudioItem audioitem) {
        this$0 = aaudio559915;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.savePlaylist();
        this$0.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with the title and description taken from the item
        // and the other fields empty.
        if(trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.displayTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.invalidateSourceLink();
        this$0.showDialog(2);
    }
}
