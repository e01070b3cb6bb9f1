/*
 * Fetches a stream server's status page synchronously and parses it into a TrackInfo. fetch builds
 * the page URL, read pulls the whole response as UTF-8, and the body between the tags is split
 * into seven fields. Each failure stops at its first cause and reports a single error code, so the
 * listener gets exactly one onResult or onError per call.
 */
package com.elrobex.wardamusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status page that stream servers publish at "/7.html": inside its body, the current
 * listeners, server status (1 up, 0 down), peak listeners, maximum listeners, unique listeners,
 * bitrate and, after the sixth comma, the song or station text.
 */
public class TrackInfoFetcher {
    /** The answer is not status data: a wrong number of fields, or a count that is not a number. */
    static final int ERROR_NOT_STATUS_DATA = -1;
    /** The page could not be read: no connection, a read failure or an HTTP status other than 200. */
    static final int ERROR_NO_PAGE = -2;
    /** The page has no body, or an empty one. */
    static final int ERROR_NO_BODY = -3;

    /**
     * Exactly one of the two methods is called per fetch, on the thread that called fetch.
     */
    public interface ResultListener {
        void onResult(TrackInfo info);
        // The screen keeps the stream URL whose status page failed as its failed-stream marker
        void onError(String streamUrl, int errorCode);
    }

    // Runs on the caller's thread and calls the listener once
    public static void fetch(String streamUrl, ResultListener listener)
    {
        String page;
        try {
            // The page sits at the server's root, whatever the stream's own path
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUrl), "/7.html").openConnection();
            // Stream servers answer clients that don't look like a browser with the audio stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Fifteen seconds for connecting and again for each read; a timeout arrives as an
            // IOException and is reported as ERROR_NO_PAGE.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200, such as a redirect or a 404, is treated as no page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(streamUrl, ERROR_NO_PAGE);
                    return;
                }
                page = read(connection.getInputStream());
            }
            finally {
                // Runs on the early return too, so the connection is released on every path.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Covers failures from opening, getResponseCode and reading alike.
            listener.onError(streamUrl, ERROR_NO_PAGE);
            return;
        }

        // The tags are searched in a lowercased copy so that "<BODY>" matches, but the body text
        // is cut from the original page and keeps its case.
        String lowerPage = page.toLowerCase(Locale.US);
        int start = lowerPage.indexOf("<body>");
        int end = start < 0 ? -1 : lowerPage.indexOf("</body>", start);
        // For example "<html><BODY> 3,1,9,100,7,128,Night Song </body>" gives
        // "3,1,9,100,7,128,Night Song"; a missing tag gives "".
        String body = end < 0 ? "" : page.substring(start + "<body>".length(), end).trim();
        if (body.length() == 0) {
            listener.onError(streamUrl, ERROR_NO_BODY);
            return;
        }

        // The limit of 7 keeps commas inside the last field, so "3,1,9,100,7,128,Song, live"
        // leaves "Song, live" as fields[6]; with fewer than six commas the length is below 7.
        String[] fields = body.split(",", 7);
        if (fields.length != 7) {
            listener.onError(streamUrl, ERROR_NOT_STATUS_DATA);
            return;
        }

        TrackInfo info = new TrackInfo();
        try {
            // The page order is current, status, peak, max, unique, bitrate; trim lets spaces
            // around the numbers pass.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            listener.onError(streamUrl, ERROR_NOT_STATUS_DATA);
            return;
        }
        // May be empty when nothing follows the sixth comma.
        info.stationName = fields[6].trim();
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Decoding the full byte array at once keeps multi-byte characters from being split at
            // a 4096-byte buffer edge.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally {
            // Closed in finally, so a failed read does not leave the stream open.
            in.close();
        }
    }
}
