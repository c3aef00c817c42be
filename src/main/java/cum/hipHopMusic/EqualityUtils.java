package cum.hipHopMusic;

/**
 * Null-safe equality.
 */
final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
