/*
 * Drives the audio cache end to end through the real activity and services under Robolectric. A
 * local HTTP server serves a fixed random 200000-byte body, or a small HTML page once the type is
 * switched, and can hold everything after the first 70000 bytes until a latch opens. setUp writes
 * the playlist file whose second row is the server's track_3.mp3. launch builds a fresh Host and
 * activity and listens for the cache's local broadcasts, choose long-presses a row and picks a
 * context menu entry, and await polls while handing started intents to the services. Each test
 * then checks item status, files on disk, the download notification and the broadcasts heard.
 */
package cum.hipHopMusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache as the row menu drives it, against a server on 127.0.0.1: download with progress,
 * cancel, delete, download and play, refused replies, the cache files and CacheSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in setUp from a generator seeded with 7, so every run serves the same bytes and the
     * downloaded file can be compared byte for byte.
     */
    private final byte[] audio = new byte[200000];
    /**
     * Holds the last dot-separated part of each action heard, so the broadcast ending in .DELETED
     * is stored as DELETED and tests compare against short lists.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Volatile because the server's handler threads read it while a test switches it; text/html
     * makes the handler send the small page instead of the audio.
     */
    private volatile String type = "audio/mpeg";
    /** The server sends the first 70000 bytes, then waits for this gate before the rest. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Bound to port 0 so the system picks a free port; that port then goes into uri and into the
     * playlist JSON.
     */
    private HttpServer server;
    private String uri;
    private Host host;
    private ActivityController<Audio77284> controller;
    /**
     * The AudioCacheService instance Host created; tests call it directly to read item status and
     * file paths.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Set before any service is created, so the services started at launch see external
        // storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(7).nextBytes(this.audio);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single dispatch thread, so a response parked on the gate
        // does not stop the server from taking another request.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", exchange -> {
            byte[] body = "text/html".equals(this.type) ? "<html></html>".getBytes("UTF-8") : this.audio;
            // The 13-byte HTML page fits entirely in the first write, and the second write then
            // sends zero bytes.
            int first = Math.min(70000, body.length);
            exchange.getResponseHeaders().set("Content-Type", this.type);
            // The full length is declared up front, so the client knows the size before the body
            // arrives, e.g. 200000 for the audio, which the notification later shows as its
            // progress maximum.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, first);
                // The flush pushes the first part to the client before the wait, so the download
                // can report progress while the rest is held back.
                out.flush();
                // The default zero-count latch returns at once; a one-count latch holds the rest
                // until the test counts it down or 10 s pass, after which the rest is sent anyway.
                this.gate.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so an interrupt during the wait
                // fails the exchange as an I/O error.
                throw new IOException(e);
            }
        });
        this.server.start();
        String base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/audio/";
        this.uri = base + "track_3.mp3";
        // Single quotes keep the literal readable and become double quotes before writing. Row 0
        // is an asset, row 1 is the gated track_3.mp3, and row 2 is another remote file on the
        // same server.
        String json = "{'version':1,'timestamp':" + System.currentTimeMillis() + ",'id':'Audio77284/playlist_0',"
                + "'name':'Audio77284/playlist_0','audioFolder':'Audio77284/playlist_0','updateMode':'AUTOMATIC',"
                + "'repeatMode':'OFF','shuffleMode':'SEQUENTIAL','repeating':false,'shuffled':false,'trackIndex':-1,"
                + "'playerState':'Stopped','shuffleOrder':[],'items':[{'uri':'track_1.wav','title':'Low Tone','type':'ASSET'},"
                + "{'uri':'" + this.uri + "','title':'Remote','type':'REMOTE'},{'uri':'" + base + "b.mp3','title':'B','type':'REMOTE'}]}";
        // Mode 0 is Context.MODE_PRIVATE; the file is written into the app's files before the
        // activity is built, so the activity finds it at launch.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio77284_playlist.json", 0)) {
            out.write(json.replace('\'', '"').getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        // Opens the gate first, so a handler thread still waiting can finish before the server
        // stops.
        this.gate.countDown();
        this.server.stop(0);
        // A test that never launched has no host, receiver or activity to end.
        if (this.controller == null) {
            return;
        }
        // Services and receivers live in static registries beyond this test, so they are ended.
        LocalBroadcastManager.getInstance(this.host.app).unregisterReceiver(this.receiver);
        this.controller.pause().stop().destroy();
        // Host keeps every service it created; onDestroy is called on each so it can release what
        // it holds.
        for (Service service : this.host.services.values()) {
            service.onDestroy();
        }
    }

    private void launch() {
        // A new Host resets the static state and creates new services, so a second launch within
        // one test acts like a new process.
        this.host = new Host();
        this.controller = Robolectric.buildActivity(Audio77284.class).setup();
        // Runs the intents and binds the activity issued during setup until every looper and task
        // is quiet, so startup work is finished before the test looks at the cache.
        this.host.idle();
        // Host created this service when it registered the binders, so this is the same instance
        // the activity is bound to.
        this.cache = this.host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("cum.hipHopMusic.AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter lists every category it carries, so adding DEFAULT
        // accepts broadcasts sent with that category as well as those sent without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the LocalBroadcastManager that Host has just reset, so only this launch's
        // receiver hears the broadcasts.
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(this.receiver, filter);
    }

    /** Long-presses the row and picks the entry with this title in the context menu dialog. */
    private void choose(int position, int title) {
        Audio77284 activity = this.controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView has no row children until it is measured and laid out; the fixed 480 by
        // 800 area lets getChildAt find a row by its position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Asserts that the long press was handled; the menu it opens is then read as the latest
        // AlertDialog.
        assertTrue(list.getChildAt(position).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their shown text rather than their index, and i is passed as
            // both position and id.
            if (activity.getString(title).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu entry " + activity.getString(title));
    }

    /**
     * Polls for up to 10 s of wall time, handing on started intents between checks without waiting
     * for the workers, so a test can look at a download that is still held at the gate.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            this.host.handOn();
            Host.sleep(5);
        }
    }

    @Test
    public void rowMenuDownloadShowsProgressCancelsDownloadsAgainAndDeletes() throws IOException {
        launch();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A one-count gate holds the download after 70000 bytes, so it stays in progress until the
        // test opens the gate.
        this.gate = new CountDownLatch(1);
        choose(1, R.string.audio_context_menu_download);
        // Waits for the first notification with positive progress instead of idling, which would
        // wait on the blocked worker.
        await(() -> {
            Notification n = notifications.getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Bundle extras = notifications.getNotification(R.id.audio_download_notification).extras;
        int progress = extras.getInt(Notification.EXTRA_PROGRESS);
        // Progress counts bytes, not percent: the held download stands somewhere between 65536 and
        // the 70000 bytes sent before the gate.
        assertTrue("progress " + progress, progress >= 65536 && progress <= 70000);
        assertEquals(this.audio.length, extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification text is the last path segment of the track's URL.
        assertEquals("track_3.mp3", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(CacheItem.Status.DOWNLOADING, this.cache.getItem(this.uri).status);
        File file = new File(this.cache.getItemPath(this.uri));
        // The cache file sits directly in the cache directory, not in a subfolder.
        assertEquals(this.cache.getCacheDirectory(), file.getParent());

        // The worker is blocked in the download: the cancel is handed on without waiting for it.
        choose(1, R.string.audio_context_menu_cancel_download);
        this.host.handOn();
        // The worker can act on the cancel only once the rest of the body arrives, so the idle
        // comes after the gate opens.
        this.gate.countDown();
        this.host.idle();
        assertEquals(CacheItem.Status.CANCELLED, this.cache.getItem(this.uri).status);
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(this.uri));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        // A cancelled download sends none of the three broadcasts.
        assertTrue(this.heard.isEmpty());

        // The same menu entry starts a new download, this time with the gate already open, so it
        // runs to the end.
        choose(1, R.string.audio_context_menu_download);
        this.host.idle();
        assertArrayEquals(this.audio, Files.readAllBytes(file.toPath()));
        assertTrue(this.cache.isCached(this.uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getItem(this.uri).status);
        assertEquals(Arrays.asList("DOWNLOADED"), this.heard);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        // The map is also saved to audio_cache.dat in the app's files, and is read back here
        // without going through the service.
        assertTrue(AudioCacheMap.readFrom(this.host.app.getFileStreamPath("audio_cache.dat")).isCached(this.uri));

        // Downloading the cached track again starts no download and leaves no notification up.
        choose(1, R.string.audio_context_menu_download);
        this.host.idle();
        // A download request for a cached track leaves the status READY instead of DOWNLOADED and
        // takes the service out of the foreground.
        assertEquals(CacheItem.Status.READY, this.cache.getItem(this.uri).status);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(this.cache).isForegroundStopped());

        choose(1, R.string.audio_context_menu_delete);
        this.host.idle();
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(this.uri));
        // The heard list grows in order: DOWNLOADED from the finished download, then DELETED; the
        // repeated download request added nothing.
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), this.heard);
    }

    @Test
    public void downloadAndPlayRefusesHtmlThenPlaysTheCachedFile() {
        // Every source the player opens reports a length of 60 s and no prepare delay, so playback
        // starts within the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch();
        AudioService player = this.host.service(AudioService.class);
        // The server now answers with an HTML page; the cache marks the item ERROR and keeps no
        // file.
        this.type = "text/html";
        choose(1, R.string.audio_context_menu_download_and_play);
        this.host.idle();
        assertEquals(CacheItem.Status.ERROR, this.cache.getItem(this.uri).status);
        assertFalse(new File(this.cache.getItemPath(this.uri)).exists());
        assertEquals(Arrays.asList("ERROR"), this.heard);
        // After a failed download, download-and-play does not start the player.
        assertEquals(AudioService.State.Stopped, player.getState());

        this.type = "audio/mpeg";
        choose(1, R.string.audio_context_menu_download_and_play);
        this.host.idle();
        assertTrue(this.cache.isCached(this.uri));
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(this.uri, player.getCurrentItem().uri);
        // Played from the cache file, not streamed from the server.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cacheSurvivesRestartMergesTheOldFileAndSyncDropsMissingFiles() throws IOException {
        // The URL of b.mp3, which is row 2 of the playlist.
        String other = this.uri.replace("track_3", "b");
        // A cache map saved under a second file name: track_3 is cached as a.mp3, while b.mp3 has
        // status DOWNLOADED but is not marked cached.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFileName(this.uri, "a.mp3");
        old.setCached(this.uri, true);
        old.setStatus(this.uri, CacheItem.Status.DOWNLOADED);
        old.setFileName(other, "b.mp3");
        old.setStatus(other, CacheItem.Status.DOWNLOADED);
        File legacy = RuntimeEnvironment.getApplication().getFileStreamPath("Audio77284_cache.dat");
        old.writeTo(legacy);
        File a = new File(old.getDirectory(), "a.mp3");
        // Both files must exist on disk for the later sync to keep them, and mkdirs returns false
        // if the directory already exists, so this also checks that it is new.
        assertTrue(a.getParentFile().mkdirs() && a.createNewFile() && new File(old.getDirectory(), "b.mp3").createNewFile());

        launch();
        // Launch merged the second file into the service's cache and deleted it; b.mp3 is tracked,
        // but only track_3 is checked as cached.
        assertFalse(legacy.exists());
        assertTrue(this.cache.isCached(this.uri));
        assertTrue(this.cache.isTracked(other));

        // The activity and the service end (saving the cache), then the process is gone.
        this.controller.pause().stop().destroy();
        this.cache.onDestroy();
        this.host.idle();
        // Clears the static map for audio_cache.dat, so the next launch has to read it from disk
        // as a new process would.
        AudioCacheService.putCache("audio_cache.dat", null);
        launch();
        assertTrue(this.cache.isCached(this.uri));
        assertTrue(this.cache.isTracked(other));

        // A file removed behind the app's back: the sync on the next bind drops its persistence.
        assertTrue(a.delete());
        // Stopping and starting the activity without destroying it makes it unbind and bind again.
        this.controller.pause().stop().start().resume();
        this.host.idle();
        assertFalse(this.cache.isCached(this.uri));
        // b.mp3, whose file still exists, now counts as cached, while track_3, whose file was
        // removed, does not.
        assertTrue(this.cache.isCached(other));

        // Another cache file is loaded on request, and loaded again once it has changed on disk.
        File extra = this.host.app.getFileStreamPath("extra.dat");
        old.writeTo(extra);
        // LOAD_CACHE names the file through the FILENAME extra, and the loaded map is kept under
        // that name in the service's static maps.
        Intent load = new Intent("cum.hipHopMusic.AudioCache.action.LOAD_CACHE", null, this.host.app, AudioCacheService.class)
                .putExtra("cum.hipHopMusic.extra.FILENAME", "extra.dat");
        this.host.app.startService(load);
        this.host.idle();
        assertTrue(AudioCacheService.getCache("extra.dat").contains(other));
        // An empty map written over the same file; the second request reloads it, so b.mp3 is
        // gone.
        new AudioCacheMap(8, null).writeTo(extra);
        this.host.app.startService(load);
        this.host.idle();
        assertFalse(AudioCacheService.getCache("extra.dat").contains(other));
        // Loading another file leaves the service's current file as it was.
        assertEquals("audio_cache.dat", this.cache.currentFile);
    }
}
