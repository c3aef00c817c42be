package cum.hipHopMusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request into a file, one request at a time, and reports each step with
 * local broadcasts under "cum.hipHopMusic.FileDownloader.broadcast.".
 */
public class FileDownloader extends IntentService {

    /**
     * URI -> TIMESTAMP of its latest CANCEL request (the time the cancel was asked). Written on the main thread and read by the
     * worker between reads, so a running download stops at once.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, because the worker is busy with the download
     * it targets. It is then queued like any request; when the worker reaches it, every request
     * queued before it has been handled, so the record is dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "cum.hipHopMusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI"),
                    intent.getLongExtra("cum.hipHopMusic.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request made before the latest CANCEL for its URI, or in the same millisecond, is
     * cancelled: a cancel is always asked after the request it targets.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * Broadcasts DOWNLOADING, PROGRESS at least 64 KB apart, then one of DOWNLOADED, CANCELLED or
     * ERROR. A reply that is not 2xx, or whose Content-Type starts with one of
     * UNACCEPTABLE_MIME_TYPES, is an ERROR and writes nothing. A cancelled or failed download
     * deletes what it wrote. With OVERWRITE false an existing TO_PATH is an ERROR and kept.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("cum.hipHopMusic.extra.FROM_URI");
        long timestamp = intent.getLongExtra("cum.hipHopMusic.extra.TIMESTAMP", 0);
        if ("cum.hipHopMusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelTimes.remove(fromUri, timestamp);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(new Intent("cum.hipHopMusic.FileDownloader.broadcast.CANCELLED"), intent);
            return;
        }
        broadcast(new Intent("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADING"), intent);

        File toFile = new File(intent.getStringExtra("cum.hipHopMusic.extra.TO_PATH"));
        if (!intent.getBooleanExtra("cum.hipHopMusic.extra.OVERWRITE", false) && toFile.exists()) {
            broadcastError(intent, getString(R.string.download_error_file_exists, toFile.getPath()));
            return;
        }
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("cum.hipHopMusic.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (code < 200 || code >= 300) {
                error = getString(R.string.download_error_http, code);
            } else if (isUnacceptable(contentType,
                    intent.getStringArrayListExtra("cum.hipHopMusic.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = getString(R.string.download_error_unacceptable_type, contentType);
            } else {
                // An unknown length is reported as 0 total bytes.
                long totalBytes = Math.max(connection.getContentLength(), 0);
                InputStream in = connection.getInputStream();
                out = new FileOutputStream(toFile);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reportedBytes = 0;
                int n;
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reportedBytes >= 65536) {
                        reportedBytes = bytes;
                        Intent progress = new Intent("cum.hipHopMusic.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("cum.hipHopMusic.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("cum.hipHopMusic.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, intent);
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            error = getString(R.string.download_error_failed, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (error == null && !cancelled) {
                        error = getString(R.string.download_error_failed, e.toString());
                    }
                }
                if (error != null || cancelled) {
                    toFile.delete();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled) {
            broadcast(new Intent("cum.hipHopMusic.FileDownloader.broadcast.CANCELLED"), intent);
        } else if (error != null) {
            broadcastError(intent, error);
        } else {
            Intent downloaded = new Intent("cum.hipHopMusic.FileDownloader.broadcast.DOWNLOADED");
            downloaded.putExtra("cum.hipHopMusic.extra.AUTOPLAY",
                    intent.getBooleanExtra("cum.hipHopMusic.extra.AUTOPLAY", false));
            downloaded.putExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT"));
            broadcast(downloaded, intent);
        }
    }

    /**
     * Case-insensitive prefix match, so "text/html" also refuses "text/html; charset=utf-8".
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType != null && unacceptable != null) {
            String type = contentType.toLowerCase(Locale.ROOT);
            for (String prefix : unacceptable) {
                if (type.startsWith(prefix.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent("cum.hipHopMusic.FileDownloader.broadcast.ERROR");
        error.putExtra("cum.hipHopMusic.extra.ERROR_MESSAGE", message);
        broadcast(error, request);
    }

    /**
     * Every broadcast carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private void broadcast(Intent i, Intent request) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cum.hipHopMusic.extra.FROM_URI", request.getStringExtra("cum.hipHopMusic.extra.FROM_URI"));
        i.putExtra("cum.hipHopMusic.extra.TO_PATH", request.getStringExtra("cum.hipHopMusic.extra.TO_PATH"));
        i.putExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
