/*
 * Holds a list's tracks and a current index, and walks them in play order: list order, or the
 * permutation in shuffleOrder when shuffling. PlaylistExpander builds playlists from resource
 * arrays, turning each bank entry into the sorted files of an asset folder, and keeps each built
 * expander in a static map so a later expander made from only an id and title inherits its
 * settings. PlaylistFile saves a playlist as JSON with a timestamp and reads it back, and the file
 * constructor adopts what was read.
 */
package com.elrobex.wardamusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks the screen shows and the service plays, with the current index and the shuffle and
 * repeat modes. Asset tracks are files under the assets folder {@code folder}.
 */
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
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public List<AudioItem> items;
    /**
     * Permutation of item indexes used only in SHUFFLE mode: play position p holds item
     * shuffleOrder.get(p), so order [2,0,1] plays item 2, then 0, then 1. positionOf replaces it
     * when its size no longer matches the item count.
     */
    public List<Integer> shuffleOrder;
    public List<String> sources;
    public List<Integer> itemOrder;
    /**
     * Index into items, not into play order; -1 means no current track.
     */
    public int itemIndex = -1;
    public AudioService.State playerState = AudioService.State.Stopped;

    public Playlist() {
    }

    /** The playlist that file.read found; the file must not be broken or cancelled. */
    public Playlist(PlaylistFile file, Context context) {
        // Copies references only: items and shuffleOrder are the very lists held by the file's
        // playlist, so changing one changes both.
        Playlist read = file.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        path = read.path;
        folder = read.folder;
        type = read.type;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        ownerClassName = read.ownerClassName;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        itemIndex = read.itemIndex;
    }

    public int getCount() {
        // A null items list counts as empty, so isValidIndex is false for every index and getItem
        // returns null instead of throwing.
        return items == null ? 0 : items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return itemIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: with index 7 in a 3-track SEQUENTIAL list, getCurrentItem returns
        // null and next wraps or stops as if past the end.
        itemIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(itemIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == itemIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    public boolean isSame(Playlist other) {
        // Only ids count, so two playlists with null ids also match.
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /**
     * Moves to the next track by the repeat and shuffle modes; false when there is none. A manual
     * move always wraps; a track that ended repeats itself on ONE_TRACK, wraps on ALL_TRACKS and
     * stops at the end on OFF.
     */
    public boolean next(AdvanceReason reason) {
        int count = getCount();
        if (count == 0)
            return false;
        // Repeating one track keeps itemIndex and reports success so the same track plays again;
        // with no valid current track it falls through to a normal advance.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(itemIndex))
            return true;

        // Example, SEQUENTIAL with 3 tracks and itemIndex 2: position 3 reaches count, so
        // TRACK_ENDED with OFF returns false and anything else wraps to item 0. In SHUFFLE with
        // order [2,0,1] and itemIndex 0, item 0 sits at position 1, so the next item is indexAt(2)
        // = 1.
        int position = positionOf(itemIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        itemIndex = indexAt(position);
        return true;
    }

    /** Moves back one track in play order, wrapping at the start. */
    public boolean previous() {
        int count = getCount();
        if (count == 0)
            return false;

        // With no current track, position -2 wraps to count - 1, so previous starts at the last
        // track in play order; repeat mode plays no part.
        int position = positionOf(itemIndex) - 1;
        if (position < 0)
            position = count - 1;
        itemIndex = indexAt(position);
        return true;
    }

    /** A new random play order; a new list, so a copy given to another playlist is not reordered. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < getCount(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Position of a track in play order (-1 for none): its place in the shuffle order when shuffling
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        // A list given new items, or switched to SHUFFLE without shuffle(), has no matching order
        if (shuffleOrder == null || shuffleOrder.size() != getCount())
            shuffle();
        // indexOf gives -1 for an index not in the order, such as -1 itself, so next starts at
        // play position 0 and previous at the last one.
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(int position) {
        // No size check here: next and previous call positionOf first, which ensures an order of
        // count entries, and they keep position within 0..count-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** True when the track types hold a bank, which only the playlist manager expands. */
    public static boolean isExpandable(Context context) {
        // Matches the literal lowercase "bank"; unlike expand, which uppercases each type, this
        // test is case-sensitive.
        String[] types = context.getResources().getStringArray(R.array.Audio559915_track_types);
        return Arrays.asList(types).contains("bank");
    }

    /** Called before lists are compared; playlists share no state that needs setting up. */
    public static void initialize() {
    }

    /**
     * Builds a playlist from parallel resource arrays. The screen builds one directly with
     * setTracks, or builds one without tracks as a template for the playlist manager, whose
     * expander gets only the template's id and title: the template is kept here by id, so the
     * manager's expander takes its path, modes, owner and context from it.
     */
    public static class PlaylistExpander {
        public enum Origin { RESOURCES }
        public enum AccessMode { EDITABLE, WRITEONLY, READONLY, CANCELLED }

        /**
         * Static and process-wide: build stores each expander under its path-derived id, replacing
         * an earlier one with the same path, and nothing removes entries.
         */
        private static final Map<String, PlaylistExpander> templates =
                new ConcurrentHashMap<String, PlaylistExpander>();

        public String path;
        public Origin origin;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<AudioItem> items;
        public List<String> sources;
        public List<Integer> itemOrder;
        public int itemIndex = -1;
        /**
         * volatile so a cancel from one thread is seen by an expand loop running on another at its
         * next entry.
         */
        public volatile AccessMode accessMode = AccessMode.EDITABLE;

        private String id;
        private String title;
        private Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
            // The template outlives the screen in the manager's static slot
            this.context = context.getApplicationContext();
        }

        /**
         * With a template under this id it inherits context, path, origin, type, modes and owner
         * but not the track arrays, so toPlaylist returns null until expand is given arrays.
         * Without a template, path and context stay null.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            PlaylistExpander template = templates.get(id);
            if (template != null) {
                context = template.context;
                path = template.path;
                origin = template.origin;
                type = template.type;
                shuffleMode = template.shuffleMode;
                repeatMode = template.repeatMode;
                ownerClassName = template.ownerClassName;
            }
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * path must be set first, since it becomes the id and the map key; ConcurrentHashMap.put
         * rejects a null key with NullPointerException.
         */
        public Playlist build() {
            // Derived from the path so every build of this playlist, and the saved copy, is the same
            // playlist to isSame
            id = path;
            templates.put(id, this);
            if (files != null)
                expand(files, titles, descriptions, types);
            else
                items = new ArrayList<AudioItem>();
            return toPlaylist();
        }

        /**
         * One item per entry with the entry's type, except a "bank", which becomes one asset item
         * per file in the folder of that name, sorted by name.
         */
        public PlaylistExpander expand(String[] mediaBanks, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            try {
                // Checked before each entry, so a cancel stops expansion between entries, not
                // inside a bank's file loop.
                for (int i = 0; i < mediaBanks.length && !isCancelled(); i++) {
                    // Example: "bank" becomes BANK and "asset" ASSET; a string naming no constant
                    // makes valueOf throw IllegalArgumentException, which leaves expand because
                    // only IOException is caught.
                    AudioItem.Type itemType = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT));
                    if (itemType == AudioItem.Type.BANK) {
                        String[] bankFiles = context.getAssets().list(path + "/" + mediaBanks[i]);
                        // String order compares UTF-16 code units, so "B.mp3" sorts before "a.mp3"
                        // and "10.mp3" before "2.mp3".
                        Arrays.sort(bankFiles);
                        for (String file : bankFiles) {
                            int dot = file.lastIndexOf('.');
                            // The last dot starts the extension: "song.mp3" gives "song",
                            // "a.b.mp3" gives "a.b", and ".hidden" keeps its whole name.
                            String fileTitle = dot > 0 ? file.substring(0, dot) : file;
                            // The uri is relative to path, like "jazz/song.mp3"; every file gets
                            // the bank's description, and titles[i] goes unused.
                            expanded.add(new AudioItem(mediaBanks[i] + "/" + file, fileTitle, descriptions[i], AudioItem.Type.ASSET));
                        }
                    } else {
                        expanded.add(new AudioItem(mediaBanks[i], titles[i], descriptions[i], itemType));
                    }
                }
                // Set even when the loop stopped early on cancel; toPlaylist still returns null
                // because it checks cancellation first.
                items = expanded;
            } catch (IOException e) {
                e.printStackTrace();
                // toPlaylist then returns null, which the manager reports as ERROR_EXPANDING
                items = null;
            }
            return this;
        }

        /** The expanded playlist, or null when expansion was cancelled or failed. */
        public Playlist toPlaylist() {
            if (isCancelled() || items == null)
                return null;

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.path = path;
            playlist.folder = path;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = items;
            playlist.sources = sources;
            playlist.itemOrder = itemOrder;
            playlist.itemIndex = itemIndex;
            // An order is made even in SEQUENTIAL mode, so one matching the items is ready if the
            // mode is later switched to SHUFFLE.
            playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            accessMode = AccessMode.CANCELLED;
        }

        public boolean isCancelled() {
            return accessMode == AccessMode.CANCELLED;
        }
    }

    /** A playlist saved as JSON in the app's files folder, with the time it was written. */
    public static class PlaylistFile {
        public enum AccessMode { EDITABLE, WRITEONLY, READONLY, BROKEN, CANCELLED }

        public volatile AccessMode accessMode = AccessMode.EDITABLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; malformed content makes it BROKEN. */
        public void read(Context context, String filename) throws FileNotFoundException, IOException {
            StringBuilder text = new StringBuilder();
            // openFileInput looks in the app's private files directory and throws
            // FileNotFoundException when the name is absent, before anything is parsed.
            Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    text.append(buffer, 0, count);
            } finally {
                reader.close();
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();
                // Optional keys fall back to null; the keys read with get methods below are
                // required.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.path = json.optString("path", null);
                read.folder = json.optString("folder", null);
                // A missing key throws JSONException and an unknown constant name
                // IllegalArgumentException, and both mark the file BROKEN.
                read.type = Type.valueOf(json.getString("type"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.ownerClassName = json.optString("ownerClassName", null);
                read.itemIndex = json.getInt("itemIndex");

                JSONArray items = json.getJSONArray("items");
                read.items = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    read.items.add(audioItem);
                }

                JSONArray order = json.getJSONArray("shuffleOrder");
                read.shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++)
                    read.shuffleOrder.add(order.getInt(i));

                // timestamp and playlist are set only after every field parsed, so a BROKEN file
                // never holds a half-read playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                accessMode = AccessMode.BROKEN;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                // put drops a key whose value is null, and read turns a missing key back into null
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("itemIndex", playlist.itemIndex);

                JSONArray items = new JSONArray();
                // Items are saved in list order, so a read restores the indexes that itemIndex and
                // shuffleOrder refer to.
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));

                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return accessMode == AccessMode.CANCELLED;
        }
    }
}
