package cum.hipHopMusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status through the one-line page /7.html.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Receives the status, or the stream URL with -1 (no connection or no reply) or -3 (a reply that is not a status). */
    interface Listener {
        void onTrackInfo(ShoutcastInfo info);

        void onError(String mediaUrl, int errorCode);
    }

    private final Listener listener;
    private final Runnable onFailure;
    private String url;
    private int errorCode;

    /**
     * onFailure runs on the main thread after onError.
     */
    ShoutcastInfoTask(Listener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        this.url = urls[0];
        try {
            // The status page sits at the root of the stream's own server: scheme, host and port.
            URL stream = new URL(this.url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Some servers serve the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = -3;
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        body.append(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            ShoutcastInfo info = parse(body.toString());
            if (info == null) {
                this.errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            this.errorCode = -1;
            return null;
        }
    }

    /**
     * Example: "<html><body>1,1,5,100,3,128,Song Title</body></html>" is current listeners, on-line
     * flag, peak, max, unique listeners, bitrate and song title; the title may hold commas. Null
     * when the text is not in that form.
     */
    static ShoutcastInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            this.listener.onTrackInfo(info);
        } else {
            this.listener.onError(this.url, this.errorCode);
            this.onFailure.run();
        }
    }
}
