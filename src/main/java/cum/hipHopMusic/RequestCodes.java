package cum.hipHopMusic;

/**
 * Hands out request codes for PendingIntents.
 */
final class RequestCodes {
    private static int last;

    private RequestCodes() {
    }

    /**
     * A code not returned before in this process, so two PendingIntents that differ only in their
     * extras never share one record.
     */
    static synchronized int next() {
        return ++last;
    }
}
