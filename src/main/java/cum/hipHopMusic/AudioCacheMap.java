package cum.hipHopMusic;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: items keyed by remote URI, each with its file in the cache directory, status,
 * persistence and progress. Holds at most maxSize items; the least recently used one is dropped
 * beyond that, and its file deleted. All methods are synchronized, and listeners are called while
 * the map is locked.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Sentinel for "no map"; holds nothing, since its size is 0.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheServiceApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Access ordered, so iteration starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * NONE for an untracked key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Adds an untracked key. The status listener hears of every call, even one that sets the
     * status the item already had.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        edit(key).status = status;
        trim();
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.persistent;
    }

    public synchronized void setCached(String key, boolean cached) {
        edit(key).persistent = cached;
        trim();
    }

    /**
     * Absolute path of a tracked key's file, "" when it has no file name yet. Any other argument
     * is taken as a file name in the cache directory (callers also pass an item's file name).
     */
    public synchronized String getPath(String keyOrFileName) {
        CacheItem item = this.items.get(keyOrFileName);
        String fileName = item != null ? item.fileName : keyOrFileName;
        return fileName == null || fileName.isEmpty() ? "" : getDirectory() + "/" + fileName;
    }

    /**
     * The cache directory on external storage: the app's external files folder, named without a
     * Context.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/cum.hipHopMusic/files/audio_cache";
    }

    /**
     * A file name for key that no other key holds and no file in the directory has. It is the
     * last segment of the URI path with characters other than letters, digits, '.', '_' and '-'
     * made '_' ("audio" when there is none), then "name-1.ext", "name-2.ext"... while taken.
     */
    public synchronized String newFileName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(key, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String key, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        edit(key).fileName = fileName;
        trim();
    }

    /**
     * "" for an untracked key.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A copy of the item, or CacheItem.empty() for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        edit(key).progress = progress;
        trim();
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = edit(key);
        item.progress = progress;
        item.status = status;
        trim();
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in copies of other's items. For a key both hold, other's item replaces this one unless
     * only this one is cached: a cached file is never forgotten for an uncached entry.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<String> keys = new ArrayList<>();
        List<CacheItem> others = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                others.add(entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                CacheItem mine = this.items.get(keys.get(i));
                if (mine == null || !mine.persistent || others.get(i).persistent) {
                    this.items.put(keys.get(i), others.get(i));
                }
            }
            trim();
        }
    }

    /**
     * The item for key, added when untracked. A null key gets a throwaway item, so it is never
     * stored.
     */
    private CacheItem edit(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (key != null) {
                this.items.put(key, item);
            }
        }
        return item;
    }

    /**
     * Drops least recently used items beyond maxSize. A dropped item's file, when present, is
     * deleted and the delete listener told the outcome.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while (this.items.size() > this.maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String fileName = eldest.getValue().fileName;
            if (fileName != null && !fileName.isEmpty()) {
                File file = new File(getDirectory(), fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (this.deleteListener != null) {
                        this.deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as
     * {"items":[{"key","fileName","status","persistent","progress"}, ...]} in UTF-8.
     */
    final void writeTo(File file) throws IOException {
        String json;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("persistent", item.persistent)
                            .put("progress", item.progress));
                }
            }
            json = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by writeTo, with the default size and no listeners. A missing file
     * throws FileNotFoundException; a malformed one IOException.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.edit(object.getString("key"));
                item.fileName = object.optString("fileName");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.persistent = object.getBoolean("persistent");
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
