/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The last loaded or expanded playlist sits in
 * a static field shared by every instance, so a save or expand request works on whatever an
 * earlier request left there. Each status change is written both to a volatile field and to
 * private SharedPreferences, and the static isLoading, isSaving and isExpanding checks read the
 * preferences from other components. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the worker and cancels the active reader or expander.
 */
package cum.hipHopMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and broadcasts the results.
 */
public class Audio77284_PlaylistManager extends IntentService {
    /**
     * Only returned by getPrefix; nothing else in this class uses it.
     */
    private static final String HipHopMusic_PLAYLIST_MANAGER_PREFIX = "cum.hipHopMusic.Audio77284.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status. getStatus reads it from any
     * context, and putStatus writes it from the service.
     */
    private static final String HipHopMusic_PLAYLIST_MANAGER_PREFS_NAME = "cum.hipHopMusic.Audio77284.PlaylistManager";
    private static final String HipHopMusic_PLAYLIST_MANAGER_STATUS_PREF = "STATUS";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME = "cum.hipHopMusic.PlaylistManager.extra.FILENAME";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "cum.hipHopMusic.PlaylistManager.extra.PLAYLIST_ID";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_STATUS = "cum.hipHopMusic.PlaylistManager.extra.STATUS";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "cum.hipHopMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "cum.hipHopMusic.PlaylistManager.extra.FILES_RES_ID";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "cum.hipHopMusic.PlaylistManager.extra.TITLES_RES_ID";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "cum.hipHopMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "cum.hipHopMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age accepted by a load; 0 or less turns the age check off. createLoadIntent
     * passes 0, while an intent without this extra gets one day.
     */
    static final String HipHopMusic_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "cum.hipHopMusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String HipHopMusic_PLAYLIST_MANAGER_BROADCAST_ERROR = "cum.hipHopMusic.Audio77284.PlaylistManager.broadcast.ERROR";
    private static final String HipHopMusic_PLAYLIST_MANAGER_ACTION_EXPAND = "cum.hipHopMusic.Audio77284.PlaylistManager.action.EXPAND";
    private static final String HipHopMusic_PLAYLIST_MANAGER_ACTION_CANCEL = "cum.hipHopMusic.Audio77284.PlaylistManager.action.CANCEL";
    private static final String HipHopMusic_PLAYLIST_MANAGER_ACTION_LOAD = "cum.hipHopMusic.Audio77284.PlaylistManager.action.LOAD";
    private static final String HipHopMusic_PLAYLIST_MANAGER_ACTION_SAVE = "cum.hipHopMusic.Audio77284.PlaylistManager.action.SAVE";

    /**
     * Static, so the value outlives each service instance. Load and expand set it; save, expand
     * and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;// the current playlist
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reader for the request in progress. The main thread may set its state to CANCELLED through
     * onStartCommand or onDestroy while the worker is still using it.
     */
    private volatile Playlist.PlaylistReader playlistReader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so every later load or expand in the
     * same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio77284_PlaylistManager() {
        super("Audio77284_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service. Its max age of 0 turns the staleness check
     * off, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(HipHopMusic_PLAYLIST_MANAGER_ACTION_LOAD,
                                    null, context, Audio77284_PlaylistManager.class);
        intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the file with a new reader stored in the field, so a cancel can reach it. Returns null
     * when the read is cancelled, failed, stale, missing or unreadable; only the stale, missing
     * and read-error cases change the status here, and the others leave the caller's LOADING in
     * place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistReader = new Playlist.PlaylistReader();
        if (this.playlistReader == null) return null;

        Playlist playlist = null;
        try {
            // The current time is taken before the read, so the time spent reading doesn't count
            // toward the age.
            final long now = System.currentTimeMillis();
            this.playlistReader.read(this, filename);
            if (this.playlistReader.isCancelled() || ( this.playlistReader.state == Playlist.PlaylistReader.ReaderState.FAILED)) {
                return playlist;
            }

            // Example: a one-day limit (86,400,000 ms) and a timestamp two days old give an age of
            // 172,800,000, which is stale. A timestamp in the future gives a negative age, which
            // is also stale.
            final long age = now - this.playlistReader.timestamp;
            if ((maxAgeMillis > 0L) &&
                (( age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;//stale
            }
            playlist = new Playlist(this.playlistReader, this);
            setStatus(PlaylistStatus.FRESH);

            // The service is told about the playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than a load error, and the caller
            // then broadcasts PLAYLIST_NOT_LOADED carrying that status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     *  Get the status of the playlist manager.
     *
     * @param contextWrapper you can supply 'this' for an activity context.
     * @return PlaylistStatus.UNKNOWN or status set previously
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the value written by putStatus, so other components see the worker's latest state
        // without a reference to the service.
        SharedPreferences options = contextWrapper.getSharedPreferences(
                                            HipHopMusic_PLAYLIST_MANAGER_PREFS_NAME,
                                            Context.MODE_PRIVATE);
        if ((options != null) &&
            (options.contains(HipHopMusic_PLAYLIST_MANAGER_STATUS_PREF))) {
            // The stored string is an enum name written by putStatus, and valueOf needs an exact
            // match.
            status = PlaylistStatus.valueOf(options.getString(HipHopMusic_PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the prefix of the playlist manager's names.
     *
     * @return the name prefix.
     */
    public static String getPrefix() {
        return HipHopMusic_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Replaces the static playlist that a later save or expand request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a reader built around it. A null playlist or a null or empty
     * filename fails at once with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The SAVING status also stops onDestroy from marking this reader cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.playlistReader = new Playlist.PlaylistReader(playlist);
        if (this.playlistReader == null) {
            return;
        }

        try {
            this.playlistReader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Each change goes to the field, which the broadcasts read, and to preferences, which the
     * static query methods read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(HipHopMusic_PLAYLIST_MANAGER_STATUS_PREF, status);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences options =
                getSharedPreferences(HipHopMusic_PLAYLIST_MANAGER_PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor prefsEditor = options.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // takes its next step or sends a broadcast.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(HipHopMusic_PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus stored last, which is why callers set the
        // status before broadcasting. Filename and id are attached only when non-null.
        intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the most recently loaded or expanded playlist.
     *
     * @return the current playlist or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running read is marked
        // cancelled, and the worker sees this through isCancelled.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.playlistReader != null) &&
                ((this.playlistReader.state == Playlist.PlaylistReader.ReaderState.PENDING) ||
                (this.playlistReader.state == Playlist.PlaylistReader.ReaderState.RUNNING))) {
            //cancel a read that is still in progress
            this.playlistReader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                 this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (HipHopMusic_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status queries see the
                // request as active. Without the max-age extra, maxAge defaults to one day.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist that was read before a
                // cancel still ends as CANCELLED_LOADING and does not become current.
                if (this.cancelled ||
                    ((this.playlistReader != null) &&
                    this.playlistReader.isCancelled()) ||
                    ((this.playlistExpander != null) &&
                     this.playlistExpander.isCancelled())
                   ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    //broadcast playlist but don't expand it
                    Intent broadcast = new Intent();
                    broadcast.setAction(HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current only on success, so a failed load leaves
                    // the previous one in place.
                    currentPlaylist = playlist;
                    broadcast.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcast.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    // Covers failed, stale and missing files; the status extra tells stale and
                    // missing apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (HipHopMusic_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Saves the static current playlist, not one carried in the intent. If none is
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (HipHopMusic_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // Expand rebuilds the current playlist from four string-array resources whose ids
                // come from int extras; a missing extra gives 0.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a non-empty filename. A null
                    // filename passes this test, and savePlaylist then rejects it.
                    final boolean shouldSave = (("".equals(filename)) ?
                            false :
                            intent.getBooleanExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.playlistExpander != null) {
                                String fileArray[] = resources.getStringArray(filesResId);
                                String titleArray[] = resources.getStringArray(titlesResId);
                                String descriptionArray[] = resources.getStringArray(descriptionsResId);
                                String trackTypeArray[] = resources.getStringArray(trackTypesResId);

                                // The old playlist's timestamp, repeat flag, shuffle flag and
                                // track index are handed to the expander before it expands.
                                this.playlistExpander.timestamp = oldPlaylist.timestamp;
                                this.playlistExpander.repeating = oldPlaylist.repeating;
                                this.playlistExpander.shuffled = oldPlaylist.shuffled;
                                this.playlistExpander.trackIndex = oldPlaylist.trackIndex;
                                newPlaylist =
                                        this.playlistExpander.expand(fileArray,
                                                titleArray,
                                                descriptionArray,
                                                trackTypeArray)
                                                .toPlaylist();
                            }
                        }
                    }

                    // A cancelled expansion takes priority over its result.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        //the expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null) {//can't expand or save
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {//expand succeeded
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service gets the old playlist, before the new one replaces it as
                        // current.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        //broadcast new playlist
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(HipHopMusic_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(HipHopMusic_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // On a save, the status moves on from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, each with its own broadcast.
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
                else {//no playlist loaded to expand
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (HipHopMusic_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                //nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Overridden to add cancellation based on the cancel intent.
     *
     * @param intent the calling intent.
     * @param flags modes for the intent.
     * @param startId a unique integer representing the request to start the service.
     * @return {@link #START_NOT_STICKY}, {@link #START_REDELIVER_INTENT}, or {@link #START_STICKY_COMPATIBILITY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent reaches the queue, so a cancel takes effect
        // while the worker is busy instead of waiting its turn.
        if ((intent != null) && HipHopMusic_PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;//for checking by 'worker' thread

            //cancel anything the worker is doing
            if (this.playlistReader != null) {
                this.playlistReader.state = Playlist.PlaylistReader.ReaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        // Every intent, a cancel included, goes to super, which queues it for onHandleIntent,
        // where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
