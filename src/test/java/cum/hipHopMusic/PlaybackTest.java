/*
 * Plays the activity's playlist through the real AudioService under Robolectric, with every source
 * reporting 10 s and a 100 ms prepare. Host.advance moves the main looper's clock, so timers,
 * track ends and blinking all run. Helpers lay out the RecyclerView to reach rows, tap them, click
 * views and pick option or row menu entries, and each one ends by idling Host so the service's
 * answers reach the views before the assertions. The tests cover play, pause, seek and stop,
 * streaming and errors, previous and next, repeat and shuffle at a track's end, modes kept across
 * a restart, and the row menu.
 */
package cum.hipHopMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Playing tracks through AudioService and Robolectric's MediaPlayer: every track lasts 10 s and
 * is prepared 100 ms after it is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Must equal the remote row's URL, so that the exception registered for it fires when that row
     * is opened.
     */
    private static final String REMOTE = "https://example.com/audio/track_3.mp3";
    private Host host;
    private ActivityController<Audio77284> controller;
    private Audio77284 activity;

    @Before
    public void launch() {
        // Set before Host and the activity exist, so every player opened, including during setup,
        // gets these values.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        this.host = new Host();
        this.controller = Robolectric.buildActivity(Audio77284.class).setup();
        this.activity = this.controller.get();
        // Lets the intents and binds from the activity's setup reach the services before any test
        // step runs.
        this.host.idle();
    }

    private AudioService service() {
        return this.host.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView list = this.activity.findViewById(R.id.recycler);
        // Measured and laid out afresh on every call, so the rows reflect the latest bind, e.g.
        // after the bold current row moves.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private boolean bold(int position) {
        Typeface face = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private void tap(int position) {
        row(position).performClick();
        this.host.idle();
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.host.idle();
    }

    private void menu(int id) {
        Menu menu = shadowOf(this.activity).getOptionsMenu();
        // Calls the activity's handler directly with the item from the options menu Robolectric
        // built, without opening the menu.
        this.activity.onOptionsItemSelected(menu.findItem(id));
        this.host.idle();
    }

    /** Long-presses the row and picks the entry with this title from the context menu it shows. */
    private void rowMenu(int position, String title) {
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                // clickOnItem goes through the dialog's item listener, the same path a user's tap
                // takes.
                shadowOf(dialog).clickOnItem(i);
                this.host.idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private String text(int id) {
        return String.valueOf(((TextView) this.activity.findViewById(id)).getText());
    }

    private boolean shown(int id) {
        return this.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the service's current item, which can differ from the title on screen: after a stop
     * the title is blank while the item stays.
     */
    private String nowPlaying() {
        return service().getCurrentItem().title;
    }

    private String pref(String key) {
        // The activity saves the repeat and shuffle modes in this preference file under
        // REPEAT_MODE and PLAYLIST_MODE.
        return this.activity.getSharedPreferences("cum.hipHopMusic.AudioActivity", 0).getString(key, null);
    }

    /** Job 2: a tap plays the row; the broadcasts drive title, times, seek bar and buttons. */
    @Test
    public void tapPlaysRowAndControlsFollowPauseSeekStop() {
        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        assertEquals("No track selected", text(R.id.track_title));
        assertFalse(seekBar.isEnabled());
        tap(0);
        this.host.advance(3000);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Low Tone", text(R.id.track_title));
        // Times show whole seconds rounded down: 3000 ms on the clock minus the 100 ms prepare
        // leaves about 2900 ms, shown as 0:02.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(seekBar.isEnabled());
        // The bar's maximum is the track length in ms, so its progress equals the position.
        assertEquals(10000, seekBar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(bold(0) && !bold(1));

        // Pause: the position holds and the current time blinks every 500 ms.
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int position = service().getCurrentPosition();
        // Two half-second steps: the first hides the current time and the second shows it again,
        // while the position does not move.
        this.host.advance(500);
        assertFalse(shown(R.id.time_current));
        this.host.advance(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, service().getCurrentPosition());

        // Play resumes the same track where it was, and the blinking ends.
        this.host.advance(500);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getCurrentPosition() >= position);
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));

        // A drag of the seek bar seeks; a programmatic change does not.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        this.host.idle();
        assertEquals(7000, service().getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
        // setProgress reports fromUser false, so the player stays at 7000.
        seekBar.setProgress(1000);
        assertEquals(7000, service().getCurrentPosition());

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        // After a stop the title is empty, not the No track selected text shown before anything
        // played.
        assertEquals("", text(R.id.track_title));
    }

    /** Job 2: a remote file streams from its URL; one the player cannot open sends ERROR. */
    @Test
    public void remoteTrackStreamsAndUnplayableOneShowsError() {
        // Row 2 is the remote track; with no cache file it streams from its URL.
        tap(2);
        this.host.advance(1000);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().isStreaming());
        assertEquals("Remote Track", text(R.id.track_title));

        // Registers a failure for that source, so the next open of the row fails; the stop first
        // ends the stream that is playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        menu(R.id.stop);
        tap(2);
        this.host.advance(1000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // One failed open counts as exactly one error.
        assertEquals(1, service().errorCount);
    }

    /** Job 3: previous / next go to the service while it plays this list, else move the list's cursor. */
    @Test
    public void previousNextOnServicePlaylistAndLocalCursor() {
        tap(0);
        this.host.advance(1000);
        click(R.id.next);
        this.host.advance(1000);
        assertEquals("High Tone", nowPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertTrue(service().isPlaying() && bold(1));
        click(R.id.prev);
        this.host.advance(1000);
        assertEquals("Low Tone", nowPlaying());
        // Before the first track, with repeat off, previous keeps playing the first.
        click(R.id.prev);
        this.host.advance(1000);
        assertEquals("Low Tone", nowPlaying());
        // A position of at least 1900 ms shows the track went on from about 900 ms instead of
        // starting over at 0.
        assertTrue(service().getCurrentPosition() >= 1900);

        // The service now plays another list: the buttons only move this list's cursor.
        menu(R.id.stop);
        // A separate playlist handed to the service, so the activity's list is no longer the one
        // being played.
        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other").build();
        service().setPlaylist(other);
        click(R.id.next);
        assertTrue(bold(1) && !bold(0));
        // With repeat off, the third next stays on the last row 2 instead of wrapping around to
        // row 0.
        click(R.id.next);
        click(R.id.next);
        assertTrue(bold(2));
        click(R.id.prev);
        assertTrue(bold(1));
        assertEquals(AudioService.State.Stopped, service().getState());
        // The other list's cursor stays at -1 and the service keeps its item, so the buttons
        // touched neither.
        assertEquals(-1, other.getCurrentIndex());
        assertEquals("Low Tone", nowPlaying());
    }

    /** Job 4: repeat one / all / off and shuffle decide what plays when a track ends. */
    @Test
    public void repeatAndShuffleAtEndOfTrack() {
        // Each click steps the repeat mode, as the toast shows: one track, then all tracks, then
        // off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(0);
        // 10500 ms covers the 10 s track plus its prepare, so the track has ended; with repeat one
        // the same track starts over near 0.
        this.host.advance(10500);
        assertEquals("Low Tone", nowPlaying());
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 1000);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // Row 2 is the last row; with repeat all, its end wraps around to row 0.
        tap(2);
        this.host.advance(10500);
        assertEquals("Low Tone", nowPlaying());
        assertTrue(service().isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(2);
        this.host.advance(10500);
        // With repeat off, the end of the last row stops the player.
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        Playlist playlist = service().getPlaylist();
        // The order is read from the service's playlist and holds one index per row, three in all.
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(3, order.size());
        // Taps the first row in shuffle order; its end plays the second in that order, and next
        // plays the third.
        tap(order.get(0));
        this.host.advance(10500);
        assertEquals(playlist.getItem(order.get(1)).title, nowPlaying());
        click(R.id.next);
        this.host.advance(500);
        assertEquals(playlist.getItem(order.get(2)).title, nowPlaying());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    /** Job 4: the menu's sub-items set the modes; the saved modes come back after a restart. */
    @Test
    public void menuModesKeptAfterRestart() {
        // The sub-items set each mode directly, and each choice is saved to the preferences and
        // applied to the service.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        ImageView repeat = this.activity.findViewById(R.id.indicator_repeat);
        // The indicator's drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Only the activity is rebuilt; Host and its services stay, so the restored activity must
        // show the modes saved earlier.
        this.controller.pause().stop().destroy();
        this.host.idle();
        this.controller = Robolectric.buildActivity(Audio77284.class).setup();
        this.activity = this.controller.get();
        this.host.idle();
        Menu menu = shadowOf(this.activity).getOptionsMenu();
        // Called by hand so the check states are set from the restored modes before they are read.
        this.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        repeat = this.activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    /** Job 10: the row menu plays any row; pause, stop and rewind act only on the playing row. */
    @Test
    public void rowMenuPlayPauseStopRewind() {
        // Entries are matched by their shown titles, and picking one idles Host.
        rowMenu(1, "Play");
        this.host.advance(3000);
        assertEquals("High Tone", nowPlaying());
        assertTrue(service().isPlaying());

        // Pause on a row that is not playing leaves the player playing.
        rowMenu(0, "Pause");
        assertTrue(service().isPlaying());
        rowMenu(1, "Pause");
        assertTrue(service().isPaused());

        // After 3000 ms of playing the position is past 2000 ms, so the rewind to 0 can be seen.
        assertTrue(service().getCurrentPosition() > 2000);
        rowMenu(1, "Rewind");
        assertEquals(0, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Stop on a row that is not the current one leaves the paused track paused.
        rowMenu(0, "Stop");
        assertTrue(service().isPaused());
        rowMenu(1, "Stop");
        assertTrue(service().isStopped());
    }
}
