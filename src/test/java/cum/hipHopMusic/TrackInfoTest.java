/*
 * Tests the row menu's "track info" action against a playlist of five items written to the app's
 * files before launch. Items 0 and 1 are live streams served by a local HttpServer, item 2 is an
 * asset, item 3 is a missing asset, and item 4 is a remote file. setUp starts the server, writes
 * the playlist and builds the activity. choose() picks the group 6 menu entry and returns the
 * progress dialog, and info() idles until that dialog is gone, then returns the info dialog's
 * view, or null when a toast was shown instead. Shared fields let each test change the server's
 * reply, hold it back with a latch, or count how many requests reached it.
 */
package cum.hipHopMusic;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Row menu "track info": progress dialog 3, then dialog 2 or the failure toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Read with the assertions in liveStreamShowsServerStatus, the fields give listeners 3, status
     * online, peak 7, maximum 100, unique 2 and bitrate 128. Everything after the sixth comma
     * stays one song title, so "Song, Title" keeps its comma.
     */
    private static final String STATUS = "<html><body>3,1,7,100,2,128,Song, Title</body></html>";
    /**
     * requests counts server hits, and asked opens on the first one. gate holds each reply until
     * it is counted down; its count of 0 means no wait by default. gate and reply are volatile
     * because the server thread reads them while tests replace them.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch asked = new CountDownLatch(1);
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private volatile String reply = STATUS;
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<Audio77284> controller;
    private Audio77284 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Both stream items (/a and /b) are expected to query /7.html at the server root,
            // whatever their own path is.
            assertEquals("/7.html", exchange.getRequestURI().getPath());
            requests.incrementAndGet();
            asked.countDown();
            try {
                // The 5-second timeout means a gate left closed still delays the reply by at most
                // 5 seconds.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        // trackIndex -1 with state Stopped means nothing is selected at launch. The items list
        // order fixes the adapter positions 0 to 4 that the tests pass to info().
        String json = "{version:1,timestamp:" + System.currentTimeMillis() + ",id:'Audio77284/playlist_0',audioFolder:'Audio77284/playlist_0',"
                + "updateMode:AUTOMATIC,repeatMode:OFF,shuffleMode:SEQUENTIAL,repeating:false,shuffled:false,trackIndex:-1,playerState:Stopped,shuffleOrder:[],items:["
                + String.join(",", item(base + "/a", "Station", "Live", "LIVE_STREAM"), item(base + "/b", "Other", "", "LIVE_STREAM"),
                item("track_1.wav", "One", "First", "ASSET"), item("gone.wav", "Gone", "Lost", "ASSET"), item(base + "/song.mp3", "Song", "Far", "REMOTE")) + "]}";
        // Mode 0 is Context.MODE_PRIVATE. The file is written before the activity is built, so its
        // rows come from these five items.
        try (OutputStream out = host.app.openFileOutput("Audio77284_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
        controller = Robolectric.buildActivity(Audio77284.class).setup();
        activity = controller.get();
        host.idle();
    }

    @After
    public void tearDown() {
        // Releasing the gate first frees any handler still waiting, so the server can stop at once
        // with delay 0.
        gate.countDown();
        server.stop(0);
    }

    private static String item(String uri, String title, String description, String type) {
        return "{uri:'" + uri + "',title:'" + title + "',description:'" + description + "',type:" + type + "}";
    }

    /** Chooses "track info" in the row's own context menu; returns progress dialog 3. */
    private Dialog choose(int position) {
        // A height of 4000 lays out all five rows; findViewHolderForAdapterPosition returns null
        // for rows that are not laid out. The row's own createContextMenu fills the menu, and only
        // the group 6 entry is passed to onContextItemSelected.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getGroupId() == 6) {
                assertTrue(activity.onContextItemSelected(menuItem));
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs the request to its end: dialog 3 is gone; returns the shown info dialog's view, or null. */
    private View info() {
        // Idling runs the request to its end. Dialog 3 must then be removed, and a latest dialog
        // that is not a showing AlertDialog means the failure toast appeared instead.
        host.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        // Robolectric's showDialog prepares a dialog only when creating it (Android does it on every
        // show), so dialog 2 is forgotten for the next request to fill it again.
        dialog.dismiss();
        activity.removeDialog(2);
        return dialog.findViewById(R.id.scrollview);
    }

    private View info(int position) {
        choose(position);
        return info();
    }

    /**
     * Returns null for a view that is not visible, so assertNull means the dialog hides that
     * field.
     */
    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsServerStatus() {
        View view = info(0);
        // The item title and the stream's song title are joined by a blank line.
        assertEquals("Station\n\nSong, Title", text(view, R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(view, R.id.shoutcast_text));
        assertEquals("Live", text(view, R.id.description_text));
        assertNull(text(view, R.id.artist_text));
        // A single request shows that one live stream costs one status query.
        assertEquals(1, requests.get());
    }

    @Test
    public void failedStatusToastsThenShowsBasicInfoWithoutRequest() {
        // A reply that is not a status (-3), then the same stream again: no second request.
        reply = "<html><body>not,a,status</body></html>";
        assertNull(info(0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The second look at the same stream shows only its title; the request count stays at 1,
        // so the failed status is not fetched again.
        View view = info(0);
        assertEquals("Station", text(view, R.id.title_text));
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals(1, requests.get());
        // No server at all (-1): the toast, then basic info at once with no second toast.
        server.stop(0);
        // The stopped server gives a second toast for item 1. The next info(1) shows the item
        // title with the toast count unchanged, so each stream is toasted only once.
        assertNull(info(1));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Other", text(info(1), R.id.title_text));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void assetTagsAndMissingAssetFallback() {
        // Every file descriptor maps to the key "asset", so the asset opened by descriptor matches
        // the tags registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        View view = info(2);
        assertEquals("Tagged", text(view, R.id.title_text));
        assertEquals("Singer", text(view, R.id.artist_text));
        assertEquals("Album", text(view, R.id.album_text));
        assertEquals("1999", text(view, R.id.year_text));
        assertEquals("First", text(view, R.id.description_text));
        // An asset that cannot be opened: its own title and description, no tags, no toast.
        view = info(3);
        assertEquals("Gone", text(view, R.id.title_text));
        assertEquals("Lost", text(view, R.id.description_text));
        assertNull(text(view, R.id.artist_text));
        assertNull(text(view, R.id.album_text));
        assertNull(text(view, R.id.year_text));
        assertEquals(0, ShadowToast.shownToastCount());
        // Turned while the progress shows: the new screen asks again before its playlist has loaded.
        // Robolectric's dialogs are not restored, so dialog 3 is prepared here as the platform would.
        choose(2);
        // choose(2) leaves the progress dialog showing; recreating then asks again from a new
        // activity before its playlist has loaded, and the expected "Tagged" shows the request
        // still resolves item 2.
        activity = controller.recreate().get();
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        assertEquals("Tagged", text(info(), R.id.title_text));
    }

    @Test
    public void remoteFileTagsKeepItemTitleWhenTagTitleEmpty() {
        // The remote item is read by its full URI. Its empty tag title falls back to the item
        // title "Song", and no status request is made for a file.
        DataSource remote = DataSource.toDataSource(base + "/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Band");
        View view = info(4);
        assertEquals("Song", text(view, R.id.title_text));
        assertEquals("Band", text(view, R.id.artist_text));
        assertNull(text(view, R.id.album_text));
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals(0, requests.get());
    }

    @Test
    public void cancellingProgressStopsRequestAndNoInfoFollows() throws Exception {
        // The gate holds the server's reply, and asked confirms the request arrived, so the cancel
        // lands while the request is in flight. Only after the main looper has handled the cancel
        // is the reply released, and info() then finds no dialog and no toast.
        gate = new CountDownLatch(1);
        Dialog progress = choose(0);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        assertNull(info());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
