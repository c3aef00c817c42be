package cum.hipHopMusic;

import android.content.Context;

/**
 * Reads the user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The saved mode under "PLAYBACK_MODE" in "cum.hipHopMusic.PodcastPreferences"; STREAM when
     * nothing is saved. The value must be a PlaybackMode name.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("cum.hipHopMusic.PodcastPreferences", Context.MODE_PRIVATE).getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
