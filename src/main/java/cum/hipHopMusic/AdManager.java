package cum.hipHopMusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in: places ads on screens; there is no ad network in this app, so it places none.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Leaves the content ad area empty: no view is added to it.
     */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Called when a screen comes back to the front; there is no ad state to refresh.
     */
    static void onRestart() {
    }
}
