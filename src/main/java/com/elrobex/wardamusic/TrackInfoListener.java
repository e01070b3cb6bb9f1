/*
 * One callback delivering the tags read for a track.
 */
package com.elrobex.wardamusic;

/** Receives the tags read for a track, or null when none could be read. */
public interface TrackInfoListener {
    void onTrackMetadata(TrackMetadata trackMetadata);
}
