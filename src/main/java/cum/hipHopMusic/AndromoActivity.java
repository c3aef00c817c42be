package cum.hipHopMusic;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout, applies the colors and loads ads when allowed.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value computed once and then reused; initialized tells whether value is already set.
     */
    static class CachedFlag {
        boolean initialized;
        boolean value;
    }

    /**
     * The layout is set before anything else, so a subclass's onCreate can look its views up right
     * after calling super. Colors of -1 mean "take them from the theme".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout();
        applyColors(-1, -1);
        if (shouldShowAds()) {
            loadAds();
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setMainLayout();

    /**
     * Colors the screen's own views; -1 for either color means the theme's value.
     */
    protected abstract void applyColors(int primaryColor, int accentColor);

    protected abstract boolean shouldShowAds();

    /**
     * Without an ad network there is nothing to load here; subclasses add their own ad areas.
     */
    public void loadAds() {
    }

    protected abstract String getTitleText();

    /**
     * Prefix of the analytics event names of this screen.
     */
    protected abstract String getEventPrefix();

    /**
     * Activity class names relative to the package, in the order of activity_000_classes.
     */
    public abstract String[] getActivityClassNames();

    /**
     * Finishes a subclass's onCreateOptionsMenu after it has inflated its own items.
     */
    protected boolean createBaseOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
