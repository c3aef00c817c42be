/*
 * Runnable for failed track-info lookups: it removes the owner's dialog 3 and shows a long toast
 * saying so.
 */
package cum.hipHopMusic;

import android.widget.Toast;

final class Audio77284_TrackInfoFailure implements Runnable {
    final Audio77284 outer;
    Audio77284_TrackInfoFailure(Audio77284 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
