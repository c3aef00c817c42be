package cum.hipHopMusic;

/**
 * Decides whether queued cache items may be downloaded without the user asking again.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Queued items are downloaded whenever a network is available.
     */
    public static boolean canAutoDownload() {
        return NetworkChecker.isAvailable();
    }
}
