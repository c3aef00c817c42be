package cum.hipHopMusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Worker service that makes a track the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * RINGTONE_TYPE is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. The track is
     * copied into the shared folder for that kind, registered with MediaStore as that kind and
     * set as the default. The outcome is a RINGTONE_SET broadcast with the new content URI, or an
     * ERROR broadcast with a message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("cum.hipHopMusic.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("cum.hipHopMusic.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("cum.hipHopMusic.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        File file;
        try {
            file = copyToSoundFolder(item, folder, type);
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_copy_sound, e.getMessage()));
            return;
        }
        Uri uri;
        try {
            uri = register(file, item.title, type);
        } catch (IllegalArgumentException | SecurityException e) {
            // MediaProvider refuses rows it will not take, such as a _data path under scoped
            // storage, by throwing.
            broadcastError(getString(R.string.unable_to_register_sound, e.getMessage()));
            return;
        }
        if (uri == null) {
            broadcastError(getString(R.string.unable_to_register_sound, file.getPath()));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent broadcast = new Intent("cum.hipHopMusic.SetRingtoneService.RINGTONE_SET");
        broadcast.putExtra("cum.hipHopMusic.SetRingtoneService.URI", uri.toString());
        broadcast.putExtra("cum.hipHopMusic.SetRingtoneService.RINGTONE_TYPE", type);
        sendLocalBroadcast(broadcast);
    }

    /**
     * The copy keeps the last segment of the item's uri as its file name and replaces an earlier
     * copy of the same name.
     */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(soundDirectory(type));
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = openSource(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * An asset is read from the playlist's folder, or from the asset root when the folder is null
     * or empty. A remote file comes from the audio cache while the cache holds it on disk, and is
     * downloaded otherwise.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * A row left by an earlier copy at the same path is deleted first, so the file is listed once
     * and only as the new kind. Returns null when MediaStore does not take the row.
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType(file.getName()));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String soundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Guessed from the extension. A name without a known one is taken as MP3.
     */
    private static String mimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            default:
                return "audio/mpeg";
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent("cum.hipHopMusic.SetRingtoneService.ERROR");
        broadcast.putExtra("cum.hipHopMusic.SetRingtoneService.ERROR_MESSAGE", message);
        sendLocalBroadcast(broadcast);
    }

    private void sendLocalBroadcast(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
