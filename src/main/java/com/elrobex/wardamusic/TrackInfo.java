package com.elrobex.wardamusic;

/** SKELETON */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String stationName = "";

    public String getStationName() { return stationName; }

    public static TrackInfo empty() { return EMPTY; }
}
