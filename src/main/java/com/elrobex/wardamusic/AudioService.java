/*
 * Playback service that holds one Playlist and one MediaPlayer at a time. Commands arrive through
 * onStartCommand as PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. play builds a fresh player for
 * each track from an asset, a cached file or the uri and prepares it asynchronously; onPrepared
 * then starts playback and the foreground notification. Every state change goes through setState,
 * which copies it into the playlist and broadcasts it. A play request naming another playlist
 * waits in the pending fields until the manager reports that playlist through the static
 * onPlaylistLoaded or onPlaylistExpanded, which reach the running service through the static
 * instance field.
 */
package com.elrobex.wardamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it to read its state and
 * sends its commands as started intents; the service answers with local broadcasts. It stays in
 * the foreground from the start of playback until it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * prepared, so duration and position are -1 in the other states.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.elrobex.wardamusic.audio.action.";
    private static final String EXTRA_PREFIX = "com.elrobex.wardamusic.extra.";
    private static final String BROADCAST_PREFIX = "com.elrobex.wardamusic.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's static calls. Those come from its worker
     * thread, hence volatile.
     */
    private static volatile AudioService instance;

    /**
     * Written by the screen, which resets it before each request; the service makes no retries.
     */
    int retryCount;

    /**
     * Replaced for every track; null after a release until the next play, and after stop.
     */
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    /**
     * Kept from the last play request that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    /**
     * Set by a play request for a playlist this service does not hold; the screen clears it when it
     * hands over its own playlist, so a late load does not override the user's choice.
     */
    private boolean autoPlay;
    /**
     * pendingIndex only has meaning while pendingPlaylistId is set. The id is cleared when the
     * wait ends in a play or when the load intent was cancelled.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs on the main thread, so the handler posts there; the runnables adopt posts
        // therefore run on the main thread.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Set last, so adopt never sees a service whose handler is not yet created.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points at this service, so a newer instance that was already
        // created keeps its reference.
        if (instance == this)
            instance = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            // The index defaults to 0 when absent, and -1 means no track is selected. A missing
            // PLAYER_TYPE keeps the previous value.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

            // A finished download's play request names its playlist. When that is not the one held
            // here, the request waits for the manager to load it and hand it to onPlaylistLoaded.
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // For example, with playlist "a" held, a request naming "b" is set aside, while one
            // naming "a", or naming none, goes on to the branches below.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;

                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try {
                    // Sending it starts the load. If it was cancelled, the wait is dropped by
                    // clearing pendingPlaylistId, though autoPlay stays set.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            else if (playlist == null) {
                // Nothing is played until the screen hands over a playlist.
            }
            else if (state == State.Paused && playlist.isCurrentIndex(index)) {
                // Resuming keeps the prepared player and its position instead of rebuilding them.
                player.start();
                setState(State.Playing);
            }
            else {
                // The play button with no track selected starts at the first track in play order.
                if (index == -1 && playlist.next(Playlist.AdvanceReason.MANUAL))
                    index = playlist.getCurrentIndex();
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // A player still preparing cannot pause, so only a playing one does.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            // When next or previous finds no track, nothing changes and the current track keeps
            // playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }

        // A restart without the intent would have nothing to play.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    public String getStopAction() { return ACTION_PREFIX + "STOP"; }
    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    /**
     * The item last started, which stays set after the playlist is replaced or playback stops.
     */
    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * Both return -1 while Preparing or Stopped, because querying a player that is not prepared is
     * invalid.
     */
    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public State getState() { return state; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }

    /**
     * True while the current track plays from its URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() { return streaming; }

    public void seekTo(int position) {
        if (isPrepared()) {
            // In any other state the seek is ignored and nothing is broadcast.
            player.seekTo(position);
            // While paused no progress loop runs on the screen, so the new position is sent.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The repeat mode lives on the playlist, so a replacement playlist brings its own mode,
        // and with no playlist the call does nothing.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * The manager calls this from its worker thread, so the hand-over runs on the service's
     * thread. Only the playlist a play request waits for is taken, and only once it holds the
     * requested track: an expansion reports its template, which has no tracks.
     */
    private static void adopt(final Playlist loaded) {
        // instance is read once into a local, so an onDestroy that nulls it concurrently cannot
        // cause a null dereference between the check and the use.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;

        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the main thread, where these fields are written. A loaded
                // playlist with the matching id for which isValidIndex(pendingIndex) is false,
                // such as an expansion's empty template, is ignored and the wait continues.
                if (service.autoPlay && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)
                        && loaded.isValidIndex(service.pendingIndex)) {
                    // Cleared before play, so a second report of the same playlist does not
                    // restart the track.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // Returns before releasing anything, so the current player keeps going.
        if (item == null)
            return;

        // The old player is released before the new one is made, so two tracks never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder in the app's assets: folder
                // "music" with uri "a.mp3" opens "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs by the time it returns, so the descriptor
                // is closed right away.
                fd.close();
            }
            else {
                // A downloaded copy is preferred, but only while its file is still there.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : null;
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                }
                else {
                    // A non-remote uri, such as a local path, plays directly and does not count as
                    // streaming.
                    streaming = item.isRemote();
                    player.setDataSource(item.uri);
                }
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException e) {
            // An IOException from any setDataSource stops the service and reports the error, and
            // the broadcasts below are skipped.
            fail();
            return;
        }

        // These go out before Preparing, so the screen learns of the new track first.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
    }

    private void stop() {
        releasePlayer();
        // Also removes the notification. stopSelf ends the service only once no client is still
        // bound.
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * The error is sent after the stop, since the screen clears its title on Stopped and then
     * shows the error text there.
     */
    private void fail() {
        stop();
        // stop leaves currentItem set, so the message names the track that failed.
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getNowPlayingText())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
        // The foreground starts only after preparation, so a track that never prepares shows no
        // notification; each new track calls this again with its own title.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /**
     * When next returns false, playback ends and the service stops itself.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides the next track from its repeat and shuffle modes.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled here, so the player does not also call onCompletion.
        return true;
    }

    private Notification buildNotification() {
        // The notification reopens Audio559915 with fromNotification set, for that screen to
        // check.
        Intent screenIntent = new Intent(this, Audio559915.class);
        screenIntent.putExtra("fromNotification", true);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are refreshed.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setState(State newState) {
        state = newState;
        // The screen saves the playlist's state with its position.
        if (playlist != null)
            playlist.playerState = newState;

        // The state travels by its name, together with the player type.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
