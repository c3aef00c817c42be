/*
 * Launches Audio77284 through Robolectric's activity controller and prints what its screen shows:
 * the action bar title, each bound row of the list, the now-playing title, the current and total
 * time, the seek bar state and the labels of the visible buttons. A Host is created before the
 * activity is built, and its idle() runs before any view is read. The list is measured and laid
 * out at a fixed size before its rows are read, because rows are taken from the list's laid-out
 * children.
 */
package cum.hipHopMusic;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio77284 as the launcher does, on Robolectric as the phone, and prints
 * what the screen shows. Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        Audio77284 activity = Robolectric.buildActivity(Audio77284.class).setup().get();
        host.idle();
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact specs force 480x800 whatever the window size is, so getChildCount below counts
        // only the rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ":  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("Now:    " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time:   " + text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Seek:   " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at " + seekBar.getProgress());
        int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder shown = new StringBuilder();
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // Hidden buttons are skipped. Each label gets two trailing spaces, and trim() drops
            // the last pair.
            if (button.getVisibility() == View.VISIBLE) {
                shown.append(button.getContentDescription()).append("  ");
            }
        }
        System.out.println("Buttons: " + shown.toString().trim());
    }

    /**
     * Casts the found view to TextView, so an id missing from root, or one that is not a TextView,
     * throws instead of printing. String.valueOf turns a null text into "null".
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
