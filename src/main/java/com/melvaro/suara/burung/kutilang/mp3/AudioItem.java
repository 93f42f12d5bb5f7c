package com.melvaro.suara.burung.kutilang.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track the player tells apart. The names are the strings of the track type
     * arrays.
     */
    public enum Type {
        /** A file packaged in assets/ */
        ASSET,
        /** A remote file, streamed or downloaded */
        URL,
        /** A live stream */
        STREAM;

        boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    String uri;
    String title;
    String displayName;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    /**
     * The item with no URI, standing for "not playing this playlist".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.type == b.type && ObjectUtils.equal(a.uri, b.uri));
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * A remote item with its own title: its link is worth sharing with the title.
     */
    boolean isNamed() {
        return type != Type.ASSET && title != null && title.length() > 0;
    }

    boolean isStreamable() {
        return type == Type.URL || type == Type.STREAM;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return type == item.type
                && ObjectUtils.equal(uri, item.uri)
                && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(displayName, item.displayName)
                && ObjectUtils.equal(description, item.description)
                && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(displayName);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.displayName = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item from the entries of the track arrays.
     */
    public static class Builder {
        String fileName;
        String title;
        String description;
        Type type;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = fileName;
            item.title = title;
            // An untitled track is shown by its file name
            item.displayName = (title != null && title.length() > 0) ? title : fileName;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
