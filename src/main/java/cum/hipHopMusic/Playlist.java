package cum.hipHopMusic;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and a shuffle order.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC: the playlist is rebuilt from the track resources when it is missing or stale.
     */
    public enum UpdateMode {AUTOMATIC}

    /**
     * Why the playlist moves on: the user asked (MANUAL) or the track ended by itself (COMPLETION).
     */
    public enum Trigger {MANUAL, COMPLETION}

    /**
     * Playlists are the same playlist (see matches) when their ids are equal. The id is also the
     * asset folder of the shipped playlist.
     */
    public String id;
    public String name;
    public String title;
    /**
     * The folder under the assets that holds the ASSET items' files.
     */
    public String audioFolder;
    /**
     * The version of the playlist data; 1.
     */
    public int version = 1;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes, followed in SHUFFLE mode. Empty until shuffled.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never null.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * When the playlist was built, or saved for a loaded one, in milliseconds since the epoch.
     */
    public long timestamp;
    /**
     * Whether repeat (any mode but OFF) and shuffle were on when the playlist was built or saved.
     * An expander given no modes takes them from these.
     */
    public boolean repeating;
    public boolean shuffled;
    /**
     * The current index, -1 for none.
     */
    public int trackIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the reader read. The context is not used.
     */
    public Playlist(PlaylistReader reader, Context context) {
        Playlist read = reader.playlist;
        this.id = read.id;
        this.name = read.name;
        this.title = read.title;
        this.audioFolder = read.audioFolder;
        this.version = read.version;
        this.items = read.items;
        this.shuffleOrder = read.shuffleOrder;
        this.updateMode = read.updateMode;
        this.shuffleMode = read.shuffleMode;
        this.repeatMode = read.repeatMode;
        this.playerState = read.playerState;
        this.timestamp = reader.timestamp;
        this.repeating = read.repeating;
        this.shuffled = read.shuffled;
        this.trackIndex = read.trackIndex;
    }

    /**
     * True when the shipped track types hold a REMOTE or LIVE_STREAM entry. Such a playlist is
     * loaded from its saved file or expanded by the playlist manager; an all-asset one is built at
     * once from the resources.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio77284_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are shared by the activity and the audio service without locks, so they are
     * compared and changed on the main thread only. Throws IllegalStateException elsewhere.
     */
    public static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    public int size() {
        return this.items == null ? 0 : this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * Null when the index is not valid.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return this.trackIndex;
    }

    /**
     * -1 means no current track.
     */
    public void setCurrentIndex(int index) {
        this.trackIndex = index;
    }

    /**
     * Null when there is no current track.
     */
    public AudioItem getCurrentItem() {
        return getItem(this.trackIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == this.trackIndex;
    }

    /**
     * True when other is the same playlist, that is it has the same id. False for null.
     */
    public boolean matches(Playlist other) {
        return other != null && (this.id == null ? other.id == null : this.id.equals(other.id));
    }

    /**
     * Makes a new random order of all item indexes.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the current track when it ended by
     * itself (COMPLETION); a MANUAL next moves on. After the last track only ALL_TRACKS wraps to
     * the first; otherwise the index stays. With no current track the first one is next.
     *
     * @return true when there is a track to play at the new index, false when nothing is left.
     */
    public boolean moveNext(Trigger trigger) {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (this.repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETION && isValidIndex(this.trackIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = positionOf(order, this.trackIndex);
        if (position + 1 < count) {
            this.trackIndex = indexAt(order, position + 1);
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.trackIndex = indexAt(order, 0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order. Before the first track only ALL_TRACKS wraps to
     * the last; otherwise the index stays.
     *
     * @return true when there is a track to play at the new index.
     */
    public boolean movePrevious() {
        int count = size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = positionOf(order, this.trackIndex);
        if (position > 0) {
            this.trackIndex = indexAt(order, position - 1);
            return true;
        }
        if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.trackIndex = indexAt(order, count - 1);
            return true;
        }
        return false;
    }

    /**
     * The shuffle order in SHUFFLE mode, made anew when it does not cover the items; null means
     * the list order.
     */
    private List<Integer> playOrder() {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
            shuffle();
        }
        return this.shuffleOrder;
    }

    /**
     * The position of an item index in the play order, -1 for an invalid index.
     */
    private int positionOf(List<Integer> order, int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return order == null ? index : order.indexOf(index);
    }

    private int indexAt(List<Integer> order, int position) {
        return order == null ? position : order.get(position);
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. A read can
     * be cancelled from another thread by setting state to CANCELLED; it stops between items.
     */
    public static class PlaylistReader {
        public enum ReaderState {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        public volatile ReaderState state = ReaderState.PENDING;
        /**
         * The time the file was saved, in milliseconds since the epoch. write sets it to the
         * current time.
         */
        public long timestamp;
        /**
         * The playlist read, or the one to write.
         */
        private Playlist playlist;

        /**
         * A reader for read.
         */
        public PlaylistReader() {
        }

        /**
         * A writer for this playlist.
         */
        public PlaylistReader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == ReaderState.CANCELLED;
        }

        /**
         * Reads the file. Returns early, leaving the state CANCELLED, when cancelled. A file that
         * cannot be parsed sets FAILED and throws IOException.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = ReaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.version = json.getInt("version");
                this.timestamp = json.getLong("timestamp");
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.audioFolder = json.optString("audioFolder", null);
                read.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeating = json.getBoolean("repeating");
                read.shuffled = json.getBoolean("shuffled");
                read.trackIndex = json.getInt("trackIndex");
                read.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    read.shuffleOrder.add(order.getInt(i));
                }
                JSONArray array = json.getJSONArray("items");
                this.playlist = read;
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    read.items.add(item);
                }
                if (!isCancelled()) {
                    this.state = ReaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                this.state = ReaderState.FAILED;
                throw new IOException("Cannot parse playlist file " + filename, e);
            } catch (IOException e) {
                this.state = ReaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the file, replacing it, with the current time as its timestamp.
         * Null texts are left out; the repeating and shuffled flags are taken from the modes.
         */
        public void write(Context context, String filename) throws IOException {
            this.state = ReaderState.RUNNING;
            this.timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist written = this.playlist;
                JSONObject json = new JSONObject();
                json.put("version", written.version);
                json.put("timestamp", this.timestamp);
                json.put("id", written.id);
                json.put("name", written.name);
                json.put("title", written.title);
                json.put("audioFolder", written.audioFolder);
                json.put("updateMode", written.updateMode.name());
                json.put("repeatMode", written.repeatMode.name());
                json.put("shuffleMode", written.shuffleMode.name());
                json.put("repeating", written.repeatMode != RepeatMode.OFF);
                json.put("shuffled", written.shuffleMode == ShuffleMode.SHUFFLE);
                json.put("trackIndex", written.trackIndex);
                json.put("playerState", written.playerState.name());
                json.put("shuffleOrder", new JSONArray(written.shuffleOrder));
                JSONArray array = new JSONArray();
                for (AudioItem item : written.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", item.type.name());
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    array.put(object);
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
                this.state = ReaderState.DONE;
            } catch (JSONException e) {
                this.state = ReaderState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                this.state = ReaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of the resources: file (an asset file
     * name or an http(s) address), title, description and type (an AudioItem.Type name). The
     * playlist's id and audioFolder are the path.
     */
    public static class PlaylistExpander {
        /**
         * Where the tracks come from: the resource arrays.
         */
        public enum Source {RESOURCES}

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED, FAILED}

        public String path;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        /**
         * When left null, the mode follows shuffled (SHUFFLE or SEQUENTIAL).
         */
        public ShuffleMode shuffleMode;
        /**
         * When left null, the mode follows repeating (ALL_TRACKS or OFF).
         */
        public RepeatMode repeatMode;
        public String ownerClass;
        /**
         * 0 means the time of build.
         */
        public long timestamp;
        public boolean repeating;
        public boolean shuffled;
        /**
         * An index outside the tracks falls back to the first track (-1 when there are none).
         */
        public int trackIndex = -1;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist expanded;

        /**
         * An expander whose path, modes and tracks the caller sets. The context is not used.
         */
        public PlaylistExpander(Context context) {
            this.name = null;
        }

        /**
         * An expander that rebuilds the playlist with this id (the path) and name.
         */
        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Builds the playlist: id and audioFolder are the path; the name is the one given, else
         * ownerClass, else the path, and is also the title. Without tracks it has no items. A
         * shuffle order is made when shuffling.
         *
         * @throws IllegalArgumentException for a type that is not an AudioItem.Type name.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.path;
            playlist.audioFolder = this.path;
            playlist.name = this.name != null ? this.name : (this.ownerClass != null ? this.ownerClass : this.path);
            playlist.title = playlist.name;
            if (this.files != null) {
                for (int i = 0; i < this.files.length && !isCancelled(); i++) {
                    playlist.items.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i],
                            AudioItem.Type.valueOf(this.types[i])));
                }
            }
            playlist.updateMode = this.updateMode;
            playlist.repeatMode = this.repeatMode != null ? this.repeatMode : (this.repeating ? RepeatMode.ALL_TRACKS : RepeatMode.OFF);
            playlist.shuffleMode = this.shuffleMode != null ? this.shuffleMode : (this.shuffled ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
            playlist.repeating = playlist.repeatMode != RepeatMode.OFF;
            playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
            playlist.timestamp = this.timestamp != 0L ? this.timestamp : System.currentTimeMillis();
            playlist.trackIndex = playlist.isValidIndex(this.trackIndex) ? this.trackIndex : (playlist.size() > 0 ? 0 : -1);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Builds the playlist from these tracks on the calling thread, checking for a cancel
         * between tracks. Ends DONE, CANCELLED, or FAILED for a bad type name.
         *
         * @return this expander, whose toPlaylist gives the result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                this.state = ExpanderState.RUNNING;
            }
            setTracks(files, titles, descriptions, types);
            Playlist playlist = null;
            try {
                playlist = build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (!isCancelled()) {
                    this.expanded = playlist;
                    this.state = playlist != null ? ExpanderState.DONE : ExpanderState.FAILED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, null when the expansion was cancelled or failed.
         */
        public Playlist toPlaylist() {
            return this.expanded;
        }

        /**
         * Cancels an expansion that is pending or running; a finished one is left as it is.
         */
        public synchronized void cancel() {
            if (this.state == ExpanderState.PENDING || this.state == ExpanderState.RUNNING) {
                this.state = ExpanderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
