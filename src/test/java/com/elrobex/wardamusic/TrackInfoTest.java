/*
 * Tests the screen's track info entry, context-menu group 6, and TrackInfoFetcher. A loopback
 * HttpServer answers every path with page and status and records the path asked for, with gate
 * able to hold the reply. The fields it reads are volatile because its handler runs on the
 * server's own thread. choose selects a row, waits for screen.metadataTask and idles so the result
 * dialog is shown, and restore rebuilds a managed dialog after recreate. The host is made in serve
 * and the screen started in each test, after the test has set its page or metadata.
 */
package com.elrobex.wardamusic;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Seven comma-separated fields: current listeners, server status, peak, maximum, unique
     * listeners, bitrate and station name; for example 5,1,10,100,4,128 reads as online with 5
     * current (4 unique), 10 peak, 100 maximum listeners at 128 kbps.
     */
    private volatile String page = "<html><body>5,1,10,100,4,128,Morning Show</body></html>";
    private volatile int status = 200;
    private volatile String path;
    /**
     * A latch with count 0 lets every reply out at once; a test sets count 1 to hold its reply
     * until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ScreenHost host;
    private Audio559915 screen;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before waiting, so a held request's path is seen at once.
            path = exchange.getRequestURI().getPath();
            try {
                // An interrupt only ends the wait early, and the reply is still sent.
                gate.await();
            } catch (InterruptedException e) {
            }
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = new ScreenHost();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        // Only the host and port are used for the status page, which is asked for at /7.html, as
        // the tests check.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream";
    }

    private AudioItem item(int position) throws Exception {
        // playlist is private, so it is read by reflection; tests point a row at the local server
        // by changing the uri of the item it returns.
        Field field = Audio559915.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist)field.get(screen)).getItem(position);
    }

    private void select(int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
    }

    // Chooses "Track info" on a row and waits for its task; returns the dialog then shown
    private Dialog choose(int position) throws Exception {
        select(position);
        // metadataTask is null when no task was started; otherwise the wait is up to 5 seconds for
        // the background work, and idling then delivers its result to the screen.
        if (screen.metadataTask != null)
            screen.metadataTask.get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text, so tests need not tell hidden from blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void liveStreamShowsStationAndServerStatus() throws Exception {
        screen = host.start();
        item(3).uri = url();
        Dialog dialog = choose(3);
        // The station name comes after the stream's title, separated by a blank line.
        assertEquals("Live Radio\n\nMorning Show", text(dialog, R.id.title_text));
        assertEquals("Server is online\n5 current listeners (4 unique)\n10 peak listeners\n100 maximum listeners\n128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void pageWithoutStatusShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        page = "<html><body>Moved</body></html>";
        screen = host.start();
        item(3).uri = url();
        for (int i = 0; i < 2; i++) {
            Dialog dialog = choose(3);
            assertEquals("Live Radio", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
            // Only the first choice asks the server; the second finds the answer already known and
            // sends no request.
            assertEquals(i == 0 ? "/7.html" : null, path);
            path = null;
        }
    }

    private static String tags(Dialog dialog) {
        return text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text)
                + " " + text(dialog, R.id.year_text);
    }

    // Android's part of a recreate that Robolectric leaves out: the recreated screen builds and
    // prepares the managed dialog that was showing
    private Dialog restore(int id) {
        // Same order as Android: create the dialog, let it build its views, then prepare it with
        // the screen's current state.
        Dialog dialog = screen.onCreateDialog(id);
        dialog.create();
        screen.onPrepareDialog(id, dialog);
        return dialog;
    }

    // Also when the screen is rotated during the fetch and restores it before its playlist is back
    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Asset descriptors all read as "asset"
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        screen = host.start();
        AlertDialog dialog = (AlertDialog)choose(0);
        assertEquals("Dawn Band Days 2019", tags(dialog));

        // The first dialog is closed, the track info is asked for again and the screen recreated
        // while that fetch runs; the task awaited afterwards is the recreated screen's
        // metadataTask.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        select(0);
        host.controller.recreate();
        screen = host.controller.get();
        restore(3);
        screen.metadataTask.get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals("Dawn Band Days 2019", tags(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void fileTrackShowsItsTags() throws Exception {
        screen = host.start();
        // A file track's metadata is looked up by its uri.
        ShadowMediaMetadataRetriever.addMetadata(item(2).uri, METADATA_KEY_ARTIST, "Owls");
        Dialog dialog = choose(2);
        // The title still comes from the item while the artist comes from the file's tags.
        assertEquals("Night Song", text(dialog, R.id.title_text));
        assertEquals("Owls", text(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws Exception {
        // Holds the server's reply so the task is still running when its progress dialog is
        // cancelled.
        gate = new CountDownLatch(1);
        screen = host.start();
        item(3).uri = url();
        select(3);
        MetadataTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        // The reply is released only after the check, so the task finishes as cancelled; the loop
        // polls for up to 500 times 10 ms, idling each time so its end is delivered.
        gate.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled fetch leaves the screen not showing track info.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void assetTrackWithoutTagsShowsTitleAndDescriptionAlsoAfterRotating() throws Exception {
        // Row 1 has no tags, so the title and description come from the item itself.
        screen = host.start();
        Dialog dialog = choose(1);
        assertTrue(dialog.isShowing());
        for (int i = 0; i < 2; i++) {
            assertTrue(screen.showingTrackInfo);
            assertEquals("Evening Tone", text(dialog, R.id.title_text));
            assertEquals("", text(dialog, R.id.artist_text));
            assertEquals("A short tone in E.", text(dialog, R.id.description_text));
            if (i == 0) {
                host.controller.recreate();
                // host.run handles the starts the recreated screen makes before its dialog is
                // restored.
                host.run();
                screen = host.controller.get();
                dialog = restore(2);
            }
        }
    }

    /**
     * Returns what the listener got, a TrackInfo on success or the Integer error code, which
     * requires fetch to call the listener before it returns.
     */
    private Object fetch(String url) {
        Object[] result = new Object[1];
        TrackInfoFetcher.fetch(url, new TrackInfoFetcher.ResultListener() {
            @Override
            public void onResult(TrackInfo info) {
                result[0] = info;
            }

            @Override
            public void onError(String streamUrl, int errorCode) {
                assertEquals(url, streamUrl);
                result[0] = errorCode;
            }
        });
        return result[0];
    }

    @Test
    public void fetcherParsesTheStatusPageAndReportsErrors() throws Exception {
        // Tags may be upper case and the body may start with a space, and the station name keeps
        // its comma.
        page = "<HTML><BODY> 5,0,10,100,4,128,Show, live</BODY></HTML>";
        TrackInfo info = (TrackInfo)fetch(url());
        assertEquals("/7.html", path);
        assertEquals("5 0 10 100 4 128 Show, live", info.currentListeners + " " + info.serverStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStationName());

        page = "<body>5,1,10</body>";
        // Too few fields gives -1, as does a field that is not a number.
        assertEquals(-1, fetch(url()));
        page = "<body>5,1,10,100,4,fast,Show</body>";
        assertEquals(-1, fetch(url()));
        page = "<html><body> </body></html>";
        // An empty body gives -3, as does a page with no body tag.
        assertEquals(-3, fetch(url()));
        page = "5,1,10,100,4,128,Show";
        assertEquals(-3, fetch(url()));
        status = 404;
        // An HTTP error status gives -2, as does a port with nothing listening.
        assertEquals(-2, fetch(url()));
        // Opening and closing a server socket gives a port number that nothing is listening on.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(-2, fetch("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    }
}
