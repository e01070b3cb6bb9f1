/*
 * Value object for one playlist entry, with a type saying where it plays from. Helpers classify it
 * by type and by uri scheme, and the Parcelable code writes and reads its seven fields in one
 * fixed order.
 */
package com.elrobex.wardamusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable because the screen keeps the item whose info is being
 * fetched in its instance state and SetRingtoneService receives the item in its intent.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, BANK;
        public boolean isLiveStream() { return this == STREAM; }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // Live streams never end, so only downloadable remote tracks can be cached
    public boolean isCacheable() {
        return (type == Type.REMOTE || type == Type.FILE) && isRemote();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        if (uri == null)
            return false;
        // Locale.ROOT keeps the result the same whatever the device language, since a locale's own
        // case rules cannot alter the match.
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    public static String getFileName(String uri) {
        // Examples: "music/a.mp3" gives "a.mp3"; a uri with no slash comes back whole, because
        // lastIndexOf gives -1 and substring(0) follows; a trailing slash gives "".
        return uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is stored by name, so reordering the enum constants does not change how a
        // parcel reads back.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they read uri, title and description
            // in the order writeToParcel wrote them; the type is passed as null and set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
