package cum.hipHopMusic;

/**
 * Stand-in: ad request types; there is no ad network in this app, so only the default exists.
 */
final class AdType {
    static final int DEFAULT = 0;

    private AdType() {
    }
}
