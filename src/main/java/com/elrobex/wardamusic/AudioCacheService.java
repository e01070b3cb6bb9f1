/*
 * Runs an Android service, both bound and started, that holds one in-memory AudioCacheMap of audio
 * items keyed by URI. It downloads items into that map, deletes their files, and loads or saves
 * the map under a filename by starting helper services. Requests arrive as onStartCommand actions
 * or as direct calls on the bound instance. Helper services report back through local broadcasts,
 * which four inner receivers (registered in onCreate, unregistered in onDestroy) turn into item
 * status changes and AudioCache.broadcast.* intents. A static filename-to-map registry lets
 * setCurrentFile and the merge path pick up an already registered map. A pending-URI set and an
 * active-download counter keep the service in the foreground while downloads run; at zero the map
 * is saved if changed.
 */
package com.elrobex.wardamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands bound clients a ServiceBinder wrapping this instance, so they call download, delete
 * and the accessors below directly, on the main thread where the receivers also run.
 */
public class AudioCacheService extends Service implements ServiceCallbacks {
    /**
     * Filename of the map now held in cache; it stays empty until setCurrentFile runs. Download
     * requests carry this name, and downloader broadcasts bring it back, where a match sets
     * fromCurrent.
     */
    String currentFilename = "";

    /**
     * Attached to every map this service creates or adopts. It turns the map's own file deletions
     * into a DELETED broadcast on success, or an ERROR broadcast with the formatted
     * unable-to-delete text for the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction so the field holds a map before onCreate runs. onCreate replaces it
     * only when it is null or the shared EMPTY instance.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * URIs whose download was started here or was reported as started. The set is created on first
     * add and reset to null when its last entry is removed, so isPending treats null and empty
     * alike.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download started by download(). A terminal broadcast for an active key
     * decrements it, clamped at zero, and reaching zero saves a changed map and leaves foreground
     * mode.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so every progress update edits the same builder and reposts
     * under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Service class registration of caches
    private static Map<String,AudioCacheMap> caches;

    /**
     * Registers the map under the filename, or unregisters it when the map is null; null or empty
     * names are ignored. The registry is a ConcurrentHashMap created on first use. It rejects null
     * keys and values, which is why a null map goes to remove instead of put.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap registered = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                registered = caches.get(filename);
            }
        }
        return registered;
    }

    // Keep track of cache files flagged as not found
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            // Flags live in the private preferences file named AudioCacheService, under the key
            // notfound_ plus the filename; a name of songs uses notfound_songs. A key that is
            // absent reads as false.
            String key = "notfound_" + filename;
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                result = sharedPref.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Sets the same notfound_ flag to true. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a following isNotFound call in this process already
     * sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            String key = "notfound_" + filename;
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is obtained first, since every receiver registration below and
        // every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The audio_cache id must match the
        // one getNotificationBuilder uses. The channel is low importance, secret on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps the map built at construction unless it is null or the shared EMPTY instance, and
        // then attaches the status listener. From then on, every item status change runs
        // statusListenerImpl.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListenerImpl;

        // Each receiver is registered only while its field is null, so a repeated onCreate cannot
        // register it twice. Action names are the package prefix plus helper and action, such as
        // com.elrobex.wardamusic.FileDownloader.broadcast.DOWNLOADED.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(PACKAGE_NAME + "FileDownloader.broadcast.PROGRESS");
            filter.addAction(PACKAGE_NAME + "FileDownloader.broadcast.CANCELLED");
            filter.addAction(PACKAGE_NAME + "FileDownloader.broadcast.ERROR");
            // The filter declares the default category, which the intents sent from this class
            // also carry.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(PACKAGE_NAME + "AudioCacheSaver.broadcast.SAVED");
            filter.addAction(PACKAGE_NAME + "AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(PACKAGE_NAME + "AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing savingFilename here means no save counts as in flight when saver
                // broadcasts start arriving, so the first startSaver call is never skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(PACKAGE_NAME + "AudioCacheLoader.broadcast.LOADED");
            filter.addAction(PACKAGE_NAME + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(PACKAGE_NAME + "AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(PACKAGE_NAME + "AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // In the same way, no load counts as in flight, so the first load call always
                // starts the loader.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(PACKAGE_NAME + "AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(PACKAGE_NAME + "AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(PACKAGE_NAME + "AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True when a status change, load or merge happened after the start time of the last save that
     * reported SAVED. Both times start at 0, so a fresh service reports false until something
     * touches the map.
     */
    private boolean hasUnsavedChanges() {
        return (lastTouchTime > lastSavedTime);
    }

    /**
     * Saves under currentFilename only when there are unsaved changes. startSaver ignores an empty
     * currentFilename, so nothing is written before a file has been made current.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast arrives while the service tears
        // down. Because onDestroy unregisters before nulling cache, the receivers never see a null
        // cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so this final save starts even if a save of the
        // same name was still running. It runs while cache still holds the map.
        saveCurrent();

        // The map may stay reachable through the static registry. Detaching both listeners stops
        // it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Extra status listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private ServiceCallbacks.StatusListener listener;

    /**
     * Times are milliseconds since the epoch. lastTouchTime marks the last change to the map.
     * lastSavedTime is the start time of the last save that completed.
     */
    private long lastTouchTime;
    private long lastSavedTime;
    /**
     * Each status change marks the map as changed, broadcasts STATUS_CHANGE carrying the status
     * name, and then forwards to listener.
     */
    private ServiceCallbacks.StatusListener statusListenerImpl = new ServiceCallbacks.StatusListener() {
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastTouchTime = System.currentTimeMillis();
            broadcastStatus(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Makes the map registered for filename current. If none is registered, a fresh empty map is
     * registered and becomes current at once, and a load starts; items changed meanwhile land in
     * that interim map. If one is registered, this service's listeners are attached, mergeCurrent
     * merges the old current map into it, and it replaces cache. currentFilename is set last in
     * both branches.
     */
    final void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap registered = getCache(filename);
        if (registered == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListenerImpl;
            registerCache(filename, cache);
            load(filename);
        } else {
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListenerImpl;
            // The identity check stops a map from merging into itself, which happens when the name
            // is already current.
            if (mergeCurrent && cache != null && registered != cache) {
                registered.mergeFrom(cache);
            }
            cache = registered;
        }
        currentFilename = filename;
    }

    /**
     * Name to load once the running save ends; the saver receiver loads it and then clears it.
     * load also clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Name whose load is in flight. load ignores further requests for it until a loader broadcast
     * clears the field.
     */
    private String loadingFilename;
    /**
     * Starts AudioCacheLoader with the filename in EXTRA_FILENAME. A null, empty or
     * already-loading name does nothing. loadingFilename is set before the start, so a repeat call
     * made right after is filtered out.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. Otherwise
     * it registers the map under the name, because the saver intent carries only the name. It
     * records savingTime for hasUnsavedChanges and starts AudioCacheSaver through ContextCompat,
     * which uses startForegroundService from Android O and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Name of the save in flight, or empty. Saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    private long savingTime;
    /**
     * Saves the current map under the given name, which may differ from currentFilename, as when
     * ACTION_SAVE_CACHE names a file explicitly.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI that is already pending changes nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Ongoing and alert-once, so repeated progress updates replace the notification without
     * alerting again. The small icon is the platform download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, or is cached with its file present
     * (ALREADY_IN_CACHE is sent), or when a download was started. It returns false when the map is
     * gone, the URI is null or empty, or no network is available. With overWrite, the cache check
     * is skipped and the file is fetched again.
     */
    public final boolean download(String uri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // This check comes first, so a second request for a pending URI starts no second download
        // and leaves activeDownloads unchanged.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overWrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                // An entry that is marked cached but whose file is missing falls through to a
                // fresh download rather than being reported READY.
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction(BROADCAST_ALREADY_IN_CACHE)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FROM_URI, uri)
                            .putExtra(EXTRA_TO_PATH, path));
                    return true;
                }
            }

            if (NetworkUtil.isNetworkAvailable()) {
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The cache directory is created before a temp path inside it is handed out;
                // mkdirs only returns false when the directory already exists.
                new File(cache.getDirectory()).mkdirs();
                String tmpPath = cache.createTempPath(uri);
                cache.setTempPath(uri, tmpPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                // The downloader receives the final path, while the map separately records the
                // temp path created for this item.
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra(PACKAGE_NAME + "extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The current filename and a request timestamp travel with the download. The
                // filename comes back in every downloader broadcast, where it decides fromCurrent.
                intent.putExtra(PACKAGE_NAME + "extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(PACKAGE_NAME + "extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The downloader is always told not to overwrite. The overWrite argument only
                // decides whether the cache check above runs.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra(
                        PACKAGE_NAME + "extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);
                startService(intent);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises before startForeground. Each call reuses the same notification
                // id, so a second download replaces the shown notification rather than adding one.
                // The URI joins pending last.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the URI is cached in the map, even when the path is empty or deletion
     * later fails. It returns false with no map, an empty URI, or an uncached URI. An existing
     * file is deleted on a FileDeleteTask; only success clears persist, resets READY and
     * broadcasts DELETED. A missing file just clears persist and resets status, with no broadcast.
     */
    public final boolean delete(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // File exists
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setPersist(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // No such file (or directory)
                            cache.setPersist(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * These accessors forward to the current map. Once onDestroy has dropped it, they fall back to
     * doing nothing, an empty CacheItem, false, or an empty path.
     */
    public final void setStatus(String uri, CacheItem.Status newStatus) {
        if (cache != null) cache.setStatus(uri, newStatus);
    }

    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isTracked(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isTracked(uri);
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    public final String getPath(String uri) {
        String result = "";
        if (this.cache != null) {
            result = this.cache.getPath(uri);
        }
        return result;
    }

    public final void setPersist(String uri, boolean persist) {
        if (this.cache != null) {
            this.cache.setPersist(uri, persist);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event counts when its cache filename equals
     * currentFilename (fromCurrent) or the current map tracks the URI; other events are dropped.
     * The exception is DOWNLOADED with a different, non-empty cache filename, which is also
     * forwarded to AudioCacheUpdater for that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fromCurrent = false;
            String filename = intent.getStringExtra(PACKAGE_NAME + "extra.AUDIO_CACHE_FILENAME");
            // A missing cache-filename extra leaves fromCurrent false, so only tracked keys are
            // handled.
            if (filename != null && filename.equals(currentFilename)) {
                fromCurrent = true;
            }
            if ((PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // cache is not null-checked here; it only becomes null in onDestroy, after
                    // this receiver has been unregistered.
                    if (fromCurrent || cache.isTracked(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Adding the key to pending makes later DOWNLOADED, CANCELLED or ERROR
                        // events for it count as active. activeDownloads is left as it is.
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ((PACKAGE_NAME + "FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cache.isTracked(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the item persistent and then DOWNLOADED runs statusListenerImpl,
                        // which stamps lastTouchTime and sends STATUS_CHANGE.
                        cache.setPersist(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, and the completion bookkeeping
                        // below still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // active is computed before the key leaves pendingDownloads, because
                        // isPending would return false afterwards.
                        boolean active = (fromCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Two downloads started give a counter of 2. The first DOWNLOADED leaves
                        // 1, and the service stays foreground. The second reaches 0, saves the map
                        // if it changed, and removes the notification.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The finished item belongs to another cache file's map. The downloader's
                    // extras are copied, and the file name, key and path are added for
                    // AudioCacheUpdater, started as a foreground service with SET_DOWNLOADED.
                    if (!fromCurrent) {
                        // External updating of cache item
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && path != null && path.length() > 0) {
                            if (key != null && key.length() > 0) {
                                Intent updaterIntent = new Intent(PACKAGE_NAME + "AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra(PACKAGE_NAME + "extra.AUDIO_CACHE_FILENAME", filename);
                                updaterIntent.putExtra(PACKAGE_NAME + "extra.KEY", key);
                                updaterIntent.putExtra(PACKAGE_NAME + "extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }

            // The notification text is the last path segment after '/', or after a backslash when
            // there is no '/'; /data/cache/song.mp3 shows song.mp3. Missing byte extras default to
            // 0.
            if ((PACKAGE_NAME + "FileDownloader.broadcast.PROGRESS").equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cache.isTracked(key)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String shownName = "";
                        if (path != null) {
                            shownName = path;
                            int separator = shownName.lastIndexOf('/');
                            if (separator < 0) separator = shownName.lastIndexOf('\\');
                            if (separator >= 0) shownName = shownName.substring(separator + 1);
                        }
                        Notification notification = getNotificationBuilder().setContentText(shownName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED. If it counts as active, it leaves pending and the counter
            // drops, ending foreground at zero just as DOWNLOADED does.
            if ((PACKAGE_NAME + "FileDownloader.broadcast.CANCELLED").equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (fromCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR. A non-empty message is sent as an ERROR broadcast with the
            // text under EXTRA_FILE; without one, broadcastFailure sends ERROR with an empty
            // EXTRA_FILE.
            if ((PACKAGE_NAME + "FileDownloader.broadcast.ERROR").equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fromCurrent || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastFailure();
                        }
                        // Same pending and counter bookkeeping as CANCELLED, so a failed download
                        // also releases foreground mode.
                        if (fromCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on saver broadcasts for the name in savingFilename. SAVED, CANCELLED and ERROR
     * each clear it so the next save can start, and each then starts any queued load. Only SAVED
     * advances lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE_NAME + "AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // hasUnsavedChanges compares lastTouchTime against the time this save started,
                    // so changes made while it ran are saved later.
                    lastSavedTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // If load skips the queued name because it is already loading, load does not
                    // clear queuedFilename, so the explicit clear below still drops it from the
                    // queue.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ((PACKAGE_NAME + "AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ((PACKAGE_NAME + "AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastFailure();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader broadcasts in two modes, chosen by EXTRA_MERGE_AND_DELETE. In plain mode, the
     * loaded map of the current file is made current. In merge mode, another file's map is merged
     * with the current one and that other file is discarded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE_NAME + "AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.length() > 0) {
                        boolean loaded = false;
                        // The merge runs only for a name other than currentFilename, and only when
                        // a map is registered for it. That map absorbs the current map's items,
                        // becomes current, and is registered under currentFilename as well.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap registered = getCache(filename);
                            if (registered != null) {
                                registered.deleteListener = deleteListener;
                                registered.statusListener = statusListenerImpl;
                                if (registered != cache && cache != null) {
                                    registered.mergeFrom(cache);
                                }
                                cache = registered;
                                registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. That file is deleted in the background, with the
                                // result ignored; the name is then flagged not found and removed
                                // from the registry.
                                File mergedFile = getFileStreamPath(filename);
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                loaded = true;
                            }
                            if (loaded) {
                                // Merged content has not been saved, so stamping lastTouchTime
                                // makes the next saveCurrent write it.
                                lastTouchTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                } else {
                    if (filename != null && filename.length() > 0) {
                        // A plain LOADED changes the map only when it is for the current file. For
                        // any other name it just clears loadingFilename if that name was loading.
                        if (filename.equals(currentFilename)) {
                            // mergeCurrent is true, so items recorded in the interim map created
                            // by setCurrentFile while the load was in flight are merged into the
                            // loaded map.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastTouchTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            // A cancel is reported only for the name being loaded, and it frees load for that
            // name.
            if ((PACKAGE_NAME + "AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // In merge mode a missing file is only flagged not found, with no broadcast. In plain
            // mode a failure is broadcast when the name was the one loading.
            if ((PACKAGE_NAME + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastFailure();
                        loadingFilename = "";
                    }
                }
            }
            if ((PACKAGE_NAME + "AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are dropped; plain-mode errors for the loading name
                // broadcast a failure and free load.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastFailure();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each helper below sends a local broadcast with the default category. File-level events carry
     * EXTRA_FILENAME; item-level events carry EXTRA_FROM_URI and EXTRA_TO_PATH, or EXTRA_FILE for
     * status and errors.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The item key goes under EXTRA_FILE and the text under EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, such as READY. status must not be null, since
     * name() is called on it.
     */
    void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with an empty EXTRA_FILE and no message text.
     */
    final void broadcastFailure() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Closes out downloads handed to AudioCacheUpdater for another cache file. SAVED fires any
     * autoplay intent and broadcasts DOWNLOADED whether or not the key is pending; for a pending
     * key it also removes the key and decrements the counter. CANCELLED and ERROR do only that
     * bookkeeping, and only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE_NAME + "AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String key = intent.getStringExtra(PACKAGE_NAME + "extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(PACKAGE_NAME + "extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ((PACKAGE_NAME + "AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String key = intent.getStringExtra(PACKAGE_NAME + "extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ((PACKAGE_NAME + "AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String key = intent.getStringExtra(PACKAGE_NAME + "extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    LocalBroadcastManager broadcastManager;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started-service actions. START and SET_ITEM do nothing beyond keeping the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when there are unsaved changes. START_NOT_STICKY
     * stops the system from recreating the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When both the extra and currentFilename are empty, filename stays null or empty, and
            // save or load then does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges())
                    save(filename);
            } else {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            load(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is dropped; an action that cannot start a download, for lack of
            // network for instance, leaves no trace here.
            download(key, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            delete(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * A download with no overwrite, no autoplay and no autoplay intent, so an item already cached
     * with its file present is reported rather than fetched again.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    // Constants

    private static final String PACKAGE_NAME = "com.elrobex.wardamusic.";

    /**
     * Actions accepted by onStartCommand. Each is the package prefix plus AudioCache.action. and a
     * name.
     */
    public static final String ACTION_START = PACKAGE_NAME + "AudioCache.action.START";
    public static final String ACTION_SET_ITEM = PACKAGE_NAME + "AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = PACKAGE_NAME + "AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = PACKAGE_NAME + "AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = PACKAGE_NAME + "AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = PACKAGE_NAME + "AudioCache.action.DELETE";

    /**
     * Local broadcasts this service sends to its listeners through the helpers above.
     */
    public static final String BROADCAST_STATUS_CHANGE = PACKAGE_NAME + "AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = PACKAGE_NAME + "AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = PACKAGE_NAME + "AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + "AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + "AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = PACKAGE_NAME + "AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = PACKAGE_NAME + "AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + "AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = PACKAGE_NAME + "AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Intent extra keys shared with clients and helper services. EXTRA_FILE carries an item key in
     * status and error broadcasts, not a file name.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + "extra.FILENAME";
    public static final String EXTRA_FILE = PACKAGE_NAME + "extra.FILE";
    public static final String EXTRA_FROM_URI = PACKAGE_NAME + "extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE_NAME + "extra.TO_PATH";
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + "extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY = PACKAGE_NAME + "extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + "extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = PACKAGE_NAME + "extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + "extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + "extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + "extra.TOTAL_BYTES";
    public static final String EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + "extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = PACKAGE_NAME + "extra.OVERWRITE";
}
