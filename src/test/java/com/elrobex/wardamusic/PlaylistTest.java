/*
 * Tests Playlist's index walk for next and previous under each repeat mode and under shuffle, and
 * checks that a list built directly from the resource arrays equals one expanded from a template.
 * list(n) makes n FILE items named t0, t1 and so on. next sets the mode and start index, then
 * reports the new index or -1. fields and values give the comparable content of a playlist, which
 * the other tests reuse.
 */
package com.elrobex.wardamusic;

import static com.elrobex.wardamusic.Playlist.AdvanceReason.MANUAL;
import static com.elrobex.wardamusic.Playlist.AdvanceReason.TRACK_ENDED;
import static com.elrobex.wardamusic.Playlist.RepeatMode.ALL_TRACKS;
import static com.elrobex.wardamusic.Playlist.RepeatMode.OFF;
import static com.elrobex.wardamusic.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(int count) {
        Playlist playlist = new Playlist();
        playlist.items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++)
            playlist.items.add(new AudioItem("t" + i, null, null, AudioItem.Type.FILE));
        return playlist;
    }

    // The index after next(reason) on three tracks, or -1 when next finds none
    private static int next(Playlist.RepeatMode mode, int from, Playlist.AdvanceReason reason) {
        Playlist playlist = list(3);
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(from);
        return playlist.next(reason) ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void nextFollowsTheRepeatModeOnlyWhenATrackEnds() {
        // OFF stops after the last track only when that track ends; a manual next wraps from 2 to
        // 0, and from no current track (-1) it goes to 0. ONE_TRACK stays on 1 when the track ends
        // but moves to 2 on a manual next. ALL_TRACKS wraps 2 to 0.
        assertEquals(1, next(OFF, 0, TRACK_ENDED));
        assertEquals(-1, next(OFF, 2, TRACK_ENDED));
        assertEquals(0, next(OFF, 2, MANUAL));
        assertEquals(0, next(OFF, -1, MANUAL));
        assertEquals(1, next(ONE_TRACK, 1, TRACK_ENDED));
        assertEquals(2, next(ONE_TRACK, 1, MANUAL));
        assertEquals(0, next(ALL_TRACKS, 2, TRACK_ENDED));

        Playlist playlist = list(3);
        playlist.setCurrentIndex(0);
        // previous from the first track wraps to the last, so index 0 goes to 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeWalksARandomPermutation() {
        Playlist playlist = list(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() fills shuffleOrder; once sorted it equals 0 to 5, so every index appears
        // exactly once.
        playlist.shuffle();
        List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
        List<Integer> sorted = new ArrayList<Integer>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        List<Integer> walked = new ArrayList<Integer>();
        // With no current index set, the first next lands on order[0], and the walk ends after
        // order[5], so walked must equal the whole order.
        while (playlist.next(TRACK_ENDED))
            walked.add(playlist.getCurrentIndex());
        assertEquals(order, walked);
        // After the walk the current track is order[5], so previous goes to order[4].
        playlist.previous();
        assertEquals(order.get(4).intValue(), playlist.getCurrentIndex());
    }

    // The screen builds directly when nothing needs expanding, or sends a template to the manager,
    // whose expander gets only the id and title
    @Test
    public void directBuildAndManagerExpansionGiveTheSameList() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] files = resources.getStringArray(R.array.Audio559915_track_files);
        String[] titles = resources.getStringArray(R.array.Audio559915_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio559915_track_descriptions);
        String[] types = resources.getStringArray(R.array.Audio559915_track_types);

        Playlist.PlaylistExpander direct = expander();
        direct.setTracks(files, titles, descriptions, types);
        Playlist built = direct.build();

        // The template gets no tracks; its items and itemIndex are handed to an expander that
        // knows only the id and title, and expand fills in the tracks from the same arrays.
        Playlist template = expander().build();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(template.id, template.title);
        expander.items = template.items;
        expander.itemIndex = template.itemIndex;
        Playlist expanded = expander.expand(files, titles, descriptions, types).toPlaylist();

        // The directly built list and the expanded list must match on every field the screen
        // compares.
        assertEquals(fields(built), fields(expanded));
        assertEquals(Arrays.asList(Audio559915.class.getName(), "Audio559915/playlist_1002012_821325_559915", Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(expanded.ownerClassName, expanded.folder, expanded.repeatMode));
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : built.items)
            uris.add(item.uri);
        assertEquals(Arrays.asList("morning.wav", "evening.wav", "https://www.example.com/audio/night_song.mp3",
                "http://radio.example.com:8000/live", "bank/bell.wav", "bank/chime.wav"), uris);
        // Item 5 is checked in full: uri, title and description as shown, no artist, album or
        // year, and type ASSET.
        assertEquals(Arrays.asList("bank/chime.wav", "chime", "A folder of tones.", null, null, null, AudioItem.Type.ASSET), values(built.items).get(5));
        // Item 3 is a STREAM, unlike the asset items around it.
        assertEquals(AudioItem.Type.STREAM, built.getItem(3).type);
    }

    private static Playlist.PlaylistExpander expander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Audio559915/playlist_1002012_821325_559915";
        expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
        expander.type = Playlist.Type.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = Audio559915.class.getName();
        return expander;
    }

    // What the screen compares to tell whether two lists are the same
    private static List<Object> fields(Playlist p) {
        // Items are compared through values, so two lists match on content even when their items
        // are separate instances.
        return Arrays.asList(p.name, p.id, p.path, p.folder, p.shuffleMode, p.type, p.repeatMode, p.ownerClassName, values(p.items));
    }

    // The items' values, since items compare as instances
    static List<Object> values(List<AudioItem> items) {
        List<Object> values = new ArrayList<Object>();
        for (AudioItem item : items)
            values.add(Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.year, item.type));
        return values;
    }
}
