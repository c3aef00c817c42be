package cum.hipHopMusic;

import android.app.Activity;

/**
 * Stand-in (no ad network in this app): base of the interstitial ad helpers, which show nothing.
 */
public abstract class InterstitialHelperBase {

    /**
     * Name of the ad network; subclasses for a named network override it.
     */
    public String getAdName() {
        return "fallback";
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isReady();

    /**
     * True when the interstitial was shown.
     */
    protected abstract boolean tryShow(Activity activity);

    /**
     * One of the AdType constants.
     */
    protected abstract int getRequestType();

    protected abstract boolean isEnabled();

    /**
     * Forgets any loaded or shown state.
     */
    protected abstract void reset();
}
