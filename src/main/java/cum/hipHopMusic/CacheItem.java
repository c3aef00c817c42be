package cum.hipHopMusic;

/**
 * One entry of the audio cache: the file it is stored under, whether that file is kept, its status
 * and its playback progress.
 */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED}

    /**
     * True once the file is on storage and counted as cached.
     */
    public boolean persistent;
    public Status status = Status.NONE;
    /**
     * File name inside the cache directory; "" when none was given yet.
     */
    public String fileName = "";
    public int progress;

    /**
     * A fresh untracked item: status NONE, no file name, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.persistent = this.persistent;
        item.status = this.status;
        item.fileName = this.fileName;
        item.progress = this.progress;
        return item;
    }
}
