package com.elrobex.wardamusic;

/** SKELETON */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ServiceCallbacks.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isCached(String key) { return false; }
    public boolean isTracked(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    public void setStatus(String key, CacheItem.Status status) { }
    public String getPath(String key) { return ""; }
    public String createTempPath(String key) { return ""; }
    public void setTempPath(String key, String path) { }
    public String getDirectory() { return ""; }
    public void setPersist(String key, boolean persist) { }
    public void setProgress(String key, int progress) { }
    public void mergeFrom(AudioCacheMap other) { }
}
