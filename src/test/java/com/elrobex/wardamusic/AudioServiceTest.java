/*
 * Robolectric tests that drive AudioService both through the Audio559915 screen and through start
 * intents sent straight to the service. Each screen test builds a ScreenHost, acts on a view, row
 * or menu, and calls host.run() before it reads the service's state, title, position or
 * notification. The provider set before every test gives each source a length of LENGTH, so idling
 * the main looper by LENGTH ends a track and triggers the service's end-of-track advance. endings
 * runs a service with no screen and records the title reached after each track ends.
 */
package com.elrobex.wardamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in milliseconds: it gives the "1:00" total label, and idle(LENGTH) runs a whole
     * track to its end.
     */
    private static final int LENGTH = 60000;

    @Before
    public void media() {
        // Every source is a minute long and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due, which is
     * how simulated playback position and timers advance; idle(0) runs only what is already
     * queued.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Casts without a check, so an id that is not a TextView throws ClassCastException.
     */
    private static String text(Audio559915 screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /**
     * Every user action is followed by host.run(), and the assertions that follow read the service
     * only after that call.
     */
    private static void click(ScreenHost host, Audio559915 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so a row off
     * screen fails here with a NullPointerException.
     */
    private static void tapRow(ScreenHost host, Audio559915 screen, int row) {
        ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    @Test
    public void playerControlsDriveTheServiceAndFollowIt() {
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();

        tapRow(host, screen, 0);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(screen, R.id.time_total));
        // The service ran in the foreground, and the content intent of its notification carries
        // fromNotification set to true.
        Notification shown = shadowOf(host.audio).getLastForegroundNotification();
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
        idle(2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        click(host, screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(host, screen, R.id.play);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("0:02", TimeFormatter.format(host.audio.getPosition()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; idle(0)
        // then lets the queued update reach the label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(0);
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(host, screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(host, screen, R.id.prev);
        assertEquals("Morning Tone", text(screen, R.id.track_title));

        ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        host.run();
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(host.audio).isForegroundStopped());
    }

    // Play before the expandable playlist arrives changes nothing; once the list is shown it plays
    @Test
    public void playBeforeThePlaylistArrivesWaitsForIt() {
        ScreenHost host = new ScreenHost();
        // The activity is set up here without host.start(), so the first play click comes before
        // the list is shown; after that click and its host.run() the list is there, and the second
        // click plays the first track.
        host.controller = Robolectric.buildActivity(Audio559915.class).setup();
        Audio559915 screen = host.controller.get();
        idle(0);
        click(host, screen, R.id.play);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        click(host, screen, R.id.play);
        assertEquals("Morning Tone", host.audio.getNowPlayingText());
    }

    // Back on the screen after the track moved on in the background, the list and Next follow the
    // track that plays, not the one saved when the screen left
    @Test
    public void returnAfterTheTrackMovedOnFollowsThePlayingTrack() {
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();
        // Row 4 ("bell") plays while the screen is paused and stopped; after LENGTH ms of idling
        // the track ends and the service moves to row 5 ("chime").
        tapRow(host, screen, 4);
        host.controller.pause().stop();
        host.run();
        idle(LENGTH);
        assertEquals("chime", host.audio.getNowPlayingText());

        host.controller.restart().resume();
        host.run();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The playing row is told apart by its ColorDrawable background, so row 5 must be
        // highlighted rather than the row saved when the screen left.
        assertTrue(list.findViewHolderForAdapterPosition(5).itemView.getBackground() instanceof ColorDrawable);
        // Next from the last row wraps to row 0, as a manual next does.
        click(host, screen, R.id.next);
        assertEquals("Morning Tone", host.audio.getNowPlayingText());
    }

    /**
     * The item id carries the row and the group id carries the action, as a context-menu choice on
     * that row would. The groups seen here are 14 (plays), 18 (back to the start), 16 (pauses) and
     * 17 (stops).
     */
    private static void choose(ScreenHost host, Audio559915 screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void trackMenuPlaysRewindsPausesAndStops() {
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();

        // Group 14 on row 1 plays "Evening Tone"; after 2 s, group 18 puts the position back under
        // 1000 ms.
        choose(host, screen, 14, 1);
        assertEquals(AudioService.State.Playing, host.audio.getState());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        idle(2000);
        choose(host, screen, 18, 1);
        assertTrue(host.audio.getPosition() < 1000);
        choose(host, screen, 16, 1);
        assertEquals(AudioService.State.Paused, host.audio.getState());
        choose(host, screen, 17, 1);
        assertEquals(AudioService.State.Stopped, host.audio.getState());

        // The controls' own stop button
        choose(host, screen, 14, 0);
        click(host, screen, R.id.stop);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
    }

    @Test
    public void unplayableTrackShowsTheErrorInTheTitle() {
        // Preparing this source now throws an IOException. The service stops, and the title reads
        // "Unable to play " followed by the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://www.example.com/audio/night_song.mp3"), new IOException("unreachable"));
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();

        tapRow(host, screen, 2);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals("Unable to play Night Song", text(screen, R.id.track_title));

        // A stream that drops while playing stops rather than moving on
        tapRow(host, screen, 3);
        // Simulates a server-died error on the service's player while it plays; idle(0) lets the
        // service handle it.
        shadowOf(host.audio.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(0);
        assertEquals(AudioService.State.Stopped, host.audio.getState());
        assertEquals("Unable to play Live Radio", text(screen, R.id.track_title));
    }

    @Test
    public void modeIndicatorsAndSubmenuSetTheServiceModesAndSaveThem() {
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();
        // The screen's preference file, where modes are saved as enum names under PLAYLIST_MODE
        // and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.elrobex.wardamusic.AudioActivity", 0);

        // No host.run() follows the indicator clicks: the mode is on the service at once, and each
        // change also shows a toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    /**
     * Prefix of the extras AudioService reads, such as TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.elrobex.wardamusic.extra.";

    /**
     * Three asset items titled "a", "b" and "c", so the string endings returns spells out the
     * order of play; the id "three" is the one the load test asks for.
     */
    private static Playlist threeTracks() {
        Playlist list = new Playlist();
        list.id = "three";
        list.folder = "Audio559915/playlist_1002012_821325_559915";
        list.items = Arrays.asList(new AudioItem("morning.wav", "a", null, AudioItem.Type.ASSET),
                new AudioItem("evening.wav", "b", null, AudioItem.Type.ASSET),
                new AudioItem("bank/bell.wav", "c", null, AudioItem.Type.ASSET));
        return list;
    }

    // Plays three one-minute tracks from the given index and returns the titles each ending leads to
    private static String endings(Playlist.RepeatMode repeat, boolean shuffle, int start) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = threeTracks();
        list.repeatMode = repeat;
        if (shuffle) {
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Play order is item 1, then item 2, then item 0.
            list.shuffleOrder = Arrays.asList(1, 2, 0);
        }
        service.setPlaylist(list);
        // The play action with a track index starts that item; TRACK_INDEX is an item index, not a
        // position in the shuffle order.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", start), 0, 1);
        idle(0);

        String trail = service.getNowPlayingText();
        // At most two track ends are run, and the loop stops early once nothing plays; a stop
        // appends "-" in place of a title.
        for (int i = 0; i < 2 && service.isPlaying(); i++) {
            idle(LENGTH);
            trail += service.isPlaying() ? service.getNowPlayingText() : "-";
        }
        return trail;
    }

    @Test
    public void endOfTrackAdvancesByRepeatAndShuffle() {
        // OFF from item 1 plays b, then c, then stops ("bc-"). ONE_TRACK repeats b. ALL_TRACKS
        // wraps c to a. With order [1,2,0], starting at item 2 is order position 1, so the next
        // track is item 0 ("a"), and after the last position OFF stops ("ca-").
        assertEquals("bc-", endings(Playlist.RepeatMode.OFF, false, 1));
        assertEquals("bbb", endings(Playlist.RepeatMode.ONE_TRACK, false, 1));
        assertEquals("bca", endings(Playlist.RepeatMode.ALL_TRACKS, false, 1));
        assertEquals("ca-", endings(Playlist.RepeatMode.OFF, true, 2));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItAndThenPlays() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service starts this PendingIntent when it lacks playlist "three";
        // getNextStartedService shows that the load was requested.
        Intent load = new Intent("load", null, app, Audio559915_PlaylistManager.class);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "three")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // An expansion reports its template, without tracks, which must not use up the request
        Playlist template = threeTracks();
        template.items = new ArrayList<AudioItem>();
        // These are static calls. The template without tracks leaves the pending play in place,
        // and the full list that arrives next starts item 1 ("b") after idle(0).
        AudioService.onPlaylistExpanded(template);
        AudioService.onPlaylistLoaded(threeTracks());
        idle(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("b", service.getNowPlayingText());
    }
}
