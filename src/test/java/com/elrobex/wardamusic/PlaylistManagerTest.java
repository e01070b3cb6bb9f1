/*
 * Tests Audio559915_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions, and the screen's
 * first and later starts, by recording each broadcast's suffix and STATUS extra. handle builds the
 * service with an intent, calls onHandleIntent on the test thread, and idles the main looper so
 * the broadcasts arrive. load returns the last broadcast as its result. build makes a full
 * playlist from the four resource arrays, which is what SAVE writes and LOAD reads back.
 */
package com.elrobex.wardamusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.elrobex.wardamusic.Audio559915.PlaylistManager.action.";
    private static final String BROADCAST = "com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.";
    /**
     * Extras use a shorter prefix than the action and broadcast names.
     */
    private static final String EXTRA = "com.elrobex.wardamusic.PlaylistManager.extra.";
    private static final String FILE = "Audio559915_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            broadcasts.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ScreenHost.broadcasts(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        ScreenHost.broadcasts(app).unregisterReceiver(receiver);
    }

    // First start: nothing saved, so the screen has the manager expand the bank and save the
    // list; the next start loads the saved list
    @Test
    public void screenExpandsSavesAndReloadsThePlaylist() {
        ScreenHost host = new ScreenHost();
        List<String> titles = Arrays.asList("Morning Tone", "Evening Tone", "Night Song", "Live Radio", "bell", "chime");

        // First start: the load finds no file, the bank is expanded, and the result is saved to
        // FILE.
        assertEquals(titles, rows(host.start()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), broadcasts);
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        broadcasts.clear();
        // Second start: the saved file now exists, so the first broadcast is a successful load.
        assertEquals(titles, rows(host.start()));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));

        // Recreated while a load still reads LOADING though its list and broadcast are out
        app.getSharedPreferences("com.example.wardamusic.Audio559915.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // recreate() destroys and rebuilds the activity, so the rows are read from the new
        // instance that controller.get() returns.
        host.controller.recreate();
        host.run();
        assertEquals(titles, rows(host.controller.get()));
    }

    // A saved list loads back whole while younger than the max age (0: any age); a stale,
    // missing or malformed file loads nothing
    @Test
    public void loadTakesOnlyAFreshWellFormedFile() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(60000));

        Playlist saved = build();
        // The current index is saved and must come back, along with id, folder, item values and
        // shuffle order.
        saved.setCurrentIndex(3);
        Audio559915_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(ACTION + "SAVE", null, app, Audio559915_PlaylistManager.class);
        // SAVE writes the manager's current playlist, set just above, to FILENAME.
        handle(save.putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_LOADED", load(60000));
        Playlist loaded = Audio559915_PlaylistManager.getCurrentPlaylist();
        // Items are compared through PlaylistTest.values, since AudioItems compare as instances.
        assertEquals(Arrays.asList(saved.id, saved.folder, PlaylistTest.values(saved.items), saved.shuffleOrder, 3),
                Arrays.asList(loaded.id, loaded.folder, PlaylistTest.values(loaded.items), loaded.shuffleOrder, loaded.getCurrentIndex()));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp 120000 ms old exceeds the 60000 ms limit, so the load is STALE; a max age of
        // 0 accepts it.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 120000).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(60000));
        assertEquals("PLAYLIST_LOADED", load(0));

        // Truncated JSON gives ERROR_LOADING, and the manager must not still report itself as
        // loading or expanding afterwards.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(0));
        assertFalse(Audio559915_PlaylistManager.isLoadingOrExpanding(app));
    }

    // A cancel ends the expansion with no playlist, leaving the manager's playlist as it was
    @Test
    public void cancelStopsExpansion() {
        Playlist template = build();
        Audio559915_PlaylistManager.setCurrentPlaylist(template);
        Intent expand = new Intent(ACTION + "EXPAND", null, app, Audio559915_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559915_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559915_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559915_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559915_track_types);
        Audio559915_PlaylistManager manager = Robolectric.buildService(Audio559915_PlaylistManager.class, expand).create().get();
        // The cancel goes through onStartCommand before the expansion is handled, so the expansion
        // ends with an ERROR and the manager keeps the same playlist instance.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(0));
        assertSame(template, Audio559915_PlaylistManager.getCurrentPlaylist());

        // A cancel that reaches the expander itself yields no playlist either
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(template.id, template.title);
        expander.cancel();
        Resources res = app.getResources();
        assertNull(expander.expand(res.getStringArray(R.array.Audio559915_track_files), res.getStringArray(R.array.Audio559915_track_titles),
                res.getStringArray(R.array.Audio559915_track_descriptions), res.getStringArray(R.array.Audio559915_track_types)).toPlaylist());
    }

    private Playlist build() {
        Resources res = app.getResources();
        // The expander built from the app context gets the folder path and the four track arrays,
        // then build() returns the full list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio559915/playlist_1002012_821325_559915";
        expander.setTracks(res.getStringArray(R.array.Audio559915_track_files), res.getStringArray(R.array.Audio559915_track_titles),
                res.getStringArray(R.array.Audio559915_track_descriptions), res.getStringArray(R.array.Audio559915_track_types));
        return expander.build();
    }

    private String load(long maxAgeMillis) {
        Intent load = new Intent(ACTION + "LOAD", null, app, Audio559915_PlaylistManager.class);
        // MAX_AGE_MILLISECS sets how old the saved file may be; the last broadcast recorded is
        // this load's result.
        handle(load.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void handle(Intent intent) {
        Robolectric.buildService(Audio559915_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the RecyclerView's attached children rather than the adapter, so only rows that are
     * laid out are listed.
     */
    private static List<String> rows(Audio559915 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }
}
