package cum.hipHopMusic;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes.
 */
final class ActivityTitles {
    /**
     * One title per entry of activity_000_classes, in the same order.
     */
    private static final int[] TITLES = {R.string.Audio77284_activity_title};

    private ActivityTitles() {
    }

    /**
     * The title of the activity at index; the app name for -1 or any index outside the list.
     */
    static String get(Context context, int index) {
        if (index < 0 || index >= TITLES.length) {
            return context.getString(R.string.app_name);
        }
        return context.getString(TITLES[index]);
    }
}
