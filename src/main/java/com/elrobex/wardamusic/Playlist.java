package com.elrobex.wardamusic;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** SKELETON */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum Type { AUTOMATIC }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String title;
    public String path;
    public String folder;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public List<String> sources;
    public List<Integer> itemOrder;
    public int itemIndex = -1;
    public AudioService.State playerState = AudioService.State.Stopped;

    public Playlist() {
    }

    public Playlist(PlaylistFile file, Context context) {
    }

    public int getCount() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public String getUri(int index) { return null; }
    public int getCurrentIndex() { return itemIndex; }
    public void setCurrentIndex(int index) { }
    public AudioItem getCurrentItem() { return null; }
    public boolean isCurrentIndex(int index) { return false; }
    public boolean isValidIndex(int index) { return false; }
    public boolean isSame(Playlist other) { return false; }
    /** Moves to the next track by the repeat and shuffle modes; false when there is none. */
    public boolean next(AdvanceReason reason) { return false; }
    public boolean previous() { return false; }
    public void shuffle() { }

    public static boolean isExpandable(Context context) { return false; }
    public static void initialize() { }

    public static class PlaylistExpander {
        public enum Origin { RESOURCES }
        public enum AccessMode { EDITABLE, WRITEONLY, READONLY, CANCELLED }

        public String path;
        public Origin origin;
        public Type type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public List<AudioItem> items;
        public List<String> sources;
        public List<Integer> itemOrder;
        public int itemIndex = -1;
        public volatile AccessMode accessMode = AccessMode.EDITABLE;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String title) { }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { }
        public Playlist build() { return null; }
        public PlaylistExpander expand(String[] mediaBanks, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist toPlaylist() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
    }

    public static class PlaylistFile {
        public enum AccessMode { EDITABLE, WRITEONLY, READONLY, BROKEN, CANCELLED }

        public volatile AccessMode accessMode = AccessMode.EDITABLE;
        public long timestamp;

        public PlaylistFile() { }
        public PlaylistFile(Playlist playlist) { }

        public void read(Context context, String filename) throws FileNotFoundException, IOException { throw new FileNotFoundException(filename); }
        public void write(DataOutputStream out) throws IOException { }
        public boolean isCancelled() { return accessMode == AccessMode.CANCELLED; }
    }
}
