package com.weldatro.anasheedmsharyafasy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because the activity keeps a pending track info
 * request in its saved state and hands items to services in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by R.array.Audio627107_track_types; value is the string used there and in
     * the playlist file.
     */
    public enum TrackType {
        FILE("file"),
        LIVE_STREAM("live");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Anything that is not "live" is a plain file, so a missing or mistyped entry still plays.
         */
        public static TrackType fromString(String value) {
            if (value != null && LIVE_STREAM.value.equalsIgnoreCase(value.trim())) {
                return LIVE_STREAM;
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String shoutcast;
    public String description;
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * A placeholder that matches no real track, used where a caller needs an item but has none.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A bundled track is named by a path relative to the playlist's assets folder, so it has
     * neither a scheme nor a leading slash.
     */
    public boolean isAsset() {
        if (uri == null || uri.trim().length() == 0) {
            return false;
        }
        String trimmed = uri.trim();
        return !trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !trimmed.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * One spelling of an address, so that "http://host/a/" and " http://host/a" name the same
     * track.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (trackType != null ? trackType.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(shoutcast);
        dest.writeString(description);
        dest.writeString(trackType != null ? trackType.name() : TrackType.FILE.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.shoutcast = in.readString();
            item.description = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
