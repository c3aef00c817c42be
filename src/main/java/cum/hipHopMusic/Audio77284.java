/*
 * Drives one audio player screen: it shows a playlist in a RecyclerView with a transport bar, and
 * passes user actions to a bound AudioService, mostly as started-service intents that carry a
 * track index. onStart binds the playback and cache services and registers local receivers for
 * playback, ringtone and playlist-manager broadcasts, and onStop releases them again. The playlist
 * is built straight from resource arrays, or, when it is expandable, it comes from
 * Audio77284_PlaylistManager, whose loaded and expanded broadcasts replace this.playlist and pass
 * it to the service through syncServicePlaylist. Once the cache service connects, CacheSyncTask
 * checks each track's cache entry against the files on storage and against the item being played.
 * Track info, ringtone setting, downloads and sharing come from a per-track context menu, and the
 * permission steps pass the pending request along in pendingRequestCode and
 * pendingPermissionIndex.
 */
package cum.hipHopMusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * track-selection and context-menu callback, which is why refreshTrackList builds TrackListAdapter
 * with this three times.
 */
public class Audio77284 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuBuilder {
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;
    private AudioService audioService;
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array, and stays -1 if
     * no entry matches; the share fallbacks pass it to ActivityTitles.get.
     */
    int activityIndex = -1;
    /**
     * Colour for the transport icons, title and time labels. applyThemeColors replaces it with its
     * argument, or, when the argument is -1 and a toolbar theme exists, with that theme's control
     * colour.
     */
    private int accentColor = -536870913;
    private boolean alarmMenuEnabled = true;
    private boolean autoPlayPending;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshTrackList first has both a playlist and a service
     * plays it and resets it to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Carries a sound request across the write-settings screen and the permission prompt: 1, 2 or
     * 3 from the context menu, with the track position in pendingPermissionIndex. -1 means nothing
     * is pending, and every outcome resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes, and reconciles the activity's
        // playlist with the one the service already holds before any auto-play starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is taken to be a LocalBinder, and the service is read from its
            // serviceRef; the null checks that follow cover a null result.
            Audio77284.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio77284.this.serviceBound = true;
            Audio77284.this.refreshPlayerControls();
            // If the service turns out to be paused on this screen's playlist, the time label
            // starts blinking at once, just as a Paused broadcast would make it.
            if (Audio77284.this.audioService != null && Audio77284.this.isPlayingCurrentPlaylist() && Audio77284.this.audioService.getState() == AudioService.State.Paused) {
                Audio77284.this.startStatusBlink();
            }
            if (Audio77284.this.playlist != null && Audio77284.this.audioService != null) {
                Playlist servicePlaylist = Audio77284.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist,
                // and its error count and resume flag are cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio77284.this.audioService.setPlaylist(Audio77284.this.playlist);
                    Audio77284.this.audioService.errorCount = 0;
                    Audio77284.this.audioService.setResumePending(false);
                } else if (Audio77284.this.playlist.matches(servicePlaylist)) {
                    Audio77284.this.playlist = servicePlaylist;
                    Audio77284.this.audioService.errorCount = 0;
                    Audio77284.this.audioService.setResumePending(false);
                    TrackListAdapter adapter = (TrackListAdapter) Audio77284.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This covers the case where the playlist was ready before the service;
                // refreshTrackList covers the opposite order. An explicit track wins over the
                // pending flag, which plays track 0.
                if (Audio77284.this.autoPlayTrack >= 0) {
                    Audio77284.this.playTrack(Audio77284.this.autoPlayTrack);
                    Audio77284.this.autoPlayTrack = -1;
                    Audio77284.this.autoPlayPending = false;
                } else if (Audio77284.this.autoPlayPending) {
                    Audio77284.this.playTrack(0);
                    Audio77284.this.autoPlayPending = false;
                }
            }
            // The mode indicators are redrawn now, because resolveRepeatMode and
            // resolveShuffleMode can fall back to the service's values.
            Audio77284.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; the audioService field keeps the reference it had.
            Audio77284.this.serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Makes the shared cache file current in the cache service, asks for a per-screen cache
        // file to be merged, and then starts the background reconciliation of list entries.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio77284.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio77284.this.audioCacheServiceBound = true;
            AudioCacheService cacheService = Audio77284.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // With no cache loaded the shared file is simply switched in. If a different named
                // file is current, its cache is stored and saved under its own name before the
                // switch, so its entries are kept. A current name that is null or empty switches
                // with the second argument true.
                if (cacheService.cache == null) {
                    cacheService.switchCache("audio_cache.dat", false);
                } else if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                        cacheService.switchCache("audio_cache.dat", true);
                    } else {
                        AudioCacheService.putCache(cacheService.currentFile, cacheService.cache);
                        cacheService.saveCache(cacheService.currentFile);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
            }
            AudioCacheService loaderService = Audio77284.this.audioCacheService;
            // A per-screen cache file that isNotFound reports as present, and that is not the
            // current file, is handed to AudioCacheLoader with MERGE_AND_DELETE set.
            if ("Audio77284_cache.dat".length() > 0 && !AudioCacheService.isNotFound(loaderService, "Audio77284_cache.dat") && !"Audio77284_cache.dat".equals(loaderService.currentFile)) {
                Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                intent.putExtra("cum.hipHopMusic.extra.FILENAME", "Audio77284_cache.dat");
                intent.putExtra("cum.hipHopMusic.extra.MERGE_AND_DELETE", true);
                loaderService.startService(intent);
            }
            // Reconciles the list's cache entries now that the cache service is there.
            Audio77284.this.cacheTask = Audio77284.this.new CacheSyncTask();
            // The task reads all its state through this field, so it must be set before execute.
            Audio77284.this.cacheTask.activity = Audio77284.this;
            Audio77284.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio77284.this.audioCacheServiceBound = false;
            // Dropping cacheServiceApi on disconnect keeps it from being used after its service has
            // gone away.
            Audio77284.this.cacheServiceApi = null;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean needRefreshAction;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Runnable progressUpdater = new Runnable() {
        // Polls the playback position once a second. It posts itself again only while the service
        // is playing, so it stops by itself on pause or stop, and refreshPlayerControls starts it
        // again.
        @Override
        public final void run() {
            if (Audio77284.this.audioService != null && Audio77284.this.seekBar != null) {
                int currentPositionMillis = Audio77284.this.audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position; the bar then clamps the
                // negative progress to its minimum and the label shows 0:00.
                if (currentPositionMillis != -1) {
                    Audio77284.this.seekBar.setProgress(currentPositionMillis);
                    Audio77284.this.setCurrentTime(TimeFormatter.format(currentPositionMillis));
                } else {
                    Audio77284.this.seekBar.setProgress(currentPositionMillis);
                    Audio77284.this.setCurrentTime("0:00");
                }
                if (Audio77284.this.audioService.isPlaying()) {
                    Audio77284.this.seekBar.postDelayed(Audio77284.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * volatile, so a value written on another thread is seen by isNewUrl on the main thread;
     * onSaveInstanceState stores it and onCreate reads it back.
     */
    volatile String lastBadUrl;
    private boolean progressActive;
    private boolean retainingInstance;
    private int controlsBackgroundColor;
    /**
     * True while the track info dialog, id 2, is open; the dialog's OK and cancel listeners clear
     * it. It is saved and restored together with the trackInfo fields below, which are the values
     * that dialog shows.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private boolean bindingRequested = false;
    /**
     * The last text passed to setTrackTitle. Receivers compare it with R.string.no_track to decide
     * whether a stopped state blanks the title, and it is saved across recreation.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    private boolean shareActionEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Set from Playlist.isExpandable. It decides whether the playlist comes from the manager
     * service, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private static boolean firstRun = true;
    private CacheServiceApi cacheServiceApi;
    /**
     * Static, so the ad decision in shouldShowAds is worked out once per process and shared by
     * every instance of this screen.
     */
    private static AndromoActivity.CachedFlag adState = new AndromoActivity.CachedFlag();
    // Toggles the current time label while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio77284.this.currentTimeView != null) {
                // Each tick flips the label between hidden and shown. Because the flag starts
                // false, the first tick hides the label and the next one shows it.
                Audio77284.this.currentTimeView.setVisibility(Audio77284.this.statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio77284.this.statusBlinkVisible = !Audio77284.this.statusBlinkVisible;
            }
        }
    });
    private boolean statusBlinkVisible = false;
    /**
     * Colour for the shuffle and repeat indicators when they are off. applyThemeColors sets it to
     * the accent colour, adjusted by the toolbar theme's indicator colour when such a theme
     * exists.
     */
    private int tintColor = -536870913;
    /**
     * One Toast is kept and reused by showToast, so a new mode message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private boolean notificationMenuEnabled = true;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private View trackInfoView;
    private boolean ringtoneMenuEnabled = true;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from track-info callbacks run their dialog work there.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    private boolean serviceBound = false;
    /**
     * The item whose info is being fetched for the progress dialog, id 3. onSaveInstanceState
     * stores it, and on recreation onCreate reads it back and counts the lookup as pending.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;

    /**
     * Background pass over this.playlist that corrects cache entries. A persistent entry loses the
     * flag when its file is gone; a DOWNLOADED entry becomes persistent or is reset to NONE; a
     * stale PLAYING or STREAMING mark becomes STOPPED; and the service's current item gets its
     * live status. It returns whether anything changed, so that onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio77284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available here, because only the existence of
                // files is checked. isExternalStorageMounted, by contrast, accepts MEDIA_MOUNTED only.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Read once per pass, so every queued entry in this run is judged by the same
                // download policy.
                boolean canAutoDownload = DownloadPolicy.canAutoDownload();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each item in place of a current item.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are compared after normalizeUri and without regard to case,
                                // so two spellings of one address count as the same item.
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    // A persistent entry whose file cannot be found, or whose
                                    // storage is not mounted even read-only, stops being
                                    // persistent.
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the CacheItem object fetched before the
                                // updates above.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when the policy allows it
                                // and the item is a cacheable track that is not a live stream.
                                if (canAutoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // and PAUSED while it is paused; a stopped service changes nothing
                            // here.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the storage checks run; queued downloads
                    // and play marks are left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // continue skips the changed flag, so only entries that
                                        // were actually updated count towards a redraw.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // A cancelled task, or a pass with no changes, leaves the list as it is.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * another screen's playback never reaches these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (Audio77284.this.isPlayingCurrentPlaylist()) {
                if ("cum.hipHopMusic.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateStr = intent.getStringExtra("cum.hipHopMusic.extra.STATE");
                    intent.getIntExtra("cum.hipHopMusic.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.State constant, because
                    // Enum.valueOf throws on a missing or unknown name.
                    switch (AudioService.State.valueOf(stateStr)) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, the blinking stops, and the bar and time go back to
                        // zero.
                        case Preparing:
                            if (Audio77284.this.audioService != null) {
                                Audio77284.this.setTrackTitle(Audio77284.this.audioService.getNowPlayingText());
                            }
                            Audio77284.this.updatePlayPauseButtons(true);
                            Audio77284.this.stopStatusBlink();
                            if (Audio77284.this.seekBar != null) {
                                Audio77284.this.seekBar.setProgress(0);
                            }
                            Audio77284.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio77284.this.resetSeekBar();
                            Audio77284.this.updatePlayPauseButtons(false);
                            Audio77284.this.stopStatusBlink();
                            // The title is blanked only when it is not already the no_track text,
                            // so that text stays on screen.
                            if (Audio77284.this.statusText != null && !Audio77284.this.statusText.equals(Audio77284.this.getString(R.string.no_track))) {
                                Audio77284.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlayerControls sets the bar's maximum and position and starts
                            // the one-second poll again.
                            Audio77284.this.refreshPlayerControls();
                            Audio77284.this.updatePlayPauseButtons(true);
                            Audio77284.this.stopStatusBlink();
                            break;
                        case Paused:
                            Audio77284.this.updatePlayPauseButtons(false);
                            Audio77284.this.startStatusBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows show the play state, so each state change redraws the whole list.
                    RecyclerView.Adapter adapter = Audio77284.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("cum.hipHopMusic.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio77284.this.seekBar != null) {
                        int position = intent.getIntExtra("cum.hipHopMusic.extra.SEEK_POSITION", 0);
                        Audio77284.this.seekBar.setProgress(position);
                        Audio77284.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("cum.hipHopMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String newText = intent.getStringExtra("cum.hipHopMusic.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text is
                    // replaced by a blank, unless the title is already no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = Audio77284.this.getString(R.string.no_track);
                    } else if (Audio77284.this.audioService != null && Audio77284.this.audioService.getState() == AudioService.State.Stopped && Audio77284.this.statusText != null && !Audio77284.this.statusText.equals(Audio77284.this.getString(R.string.no_track))) {
                        newText = "";
                    }
                    Audio77284.this.setTrackTitle(newText);
                } else if ("cum.hipHopMusic.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("cum.hipHopMusic.broadcast.ERROR".equals(intentAction)) {
                    // An error message replaces the title; the buttons and the seek bar are left
                    // as they are.
                    String errorMessage = intent.getStringExtra("cum.hipHopMusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio77284.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to Audio77284_PlaylistManager, which returns its result through the static
         * getCurrentPlaylist rather than in the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioServiceIsPlayingPlaylist;
            Playlist.RepeatMode mode;
            Playlist.ShuffleMode shuffleMode;
            Playlist originalPlaylist;
            String intentAction = intent.getAction();
            if ("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decides whether the service should get the new playlist. A null service gives
                // false; a service with no playlist gives true; otherwise the service's playlist
                // must match this one. For example, a freshly started service with no playlist
                // receives the loaded list.
                if (Audio77284.this.audioService == null || (Audio77284.this.audioService.getPlaylist() != null && !Audio77284.this.audioService.getPlaylist().matches(Audio77284.this.playlist))) {
                    audioServiceIsPlayingPlaylist = false;
                } else {
                    audioServiceIsPlayingPlaylist = true;
                }
                // The modes are resolved before this.playlist is replaced, so the saved
                // preference, or failing that the old playlist, wins over the modes stored with
                // the loaded playlist.
                mode = Audio77284.this.resolveRepeatMode();
                shuffleMode = Audio77284.this.resolveShuffleMode();
                originalPlaylist = Audio77284_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    Audio77284.this.playlist = originalPlaylist;
                    Audio77284.this.playlist.repeatMode = mode;
                    Audio77284.this.playlist.shuffleMode = shuffleMode;
                    Audio77284.this.syncServicePlaylist(Audio77284.this.playlist);
                    Audio77284.this.refreshTrackList();
                    Audio77284.this.updateModeIndicators();
                    // The loaded playlist is written back with the modes just applied.
                    Audio77284.this.savePlaylist();
                    if (audioServiceIsPlayingPlaylist) {
                        Audio77284.this.audioService.setPlaylist(Audio77284.this.playlist);
                        Audio77284.this.audioService.errorCount = 0;
                    }
                    Audio77284.this.refreshPlayerControls();
                    if (Audio77284.this.audioService != null && Audio77284.this.isPlayingCurrentPlaylist() && Audio77284.this.audioService.getState() == AudioService.State.Paused) {
                        Audio77284.this.startStatusBlink();
                    }
                }
            } else if ("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved playlist, so it is rebuilt from its source through the manager's
                // EXPAND action.
                Audio77284.this.expandPlaylist();
            } else if ("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The same steps as for a loaded playlist, except there is no save here, since
                // expandPlaylist already asked the manager to save after expanding.
                if (Audio77284.this.audioService == null || (Audio77284.this.audioService.getPlaylist() != null && !Audio77284.this.audioService.getPlaylist().matches(Audio77284.this.playlist))) {
                    audioServiceIsPlayingPlaylist = false;
                } else {
                    audioServiceIsPlayingPlaylist = true;
                }
                mode = Audio77284.this.resolveRepeatMode();
                shuffleMode = Audio77284.this.resolveShuffleMode();
                originalPlaylist = Audio77284_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    Audio77284.this.playlist = originalPlaylist;
                    Audio77284.this.playlist.repeatMode = mode;
                    Audio77284.this.playlist.shuffleMode = shuffleMode;
                    Audio77284.this.syncServicePlaylist(Audio77284.this.playlist);
                    Audio77284.this.refreshTrackList();
                    Audio77284.this.updateModeIndicators();
                    if (audioServiceIsPlayingPlaylist) {
                        Audio77284.this.audioService.setPlaylist(Audio77284.this.playlist);
                        Audio77284.this.audioService.errorCount = 0;
                    }
                }
                // The refresh spinner stops even when no playlist came back.
                Audio77284.this.stopProgressIndicator();
            } else if ("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else {
                if ("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                    String status = intent.getStringExtra("cum.hipHopMusic.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING needs action, which is to stop the spinner; other
                        // statuses are ignored. Enum.valueOf throws on a name that is not a
                        // PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Audio77284.this.stopProgressIndicator();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("cum.hipHopMusic.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("cum.hipHopMusic.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * When the options menu has not been built yet, progressActive records the request and
     * onCreateOptionsMenu starts the spinner later. For example, a call from onCreate leaves
     * progressActive true until the menu creates refreshMenuItem.
     */
    private void startProgressIndicator() {
        boolean waitForMenu = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            waitForMenu = true;
        }
        this.progressActive = waitForMenu;
    }

    /**
     * Collapses the refresh action view if there is one, and drops any spinner request that is
     * still waiting for the menu.
     */
    private void stopProgressIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Brings the transport bar in line with the service. The seek bar is looked up on every call
     * because onStop drops the reference. It assumes recyclerView was set in onCreate.
     */
    private void refreshPlayerControls() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or a service playing another playlist, the bar is disabled and
            // reset to zero times, the no_track title and no blinking.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The maximum is set before the progress, because the bar clamps progress to its
                // current maximum.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten only when it is unset, is no_track, or the view reference
                // was dropped. playTrack and onStop drop that reference on purpose so the next
                // refresh shows the new track's text.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int trackDuration = this.audioService.getDuration();
                setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                // The poll starts only while the service is playing; progressUpdater then keeps
                // posting itself.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only a drag by the user seeks, and only while
            // the service plays this playlist; the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio77284.this.audioService != null) {
                        if (Audio77284.this.isPlayingCurrentPlaylist()) {
                            Audio77284.this.audioService.seekTo(progress);
                        }
                        Audio77284.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cum.hipHopMusic.Audio77284.PlaylistManager.action.SAVE", null, this, Audio77284_PlaylistManager.class);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.FILENAME", "Audio77284_playlist.json");
        Audio77284_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopStatusBlink() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            // Leaves the label visible, since the blinking may have stopped while it was hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works on BlinkTimer's fields directly. The running flag keeps a second call from posting
     * another tick while one is already scheduled.
     */
    private void startStatusBlink() {
        if (this.statusBlinker != null) {
            BlinkTimer blinker = this.statusBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The time label is reset even when no seek bar is found.
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    private boolean isPlayingCurrentPlaylist() {
        // The test used across the screen for whether the service's playlist is this screen's
        // playlist; it is false while either one is missing.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty file name gives false without any disk access; otherwise the cache
        // service supplies the full path and File.exists decides.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                Playlist current = this.playlist;
                boolean withDeepEquality = true;
                // The field-by-field check compares this.playlist, not newPlaylist, with the
                // service's copy. It is skipped when both are the same object. A null
                // this.playlist counts as a difference.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualityUtils.equal(servicePlaylist.updateMode, current.updateMode) || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.name, current.name) || !EqualityUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.equal(servicePlaylist.title, current.title)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.equal(servicePlaylist.version, current.version)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items) || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            withDeepEquality = false;
                        }
                    } else {
                        withDeepEquality = false;
                    }
                }
                // When this.playlist has the same fields as the service's copy, newPlaylist keeps
                // its own index. Otherwise newPlaylist must match the service's playlist, or the
                // method returns without handing anything over.
                if (!withDeepEquality) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the current item is searched for in newPlaylist, first
                    // with equals and then by URI without regard to case. For example, a service
                    // index of -1 with the playing item at position 2 of newPlaylist gives index
                    // 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (item.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a failed search leaves
                    // newPlaylist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that saveListPosition writes the service's real
                // state for this playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // When the service had no playlist, none of the checks above run and newPlaylist is
            // handed over as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Asks the manager to rebuild the playlist. A bare playlist with the folder path and the
     * current modes is stored first, the intent names the resource arrays for files, titles,
     * descriptions and types, and the manager is told to save after expanding. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("cum.hipHopMusic.Audio77284.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio77284_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio77284/playlist_0";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = resolveShuffleMode();
        playlistExpander.repeatMode = resolveRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio77284_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77284_track_files);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77284_track_titles);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77284_track_descriptions);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77284_track_types);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.FILENAME", "Audio77284_playlist.json");
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll row.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist, so opening the screen never interrupts something that is playing. For
                // example, a service paused on this same playlist keeps its place, and the request
                // is still dropped.
                if (this.autoPlayTrack >= 0) {
                    boolean wasPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // With no explicit track, track 0 plays only if autoPlayPending is set;
                    // without it the method returns here.
                    if (!this.autoPlayPending) {
                        return;
                    }
                    boolean wasPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike the per-activity getPreferences file used for the list
        // position; it holds the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("cum.hipHopMusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, then this playlist, then the service, then OFF.
     * Because loadSavedRepeatMode falls back to OFF when the key is missing, it returns non-null
     * whenever the preferences object exists, so the later fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService == null) {
            return Playlist.RepeatMode.OFF;
        }
        return this.audioService.getRepeatMode();
    }

    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService == null) {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return this.audioService.getShuffleMode();
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must name a RepeatMode constant, because Enum.valueOf throws on
            // anything else.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must name a ShuffleMode constant, because Enum.valueOf throws on
            // anything else.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private boolean isNewUrl(String url) {
        // A null URL counts as not new, and so does the URL recorded in lastBadUrl;
        // onPrepareDialog then skips the stream lookup.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending values are stored first, because both the rationale dialog and the system prompt
     * report back later through callbacks that read them.
     */
    private void requestStoragePermissionFor(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive answer keeps the pending values, because
                        // onRequestPermissionsResult still needs them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio77284.this.pendingRequestCode = -1;
                                Audio77284.this.pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio77284.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio77284.this.pendingRequestCode);
                                return;
                            default:
                                Audio77284.this.pendingRequestCode = -1;
                                Audio77284.this.pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio77284.this.pendingRequestCode = -1;
                        Audio77284.this.pendingPermissionIndex = -1;
                    }
                });
            } else {
                // The menu's request code, 1, 2 or 3, is used as the permission request code, so
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, request 1 sets a ringtone, 2 a notification
            // sound and 3 an alarm, as sound types 1, 2 and 4, and nothing stays pending.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    setTrackAsSound(index, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // -1 means the colour is taken from the toolbar theme; without a toolbar theme,
        // accentColor keeps its earlier value.
        if (color == -1) {
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.wrap(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The indicator tint starts as the accent colour and is adjusted by the toolbar theme's
        // indicator colour when a theme exists.
        this.tintColor = this.accentColor;
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getIndicatorColor(ThemeUtils.wrap(this, toolbarTheme), this.accentColor);
        }
        // Play, pause, previous and next icons and the title and time labels take the accent
        // colour; the shuffle and repeat indicators take the tint.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Used when the app may not write system settings. The dialog leads to the system screen for
     * that setting, with request code 50, and onActivityResult continues with the storage
     * permission when it comes back.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio77284.this.pendingRequestCode = -1;
                        Audio77284.this.pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS expects a package: URI naming the app whose
                        // setting is shown.
                        intent.setData(Uri.parse("package:cum.hipHopMusic"));
                        Audio77284.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio77284.this.pendingRequestCode = -1;
                        Audio77284.this.pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio77284.this.pendingRequestCode = -1;
                Audio77284.this.pendingPermissionIndex = -1;
            }
        });
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The index is made current on this playlist first, so the service gets it with the right
     * current track. The item is taken through the adapter, so nothing happens when there is no
     * adapter, no item at that index, or no service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("cum.hipHopMusic.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes refreshPlayerControls write the new track's
            // text instead of keeping the old title.
            this.trackTitleView = null;
            // When not bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the controls, so the refresh is skipped here.
            if (!this.serviceBound) {
                this.bindingRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, an item at the index, not a live stream,
     * and for type 1 a phone radio. Only then does SetRingtoneService receive the item, the
     * playlist's audio folder and the type; each failure shows a toast.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("cum.hipHopMusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("cum.hipHopMusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        setRingtoneIntent.putExtra("cum.hipHopMusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when asked for and this playlist is the one playing;
        // otherwise play shows. Exactly one of the two buttons is visible whenever both are found.
        boolean playing = show && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Only 1, 2 and 4 have labels, and they are the only values this screen passes; any other
     * value throws.
     */
    private String soundTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // compared.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getString(R.string.Audio77284_activity_title);
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the controls' background as it is; the accent colour is
        // applied either way.
        if (primaryColor != -1) {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public final void buildTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                // Downloads are offered only where onContextItemSelected acts on them.
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                // A null item still gets a generic header, and the sound and share entries below.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone radio, the same test
            // setTrackAsSound applies.
            if (this.ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getEventPrefix() {
        return "Audio";
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Audio77284_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The result is true exactly when AdProviders.find returns a provider, and it is kept in
        // the static adState after the first call.
        if (!adState.initialized) {
            adState.value = ("none".equals("none") && AdProviders.find(this) == null) ? false : true;
            adState.initialized = true;
        }
        return adState.value;
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, the flow continues to the storage permission; if it is still
        // refused, the request is dropped. Every code is also passed to super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingPermissionIndex != -1) {
                        requestStoragePermissionFor(this.pendingRequestCode, this.pendingPermissionIndex);
                        break;
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingPermissionIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("cum.hipHopMusic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("cum.hipHopMusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio77284_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only this playlist's cursor moves and the list redraws, and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.moveNext(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id != R.id.indicator_repeat) {
            } else {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap
                // while on ONE_TRACK switches to repeating all tracks.
                switch (resolveRepeatMode()) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and unknown modes reset the drawable with the off tint; SHUFFLE keeps
                // the drawable and only takes the accent colour.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles this playlist first, so its new order can be given
            // to the service.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean restored = false;
                // The service's copy takes this playlist's shuffle order when that order exists
                // and the sizes agree, or when the service has no items; otherwise it shuffles by
                // itself. For example, an order of 10 entries is copied to a 10-item service list
                // but not to a 12-item one.
                if (!(this.playlist == null || this.playlist.shuffleOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffleOrder.size() != servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList(this.playlist.shuffleOrder);
                    restored = true;
                }
                if (!restored) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next resolveShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                // ONE_TRACK has its own drawable; ALL_TRACKS uses the plain repeat drawable in the
                // accent colour, and OFF uses it in the tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            // The service gets the mode through its own setter rather than through its playlist.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Written synchronously under REPEAT_MODE, the key loadSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Item ids carry the track position, so -1 marks an item that buildTrackContextMenu did
        // not create, and super handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    // The item is stored before showDialog(3), because onPrepareDialog reads it to
                    // start the lookup.
                    this.pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound first needs permission to write system settings and then the storage
            // permission; each path records the request so that the later callbacks can finish it.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            case 4:
                if (this.contextShareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareTxt = buildNowPlayingText(audioItem);
                            if (shareTxt.length() == 0) {
                                shareTxt = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                switch (groupId) {
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). With flags 0 the platform would hand back
                                // an existing matching PendingIntent with its old extras, which
                                // could carry a different track index.
                                int pendingIntentCode = RequestCodes.next();
                                Playlist thisPlaylist = this.playlist;
                                String title = audioItem.title;
                                // The play intent carries the index, the playlist id, the manager
                                // prefix, the title if there is one, and a PendingIntent that
                                // reloads the saved playlist file. The cache fires it once the
                                // download finishes.
                                Intent playIntent = new Intent("cum.hipHopMusic.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("cum.hipHopMusic.extra.TRACK_INDEX", position);
                                playIntent.putExtra("cum.hipHopMusic.extra.PLAYER_TYPE", 0);
                                if (thisPlaylist != null) {
                                    playIntent.putExtra("cum.hipHopMusic.extra.PLAYLIST_ID", thisPlaylist.id);
                                }
                                playIntent.putExtra("cum.hipHopMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio77284_PlaylistManager.getPrefix());
                                if (!(title == null || title.isEmpty())) {
                                    playIntent.putExtra("cum.hipHopMusic.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio77284_PlaylistManager.createLoadIntent(this, "Audio77284_playlist.json");
                                playIntent.putExtra("cum.hipHopMusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingContentIntent = PendingIntent.getService(this, pendingIntentCode, playIntent, 0);
                                if (pendingContentIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingContentIntent);
                                    } else {
                                        // Without a bound cache service the same request goes out
                                        // as a DOWNLOAD intent with AUTOPLAY set.
                                        Intent intent = new Intent("cum.hipHopMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("cum.hipHopMusic.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("cum.hipHopMusic.extra.AUTOPLAY", true);
                                        intent.putExtra("cum.hipHopMusic.extra.AUTOPLAY_INTENT", pendingContentIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getString(R.string.Audio77284_activity_title);
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadWithDefaults(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("cum.hipHopMusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("cum.hipHopMusic.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("cum.hipHopMusic.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        return true;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                AudioCacheService service = this.audioCacheService;
                                String fromUri = audioItem.uri;
                                // Only downloads that are QUEUED or DOWNLOADING are cancelled,
                                // through FileDownloader, with the current time and the current
                                // cache file name. This needs a bound cache service.
                                if (!(service.cache == null || fromUri == null || fromUri.length() <= 0)) {
                                    CacheItem.Status status = service.cache.getStatus(fromUri);
                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("cum.hipHopMusic.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("cum.hipHopMusic.extra.FROM_URI", fromUri);
                                        cancelIntent.putExtra("cum.hipHopMusic.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("cum.hipHopMusic.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                        service.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrack(position);
                        eventName();
                        getString(R.string.Audio77284_activity_title);
                        return true;
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing; any other row does nothing.
                    case 16:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setResumePending(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                        }
                        return true;
                    case 17:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setResumePending(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                        }
                        return true;
                    case 18:
                        if (!(this.audioService == null || this.playlist == null)) {
                            boolean update = false;
                            // For the playing item, playback seeks to 0 and its saved progress is
                            // cleared. For any other row only the saved progress is cleared, which
                            // needs the cache service; the list redraws when either happened.
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setResumePending(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                }
                                update = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                update = true;
                            }
                            if (update) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Without a bound cache service the delete goes out as a DELETE
                                // intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("cum.hipHopMusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("cum.hipHopMusic.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio77284_activity_title);
        }
        // The controls are inflated from the music_controls layout; with NO_ID the inflated view
        // keeps its own layout id. If inflation gives nothing, the stub is hidden.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The array holds class names relative to the package, so each one is prefixed with the
        // package name and a dot; for example, an entry Audio77284 matches when
        // getClass().getName() is the package name followed by .Audio77284.
        if (this.activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String qualifiedClassName = getPackageName() + ".";
            int index = -1;
            for (int k = 0; k < activityClassNames.length; k++) {
                if (myClassName.equals(qualifiedClassName + activityClassNames[k])) {
                    index = k;
                    break;
                }
            }
            this.activityIndex = index;
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the info dialog was open or a lookup was in progress,
            // and it selects a maximum age of 0 for the playlist load.
            trackInfoPending = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load that is already running is not started again. The refresh flags are recomputed
        // only on a fresh start, because the saved state already holds them otherwise. The spinner
        // shows if the manager is expanding.
        if (Audio77284_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio77284_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day is the largest age a saved playlist may have and still be loaded.
                loadPlaylist((this.showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that is not expandable is built at once from the resource arrays,
                // with the saved modes, and refreshTrackList fills the list and may auto-play.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio77284/playlist_0";
                playlistExpander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio77284_track_files), resources.getStringArray(R.array.Audio77284_track_titles), resources.getStringArray(R.array.Audio77284_track_descriptions), resources.getStringArray(R.array.Audio77284_track_types));
                playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistExpander.shuffleMode = resolveShuffleMode();
                playlistExpander.repeatMode = resolveRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshTrackList();
            }
        }
        // The volume keys change playback volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The receiver handles the reply: PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED
     * falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("cum.hipHopMusic.Audio77284.PlaylistManager.action.LOAD", null, this, Audio77284_PlaylistManager.class);
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.FILENAME", "Audio77284_playlist.json");
        intent.putExtra("cum.hipHopMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio77284.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio77284.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog, but only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio77284.this.infoTask != null) {
                            Audio77284.this.infoTask.cancel(true);
                            Audio77284.this.infoTask = null;
                            Audio77284.this.pendingInfoItem = null;
                            Audio77284.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an action with its icon, or it is removed when sharing is off.
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it. A spinner request made before
        // the menu existed is carried out now that refreshMenuItem is set.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                startProgressIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createBaseOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the item and service references are dropped before
        // super.onDestroy.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the re-expansion, because refreshTrackList
                // restores it once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio77284_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String shareText = "";
                AudioItem audioItem;
                // With a track loaded in the service, the text is the listening_to form of its
                // now-playing text, followed by the item's URI if it is shareable. Otherwise this
                // playlist's current item is used, and with nothing at all the screen's title
                // fills in.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                // An empty result falls back to the listening_to text with this screen's title
                // from ActivityTitles.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row, player state and current track are saved each time the screen is paused.
        saveListPosition();
        this.retainingInstance = false;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    // With a playlist, its player state name and current index are saved next to
                    // the row.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills every section from the trackInfo fields. A section with an empty value
        // has its heading, line and text hidden; an empty title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = this.trackInfoView.findViewById(R.id.description_text);
                // The description comes last; with no description the method returns before the
                // scroll position is restored.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.VISIBLE);
                }
                if (descLineView != null) {
                    descLineView.setVisibility(View.VISIBLE);
                }
                if (descTextView != null) {
                    descTextView.setText(this.trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll happens after the dialog has laid out its content;
                        // before layout there is no height to scroll into.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio77284.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Dialog 3 starts the lookup for pendingInfoItem: a stream query for live streams, asset
        // tags for bundled files, and a remote tag read for everything else.
        if (id == 3) {
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // The stream server is queried only for a URL other than the one in
                    // lastBadUrl; for that URL the dialog shows the item's own info with empty
                    // stream data.
                    if (isNewUrl(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio77284_ShoutcastListener(this, audioItem), new Audio77284_TrackInfoFailure(this));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onInfoReady(final AudioItem tags) {
                        Audio77284.this.infoTask = null;
                        Audio77284.this.pendingInfoItem = null;
                        Audio77284.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio77284.this.removeDialog(3);
                                Audio77284.this.fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                if (tags != null) {
                                    if (tags.title != null && tags.title.length() > 0) {
                                        Audio77284.this.trackInfoTitle = tags.title;
                                    }
                                    Audio77284.this.trackInfoArtist = tags.artist;
                                    Audio77284.this.trackInfoAlbum = tags.album;
                                    Audio77284.this.trackInfoYear = tags.year;
                                }
                                Audio77284.this.trackInfoScrollY = 0;
                                Audio77284.this.showingTrackInfo = true;
                                Audio77284.this.showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsListener);
                    this.infoTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        // A request restored after a turn may come before the playlist has
                        // loaded; every playlist of this screen is built on this folder.
                        String folder = this.playlist != null ? this.playlist.audioFolder : "Audio77284/playlist_0";
                        // The asset path is the folder, a slash and the item URI; for example
                        // "Audio77284/playlist_0" and "a.mp3" give "Audio77284/playlist_0/a.mp3".
                        // A null or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio77284_BasicTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagsListener);
                this.infoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable that runs after the current showDialog call has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio77284.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Lower-cases the prefix and appends _event, which gives audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeSubMenu != null) {
            SubMenu subMenu = shuffleModeSubMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem sub;
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    sub = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    sub = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        MenuItem repeatModeSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeSubMenu != null) {
            SubMenu subMenu = repeatModeSubMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem sub = subMenu.findItem(repeatModeId);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4 once the first result is granted;
        // other codes go to super.
        switch (requestCode) {
            case 1:
                // An empty array, as when the request was interrupted, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whatever it was.
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: status EXPANDED expands again, SAVED reloads
        // with a one-day age limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio77284_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // bindingRequested keeps onStart and playTrack from binding twice before the first
        // connection arrives. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent intent = new Intent("cum.hipHopMusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cum.hipHopMusic.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheServiceBound) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("cum.hipHopMusic.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cum.hipHopMusic.broadcast.STATE_CHANGED");
            filter.addAction("cum.hipHopMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cum.hipHopMusic.broadcast.POSITION_CHANGED");
            filter.addAction("cum.hipHopMusic.broadcast.TRACK_CHANGED");
            filter.addAction("cum.hipHopMusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver goes to the local broadcast manager, so only broadcasts sent through
            // LocalBroadcastManager inside the app reach it.
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("cum.hipHopMusic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("cum.hipHopMusic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio77284_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // bindingRequested is reset along with the unbind, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.audioCacheServiceBound) {
            unbindService(this.audioCacheServiceConnection);
            this.audioCacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped, so the next refresh looks them up again and
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the running metadata request, if any.
     */
    void cancelTrackInfoRetry() {
        // Same steps as the progress dialog's cancel listener and onDestroy.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
    }

    /**
     * Makes the new track info fields the state that dialog 2 shows and onSaveInstanceState keeps.
     */
    void saveTrackInfo() {
        // The inline twins reset the saved scroll position here, so new info starts at its top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was requested, so a late result cannot open the info dialog.
     */
    void cancelAudioInfoDialog() {
        // Same as the item reset in the cancel listener; it also stops "GettingTrackInfo" from being saved.
        this.pendingInfoItem = null;
    }

    /**
     * The request state is cleared at once, so a second result finds nothing pending. The dialog
     * swap is posted to the main-thread handler: the progress dialog goes, the fields are filled
     * from the item and the stream info, and the info dialog opens at its top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio77284.this.removeDialog(3);
                    Audio77284.this.fillTrackInfo(audioItem, info);
                    Audio77284.this.trackInfoScrollY = 0;
                    Audio77284.this.showingTrackInfo = true;
                    Audio77284.this.showDialog(2);
                    Audio77284.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by identity and means there is no stream data. With
        // data, the title gains the current song after a blank line, for example "Radio", a blank
        // line, then "Track". A stream block lists status, listeners, peak, maximum and bitrate.
        // getSongTitle must not return null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are reset to empty; only the tag callback sets them again.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private String buildNowPlayingText(AudioItem audio) {
        String nowPlayingText = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Any artist, album or year is added in brackets, separated by commas; for
                // example, title T, artist A and year 1999 give "T (A, 1999)", and a shareable
                // item then adds a space and its URI.
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title + " (";
                    if (hasArtist) {
                        fullTitle = fullTitle + artist;
                        if (hasAlbum) {
                            fullTitle = fullTitle + ", " + album;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle = fullTitle + album;
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle = fullTitle + year;
                    }
                    title = fullTitle + ")";
                }
                if (audio.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audio.uri;
                }
                nowPlayingText = title;
            } else if (audio.uri != null && audio.uri.length() > 0) {
                nowPlayingText = audio.uri;
            }
        }
        // The result is always wrapped in the listening_to string, so it is not empty even for a
        // null item unless that formatted string is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only storage blocks setting a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as having a phone radio. Only a reported phone type of
     * PHONE_TYPE_NONE counts as no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
}
