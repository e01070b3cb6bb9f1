/*
 * Robolectric tests that drive AudioCacheService, FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and the Audio559915 screen against a local HttpServer. The server sends a
 * 5000-byte song, or a 3 MiB body under "/slow" that stalls partway. A receiver turns each
 * broadcast into a short string in events, so tests assert the exact order of status changes and
 * actions. runStarted stands in for the system by draining started service intents, running
 * IntentServices inline and setting the others aside. tearDown unregisters the caches under the
 * three file names so no test sees a map left by another.
 */
package com.elrobex.wardamusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the action and extra names the services use.
     */
    static final String P = "com.elrobex.wardamusic.";
    /**
     * Body of every normal path; its length is what the progress event reports as "5000/5000".
     */
    static final byte[] SONG = new byte[5000];
    /**
     * sent opens once the slow response has flushed its first part; release lets that response
     * finish.
     */
    final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Entries are "=" plus the status extra when there is one, otherwise the last segment of the
     * action, with the notification's progress added for PROGRESS.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Start intents for services that are not IntentServices, such as the play intent for
     * AudioService, kept for assertions.
     */
    final List<Intent> others = new ArrayList<>();
    final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example a STATUS_CHANGE broadcast with status "QUEUED" is recorded as "=QUEUED",
            // because a status extra takes priority over the action.
            String action = intent.getAction(), status = intent.getStringExtra(P + "extra.STATUS");
            String event = action.substring(action.lastIndexOf('.') + 1);
            if (action.contains("FileDownloader.broadcast.PROGRESS")) {
                // the service has just updated its notification
                Notification n = notification();
                // Reads the progress at the moment the broadcast arrives, so a download of SONG
                // records "PROGRESS 5000/5000".
                event += " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            events.add(status != null ? "=" + status : event);
        }
    };
    Application app;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The slow path announces 3 << 20 = 3,145,728 bytes, sends 1 << 16 = 65,536 first and
            // the remaining 3,080,192 only after release.
            exchange.sendResponseHeaders(200, slow ? 3 << 20 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    // part of the file, then a pause until the test has cancelled
                    out.write(new byte[1 << 16]);
                    out.flush();
                    sent.countDown();
                    // Waits at most 5 seconds, so the handler thread ends even if a test never
                    // releases it.
                    release.await(5, TimeUnit.SECONDS);
                    out.write(new byte[(3 << 20) - (1 << 16)]);
                } else {
                    out.write(SONG);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        ScreenHost.broadcasts(app);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // this keeps broadcasts with the default category from being missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One action per AudioCache broadcast, all recorded through the same receiver.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED CANCELLED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clearing the registrations makes the next test's service start without an in-memory map
        // from this one.
        for (String name : new String[] {"audio_cache.dat", "Audio559915_cache.dat", "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    Notification notification() {
        // Returns null when no download notification is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the services started so far as the system would, with their broadcasts. */
    void runStarted() throws Exception {
        // Idling first delivers pending broadcasts before the queue of started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while an earlier one runs are appended to the same queue, so the loop
        // also runs them in start order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (android.app.IntentService.class.isAssignableFrom(type)) {
                ScreenHost.runIntentService(type.getName(), intent);
            } else {
                others.add(intent);
            }
            // Idling after each service delivers its broadcasts before the next service starts,
            // which keeps the event order deterministic.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so broadcasts
        // posted from background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    AudioCacheService openService() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Whatever this starts is run by runStarted, and the startup events are cleared so each
        // test sees only its own.
        service.setCurrentFile("audio_cache.dat", false);
        runStarted();
        events.clear();
        // heard after the service's own receivers
        ScreenHost.broadcasts(app).unregisterReceiver(receiver);
        ScreenHost.broadcasts(app).registerReceiver(receiver, filter);
        return service;
    }

    @Test
    public void downloadAndPlayIsCachedSavedReloadedAndDeleted() throws Exception {
        AudioCacheService service = openService();
        String uri = url("/a/night_song.mp3");
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), 0);
        // The play intent must reach AudioService once the download ends.
        service.download(uri, false, true, play);
        runStarted();
        // The exact order fixes the sequence: queued, progress, downloading, downloaded and
        // finally the cache save.
        assertEquals(Arrays.asList("=QUEUED", "PROGRESS 5000/5000", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        assertEquals(AudioService.class.getName(), others.get(0).getComponent().getClassName());
        File file = new File(service.getPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Both the downloaded file and the cache file in the app's file directory must exist.
        assertTrue(service.isCached(uri) && app.getFileStreamPath("audio_cache.dat").exists());

        events.clear();
        // A cached uri gives only the READY status and ALREADY_IN_CACHE, with no new transfer.
        service.download(uri, false, false, null);
        runStarted();
        assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE"), events);
        // an answer that starts no download leaves no notification, and the next download's end
        // still saves the cache and removes its notification
        assertNull(notification());
        events.clear();
        service.download(url("/b.mp3"), false, false, null);
        runStarted();
        assertTrue(events.get(events.size() - 1).equals("SAVED") && notification() == null);

        // the process ends, saving the cache, and a new one loads it back from audio_cache.dat
        service.onDestroy();
        runStarted();
        // Dropping the registration forces the new service to read the file rather than reuse the
        // old map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = openService();
        assertTrue(reloaded.isCached(uri) && reloaded.getItem(uri).status == CacheItem.Status.READY);
        // The stored file name resolves to the same path the first download wrote.
        assertEquals(file.getPath(), reloaded.getPath(reloaded.getItem(uri).fileName));

        // offline, the file is still deleted, while a download starts nothing and leaves no notification
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(reloaded.delete(uri));
        waitFor(() -> events.contains("DELETED"));
        assertFalse(file.exists() || reloaded.isCached(uri));
        // Offline, download returns false and shows nothing.
        assertFalse(reloaded.download(uri, false, false, null));
        assertNull(notification());
    }

    @Test
    public void cancelMidTransfer() throws Exception {
        AudioCacheService service = openService();
        String uri = url("/slow.mp3");
        // Starts a FileDownloader intent, which is built and started by hand so the transfer runs
        // on its own thread while the test continues.
        service.enqueueDownload(uri);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waiting for the first 64 KiB makes the cancel land mid-transfer.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // "Cancel download" as the screen sends it; the service then stops, which the system does by destroying it
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFilename), 0, 2);
        downloader.destroy();
        // Lets the server finish so its handler thread ends.
        release.countDown();
        // Two broadcasts without a status extra both reduce to "CANCELLED", so the count expects
        // both.
        waitFor(() -> events.stream().filter("CANCELLED"::equals).count() == 2);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // Neither the final file nor the temporary download file may remain.
        assertFalse(events.contains("DOWNLOADED") || new File(service.getPath(uri)).exists()
                || new File(service.cache.createTempPath(uri)).exists());
    }

    @Test
    public void mergeOldCacheFileAndUpdateAnotherCacheFile() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        // An old-format cache: a persisting a and a b that ended in ERROR.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPersist(a, true);
        old.setStatus(b, CacheItem.Status.ERROR);
        old.writeFile(app, "Audio559915_cache.dat");
        AudioCacheService service = openService();
        // Gives b a newer status that the merge must not overwrite.
        service.setStatus(b, CacheItem.Status.QUEUED);
        // as the screen's cache connection asks for it
        service.startService(new Intent(service, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio559915_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        runStarted();
        // The loader deletes the old file after merging.
        waitFor(() -> !app.getFileStreamPath("Audio559915_cache.dat").exists());
        assertTrue(service.isCached(a) && AudioCacheService.isNotFound(app, "Audio559915_cache.dat"));
        // The entry the service already had wins over the old file's ERROR.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(b).status);
        // Merging fills the registered map itself rather than replacing it.
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));

        // a download-and-play started for other.dat ends after the service moved to audio_cache.dat
        service.setCurrentFile("other.dat", false);
        runStarted();
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), 0);
        String c = url("/c.mp3");
        service.download(c, false, true, play);
        // The download intent is taken now but run only after the service has moved back to
        // audio_cache.dat.
        Intent download = shadowOf(app).getNextStartedService();
        service.save("other.dat");
        service.setCurrentFile("audio_cache.dat", false);
        runStarted();
        events.clear();
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        runStarted();
        // The late download still completes and sends its play intent exactly once.
        assertTrue(events.contains("DOWNLOADED") && others.size() == 1);
        // The result is recorded in other.dat on disk, the file the download was started for.
        assertTrue(AudioCacheMap.readFile(app, "other.dat").isCached(c));

        // a load of other.dat that ends after the move back to audio_cache.dat leaves it free to load again
        AudioCacheService.registerCache("other.dat", null);
        service.setCurrentFile("other.dat", false);
        service.setCurrentFile("audio_cache.dat", false);
        runStarted();
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(P + "extra.FILENAME", "other.dat"), 0, 1);
        // A later load request for other.dat still starts the loader instead of being ignored.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedLater() throws Exception {
        AudioCacheService service = openService();
        String a = url("/a.mp3"), b = url("/b.mp3");
        service.setStatus(a, CacheItem.Status.QUEUED);
        service.save("audio_cache.dat");
        Intent save = shadowOf(app).getNextStartedService();
        // Runs the save inline, on the test thread.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // after the file is written, before its SAVED is heard
        Thread.sleep(5);
        // Changed after the save has written its file, so only a later save can carry it.
        service.setStatus(b, CacheItem.Status.ERROR);
        runStarted();
        service.onDestroy();
        runStarted();
        // The change is on disk after destroy, so a change made during one save is not lost.
        assertEquals(CacheItem.Status.ERROR, AudioCacheMap.readFile(app, "audio_cache.dat").getStatus(b));
    }

    @Test
    public void screenDownloadAndPlayThenDeleteCachedFile() throws Exception {
        // Every track reports a 1000 ms duration and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScreenHost host = new ScreenHost();
        Audio559915 screen = host.start();
        AudioItem track = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(2);
        // Points the playlist's third item at the local server so the screen's actions use it.
        track.uri = url("/night_song.mp3");
        String path = host.cache.getPath(track.uri);
        choose(screen, 11);
        // Home before the file is in: the screen started the cache service, so it outlives the unbinding
        host.controller.pause().stop();
        host.run();
        assertTrue(host.started.contains(AudioCacheService.ACTION_START));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The player's source is the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(host.audio.player).getDataSource());
        choose(screen, 19);
        // Both the file and the cache flag must be cleared.
        waitFor(() -> !new File(path).exists() && !host.cache.isCached(track.uri));
    }

    @Test
    public void syncOnReturnToTheScreenMatchesCacheFlagsToTheFiles() throws Exception {
        ScreenHost host = new ScreenHost();
        host.start();
        String remote = "https://www.example.com/audio/night_song.mp3";
        // A DOWNLOADED entry whose file exists, and a persist flag for a name with no file.
        host.cache.setStatus(remote, CacheItem.Status.DOWNLOADED);
        new File(host.cache.getPath(remote)).getParentFile().mkdirs();
        Files.write(new File(host.cache.getPath(remote)).toPath(), SONG);
        host.cache.setPersist("morning.wav", true);

        // Leaving and coming back binds the cache service again, and its connection runs the sync
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.controller.pause().stop().restart().resume();
        host.run();
        // The sync keeps the entry that has a file and clears the one without.
        waitFor(() -> host.cache.isCached(remote) && !host.cache.isCached("morning.wav"));
    }

    void choose(Audio559915 screen, int group) {
        // Menu item id 2; the screen handles it by the group id set next.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }
}
