/*
 * Mutable cache record for one track, read and written field by field; Status lists the transfer
 * and playback states an item can report.
 */
package com.elrobex.wardamusic;

/**
 * One track's entry in the audio cache. fileName is the cached file's name inside the cache
 * directory, and persisted means that file holds the complete download.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean persisted;
    public Status status = Status.NONE;
    // Play position, so that "Reset play position" has something to reset
    public int progress;
    // Not saved: it only matters while a transfer is running
    public String tempPath = "";

    /**
     * Same as the default constructor: NONE status, empty names, zero progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
