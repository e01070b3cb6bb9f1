package com.elrobex.wardamusic;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** SKELETON */
final class Downloader {
    interface Listener {
        int bufferSize();
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
    }
}
