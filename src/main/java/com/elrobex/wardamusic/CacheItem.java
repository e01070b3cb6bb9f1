package com.elrobex.wardamusic;

/** SKELETON */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean persisted;
    public Status status = Status.NONE;

    public static CacheItem empty() { return new CacheItem(); }
}
