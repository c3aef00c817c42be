package cum.hipHopMusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio77284$19 implements Runnable {
    final cum.hipHopMusic.Audio77284 outer;
    Audio77284$19(cum.hipHopMusic.Audio77284 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
