/*
 * Holds one server status reading; the fetcher fills the fields and the shared empty instance
 * stands for none.
 */
package com.elrobex.wardamusic;

/** A stream server's status, as its status page gives it. */
public class TrackInfo {
    // The screen compares with this instance by identity to tell "no status data"
    private static final TrackInfo EMPTY = new TrackInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package assigns it; defaults to "" rather than null.
     */
    String stationName = "";

    public String getStationName() { return stationName; }

    public static TrackInfo empty() { return EMPTY; }
}
