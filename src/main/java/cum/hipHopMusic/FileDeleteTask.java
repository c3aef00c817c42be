package cum.hipHopMusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Success means every given path was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleteFinished(success);
    }
}
