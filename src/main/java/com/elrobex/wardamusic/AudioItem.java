package com.elrobex.wardamusic;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, BANK;
        public boolean isLiveStream() { return this == STREAM; }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public boolean isCacheable() { return false; }
    public boolean isAsset() { return false; }
    public boolean isRemote() { return false; }

    public static AudioItem empty() { return null; }
    public static boolean isSame(AudioItem a, AudioItem b) { return false; }
    public static String getFileName(String uri) { return ""; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
