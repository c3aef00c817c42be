package cum.hipHopMusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: its address, texts, tags and kind.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track. The names are the words of the track types array in the resources.
     */
    public enum Type {
        ASSET,          // a file bundled in the assets under the playlist's audioFolder
        REMOTE,         // a file at an http(s) address
        LIVE_STREAM;    // a stream at an http(s) address that never ends

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * For an asset the file name under the playlist's audioFolder, otherwise the http(s) address.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Never null.
     */
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with empty texts that matches no track, for when there is no current item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * Remote files and live streams have an address, so they can be downloaded or streamed.
     * Callers exclude live streams from downloads themselves.
     */
    public boolean isCacheable() {
        return this.type != Type.ASSET;
    }

    /**
     * An item with a public address can be shared; a bundled asset cannot.
     */
    public boolean isShareable() {
        return this.type != Type.ASSET;
    }

    /**
     * Trims the address and drops one trailing "/", so "http://a/b/" and " http://a/b" compare
     * equal. Callers compare the results ignoring case.
     */
    public static String normalizeUri(String uri) {
        String trimmed = uri.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /**
     * True when both are null, or both have the same normalized address ignoring case. The texts
     * and tags may differ.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.uri == null || b.uri == null) {
            return a.uri == b.uri;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Compares address, texts, type and tags exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(this.uri, other.uri) && Objects.equals(this.title, other.title)
                && Objects.equals(this.description, other.description) && this.type == other.type
                && Objects.equals(this.artist, other.artist) && Objects.equals(this.album, other.album)
                && Objects.equals(this.year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.uri, this.title, this.description, this.type, this.artist, this.album, this.year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.type.name());
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
