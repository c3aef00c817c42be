package cum.hipHopMusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through its URL.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem> {

    private final TrackInfoTask.Listener listener;

    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever, AudioItem.Type.REMOTE);
        } catch (RuntimeException e) {
            // No reply, or a file the retriever cannot read: no tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        this.listener.onInfoReady(tags);
    }
}
