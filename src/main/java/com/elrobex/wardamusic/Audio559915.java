/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService and track
 * downloads through a bound AudioCacheService, and keeps its controls, seek bar and rows in step
 * with local broadcasts from those services and from Audio559915_PlaylistManager. The playlist
 * either comes straight from the track resource arrays or, when expandable, is loaded, expanded
 * and saved by the manager service, whose replies land in PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop unbinds and unregisters them, so service
 * callbacks and broadcasts only reach this screen between those two calls. The playlist and
 * audioService fields are read by most methods; when the service already holds an equal list, this
 * screen adopts the service's instance so both see one current index. Long-pressing a row offers
 * track info, sharing, and setting the track as ringtone, notification or alarm sound, the last
 * behind a write-settings step and a storage permission step.
 */
package com.elrobex.wardamusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener and as the adapter's row-selection and row-menu listener, which
 * is why refreshPlaylistAdapter hands this to PlaylistAdapter.
 */
public class Audio559915 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean useDefaultTheme = true;
    /**
     * One checker shared by every instance of this class; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar colour from the last palette swatch, also painted behind the music controls; keeps
     * its old value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * as "StatusText", and whether it equals the no_track string decides if updatePlaybackUi and
     * the Stopped branch rewrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy; it is
     * null until the first connection, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards onStart against a second start-and-bind of the cache service; cleared by onStop and
     * by onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service from the binder. Download, delete and progress actions call it directly when
     * it is set and fall back to startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass started each time the cache service connects and cancelled in onStop; it
     * reads this activity's fields through its activity reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; displayTrackInfo fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved with the instance and reapplied after layout
     * in displayTrackInfo; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the info dialog shows. Metadata listeners or fillStreamTrackInfo set
     * them, and they travel through the saved instance state so a recreated dialog shows the same
     * text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", so a recreated activity that shows dialog 3 again starts the fetch anew;
     * it is set to null once the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the stream whose last status query returned nothing. While an item's uri equals it,
     * the info dialog skips the network query and shows the item with empty status;
     * invalidateSourceLink clears it.
     */
    volatile String lastFailedStreamUrl;

    /**
     * Whether the playlist goes through the manager's load, expand and save cycle. It decides
     * saving in onStop and reloading in onRestart, and is kept across recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu has none or is not built yet;
     * startRefreshProgress falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu starts it
     * once the item is made. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; it is only set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; both of its close paths clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the rows. After onServiceConnected it may be the very instance the service
     * holds, so index changes made by the service show up here too.
     */
    private Playlist playlist;
    private AudioCacheClient cacheClient;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of this class in activity_000_classes, or -1 when not found; ActivityTitles.getTitle
     * uses it for the share text fallback.
     */
    int activityIndex = -1;

    /**
     * Sound kind 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission step, paired
     * with the row in pendingTrackIndex; -1 in both means nothing waits. Together they carry the
     * request across the system settings screen and the permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colours for enabled controls and for indicators whose mode is off; applyThemeColors replaces
     * both from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindingPending is
     * true from the bind request until onStop, so onStart does not issue a second bind while the
     * first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Switches for the row menu and share action; all start true, and each gated menu item checks
     * its switch again when chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the next blink tick shows the elapsed time; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread, so runnables posted from metadata callbacks
     * touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra. It is played once both the service and
     * the playlist are ready, by whichever of onServiceConnected or refreshPlaylistAdapter sees
     * both first, and then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when AudioService binds: takes the service instance, redraws the controls, then
     * reconciles this screen's playlist with the one the service holds before any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the app's ServiceBinder; any other binder type throws
            // ClassCastException at this cast.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Redrawn first so the seek bar, buttons and title reflect the service before the
            // playlists are compared.
            updatePlaybackUi();

            // A track of this list that is paused while the screen was away gets its blinking time
            // display back.
            if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply takes this list, with retries reset and
                // auto-play turned off.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both lists describe the same playlist, this screen switches to the
                    // service's instance and rebinds the adapter to it, so rows follow the index
                    // and state the service moves. A different list in the service is left alone,
                    // and this screen keeps its own copy.
                    if (playlist.isSame(servicePlaylist) == true) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play track wins over autoPlayPending, and both are cleared
                // afterwards so a later reconnect does not start playback again. Without a
                // playlist this block is skipped and autoPlayTrack stays set for
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicator icons are drawn from the saved modes, which may differ from what the
            // service's list holds.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: points the service at the shared cache file, merges this
     * screen's own cache file into it and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Switching rules: a service with a loaded cache but no file name is pointed at the
            // shared file with the second argument true; one holding another file first registers
            // and saves that cache under its own name, then switches with false; a service with no
            // cache switches with false. A service already on the shared file is left as it is.
            final String boundCacheName = "audio_cache.dat";
            AudioCacheService service = audioCacheService;
            if (boundCacheName.length() > 0) {
                if (service.cache != null) {
                    if (!boundCacheName.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFile(boundCacheName, true);
                        }
                        else {
                            // Store the cache that is open now before switching to the shared one
                            AudioCacheService.registerCache(service.currentFilename, service.cache);
                            service.save(service.currentFilename);
                            service.setCurrentFile(boundCacheName, false);
                        }
                    }
                }
                else {
                    service.setCurrentFile(boundCacheName, false);
                }
            }

            // Merge this activity's own cache file into the shared cache
            final String activityCacheName = "Audio559915_cache.dat";
            // The merge is skipped when the service reports the file as not found or when it is
            // already the open file; otherwise AudioCacheLoader is started with the
            // MERGE_AND_DELETE extra set.
            AudioCacheService loaderService = audioCacheService;
            if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(loaderService, activityCacheName)
                    && !activityCacheName.equals(loaderService.currentFilename)) {
                Intent cacheIntent = new Intent(loaderService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.elrobex.wardamusic.extra.FILENAME", activityCacheName);
                cacheIntent.putExtra("com.elrobex.wardamusic.extra.MERGE_AND_DELETE", true);
                loaderService.startService(cacheIntent);
            }

            // Brings the rows' cache states in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask.activity = Audio559915.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed time by the flag and then flips it. Starting
            // from false, the first tick hides the text, the second shows it, and so on;
            // stopBlinking makes it visible again.
            if (currentTimeView != null) {
                if (blinkVisible == true)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and writes it to the seek bar and the elapsed time.
     * It posts itself again only while isPlaying is true, so pausing or stopping ends the loop; a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent candidates come from the same class list that onCreate searches for this
        // activity's index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio559915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the lower-case event prefix: "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event".
     */
    private static String getBroadcastPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores dialog and menu state
     * from the bundle, then either builds the playlist from resources or asks the manager for it.
     * Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559915_activity_title);

        // The stub is swapped for the music_controls layout; with View.NO_ID the inflated root
        // keeps whatever id its own layout gives it. If inflation yields no view the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide this view: recyclerView is dereferenced directly here and in
        // later handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row changes do not alter the list's own size, so the recycler does not relayout itself
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This finds the activity's position in activity_000_classes. Each entry is prefixed with
        // the package name and a dot and compared with the full class name, so
        // "com.elrobex.wardamusic." + "Audio559915" matches. No match leaves -1, which is later
        // passed to ActivityTitles.getTitle.
        if (activityIndex == -1) {
            Resources resources = getResources();
            String[] activityNames = resources.getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            int foundIndex = -1;
            String prefix = this.getPackageName() + ".";
            for (int nameIndex = 0; nameIndex < activityNames.length; nameIndex++) {
                String merged = prefix + activityNames[nameIndex];
                if (className.equals(merged)) {
                    foundIndex = nameIndex;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        // Becomes true when the bundle holds a track whose info was still being fetched; it forces
        // a fresh playlist load below.
        boolean populateFromSavedState = false;

        // Restores the dialog contents and the menu flags. Managed dialogs reopen by themselves
        // after recreation, and onPrepareDialog uses the restored pendingItem to start the fetch
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                populateFromSavedState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title text is reapplied at once so the controls do not show an empty title
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle this screen starts the work itself; while it is loading or
        // expanding, the result arrives by broadcast and only a list the manager already holds is
        // shown now.
        if (Audio559915_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable == true) {
                // Expandable playlists get a refresh action
                refreshNeeded = true;

                // Load at once when track info was being shown or fetched; otherwise accept a saved playlist up to a day old
                final long maxAgeMillis = (showingTrackInfo || populateFromSavedState) ? 0 : 24 * 60 * 60 * 1000;

                // The day limit works out to 24 * 60 * 60 * 1000 = 86,400,000 ms; the answer comes
                // back through PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same folder path that expandPlaylist and the asset lookup in onPrepareDialog
                // use.
                expander.path = "Audio559915/playlist_1002012_821325_559915";
                expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio559915_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio559915_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio559915_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio559915_track_types);

                // The four arrays come from this screen's resources; the expander combines them
                // with the saved shuffle and repeat modes and this class as owner.
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                expander.type = Playlist.Type.AUTOMATIC;

                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // The built list is shown at once through refreshPlaylistAdapter, without waiting
                // for any broadcast.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // With no bundle the flags come from the playlist's expandable setting; with a bundle
            // the restored values stand.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);

            // A list the manager already holds is shown at once, since its broadcast may have
            // gone out while no screen was listening; an expansion's empty template is not.
            Playlist managerList = Audio559915_PlaylistManager.getCurrentPlaylist();
            if (managerList != null && managerList.getCount() > 0) {
                playlist = managerList;
                refreshPlaylistAdapter();
            }

            // An expansion in progress shows the refresh progress, which waits for the menu item
            // if it does not exist yet.
            if (Audio559915_PlaylistManager.isExpanding(this) == true) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called with the palette colours of the toolbar; -1 means no colour, so the controls
     * background is left as it was and applyThemeColors falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int secondaryToolbarColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryToolbarColor);
    }

    /**
     * Picks the active colour from the given one or, for -1, from the toolbar theme's text colour,
     * then derives the inactive colour from it. Play, pause, previous, next and the time and title
     * texts get the active colour and both mode indicators the inactive one. With -1 and no
     * toolbar theme, activeColor keeps its value and inactiveColor becomes equal to it.
     */
    private void applyThemeColors(int toolbarSecondaryColor)
    {
        if (toolbarSecondaryColor == -1) {
            int toolbarTheme = ThemeUtil.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtil.createThemedContext(this, toolbarTheme);
                toolbarSecondaryColor = ThemeUtil.getTextColor(themeContext);
                this.activeColor = toolbarSecondaryColor;
            }
        }
        else {
            this.activeColor = toolbarSecondaryColor;
        }

        // Starts equal to the active colour and is only replaced when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtil.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtil.createThemedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtil.getInactiveColor(themeContext, activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Binds AudioService, starts and binds AudioCacheService, registers the three local receivers,
     * then redraws the controls. Each step is guarded by its flag or receiver field, which onStop
     * resets.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindingPending == false) {
            bindingPending = true;

            // The START action intent with player type 0; BIND_AUTO_CREATE creates the service
            // when needed, and onServiceConnected finishes the setup.
            Intent audioIntent = new Intent("com.elrobex.wardamusic.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.elrobex.wardamusic.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheServiceBound == false) {
            // Started as well as bound, so a download outlives the screen's unbinding in onStop
            startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set at once, so onStop also undoes a bind that is still connecting
            cacheServiceBound = true;
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process; this
        // receiver gets the service's state, title, position, track and error events.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.elrobex.wardamusic.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.elrobex.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.elrobex.wardamusic.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.elrobex.wardamusic.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.elrobex.wardamusic.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elrobex.wardamusic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elrobex.wardamusic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // On a first start audioService is still null, so this draws the idle controls until
        // onServiceConnected redraws them.
        updatePlaybackUi();
    }

    /**
     * Stores the scroll position and playback summary each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, to this activity's own
     * preferences, plus the player state name and current index when a playlist exists.
     * refreshPlaylistAdapter scrolls back to the stored row; commit writes before returning.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
     * the three receivers, so no service or broadcast callback reaches this screen while it is
     * stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
        // is asked to save its result through SAVE_AFTER_EXPANDING.
        if (playlistExpandable == true && Audio559915_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // doInBackground checks isCancelled between tracks, and a cancelled AsyncTask reports
        // through onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting is undone too, and both flags are cleared so onStart binds again.
        if (serviceBound == true || bindingPending == true) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so the next lookup finds them again; the refresh progress
        // is collapsed and its pending flag dropped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running metadata fetch and drops the fetch item and the service reference before
     * the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date: a saved one
     * is reloaded when at most a day old, one the manager had expanded is expanded again, and
     * other statuses change nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true) {
            AdLoader.refresh();

            PlaylistStatus status = Audio559915_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
            else if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the permission is now granted and a sound request is waiting, the storage step
     * follows; otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system screen that grants permission to write settings
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager service to load "Audio559915_playlist.json", passing maxAgeMillis as the
     * max-age extra. PlaylistManagerReceiver handles the reply, and a PLAYLIST_NOT_LOADED reply
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent("com.elrobex.wardamusic.Audio559915.PlaylistManager.action.LOAD", null, this, Audio559915_PlaylistManager.class);
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.FILENAME", "Audio559915_playlist.json");
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Builds a template playlist with this screen's path, owner and saved modes and hands it to
     * the manager through setCurrentPlaylist before sending EXPAND. The intent carries the
     * resource ids of the track arrays, the file name and the save-after-expanding flag. Progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        // The intent is built on the application context rather than the activity.
        Intent managerIntent = new Intent("com.elrobex.wardamusic.Audio559915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559915_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio559915/playlist_1002012_821325_559915";

        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();

        expander.ownerClassName = this.getClass().getName();

        Audio559915_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559915_track_files);
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559915_track_titles);
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559915_track_descriptions);

        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559915_track_types);

        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.FILENAME", "Audio559915_playlist.json");
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * scrolls to the row stored by savePlaybackState.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play runs only when the service is stopped, or paused on a different list, so this
        // list's own playing or paused track is not restarted. For example, autoPlayTrack 3 with
        // the service paused on this same list leaves playback alone but still clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && activePlaylist == false))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending == true) {
                boolean activePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && activePlaylist == false))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored; any other row starts playing.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the row at index: moves this list's current index, takes the item from the adapter's
     * list and, when both item and service exist, gives the service this list and starts it with
     * the play action and TRACK_INDEX. Without a service or an item nothing beyond the index
     * change happens.
     */
    private void playTrackAt(int index)
    {
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's list is used for the item; after onServiceConnected it may be the
            // service's instance.
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.elrobex.wardamusic.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Cleared so setTrackTitle looks the title view up again.
            trackTitleView = null;

            // If the connection dropped while audioService still holds a reference, the play
            // intent is also used to bind again.
            if (serviceBound == false) {
                bindingPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each added item has the row position as its item id and the action as its group: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected
     * switches on that group. An invalid row gets no menu items, and the ringtone item also needs
     * a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled == true && hasTelephony() == true) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled == true) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled == true) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled == true) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the control buttons by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.elrobex.wardamusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.elrobex.wardamusic.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getBroadcastPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // With this list playing in the service, previous and next go to the service.
            // Otherwise only the list's selection moves and the rows redraw; nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Not playing this playlist: only move the selection
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle: off -> one track -> all tracks -> off
            switch (getSavedRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row and the group id the action, as set in onCreateTrackMenu. An id of -1
     * or an unknown group goes to the superclass. Groups 11 to 19 cover download, playback and
     * cache actions for the row; a handled case whose conditions fail breaks out and still returns
     * true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1: // Ringtone
                // Settings come first: without write-settings rights the user is sent through the
                // system screen, and the storage permission step follows from onActivityResult.
                if (ringtoneEnabled == true) {
                    if (canWriteSystemSettings() == true)
                        requestStoragePermissionAndSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);

                    return true;
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled == true) {
                    if (canWriteSystemSettings() == true)
                        requestStoragePermissionAndSet(2, index);
                    else
                        requestWriteSettingsPermission(2, index);

                    return true;
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled == true) {
                    if (canWriteSystemSettings() == true)
                        requestStoragePermissionAndSet(3, index);
                    else
                        requestWriteSettingsPermission(3, index);

                    return true;
                }
                break;

            case 4: // Share
                if (shareEnabled == true) {
                    int errorMsg = 0;

                    String shareText = "";
                    Intent shareIntent = null;

                    // Builds text/plain share text from the row's track; no playlist or no item
                    // gives an error toast and no share.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            shareText = getListeningToText(trackItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorMsg = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        errorMsg = R.string.error_no_playlist;
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
                        // then starts the fetch for it.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only cacheable, non-live tracks can be downloaded; others fall through to
                    // the final return true.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the nested load one
                        // apart from earlier ones, since PendingIntents with the same code and
                        // equal intents are shared and keep their first extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist current = this.playlist;
                        String title = trackItem.title;
                        // The play intent carries the row, the playlist id, the manager's action
                        // prefix, the title when present, and a PendingIntent that loads the saved
                        // playlist file.
                        Intent audioIntent = new Intent("com.elrobex.wardamusic.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.elrobex.wardamusic.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("com.elrobex.wardamusic.extra.PLAYER_TYPE", 0);

                        if (current != null) {
                            audioIntent.putExtra("com.elrobex.wardamusic.extra.PLAYLIST_ID", current.id);
                        }
                        audioIntent.putExtra("com.elrobex.wardamusic.extra.PLAYLIST_MANAGER_PREFIX", Audio559915_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            audioIntent.putExtra("com.elrobex.wardamusic.extra.TITLE", title);

                        Intent loadIntent = Audio559915_PlaylistManager.createLoadIntent(this, "Audio559915_playlist.json");
                        audioIntent.putExtra("com.elrobex.wardamusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download and the play PendingIntent
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.elrobex.wardamusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.elrobex.wardamusic.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.elrobex.wardamusic.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getBroadcastPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Queue only: a bound service enqueues the uri, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.elrobex.wardamusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.elrobex.wardamusic.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }

                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service and applies only to a queued or
                // downloading uri; the request goes to FileDownloader with the current time and
                // the open cache file name. Any other state falls through.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = trackItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.elrobex.wardamusic.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.elrobex.wardamusic.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.elrobex.wardamusic.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 14: // Play
            case 15:
                // Groups 14 and 15 both play the row; the method then returns true.
                playTrackAt(index);
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when this list is the service's and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (isActivePlaylist == true && playlist.isCurrentIndex(index) == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (isActivePlaylist == true && playlist.isCurrentIndex(index) == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;

            case 18: // Reset play position
                // The current track of the active list is sought to 0 and its stored progress set
                // to 0; any other row only has its stored progress reset, which needs the cache
                // service. Rows redraw when something was reset.
                if (audioService != null && playlist != null) {
                    boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
                    boolean isCurrentTrack = (isActivePlaylist == true && playlist.isCurrentIndex(index) == true);
                    boolean performReset = false;
                    if (isCurrentTrack == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        performReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        performReset = true;
                    }

                    if (performReset == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.elrobex.wardamusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrobex.wardamusic.extra.FROM_URI", trackItem.uri);

                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Fills the dialog fields for a stream. With no info the title is the item's title and the
     * status empty. With info, a station name goes two line separators below the title, and the
     * status block has five lines: online or offline (serverStatus 0 means offline), current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are cleared and the
     * description is the item's.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String lineSep = System.getProperty("line.separator");

            if (trackInfo.getStationName().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getStationName();
            }
            else {
                trackInfoTitle = item.title;
            }

            String status = getString(trackInfo.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);

            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

            trackInfoShoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetch result: clears the fetch state at once, then on the main thread closes
     * the progress dialog and opens the info dialog with fields from fillStreamTrackInfo.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one.
                    removeDialog(3);

                    fillStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the view from the fields
                    // set just above.
                    showDialog(2);

                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null path that differs from lastFailedStreamUrl; a null path counts as
     * not different.
     */
    private boolean isDifferentFromLastFailed(String path)
    {
        if (path != null && !path.equals(lastFailedStreamUrl))
            return true;

        return false;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate wait while info is fetched.
     * As managed dialogs they are kept across recreation, and onPrepareDialog runs on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not fill
                // the dialog again.
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and removes the dialog; with no
                        // fetch running the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills the view; for dialog 3 it starts the
     * fetch for pendingItem, where live streams query the stream server and assets and files read
     * tags in a task, each ending in dialog 2. With no item, dialog 3 only closes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                displayTrackInfo();
            }
        }
        else if (id == 3) {
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                // A stream that failed before shows at once with empty status instead of another
                // query.
                if (requestedItem.type.isLiveStream()) {
                    // Query the stream server unless it failed before
                    if (isDifferentFromLastFailed(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo) {
                                // An empty or null answer marks the uri as failed, so later
                                // requests skip the query until invalidateSourceLink clears it.
                                if (trackInfo == null || trackInfo == TrackInfo.empty())
                                    lastFailedStreamUrl = requestedItem.uri;

                                showTrackInfo(requestedItem, trackInfo);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { requestedItem.uri });
                        return;
                    }

                    showTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }

                this.pendingItem = requestedItem;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                metadataTask = null;
                                pendingItem = null;

                                // An empty or absent tag title falls back to the item's title;
                                // artist, album and year are taken as given, null included, and
                                // displayTrackInfo hides empty ones.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : requestedItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = requestedItem.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Assets open by path under the playlist folder. For example, folder
                // "Audio559915/playlist_1002012_821325_559915" and uri "track.mp3" give
                // "Audio559915/playlist_1002012_821325_559915/track.mp3"; an empty or null folder
                // leaves the uri alone.
                if (requestedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        // A fetch restored after a recreate may run before the playlist is back;
                        // its folder is the path the expander is given.
                        String folder = playlist != null ? playlist.folder : "Audio559915/playlist_1002012_821325_559915";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens, showing only the
                        // item's title and description.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    fillStreamTrackInfo(requestedItem, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other item is treated as a file uri and read by FileMetadataTask.
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                metadataTask = fileTask;
                fileTask.execute(new String[] { requestedItem.uri });
                return;
            }

            // With no item there is nothing to fetch; the wait dialog is removed in a posted
            // runnable rather than inside this prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Fills the track info view from the trackInfo fields; without the view there is nothing to fill
    void displayTrackInfo()
    {
        if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            // Only a shown description triggers restoring the saved scroll offset, posted so it
            // applies after layout.
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // Restore the scroll position once the layout has been made
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    // Forgets the stream that last answered with no status data, so the next request queries it again
    void invalidateSourceLink()
    {
        lastFailedStreamUrl = null;
    }

    // Shows the heading, divider and text of one track info section, or hides them when there is no value
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // Needs trackInfoView set; displayTrackInfo, its caller, checks that first. Returns true
        // only when the value is non-empty and the text view exists.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);

        if (value != null && value.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }

        if (heading != null)
            heading.setVisibility(View.GONE);
        if (line != null)
            line.setVisibility(View.GONE);
        if (text != null)
            text.setVisibility(View.GONE);
        return false;
    }

    /**
     * Each time the menu opens, checks the submenu items that match the saved shuffle and repeat
     * modes; a repeat mode outside the three listed falls to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                else {
                    menuId = R.id.shuffle_mode_on;
                }

                menuItem = shuffleMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves what onCreate reads back: the item being fetched, the failed stream uri, the dialog
     * flag and texts, the menu flags and the title text. The scroll offset is read live from the
     * dialog only while it is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Items that set handled return true without the superclass; the shuffle items and unknown ids
     * also reach the superclass, whose answer is returned. Repeat items count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is stored before the playlist is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;

                String shareText = "";
                // Share text prefers the service's now-playing text once a track is prepared,
                // ignoring the no_track placeholder, and appends the uri of a remote item. Failing
                // that the playlist's current item is used, and empty text falls back to the
                // activity title.
                if (audioService != null && audioService.isPrepared() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote() == true) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;

            default:
                break;
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * The refresh item is dropped when refreshNeeded is false; otherwise its reference is kept and
     * a progress request made before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled == false)
            menu.removeItem(R.id.share);
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (refreshNeeded == false) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending == true) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling for SHUFFLE, redraws the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the message if any. Menu
     * items pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist innerPlaylist = (audioService == null? null : audioService.getPlaylist());
        if (innerPlaylist != null) {
            innerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final Playlist outerList = this.playlist;
                boolean copied = false;
                // Give the service the same shuffle order when both lists hold the same tracks
                if (outerList != null) {
                    if (outerList != null && outerList.shuffleOrder != null) {
                        // The order is copied when the service list is empty or has as many items
                        // as the order. For example, a 12-entry order and a 12-track service list
                        // share the order; with 10 tracks the service list shuffles itself.
                        if (innerPlaylist.items == null || innerPlaylist.items.size() == 0 || outerList.shuffleOrder.size() == innerPlaylist.items.size()) {
                            copied = true;
                            innerPlaylist.shuffleOrder = new ArrayList<Integer>(outerList.shuffleOrder);
                        }
                    }
                }

                if (copied == false)
                    innerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL and any unlisted mode get the plain shuffle icon in the inactive colour; SHUFFLE
     * keeps the current icon and takes the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = activeColor;
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then this list, redraws the indicator and stores the mode name
     * under "REPEAT_MODE"; menu items pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = activeColor;
            switch (repeatMode)
            {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file, unlike the activity-private getPreferences used by
     * savePlaybackState; the modes stored here are read by getSavedShuffleMode and
     * getSavedRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elrobex.wardamusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with SEQUENTIAL as default; Enum.valueOf throws
     * IllegalArgumentException for a name that matches no constant. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode under "REPEAT_MODE", with OFF as the default and final
     * fallback.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the player's broadcasts only while this list is the one the service holds;
     * broadcasts about another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            boolean isActivePlaylist = isPlayingThisPlaylist();
            if (isActivePlaylist == false)
                return;

            if ("com.elrobex.wardamusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrobex.wardamusic.extra.STATE");
                intent.getIntExtra("com.elrobex.wardamusic.extra.PLAYER_TYPE", 0);

                // A null or unknown state name makes valueOf throw. Preparing shows the new title
                // and resets the time; Stopped resets the time and clears a track title; Playing
                // redraws everything; Paused starts the blinking time. The rows redraw after each
                // state.
                switch (AudioService.State.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared only when it holds text other than the no_track
                        // placeholder, so the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elrobex.wardamusic.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only once a seek bar has been found; the value goes to
                // both the bar and the elapsed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elrobex.wardamusic.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elrobex.wardamusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elrobex.wardamusic.extra.NOW_PLAYING_TEXT");
                // Empty or absent text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared while stopped
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.elrobex.wardamusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elrobex.wardamusic.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elrobex.wardamusic.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.elrobex.wardamusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrobex.wardamusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded list replaces this screen's list and is
     * handed to the service, a list that could not be loaded is expanded, and a failed expansion
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old list before it is replaced: true only when a service
                // exists and holds either no list or one equal to this screen's.
                boolean isActivePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                    isActivePlaylist = false;

                // The stored modes override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist playlist = Audio559915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio559915.this.playlist = playlist;
                    Audio559915.this.playlist.repeatMode = repeatMode;
                    Audio559915.this.playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(Audio559915.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    if (isActivePlaylist == true) {
                        audioService.setPlaylist(Audio559915.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() == true && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
            }
            else if ("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that the list is not saved here and the
                // refresh progress ends whether or not a list arrived.
                boolean isActivePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))
                    isActivePlaylist = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                final Playlist playlist = Audio559915_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio559915.this.playlist = playlist;
                    Audio559915.this.playlist.repeatMode = repeatMode;
                    Audio559915.this.playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(Audio559915.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isActivePlaylist == true) {
                        audioService.setPlaylist(Audio559915.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();

            }
            else if ("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elrobex.wardamusic.Audio559915.PlaylistManager.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.elrobex.wardamusic.PlaylistManager.extra.STATUS");
                if (messageText != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has a
                    // visible effect, ending the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(messageText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }

            }
        }

    }

    /**
     * Hands the manager's new list to the service while keeping the service's current track. If
     * this screen's list differs field by field from the service's and the service's list is not
     * the same playlist as the new one, the service is left alone. Otherwise the new list gets the
     * service's current track as its index and the service's player state.
     */
    private void setPlaylistFromManager(Playlist managerList)
    {
        if (audioService == null || managerList == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.initialize();

            Playlist currentPlaylist = this.playlist;
            boolean same = true;
            if (currentPlaylist != servicePlaylist) {
                if (currentPlaylist instanceof Playlist) {
                    same = ObjectUtil.equal(servicePlaylist.name, currentPlaylist.name) &&
                            ObjectUtil.equal(servicePlaylist.id, currentPlaylist.id) &&
                            ObjectUtil.equal(servicePlaylist.path, currentPlaylist.path) &&
                            ObjectUtil.equal(servicePlaylist.folder, currentPlaylist.folder) &&
                            ObjectUtil.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) &&
                            ObjectUtil.equal(servicePlaylist.type, currentPlaylist.type) &&
                            ObjectUtil.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode) &&
                            ObjectUtil.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName) &&
                            ObjectUtil.equal(servicePlaylist.items, currentPlaylist.items) &&
                            ObjectUtil.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                }
                else {
                    same = false;
                }
            }

            if (same == false) {
                if (servicePlaylist.isSame(managerList) == false)
                    return;

                int index = servicePlaylist.getCurrentIndex();

                // The service's own index is kept when it still points at the item the service
                // plays; otherwise the item is sought in the new list, first by equals, then by
                // uri ignoring case. For example, a playing "b.mp3" found at row 2 of the new list
                // gives index 2; no match leaves -1 and the index is not set.
                if (index == -1 || AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                    // Find the service's current track in the new list, first as the same item, then by URI
                    AudioItem item = audioService.getCurrentItem();
                    index = -1;
                    if (item != null) {
                        if (managerList.items != null) {
                            int size = managerList.items.size();
                            for (int i = 0; i < size; i++) {
                                if (item.equals(managerList.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        if (index == -1) {
                            String findUrl = item.uri;
                            if (managerList.items != null && findUrl != null) {
                                int size = managerList.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (findUrl.equalsIgnoreCase(managerList.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (managerList.isValidIndex(index))
                    managerList.setCurrentIndex(index);
            }

            // The new list records the service's current state, which savePlaybackState later
            // stores by name.
            managerList.playerState = audioService.getState();
        }

        // With no list in the service this is the only step: the service simply takes the new
        // list.
        audioService.setPlaylist(managerList);
        audioService.retryCount = 0;
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio559915 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks the playlist's tracks that the cache tracks. A persisted entry whose file is gone,
         * whose file name is empty, or whose storage is not mounted loses its persisted flag; an
         * unpersisted DOWNLOADED entry becomes persisted when its file exists and NONE otherwise.
         * Returns whether any state changed and stops early once cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null)
                return updated;

            boolean mounted = false;
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mounted = true;
            }

            // The Wi-Fi state decides whether queued tracks are handed back to the download queue.
            boolean onWiFi = NetworkUtil.isOnWifi();

            if (activity.audioService != null) {
                int count = 0;
                int i = 0;
                AudioItem currentItem = null;
                String currentTrackFile = "";

                // Only the active list has a current track; for another list an empty item takes
                // its place in the matching below.
                boolean isActivePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                if (isActivePlaylist == true)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();

                count = activity.playlist.getCount();
                for (i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;
                    String fileName = "";
                    boolean isCurrent = false;
                    // The current track is matched by comparing AudioItem.getFileName of both
                    // uris, ignoring case.
                    if (currentItem != null && item.uri != null && currentItem.uri != null) {
                        fileName = AudioItem.getFileName(item.uri);
                        currentTrackFile = AudioItem.getFileName(currentItem.uri);
                        isCurrent = fileName.equalsIgnoreCase(currentTrackFile);
                    }

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // First do persisted items
                        if (cacheItem.persisted == true) {
                            boolean exists = true;
                            if (mounted && activity.audioCacheService != null) {
                                if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                    exists = false;
                                }
                                else {
                                    String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            else {
                                exists = false;
                            }

                            // For example, a persisted entry with an empty fileName is unpersisted
                            // even when storage is mounted.
                            if (exists == false) {
                                activity.audioCacheService.setPersist(url, false);
                                updated = true;
                            }
                        }
                        else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = true;
                                if (mounted && activity.audioCacheService != null) {
                                    if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                        exists = false;
                                    }
                                    else {
                                        String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }
                                else {
                                    exists = false;
                                }

                                if (exists == true) {
                                    activity.audioCacheService.setPersist(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                updated = true;
                            }
                        }

                        CacheItem.Status status = cacheItem.status;
                        // Queued cacheable, non-live tracks are enqueued again while on Wi-Fi;
                        // rows marked playing or streaming that are not the current track of the
                        // active list become STOPPED.
                        if (onWiFi && (status == CacheItem.Status.QUEUED)) {
                            if (item.isCacheable() && !item.type.isLiveStream())
                                activity.audioCacheService.enqueueDownload(item.uri);
                        }
                        else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                            if (!isCurrent || !isActivePlaylist) {
                                activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // Mirror the player's state on the current track
                    if (isActivePlaylist && isCurrent) {
                        // A playing service marks the row STREAMING or PLAYING, a paused one
                        // PAUSED; any other player state leaves the row as stored.
                        if (activity.audioService.isPlaying()) {
                            CacheItem.Status status = CacheItem.Status.PLAYING;
                            if (activity.audioService.isStreaming())
                                status = CacheItem.Status.STREAMING;
                            activity.audioCacheService.setStatus(url, status);
                            updated = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run; queue and play states stay as
                // stored.
                int count = 0;
                int i = 0;

                count = activity.playlist.getCount();
                for (i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.uri;

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // First do persisted items
                        if (cacheItem.persisted == true) {
                            boolean exists = true;
                            if (mounted && activity.audioCacheService != null) {
                                if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                    exists = false;
                                }
                                else {
                                    String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                    File file = new File(path);
                                    exists = file.exists();
                                }
                            }
                            else {
                                exists = false;
                            }

                            if (exists == false) {
                                activity.audioCacheService.setPersist(url, false);
                                updated = true;
                            }
                        }
                        else {
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = true;
                                if (mounted && activity.audioCacheService != null) {
                                    if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                        exists = false;
                                    }
                                    else {
                                        String path = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }
                                else {
                                    exists = false;
                                }

                                if (exists == true) {
                                    activity.audioCacheService.setPersist(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list reaches the manager through setCurrentPlaylist; the SAVE intent carries only the
     * file name.
     */
    void savePlaylist()
    {
        Intent managerIntent = new Intent("com.elrobex.wardamusic.Audio559915.PlaylistManager.action.SAVE", null, this, Audio559915_PlaylistManager.class);
        managerIntent.putExtra("com.elrobex.wardamusic.PlaylistManager.extra.FILENAME", "Audio559915_playlist.json");
        Audio559915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Looks the view up once and caches it; does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Empty or null messages are ignored; the one toast is created on first use and its text
     * replaced each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Names the RingtoneManager type for the failure toasts of setAsRingtoneOrSound.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int msgId = 0;

        // Any other type throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(msgId);
    }

    /**
     * Builds the listening_to text: the title with album, artist and year in brackets in that
     * order, comma separated, then the uri for remote items; an untitled item gives its uri alone.
     * For example, title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A null
     * item gives the string with empty text.
     */
    private String getListeningToText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String extra = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    extra += " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist)
                            extra += ", " + artist;
                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasArtist) {
                        extra += artist;
                        if (hasYear)
                            extra += ", " + year;
                    }
                    else if (hasYear) {
                        extra += year;
                    }

                    extra += ")";
                }

                text = extra;
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Below API level 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the request, then explains the need. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles; Cancel or dismissing
     * drops the request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int itemIndex)
    {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elrobex.wardamusic"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * With storage write already granted the sound is set at once and the request cleared.
     * Otherwise the prompt comes after an explanation dialog when the platform asks for one, or
     * straight away, and onRequestPermissionsResult completes it.
     */
    private void requestStoragePermissionAndSet(int permissionRequest, int itemIndex)
    {
        // Requests 1, 2 and 3 map to the ringtone, notification and alarm types. The request number
        // doubles as the permission request code, so onRequestPermissionsResult knows which sound
        // to set.
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = itemIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequest)
            {
                case 1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;

            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio559915.this, new String[] { permission }, pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequest);
        }

    }

    /**
     * Both buttons report to one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        // Cancel button with the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted for writing, a playlist, a valid row, not a live
     * stream, and a phone radio for ringtones; each failure shows its toast and stops. The work
     * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index) == true)
            item = playlist.getItem(index);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (item.type.isLiveStream() == true) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.elrobex.wardamusic.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.elrobex.wardamusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.elrobex.wardamusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone radio; a null TelephonyManager is
     * taken as having one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null)
            return true;

        int phoneType = manager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    /**
     * Codes 1 to 3 are the sound kinds passed as request codes; a grant sets that sound for the
     * parked row, and an empty or refused result does nothing. The parked request is cleared in
     * every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Redraws the controls from the service. For the active list the seek bar is enabled and set
     * to position and duration once the track is prepared, polling starts while playing, and a new
     * seek listener replaces the old one; otherwise everything returns to idle with the no_track
     * title. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isActivePlaylist = isPlayingThisPlaylist();
            if (audioService != null && isActivePlaylist == true) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared() == true) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached, no text is known
                    // or the placeholder shows, so an error message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String formatted = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(formatted);

                    // A duration of -1 shows 0:00 as the total.
                    position = audioService.getDuration();
                    formatted = "0:00";
                    if (position != -1) {
                        formatted = TimeFormatter.format(position);
                    }

                    setTotalTimeText(formatted);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is still the service's;
                        // the elapsed time follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when this screen's list and the service's describe the same playlist by isSame, whether
     * or not anything plays.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSame(servicePlaylist) == true)
            return true;

        return false;
    }

    /**
     * Records the text even when the title view cannot be found, so statusText always holds the
     * latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The running flag keeps a second call from posting another tick; the first tick comes one
     * interval after the call.
     */
    private void startBlinking()
    {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Takes effect only once currentTimeView has been looked up, as setCurrentTimeText does; then
     * it removes pending ticks and makes the time visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause shows when both exist: pause only when isPlaying is true and
     * this list is the service's. For example, a track of another list playing shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isThisPlaylist == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisPlaylist == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Starts the refresh progress at once, or when the refresh action is created
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always drops a pending start.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }
}
