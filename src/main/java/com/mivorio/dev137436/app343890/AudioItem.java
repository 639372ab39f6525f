/*
 * Holds one playlist track as an immutable value that can be sent through a Parcel or put together
 * field by field with Builder. There are two kinds of equality: equals compares every field, while
 * isSame compares only the normalized uris and ignores case. Playback uses isSame to decide
 * whether a paused track is still the one being asked for.
 */
package com.mivorio.dev137436.app343890;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or an asset bundled with the app.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder with every string null and the REMOTE type.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String year;

    AudioItem(String uri, String title, String description, Type type, String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes REMOTE, so type is never null and writeToParcel can call type.name()
        // safely.
        this.type = type != null ? type : Type.REMOTE;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a/" and "http://host/a" compare
     * equal. A null uri gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same track, but one null and one item do not.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file over http(s) can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE && hasShareableUri();
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type
                && ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, so items that are equal always hash alike, and items that differ
        // only in title or artist share a hash. Items that isSame calls the same but whose uris
        // differ in case or in a trailing slash can hash differently.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (uri, title, description, type name, album, artist, year) must match the
        // read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order.
            // Type.valueOf throws IllegalArgumentException if the parcel holds a name that is not
            // a Type.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Fields left unset stay null, and a null type still ends up as REMOTE through the
     * constructor.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;
        public String album;
        public String artist;
        public String year;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type, album, artist, year);
        }
    }
}
