package cum.hipHopMusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

/** Row-menu groups 1, 2, 3 (ringtone, notification, alarm) and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String S = "cum.hipHopMusic.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ContentValues> rows = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private Audio77284 activity;

    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "audio/x-wav"; }
            public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ShadowEnvironment.setExternalStorageState("mounted");
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        canWrite(false);
        shadowOf(app).denyPermissions(STORAGE);
        launch(null);
        // Ringtone: write-settings screen for result 50, then the storage request, then the service.
        choose(0, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:cum.hipHopMusic", settings.intent.getDataString());
        canWrite(true);
        shadowOf(activity).receiveResult(settings.intent, -1, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0});
        host.idle();
        assertSet(1, Environment.DIRECTORY_RINGTONES, "track_1.wav", MediaStore.Audio.Media.IS_RINGTONE);
        // Notification and alarm, with both permissions already held.
        choose(1, 2);
        host.idle();
        assertSet(2, Environment.DIRECTORY_NOTIFICATIONS, "track_2.wav", MediaStore.Audio.Media.IS_NOTIFICATION);
        choose(0, 3);
        host.idle();
        assertSet(4, Environment.DIRECTORY_ALARMS, "track_1.wav", MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        canWrite(false);
        launch(null);
        // Cancel in the app's own dialog: the settings screen is not opened.
        choose(0, 2);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Refused in the settings screen: the request is dropped, so a later grant sets nothing.
        choose(0, 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, 0, null);
        canWrite(true);
        shadowOf(activity).receiveResult(settings, -1, null);
        host.idle();
        // Storage refused after the rationale dialog: the request keeps its code (3) and sets nothing.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 3);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{-1});
        host.idle();
        assertFalse(host.services.containsKey(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 2));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 4));
        assertTrue(rows.isEmpty());
    }

    @Test
    public void refusesWithToasts() throws Exception {
        launch(playlist());
        ShadowEnvironment.setExternalStorageState("removed");
        choose(0, 2);
        assertToast(R.string.unable_to_set_no_external_storage, R.string.notification_sound);
        ShadowEnvironment.setExternalStorageState("mounted");
        choose(1, 3);
        assertToast(R.string.unable_to_set_live_stream, R.string.alarm_sound);
        // A menu built while the phone had a radio; without one the ringtone entry is not offered.
        MenuItem ringtone = item(0, 1);
        radio(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        host.idle();
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }

    @Test
    public void missingAudioBroadcastsError() throws Exception {
        launch(playlist());
        choose(2, 2);
        host.idle();
        assertEquals(1, broadcasts.size());
        assertEquals(S + "ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(S + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 2));
        assertTrue(rows.isEmpty());
    }

    private void launch(String playlist) throws Exception {
        if (playlist != null) {
            try (FileOutputStream out = app.openFileOutput("Audio77284_playlist.json", 0)) {
                out.write(playlist.getBytes("UTF-8"));
            }
        }
        host = new Host();
        activity = Robolectric.buildActivity(Audio77284.class).setup().get();
        host.idle();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { broadcasts.add(i); }
        }, filter);
    }

    private void choose(int position, int group) {
        activity.onContextItemSelected(item(position, group));
    }

    /** Builds the row's own context menu and finds the entry of the group; null when not offered. */
    private MenuItem item(int position, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void assertSet(int type, String folder, String name, String kind) throws Exception {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(S + "RINGTONE_SET", last.getAction());
        assertEquals(uri.toString(), last.getStringExtra(S + "URI"));
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(app.getAssets().openFd("Audio77284/playlist_0/" + name).getLength(), file.length());
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.Audio.Media.DATA));
        assertTrue(row.getAsBoolean(kind));
    }

    private void assertToast(int message, int kind) {
        assertEquals(activity.getString(message, activity.getString(kind)), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks a button of the confirm dialog the app shows. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.idle();
    }

    private void radio(int type) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A saved playlist: a bundled track, a live stream (never opened) and an asset that is not there. */
    private static String playlist() {
        String item = "{\"uri\":\"%s\",\"title\":\"%s\",\"type\":\"%s\"}";
        return "{\"version\":1,\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio77284/playlist_0\","
                + "\"audioFolder\":\"Audio77284/playlist_0\",\"updateMode\":\"AUTOMATIC\",\"repeatMode\":\"OFF\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeating\":false,\"shuffled\":false,\"trackIndex\":-1,"
                + "\"playerState\":\"Stopped\",\"shuffleOrder\":[],\"items\":["
                + String.format(item, "track_1.wav", "Low Tone", "ASSET") + ","
                + String.format(item, "http://127.0.0.1:9/live", "Live", "LIVE_STREAM") + ","
                + String.format(item, "missing.wav", "Missing", "ASSET") + "]}";
    }
}
