package com.elrobex.wardamusic;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked so values from an earlier track do not remain.
 */
final class Audio559915$18 implements Runnable {
    final Audio559915 this$0;
    final AudioItem item;

    Audio559915$18( Audio559915 aaudio559915, AudioItem audioitem ) {
        this$0 = aaudio559915;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog( 3 );
        this$0.savePlaylist();
        this$0.invalidateSourceLink();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.displayTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }
}
