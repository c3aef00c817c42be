/*
 * Fills the owner's track-info fields from a TrackInfoTask result. Title and description always
 * come from the requested item; artist, album and year come from the result, or are empty strings
 * when it is null. It then saves the fields, clears pending dialogs and retries, and shows the
 * owner's dialog 2.
 */
package cum.hipHopMusic;

final class Audio77284_TagsListener implements TrackInfoTask.Listener {
    final Audio77284 outer;
    final AudioItem item;
    Audio77284_TagsListener(Audio77284 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReady(AudioItem trackInfo) {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRetry();

        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist ="";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.saveTrackInfo();

        this.outer.showingTrackInfo = true;
        this.outer.cancelAudioInfoDialog();
        this.outer.showDialog(2);
    }
}
