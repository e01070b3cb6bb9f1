/*
 * Tests FileDownloader's onHandleIntent against a local HttpServer, recording each broadcast as
 * its action suffix plus any error message. Paths starting with /gone get a 404 with no body,
 * .html paths are typed text/html, and all others return SONG as audio/mpeg. run fills in FROM_URI
 * and TO_PATH, handles the intent on the test thread, then idles the main looper so the broadcasts
 * reach events before the test reads them.
 */
package com.elrobex.wardamusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.elrobex.wardamusic.";
    /**
     * 5 << 20 is 5,242,880 bytes (5 MiB). With progress every 2 MiB this gives PROGRESS at 2 MiB,
     * at 4 MiB and at the end: three in all.
     */
    static final byte[] SONG = new byte[5 << 20];
    final List<String> events = new ArrayList<>();
    /**
     * Download target in the app's files folder; a sibling with ".tmp" appended is also checked
     * after failures.
     */
    final File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
    /**
     * Last PROGRESS_BYTES seen; passing the old value as the default keeps it across broadcasts
     * that lack the extra.
     */
    long progress;
    /**
     * Accept header of the most recent request the server received.
     */
    String accept;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which run reads back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body, so the write that follows fails and the
            // catch swallows it.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, path.startsWith("/gone") ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            } catch (Exception ignored) {
            }
        });
        server.start();
        ScreenHost.broadcasts(RuntimeEnvironment.getApplication());
        // Gives the content a nonzero last byte, so a right-sized file left zero-filled still
        // fails the byte comparison.
        SONG[SONG.length - 1] = 7;
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ScreenHost.broadcasts(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // For example, ".broadcast.ERROR" with a message "Invalid parameters" is recorded
                // as "ERROR Invalid parameters".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (message != null ? " " + message : ""));
                progress = intent.getLongExtra(P + "extra.PROGRESS_BYTES", progress);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null path leaves the intent's extras as the caller set them, for missing parameters, a
     * cancel or a folder target.
     */
    String run(String path, Intent intent) {
        events.clear();
        if (path != null) {
            intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                    .putExtra(P + "extra.TO_PATH", to.getPath());
        }
        // onHandleIntent runs synchronously without onStartCommand, so the whole download is over
        // before the looper is idled.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void errorsLeaveNoFile() {
        // FROM_URI without TO_PATH fails before any DOWNLOADING broadcast.
        assertEquals("[ERROR Invalid parameters]", run(null, new Intent().putExtra(P + "extra.FROM_URI", "http://127.0.0.1/")));
        Intent html = new Intent().putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // The unacceptable type is seen only after the response starts, so DOWNLOADING comes first
        // and the error names text/html.
        assertTrue(run("/page.html", html).matches("\\[DOWNLOADING, ERROR .*text/html.*]"));
        assertTrue(run("/gone.mp3", new Intent()).matches("\\[DOWNLOADING, ERROR .*404.*]"));
        // Neither failure leaves the target or its ".tmp" file behind.
        assertFalse(to.exists() || new File(to + ".tmp").exists());

        // The worker also gets the cancel that onStartCommand handled, and it is no download
        assertEquals("[]", run(null, new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", "http://127.0.0.1/b.mp3")));
    }

    @Test
    public void overwriteHonouredAndProgressEachBuffer() throws Exception {
        Files.write(to.toPath(), "old".getBytes());
        // With OVERWRITE false and the file present, only DOWNLOADED is sent, and the old content
        // stays.
        assertEquals("[DOWNLOADED]", run("/song.mp3", new Intent().putExtra(P + "extra.OVERWRITE", false)));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));

        // OVERWRITE defaults to true; progress comes every 2 MiB (the floor) and at the end
        assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, PROGRESS, DOWNLOADED]", run("/song.mp3", new Intent().putExtra(P + "extra.ACCEPT_HEADER", "audio/*")));
        assertArrayEquals(SONG, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", accept);
        // The last PROGRESS_BYTES equals the full 5 MiB.
        assertEquals(SONG.length, progress);

        // A folder as target gets the file named as in the URL
        File tune = new File(to.getParentFile(), "tune.mp3");
        // TO_PATH is a folder, so the file takes the URL's last segment, "tune.mp3", as its name.
        run(null, new Intent().putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/a/tune.mp3")
                .putExtra(P + "extra.TO_PATH", to.getParent()));
        assertArrayEquals(SONG, Files.readAllBytes(tune.toPath()));
    }
}
