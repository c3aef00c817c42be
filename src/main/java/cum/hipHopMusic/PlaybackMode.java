package cum.hipHopMusic;

/**
 * How remote tracks are played: streamed directly, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
