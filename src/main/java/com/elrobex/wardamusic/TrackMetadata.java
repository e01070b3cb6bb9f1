/*
 * Plain holder of three tag strings, each null until a task sets it.
 */
package com.elrobex.wardamusic;

/** The tags a metadata task reads from a track. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
