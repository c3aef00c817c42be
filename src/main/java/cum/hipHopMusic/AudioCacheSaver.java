package cum.hipHopMusic;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder, and answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground before any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        Intent result;
        if (map == null) {
            result = new Intent("cum.hipHopMusic.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                map.writeTo(getFileStreamPath(file));
                result = new Intent("cum.hipHopMusic.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                result = new Intent("cum.hipHopMusic.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cum.hipHopMusic.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }

    /**
     * The quiet notification the saver and the updater show while in the foreground, on the
     * "audio_cache" channel AudioCacheService also uses (created here too, from API 26).
     */
    static Notification foregroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
