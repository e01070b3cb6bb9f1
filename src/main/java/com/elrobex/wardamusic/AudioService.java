package com.elrobex.wardamusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    int retryCount;

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    public String getPlayAction() { return "com.elrobex.wardamusic.audio.action.PLAY"; }
    public String getPauseAction() { return "com.elrobex.wardamusic.audio.action.PAUSE"; }
    public String getStopAction() { return "com.elrobex.wardamusic.audio.action.STOP"; }
    public String getNextAction() { return "com.elrobex.wardamusic.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.elrobex.wardamusic.audio.action.PREVIOUS"; }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public AudioItem getCurrentItem() { return null; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public String getNowPlayingText() { return ""; }
    public State getState() { return State.Stopped; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPrepared() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }
}
