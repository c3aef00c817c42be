/*
 * Loads one saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast, so a receiver learns whether the named map is now registered.
 */
package cum.hipHopMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, each echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("cum.hipHopMusic.extra.FILENAME");
        Intent result;
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // is told apart from a malformed one; putCache runs only after a full read.
        try {
            AudioCacheService.putCache(file, AudioCacheMap.readFrom(getFileStreamPath(file)));
            result = new Intent("cum.hipHopMusic.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result = new Intent("cum.hipHopMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result = new Intent("cum.hipHopMusic.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name and MERGE_AND_DELETE flag (false when absent) are echoed so the receiver
        // can match this answer to its request.
        result.putExtra("cum.hipHopMusic.extra.FILENAME", file);
        result.putExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
