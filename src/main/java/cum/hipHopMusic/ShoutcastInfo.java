package cum.hipHopMusic;

/**
 * A Shoutcast server's status as its /7.html page gives it. empty() is the one shared "no status".
 */
public final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the source is on-line. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The current song, "" when none; never null. */
    public String getSongTitle() {
        return this.songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
