package cum.hipHopMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: marks KEY downloaded
 * and cached under PATH's file name in AUDIO_CACHE_FILENAME and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground before any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the map registered for the file, else the file read from disk, else a new map.
     * Answers SAVED or ERROR carrying all the request's extras (KEY, PATH, AUTOPLAY,
     * AUTOPLAY_INTENT...).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("cum.hipHopMusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String file = intent.getStringExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("cum.hipHopMusic.extra.KEY");
            String path = intent.getStringExtra("cum.hipHopMusic.extra.PATH");
            Intent result;
            try {
                File cacheFile = getFileStreamPath(file);
                AudioCacheMap map = AudioCacheService.getCache(file);
                if (map == null) {
                    map = cacheFile.exists() ? AudioCacheMap.readFrom(cacheFile)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(cacheFile);
                result = new Intent("cum.hipHopMusic.AudioCacheUpdater.broadcast.SAVED");
            } catch (IOException e) {
                result = new Intent("cum.hipHopMusic.AudioCacheUpdater.broadcast.ERROR");
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        stopForeground(true);
    }
}
