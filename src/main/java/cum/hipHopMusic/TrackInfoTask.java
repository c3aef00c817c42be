package cum.hipHopMusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background requests behind the track info dialog. After cancel(true) a task reports
 * nothing, because AsyncTask then skips onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's tags (title, artist, album, year) on the main thread, or null when the
     * track could not be read.
     */
    interface Listener {
        void onInfoReady(AudioItem tags);
    }

    /**
     * Reads the tags from a retriever whose data source is set. Missing tags stay null.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.Type type) {
        AudioItem tags = new AudioItem("", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
