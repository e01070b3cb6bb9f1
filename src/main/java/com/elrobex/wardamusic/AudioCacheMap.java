/*
 * Per-track cache bookkeeping. track creates an entry for a key on first write, the setters update
 * fields on that entry, and the readers fall back to CacheItem.empty() without adding anything.
 * Paths are built from the key's last path segment under an audio_cache folder, which sits in
 * external app files when those exist and in internal files otherwise. readFile and writeFile keep
 * the map in a binary layout: a count, then for each item its key, file name, persisted flag,
 * status name and progress. Both sides must keep that order.
 */
package com.elrobex.wardamusic;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items keyed by track uri. The service, its helper services and the screen's
 * sync task use it from different threads, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ServiceCallbacks.StatusListener statusListener;
    DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * putIfAbsent makes creation atomic. When two threads add the same new key at once, both end
     * up with the entry that won, and the other new item is dropped.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            created.fileName = AudioItem.getFileName(key);
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /**
     * A key can be tracked, for example by having its status or progress set, without counting as
     * cached until setPersist(key, true).
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persisted;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never returns null and never adds an entry, so changes made to the returned empty item
        // are not stored in this map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        track(key).status = status;
        // The listener is read once into a local, so a concurrent clear between the check and the
        // call cannot lead to a null call. Setting a status on an unknown key also starts tracking
        // it.
        ServiceCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Named by the key's file name, so a uri and a bare file name (CacheItem.fileName) give the
     * same path.
     */
    public String getPath(String key) {
        // For example, a uri ending in /music/a.mp3 and the bare name a.mp3 both give
        // <directory>/a.mp3, so two uris that end in the same name share one file.
        return new File(getDirectory(), AudioItem.getFileName(key)).getPath();
    }

    public String createTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    public void setTempPath(String key, String path) {
        track(key).tempPath = path;
    }

    public String getDirectory() {
        Context context = NetworkUtil.appContext();
        // getExternalFilesDir returns null when shared storage is unavailable; the cache then
        // lives in internal storage.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    public void setPersist(String key, boolean persist) {
        track(key).persisted = persist;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The other map's items are added, replacing this map's items for the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so the replaced items are the same objects as in the other
        // map, and later changes through either map show in both.
        items.putAll(other.items);
    }

    /**
     * Reads a cache file from the app's files. A missing file throws FileNotFoundException, and
     * damaged contents throw an IOException or an IllegalArgumentException (unknown status).
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A zero or negative count reads no items. tempPath is not stored, so entries read
            // here start without one.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.persisted = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    void writeFile(Context context, String filename) throws IOException {
        // A copy, so that the count written matches the items written while others change the map
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The field order must match readFile exactly. writeUTF throws for a string longer
            // than 65535 bytes once encoded.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.persisted);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
