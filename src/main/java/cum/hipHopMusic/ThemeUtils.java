package cum.hipHopMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, such as a style for toolbar_theme; 0 when the
     * theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = a.getResourceId(0, 0);
        a.recycle();
        return resourceId;
    }

    /**
     * The context with the given theme (or theme overlay) applied on top of its own.
     */
    static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The color of controls in their normal state (colorControlNormal); a color state list gives
     * its default color.
     */
    static int getControlColor(Context context) {
        return getColor(context, R.attr.colorControlNormal);
    }

    /**
     * The dimmer text color of the theme (android:textColorTertiary), used for indicators that are
     * off; defaultColor when the theme has none.
     */
    static int getIndicatorColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorTertiary, defaultColor);
    }

    /**
     * The color the theme attribute resolves to, or 0 when the theme does not set it.
     */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
