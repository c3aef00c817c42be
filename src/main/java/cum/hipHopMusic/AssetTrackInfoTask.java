package cum.hipHopMusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its AssetFileDescriptor, which the task closes.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the APK, so the retriever needs its offset and length.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever, AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags.
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        this.listener.onInfoReady(tags);
    }
}
