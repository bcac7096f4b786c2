package com.mivorio.dev183678.app175554;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where the audio is (an asset file name relative to the playlist's
 * asset folder, or a URL), what it is (its type) and the texts shown for it. Parcelable, so a
 * screen can keep the item it is looking up across recreation and hand it to a service.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is. The code is the value used in the track type arrays
     * (values/radio_tracks.xml): "stream" a live stream, "asset" a file in the app's assets,
     * "remote" a file on the web, "list" a remote .m3u or .pls list of tracks that is fetched and
     * put in the entry's place when the playlist is expanded.
     */
    public enum Type {
        STREAM("stream"),
        ASSET("asset"),
        REMOTE("remote"),
        LIST("list");

        public final String code;

        Type(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A list of tracks to fetch; expanding puts its entries in its place. */
        public boolean isExpandable() {
            return this == LIST;
        }

        /**
         * The type of a code from the track type arrays (case and surrounding blanks ignored).
         * An empty or unknown code is worked out from the location: a web address is a remote
         * file, anything else an asset.
         */
        public static Type fromCode(String code, String location) {
            if (code != null) {
                String c = code.trim();
                for (Type type : values()) {
                    if (type.code.equalsIgnoreCase(c) || type.name().equalsIgnoreCase(c))
                        return type;
                }
            }
            return isWebAddress(location) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** An asset file name (relative to the playlist's asset folder) or a URL. */
    public String location;
    public String title;
    public String description;
    public Type type;

    // tags, filled by track info lookups where known
    public String album;
    public String artist;
    public String year;
    /** Extra details of a stream, such as its bit rate. */
    public String details;

    public AudioItem(String location, String title, String description, Type type) {
        this.location = (location != null) ? location : "";
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.fromCode(null, this.location);
    }

    protected AudioItem(Parcel in) {
        location = in.readString();
        title = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        details = in.readString();
    }

    /** The shared empty item: no location, matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebAddress(String location) {
        if (location == null)
            return false;
        String l = location.trim().toLowerCase(java.util.Locale.ROOT);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    /** The location is a web address (http or https), so it can be shared as a link. */
    public boolean isWebLink() {
        return isWebAddress(location);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file on the web that can be saved to the offline cache (not a stream, not a list). */
    public boolean isDownloadable() {
        return isWebLink() && (type == Type.REMOTE);
    }

    /**
     * The same entry: same location, type and title. Items read again from a file or fetched
     * again by an expansion are the same as the ones they replace.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this)
            return true;
        if (other == null)
            return false;
        return same(location, other.location) && (type == other.type) && same(title, other.title);
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null)
            return b == null;
        return a.isSameAs(b);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(details);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
