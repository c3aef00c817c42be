package cum.hipHopMusic;

import android.app.Activity;

/**
 * Stand-in: looks up the ad provider of an activity; there is no ad network in this app.
 */
final class AdProviders {

    private AdProviders() {
    }

    /**
     * Always null: no provider is configured, so screens show no ads.
     */
    static InterstitialHelperBase find(Activity activity) {
        return null;
    }
}
