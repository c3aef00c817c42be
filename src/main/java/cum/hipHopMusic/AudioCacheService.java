/*
 * Runs an Android service that tracks downloaded audio items in an AudioCacheMap for the current
 * cache file. It hands download, save, load and update work to separate services by intent, then
 * listens for their local broadcasts to update item status and re-announce results as its own
 * AudioCache.broadcast actions. The fields savingFile, loadingFile and pendingKeys keep one save
 * and one load per file name in flight and record which downloads are still awaited.
 * activeDownloads counts foreground notification requests, so the service leaves the foreground
 * and saves a changed map once the count reaches zero. Maps for each cache file are shared through
 * the static caches registry, which startSaver fills and the loader results read from.
 */
package cum.hipHopMusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves in-process clients through onBind and is also driven by start intents handled in
 * onStartCommand; both paths act on the same current map.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same instance, so every client sees the same current map and state.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
     * these intents stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is held in cache; empty until switchCache sets it.
     * Downloads started here carry it as AUDIO_CACHE_FILENAME so their results can be matched back
     * to this map.
     */
    String currentFile = "";
    /**
     * File the saver service is writing, or empty. startSaver skips a second request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * File to load once the running save ends; cleared when its loader starts or when it is
     * loaded.
     */
    private String queuedFile = "";
    /**
     * File the loader service is reading, or empty. startLoader skips a second request for the
     * same name, and loader results for other names are mostly ignored.
     */
    private String loadingFile;
    /**
     * Declared before cache so the field initializer below receives a non-null listener. It
     * reports each deletion made by the map as a DELETED broadcast, or as an error carrying the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile. It is replaced by switchCache and by the merge path, and set to null in
     * onDestroy, which is why every API method checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Static registry of maps keyed by cache file name, shared by all instances in the process and
     * created lazily as a ConcurrentHashMap in putCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Keys of downloads this service is still waiting on. Kept null rather than empty when nothing
     * is pending, so every reader must null-check it, as isPending does.
     */
    private Set<String> pendingKeys;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per foreground notification request in downloadItem and lowered when a pending
     * download ends. Reaching zero saves a changed map and drops the foreground state. Example:
     * two downloads give 2; the first DOWNLOADED gives 1 and nothing else happens; the second
     * gives 0 and stopForeground(true) removes the notification.
     */
    private int activeDownloads = 0;
    /**
     * Compared by hasChanged. A status change or a completed load after the last successful save
     * means the map needs saving again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Called after the local STATUS_CHANGE broadcast for each status change, only when non-null.
     */
    private CacheServiceApi.StatusListener externalStatusListener;
    /**
     * Attached to whichever map is current. It stamps lastChangeTime so saveIfChanged sees the
     * change, then sends the status name and path as a STATUS_CHANGE broadcast.
     */
    private CacheServiceApi.StatusListener statusCallback = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status changes to local receivers
            Intent i = new Intent();
            i.setAction("cum.hipHopMusic.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("cum.hipHopMusic.extra.STATUS", status.name());
            i.putExtra("cum.hipHopMusic.extra.FILE", path);
            broadcastManager.sendBroadcast(i);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * Size argument given to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts each call in activeDownloads. startForeground with the same notification id only
     * replaces what is shown, so the count, not the notification, tracks how many downloads must
     * still finish.
     */
    private void showForegroundNotification(Notification n) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, n);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The id audio_cache must
        // match the one getNotificationBuilder uses. Low importance with no lights, vibration,
        // badge or lockscreen display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or AudioCacheMap.EMPTY with a fresh one, so the listener
        // assignment below never lands on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // From here on, status changes in the current map are reported through statusCallback.
        cache.statusListener = statusCallback;

        IntentFilter filter;
        // Each receiver is registered only when its field is null, and onDestroy unregisters it
        // and sets the field back to null.
        if (downloaderReceiver == null) {
            filter =
                    new IntentFilter("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cum.hipHopMusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cum.hipHopMusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cum.hipHopMusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("cum.hipHopMusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cum.hipHopMusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cum.hipHopMusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registration also resets savingFile, starting with no save in flight.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter =
                    new IntentFilter("cum.hipHopMusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cum.hipHopMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cum.hipHopMusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cum.hipHopMusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registration also resets loadingFile, starting with no load in flight.
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("cum.hipHopMusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cum.hipHopMusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cum.hipHopMusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                        filter);
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the FileDownloader results. A result counts only when its key is tracked in
            // the current map, or when it was tagged with currentFile. For tagged results, the key
            // is treated as pending even if it is missing from pendingKeys.
            String action = intent.getAction();
            String audioCacheFile =
                    intent.getStringExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFile != null && audioCacheFile.equals(currentFile);

            // Marks the item DOWNLOADING, records its key in pendingKeys (the set ignores a repeat
            // add), and tells listeners where the file is going.
            if ("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // Key is in current cache
                        String toPath = intent.getStringExtra("cum.hipHopMusic.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, toPath);
                    }
                }
            }
            // A finished download flags the item as stored, fires its autoplay intent if
            // requested, releases its pending slot and announces DOWNLOADED.
            if ("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // Key is in current cache
                        String toPath = intent.getStringExtra("cum.hipHopMusic.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("cum.hipHopMusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent throws CanceledException. It is swallowed
                            // so the rest of the completion still runs.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No autoplay if the intent was cancelled
                                }
                            }
                        }
                        // Read before the key is removed below, because removal would make
                        // isPending return false.
                        boolean wasPending =
                                isCurrentFile || isPending(key);
                        // Emptying the set resets it to null, the same state as before any
                        // download.
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // Pre-decrement then clamp: a count taken below zero is reset to 0.
                        // Reaching zero saves the map if it changed and leaves the foreground with
                        // the notification removed.
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A result tagged with another cache file is forwarded to AudioCacheUpdater as
                    // SET_DOWNLOADED. This runs even when the key is not in the current map,
                    // provided file, key and path are all non-empty.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("cum.hipHopMusic.extra.TO_PATH");
                        // Forward to audio cache updater service
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() &&
                                key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("cum.hipHopMusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all original extras, such as autoplay, first. The
                                // explicit puts below then set the file, key and path.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            i.putExtra("cum.hipHopMusic.extra.KEY", key);
                            i.putExtra("cum.hipHopMusic.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }
            // Progress only updates the shared notification. Item status and pendingKeys are left
            // unchanged.
            if ("cum.hipHopMusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        long progressBytes =
                                intent.getLongExtra("cum.hipHopMusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cum.hipHopMusic.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("cum.hipHopMusic.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            // Keeps the text after the last '/', or failing that the last '\\'.
                            // For /sdcard/music/track.mp3 this gives track.mp3; a path with
                            // neither separator is shown whole, and a null path shows empty text.
                            int sepIdx = path.lastIndexOf('/');
                            if (sepIdx < 0) {
                                sepIdx = path.lastIndexOf('\\');
                            }
                            if (sepIdx >= 0) {
                                filename = path.substring(sepIdx + 1);
                            }
                        }
                        // Reuses the single builder, so this update and the one in downloadItem
                        // modify the same object. The byte counts are narrowed to int for
                        // setProgress. notify with the foreground id updates the notification
                        // shown by startForeground.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int)totalBytes, (int)progressBytes, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Same pending bookkeeping as DOWNLOADED, but with no broadcast and no autoplay.
            if ("cum.hipHopMusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // Key is in current cache
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean wasPending = isCurrentFile || isPending(key);
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("cum.hipHopMusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // Key is in current cache
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        String message =
                                intent.getStringExtra("cum.hipHopMusic.extra.ERROR_MESSAGE");
                        // Uses the downloader's message when it has one; otherwise sends the
                        // generic ERROR broadcast with an empty FILE.
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(key, message);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isCurrentFile || isPending(key);
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded above. Only keys still in
     * pendingKeys affect activeDownloads; there is no current-file shortcut here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cum.hipHopMusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("cum.hipHopMusic.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cum.hipHopMusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No autoplay if the intent was cancelled
                            }
                        }
                    }
                    // DOWNLOADED is broadcast for every SAVED result with a key, pending or not.
                    // Only a pending key also ends its share of activeDownloads.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("cum.hipHopMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only release the pending bookkeeping; no broadcast is
                // sent for them.
                String key = intent.getStringExtra("cum.hipHopMusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("cum.hipHopMusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cum.hipHopMusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the result for savingFile counts; results for other names are ignored. Each outcome
     * clears savingFile so a later startSaver for that name runs again, then starts a queued load
     * if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cum.hipHopMusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Recording the save time makes hasChanged false until the next status change
                    // or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("cum.hipHopMusic.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("cum.hipHopMusic.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    // The queue is cleared after startLoader. startLoader also clears it, so it
                    // ends empty either way.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("cum.hipHopMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("cum.hipHopMusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE results fold another file's map into the
     * current one; other results install the map for currentFile or simply free the loading slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cum.hipHopMusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE", false)) {
                        boolean modified = false;
                        // Merge and delete cache file
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // getCache returns null when no map is registered under the name. In
                            // that case nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap mergeCache = getCache(file);
                            if (mergeCache != null) {
                                // Listeners move onto the loaded map before it becomes current, so
                                // its status changes and deletions keep reaching this service.
                                mergeCache.deleteListener = deleteCallback;
                                mergeCache.statusListener = statusCallback;
                                // The current map is passed to merge on the loaded one. The loaded
                                // map then replaces it and is registered under currentFile.
                                if (mergeCache != cache &&
                                        cache != null) {
                                    mergeCache.merge(cache);
                                }
                                cache = mergeCache;
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs in a FileDeleteTask whose result is
                                // ignored.
                                File cacheFile = getFileStreamPath(file);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteFinished(boolean success) {
                                                    // Nothing to do once the merged file is deleted
                                                }
                                            });
                                    deleteTask.execute(path);
                                }
                                // The retired name is flagged notfound_ in preferences and dropped
                                // from the registry.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }
                                modified = true;
                            }
                        }
                        if (modified) {
                            // Stamping the change time makes the merged map eligible for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    } else {
                        // Switch current cache
                        if (file.equals(currentFile)) {
                            // A plain load only takes effect for currentFile. switchCache with
                            // keepPersistent true picks up the registered map and passes the old
                            // current map to its merge.
                            switchCache(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);

                            // loadingFile is cleared only after switchCache. If switchCache finds
                            // no registered map and calls startLoader, that call returns at once
                            // because the name still equals loadingFile.
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            // Another file, loaded on request: its map stays registered in caches.
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            if ("cum.hipHopMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                // Only a cancel for the file being loaded is announced and frees the loading slot.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
                return;
            }
            if ("cum.hipHopMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                // For a merge, the missing file is flagged so isNotFound reports it. A normal load
                // of the file being loaded reports a generic error instead.
                if (intent.getBooleanExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE", false)) {
                    // No file to merge; remember that it does not exist
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("cum.hipHopMusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                // Errors from merge loads are ignored. A normal load of loadingFile reports a
                // generic error and frees the slot.
                if (!intent.getBooleanExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE", false) &&
                        file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the private AudioCacheService preferences. file
     * must be non-null because length() is called on it. An empty name gives false without
     * touching preferences.
     */
    static boolean isNotFound(Context context, String file) {
        boolean notFound = false;
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" +
                        file, false);
            }
        }
        return notFound;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following isNotFound in this process sees true. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String file) {
        return file != null && file.length() > 0 && caches != null ? caches.get(file) : null;
    }

    /**
     * A null map removes the entry instead of storing it, as ConcurrentHashMap rejects null
     * values. Null or empty names do nothing.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(file, map);
                    return;
                }
                caches.remove(file);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A switch on a String calls methods on the action, so the intent and its action must be
        // non-null; unknown actions do nothing. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless new start intents arrive.
        switch (intent.getAction()) {
            case "cum.hipHopMusic.AudioCache.action.START": {
                break;
            }
            case "cum.hipHopMusic.AudioCache.action.SAVE_CACHE": {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile when one is set.
                if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
                // With ONLY_IF_CHANGED, a save starts only when a change happened after the last
                // save.
                boolean onlyIfChanged =
                        intent.getBooleanExtra("cum.hipHopMusic.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(file);
                }
                break;
            }
            case "cum.hipHopMusic.AudioCache.action.LOAD_CACHE": {
                String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
                if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
                startLoader(file);
                break;
            }
            case "cum.hipHopMusic.AudioCache.action.SET_ITEM":
                break;
            case "cum.hipHopMusic.AudioCache.action.DOWNLOAD":
                boolean overwrite = intent.getBooleanExtra("cum.hipHopMusic.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("cum.hipHopMusic.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent =
                        intent.getParcelableExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT");
                // The DOWNLOAD extras map onto downloadItem's parameters. Its boolean result is
                // not used here.
                downloadItem(intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI"), overwrite, autoplay,
                                autoplayIntent);
                break;
            case "cum.hipHopMusic.AudioCache.action.DELETE":
                // Deletion works only on the current map and reports through DELETED or ERROR
                // broadcasts.
                deleteItem(intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI"));
                break;
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no later downloader, saver, loader or updater
        // result reaches this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null, because startSaver does nothing when its map is null.
        // startSaver also puts the map in caches, so the map stays reachable there after this
        // service ends.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps the map, which may still be held in the static
            // registry, from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Built once and reused for every update. Its channel id matches the channel created in
     * onCreate, and setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String key) {
        if (pendingKeys == null) {
            // Created lazily on the first pending key, matching the reset to null when the set
            // empties.
            pendingKeys = new android.support.v4.util.ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Saves the current map under currentFile. Does nothing when currentFile is empty, because
     * startSaver rejects empty names.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    private void startSaver(String file, AudioCacheMap cache) {
        // Skips an empty name, a null map, or a name already being saved.
        if (file == null || file.length() <= 0 || cache == null) {
            return;
        }
        if (file.equals(savingFile)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);
        // Registering the map under the file name first means getCache returns it while the save
        // runs. The saver is started through ContextCompat as a foreground service.
        putCache(file, cache);

        i.putExtra("cum.hipHopMusic.extra.FILENAME", file);
        // Set before the service starts, so a repeated request returns early.
        savingFile = file;
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }

    final void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * Makes the map for file current. With no registered map, it installs and registers an empty
     * map, then asks the loader to fill it.
     */
    final void switchCache(String file, boolean keepPersistent) {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            putCache(file, cache);
            startLoader(file);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;

            // keepPersistent decides whether the outgoing map is passed to merge on the incoming
            // one before it is dropped.
            if (keepPersistent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // currentFile changes last, after cache already points at the new map.
        currentFile = file;
    }

    /**
     * Unlike the saver, the loader is started with plain startService.
     */
    final void startLoader(String file) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (file.equals(loadingFile)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheLoader.class);

        i.putExtra("cum.hipHopMusic.extra.FILENAME", file);

        // Set before the service starts, so a repeated request for the same name returns early.
        loadingFile = file;
        startService(i);
        // Starting the queued file directly removes it from the queue, so the save receiver does
        // not start it a second time.
        if (file.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Each broadcast helper sends a local intent with category DEFAULT and the key, path or file
     * name as extras.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FROM_URI", fromUri);
        i.putExtra("cum.hipHopMusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FROM_URI", fromUri);
        i.putExtra("cum.hipHopMusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FROM_URI", fromUri);
        i.putExtra("cum.hipHopMusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String file) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FILENAME", file);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FILENAME", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE and no message, used when there is no detail to report.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the message together with the key or file name it concerns.
     */
    final void broadcastErrorFor(String file, String error) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.ERROR_MESSAGE", error);
        i.putExtra("cum.hipHopMusic.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of starting a download when the stored file is already present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("cum.hipHopMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FROM_URI", fromUri);
        i.putExtra("cum.hipHopMusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Null-safe for both the set and the key, so callers may pass a null key.
     */
    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Example: a status change at 2000 ms after a save at 1500 ms gives true. Once the saver
     * reports SAVED, lastSaveTime is newer and the result is false. Both start at 0, so nothing
     * counts as changed before the first change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true when the key is already pending, when its file is already present, or when a
     * new download was requested. Returns false for a missing map or key, or when NetworkChecker
     * reports no network.
     */
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cache == null || key == null || key.length() <= 0) return false;
        // A cached item whose file has gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(key)) {
            String toFile = cache.getPath(key);
            if (new File(toFile).exists()) {
                cache.setStatus(key,  CacheItem.Status.READY);
                broadcastAlreadyInCache(key, toFile);
                return true;
            }
        }
        if (NetworkChecker.isAvailable()) {
            // The foreground notification goes up before the request, and this call counts toward
            // activeDownloads.
            showForegroundNotification(
                    getNotificationBuilder()
                            .setContentText("")
                            .build());
            cache.setStatus(key, CacheItem.Status.QUEUED);
            // Creates the cache directory if needed. A fresh file name is stored on the item
            // before its path is read for TO_PATH.
            new File(cache.getDirectory()).mkdirs();
            String fileName = cache.newFileName(key);
            cache.setFileName(key, fileName);

            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("cum.hipHopMusic.extra.FROM_URI", key);
            i.putExtra("cum.hipHopMusic.extra.TO_PATH", cache.getPath(key));
            i.putExtra("cum.hipHopMusic.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("cum.hipHopMusic.extra.AUTOPLAY", autoplay);
            // Tags the request with currentFile. FileDownloaderReceiver compares this tag with
            // currentFile, so if the current file changes in the meantime, results are forwarded
            // to AudioCacheUpdater.
            i.putExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME", currentFile);
            i.putExtra("cum.hipHopMusic.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                i.putExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets OVERWRITE false. The overwrite argument only decides,
            // above, whether an existing file is reused.
            i.putExtra("cum.hipHopMusic.extra.OVERWRITE", false);
            // Responses of type text/html are listed as unacceptable to the downloader.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra("cum.hipHopMusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(i);
            // The key is marked pending after the request. A later DOWNLOADING broadcast adds it
            // again with no effect, since pendingKeys is a set.
            addPending(key);
            return true;
        }
        return false;
    }

    public final boolean downloadWithDefaults(String key) {
        // Downloads without overwrite or autoplay, reusing a file already present.
        return downloadItem(key, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Returns false for a missing map or key, when NetworkChecker reports no network, or when
        // the item is not cached. Any cached item returns true, even if its path is empty and
        // nothing is done.
        if (cache == null || key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background and the item is updated in the
                // callback. A file already gone is simply marked uncached and READY at once, with
                // no DELETED broadcast.
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask =
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorFor(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                } else {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // CacheServiceApi implementation

    public final String getCacheDirectory() {
        // These API methods read the current map and fall back to empty values or no-ops when
        // cache is null, as after onDestroy.
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean isTracked(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getItemName(String key) {
        return cache == null ? "" : cache.getFileName(key);
    }

    public final String getItemPath(String key) {
        return cache == null ? "" : cache.getPath(key);
    }

    public final CacheItem getItem(String key) {
        return cache == null ? CacheItem.empty() : cache.getItem(key);
    }

    public final void setItemPersistent(String key, boolean persistent) {
        if (cache != null) {
            // Persistence is stored as the map's cached flag, the same flag the download and
            // delete paths set.
            cache.setCached(key, persistent);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

}
