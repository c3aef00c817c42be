/*
 * Hands stream metadata from a ShoutcastInfoTask to the owner along with the requested item. On
 * error codes -3 or -1 it records the failing URL in the owner's lastBadUrl; other codes are
 * ignored.
 */
package cum.hipHopMusic;

final class Audio77284_ShoutcastListener implements ShoutcastInfoTask.Listener {
    final Audio77284 outer;
    final AudioItem item;
    Audio77284_ShoutcastListener(Audio77284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String mediaUrl, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadUrl = mediaUrl;
        }
    }
}
