/*
 * Runnable that shows track details built only from the item's title and description. It clears
 * the owner's dialog 3 and any pending retry, blanks the other fields, saves them and opens the
 * owner's dialog 2.
 */
package cum.hipHopMusic;

final class Audio77284_BasicTrackInfo implements Runnable {
    final Audio77284 outer;
    final AudioItem item;
    Audio77284_BasicTrackInfo(Audio77284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRetry();
        this.outer.cancelAudioInfoDialog();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear ="";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.saveTrackInfo();

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
