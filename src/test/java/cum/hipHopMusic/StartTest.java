/*
 * Checks Audio77284 end to end on Robolectric. The tests cover the launch screen with its rows and
 * idle controls, the share intent sent from the options menu and from a row's context menu (before
 * and during playback), and how AspectRatioImageView sizes itself from its attributes. launch()
 * must run first in each screen test, because it sets the fields a and host that every helper
 * reads. The share helpers each consume one started intent, so they must be called once per share
 * action, in order.
 */
package cum.hipHopMusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Compared in the share text and also registered with ShadowMediaPlayer, so that playing row 2
     * finds a 5000 ms source.
     */
    private static final String REMOTE = "https://example.com/audio/track_3.mp3";
    private Audio77284 a;
    private Host host;

    /**
     * The 480x800 exact measure and layout gives the RecyclerView an area to bind rows into;
     * without it the list reports no children.
     */
    private RecyclerView launch() {
        host = new Host();
        a = Robolectric.buildActivity(Audio77284.class).setup().get();
        host.idle();
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE as an int, so callers compare against those
     * constants.
     */
    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTitleTracksAndIdleControls() {
        RecyclerView list = launch();
        assertEquals("Hip Hop Music", String.valueOf(a.getSupportActionBar().getTitle()));
        String[] titles = a.getResources().getStringArray(R.array.Audio77284_track_titles);
        String[] descs = a.getResources().getStringArray(R.array.Audio77284_track_descriptions);
        // All three tracks fit in the 800-pixel height, so each has an attached child at the same
        // index.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
            assertEquals(descs[i], text(list.getChildAt(i), R.id.row_description));
        }
        View root = a.getWindow().getDecorView();
        assertEquals("No track selected", text(root, R.id.track_title));
        // The two time views are joined with " / " here, so a failure message shows both values at
        // once.
        assertEquals("0:00 / 0:00", text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
        SeekBar seek = a.findViewById(R.id.seekbar);
        assertFalse(seek.isEnabled());
        assertEquals(0, seek.getProgress());
        for (int id : new int[] {R.id.prev, R.id.play, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, shown(id));
        }
        // While idle, play is visible and pause is gone; the loop above checks every other
        // control.
        assertEquals(View.GONE, shown(R.id.pause));
        // No ad network: no ads, and the content-ad area stays empty.
        assertFalse(a.shouldShowAds());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so a second share reads the next
        // intent instead of this one again.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String optionsShare() {
        // A bare MenuBuilder is filled by the activity's own onCreateOptionsMenu, so the share
        // item is looked up by id exactly as the action bar would see it.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.share)));
        return shared();
    }

    /** Long-presses the row and picks "share" (group 4) in the context menu the window shows. */
    private String rowShare(RecyclerView list, int row) {
        // The long press must be handled, and it opens the context menu as an AlertDialog list
        // whose entries are MenuItems. The share entry's item id equals the row position. Clicking
        // it at list position i sends the intent, and reaching the end of the list without a group
        // 4 entry fails the test.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getGroupId() == 4) {
                assertEquals(row, item.getItemId());
                items.performItemClick(null, i, i);
                return shared();
            }
        }
        throw new AssertionError("no share item");
    }

    @Test
    public void shareFromOptionsMenuAndRowMenu() {
        RecyclerView list = launch();
        // Nothing playing: the playlist's current item (the first track); an asset has no address.
        assertEquals("Listening to Low Tone", optionsShare());
        // Row menu: a remote item appends its uri.
        assertEquals("Listening to Remote Track " + REMOTE, rowShare(list, 2));
        assertEquals("Listening to Low Tone", rowShare(list, 0));
        // While the remote track plays: the service's now-playing text plus the uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Clicking row 2 starts playback of the remote item, and host.idle() lets that finish
        // before the service is asked whether it has a track.
        list.getChildAt(2).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).hasTrack());
        assertEquals("Listening to Remote Track " + REMOTE, optionsShare());
    }

    /**
     * Builds an AspectRatioImageView from the given flags and ratios, with relativeToId pointing
     * at the outer frame's id. Its drawable's intrinsic size is dw x dh and it has 10 pixels of
     * padding on each side, 20 per axis. The view is measured directly with the two specs, without
     * attaching it to a window, and the result is returned as "WxH".
     */
    private String measure(String flags, String wRatio, String hRatio, int dw, int dh, int wSpec, int hSpec) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.compareMode, flags)
                .addAttribute(R.attr.widthRatio, wRatio).addAttribute(R.attr.heightRatio, hRatio)
                .addAttribute(R.attr.relativeToId, "@id/recycler");
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        AspectRatioImageView v = new AspectRatioImageView(c, b.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(dw, dh);
        v.setImageDrawable(d);
        v.setPadding(10, 10, 10, 10);
        // The capping ancestor (fixed width 400, unmeasured height) sits two levels up.
        FrameLayout outer = new FrameLayout(c);
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout inner = new FrameLayout(c);
        outer.addView(inner);
        inner.addView(v);
        v.measure(wSpec, hSpec);
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresFromAttributes() {
        // The expected sizes work out as follows. 300x207: content 280x280 at 600:400 gives 280 by
        // 186.67, which rounds to 187, and padding makes 300x207. 220x120: exact width 220 leaves
        // 200, and 200*50/100 = 100, so 120 with padding. 420x220: exact height 220 leaves 200,
        // and 200*100/50 = 400, so 420.
        int most = View.MeasureSpec.AT_MOST, exact = View.MeasureSpec.EXACTLY;
        int m300 = View.MeasureSpec.makeMeasureSpec(300, most), m500 = View.MeasureSpec.makeMeasureSpec(500, most);
        int e220 = View.MeasureSpec.makeMeasureSpec(220, exact), m1000 = View.MeasureSpec.makeMeasureSpec(1000, most);
        // Both flags: fit 280x280 content keeping 600:400, rounded, plus padding.
        assertEquals("300x207", measure("width|height", "1.0", "1.0", 600, 400, m300, m300));
        // Width only: height from the width spec; height only: width from the height spec.
        assertEquals("220x120", measure("width", "1.0", "1.0", 100, 50, e220, m1000));
        assertEquals("420x220", measure("height", "1.0", "1.0", 100, 50, m1000, e220));
        // Ancestor cap: width 400 * 0.5 - padding = 180; its unmeasured height (0) caps nothing.
        // (heightRatio 2.0 there catches the two ratios read from swapped indexes.)
        assertEquals("200x380", measure("width|height", "0.5", "2.0", 200, 400, m500, m500));
        // Both ratios 1.0: the ancestor is ignored, so 480 wide content, not 380.
        assertEquals("500x340", measure("width|height", "1.0", "1.0", 600, 400, m500, m500));
    }
}
