/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome through LocalBroadcastManager broadcasts and records a PlaylistStatus in a private
 * SharedPreferences file, which the static helpers read from other components. A successful load
 * or expand stores its result in the static currentPlaylist, and expand and save read from that
 * field, so one of those (or setCurrentPlaylist) has to come first. Cancellation arrives through
 * onStartCommand on the main thread. It sets volatile fields and cancels the in-flight
 * PlaylistFile or PlaylistExpander, and onHandleIntent checks these after its work to choose the
 * broadcast.
 */
package com.elrobex.wardamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559915_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent and onStartCommand; getActionPrefix exposes the common
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.elrobex.wardamusic.Audio559915.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extras use a prefix without the Audio559915 part, unlike the actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.elrobex.wardamusic.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ACTION_PREFIX = "com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.";
    /**
     * Broadcasts are sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
     * receivers must register there.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Holds the last PlaylistStatus name under STATUS_PREF, so the status outlives this service
     * instance.
     */
    private static final String PREFS_NAME = "com.example.wardamusic.Audio559915.PlaylistManager"; // name of preferences file
    private static final String STATUS_PREF = "STATUS"; // preference key of the status
    /**
     * Static because an IntentService instance is destroyed once its queue empties; the playlist
     * must survive into later load, expand or save requests.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the operation the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio559915_PlaylistManager() {
        // Names the worker thread.
        super("Audio559915_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio559915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age makes loadPlaylist accept a file of any age. An intent without this
        // extra gets the one-day default in onHandleIntent: 60*60*24*1000 = 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or broken file. A cancelled read
     * leaves the status as it was, normally LOADING, and a broken one ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);

                if (!playlistFile.isCancelled() &&
                        Playlist.PlaylistFile.AccessMode.BROKEN != playlistFile.accessMode) {
                    // Example: maxAge 86,400,000 and a timestamp 3 hours old give a diff of
                    // 10,800,000, so the file is FRESH. A timestamp in the future gives a negative
                    // diff and counts as STALE.
                    final long diffMilliSecs = currentTimeMillis - playlistFile.timestamp;

                    if (maxAgeMillisecs <= 0 ||
                            (diffMilliSecs >= 0 && diffMilliSecs <= maxAgeMillisecs)) {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (Playlist.PlaylistFile.AccessMode.BROKEN == playlistFile.accessMode) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        // The stored value is an enum name written by setStatus. A missing key yields UNKNOWN.
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            result =
                    PlaylistStatus.valueOf(preferences.getString(STATUS_PREF,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Writes the playlist to the app's private storage under filename, replacing any earlier file.
     * The access mode moves from WRITEONLY to READONLY on success, or to BROKEN on failure. A null
     * playlist, a null or empty filename, or any IOException ends in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist inPlaylist, String filename) {
        if (inPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(inPlaylist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.accessMode = Playlist.PlaylistFile.AccessMode.WRITEONLY;

                DataOutputStream dataOutputStream = null;
                try {
                    dataOutputStream =
                            new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                    Context.MODE_PRIVATE)));
                    playlistFile.write(dataOutputStream);
                    playlistFile.accessMode = Playlist.PlaylistFile.AccessMode.READONLY;
                } catch (IOException ioe) {
                    // Opening or writing failed - mark as broken
                    playlistFile.accessMode = Playlist.PlaylistFile.AccessMode.BROKEN;
                    // The rethrow sends the failure to the outer catch, which falls through to the
                    // error status.
                    throw ioe;
                } finally {
                    if (dataOutputStream != null) {
                        // The nested finally closes the stream even if flushing throws; an
                        // IOException from either call still reaches the outer catch.
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // SAVED is set and broadcast only after the stream has been flushed and closed.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // fall through to error condition
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the value so the static readStatus helpers can see
     * it. commit writes synchronously on the calling thread, which is the worker thread for every
     * call inside onHandleIntent.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(STATUS_PREF, aStatus.name());
                preferencesEditor.commit(); // DO NOT USE APPLY!!!!
            }
        }
    }

    /**
     * The status field must already hold the failure status, since its name is carried in the
     * broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than an instance, so they work whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a file still open for editing or writing is marked
        // cancelled, and an unfinished expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (Playlist.PlaylistFile.AccessMode.EDITABLE == playlistFile.accessMode ||
                        Playlist.PlaylistFile.AccessMode.WRITEONLY == playlistFile.accessMode)) {
            playlistFile.accessMode = Playlist.PlaylistFile.AccessMode.CANCELLED;
        }

        if (playlistExpander != null &&
                (Playlist.PlaylistExpander.AccessMode.EDITABLE == playlistExpander.accessMode ||
                        Playlist.PlaylistExpander.AccessMode.WRITEONLY ==
                                playlistExpander.accessMode)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent lacks the extra; createLoadIntent always puts 0, which
                // disables the age check.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                final Playlist playlist;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load, from any of three sources: the flag,
                    // the file or the expander.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast intent
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent
                                        .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else { // playlist == null
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status names the cause as STALE, NOT_FOUND or ERROR_LOADING,
                            // whichever loadPlaylist set.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The error broadcast carries CANCELLED_LOADING as its status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load, expand or setCurrentPlaylist left.
                // If it is null, the result is ERROR_EXPANDING with no id.
                final Playlist inPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;

                if (inPlaylist != null) {
                    final String inPlaylistId = inPlaylist.id;
                    // Each of the four ids must name a string array resource. The default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test. With the flag set, it
                    // reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                    } else if (inPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);

                            if (playlistExpander != null) {
                                final String[] mediaBanks =
                                        resources.getStringArray(filesResId);
                                final String[] mediaBankTitles =
                                        resources.getStringArray(titlesResId);
                                final String[] mediaBankDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] mediaBankTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The expander starts from the input playlist's items, sources and
                                // ordering state.
                                playlistExpander.items = inPlaylist.items;
                                playlistExpander.sources = inPlaylist.sources;
                                playlistExpander.itemOrder = inPlaylist.itemOrder;
                                playlistExpander.itemIndex = inPlaylist.itemIndex;
                                outputPlaylist = playlistExpander.expand(mediaBanks,
                                                mediaBankTitles, mediaBankDescriptions, mediaBankTypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation takes precedence even when an output playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylistId);
                    } else if (outputPlaylist != null) {
                        final Intent broadcastIntent;

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, before currentPlaylist is
                        // replaced by the output.
                        AudioService.onPlaylistExpanded(inPlaylist);

                        // broadcast intent
                        if (outputPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = outputPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save happens after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself once its arguments pass the checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is already running. stopSelf() without a start id stops the service even with
        // other intents still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.accessMode = Playlist.PlaylistFile.AccessMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
