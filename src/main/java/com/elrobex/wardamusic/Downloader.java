/*
 * Streams an HTTP response into a file, rejecting non-2xx statuses and listed content types before
 * writing any byte. The listener gets the content length first, then cumulative byte counts, and
 * can stop the transfer from onProgress; bufferSize is asked again after every read. The
 * connection is disconnected on every path, including the early throws.
 */
package com.elrobex.wardamusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class Downloader {
    interface Listener {
        int bufferSize();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    /**
     * Progress is reported each time another bufferSize() bytes have arrived and once at the end;
     * onProgress returning true stops the transfer and leaves no file. The data goes to a ".tmp"
     * file beside the target, renamed when complete, so the target never holds a partial file.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit, so 200 to 299 pass while 304 or 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            // Parameters such as "; charset=UTF-8" don't change the type.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Text/HTML; charset=UTF-8" becomes "text/html", so the set must hold
                // lowercase bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and that is passed on
            // unchanged.
            listener.setTotalBytes(connection.getContentLength());

            File tmp = new File(file.getPath() + ".tmp");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Example with bufferSize 20000 and full 8192-byte reads: reports fall at
                    // 24576 and 49152 bytes, each once the unreported run reaches the threshold.
                    if (bytes - reported >= listener.bufferSize()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // Reports the tail below the threshold; it is skipped when the last report already
                // covered every byte, and for an empty body.
                if (!cancelled && reported < bytes) {
                    cancelled = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                // The streams are already closed when this runs, and the partial temp file is
                // removed before the error passes on.
                tmp.delete();
                throw e;
            }
            if (cancelled) {
                tmp.delete();
            } else if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to rename " + tmp + " to " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
