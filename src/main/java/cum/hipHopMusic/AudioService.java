package cum.hipHopMusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays a playlist's items with MediaPlayer and broadcasts its state.
 */
public class AudioService extends Service {
    public enum State {Preparing, Stopped, Playing, Paused}

    /**
     * The running instance, so the playlist manager's static calls reach it. Written and read on
     * the main thread only.
     */
    private static AudioService instance;

    /**
     * Errors in a row. Callers reset it when they hand over a playlist; a track that starts
     * playing resets it too.
     */
    public int errorCount;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item loaded into the player. It can differ from the playlist's current item after a
     * caller moves the playlist's cursor.
     */
    private AudioItem currentItem;
    private int playerType;
    /**
     * A PLAY for a playlist this service does not hold waits here until onPlaylistLoaded or
     * onPlaylistExpanded hands over a playlist with the same id.
     */
    private boolean resumePending;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AudioService.this.prepared = true;
            AudioService.this.errorCount = 0;
            mp.start();
            AudioService.this.setState(State.Playing);
        }
    };

    /**
     * The playlist's repeat and shuffle rules pick the next item; false from moveNext means
     * nothing more is to be played.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (AudioService.this.playlist != null && AudioService.this.playlist.moveNext(Playlist.Trigger.COMPLETION)) {
                AudioService.this.playCurrentItem();
            } else {
                AudioService.this.stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AudioService.this.fail();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            this.playerType = intent.getIntExtra("cum.hipHopMusic.extra.PLAYER_TYPE", this.playerType);
            if ("cum.hipHopMusic.audio.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("cum.hipHopMusic.audio.action.PAUSE".equals(action)) {
                if (this.state == State.Playing) {
                    this.player.pause();
                    setState(State.Paused);
                }
            } else if ("cum.hipHopMusic.audio.action.STOP".equals(action)) {
                stop();
            } else if ("cum.hipHopMusic.audio.action.PREVIOUS".equals(action)) {
                if (this.playlist != null && this.playlist.movePrevious()) {
                    playCurrentItem();
                }
            } else if ("cum.hipHopMusic.audio.action.NEXT".equals(action)) {
                if (this.playlist != null && this.playlist.moveNext(Playlist.Trigger.MANUAL)) {
                    playCurrentItem();
                }
            }
            // START only creates the service and keeps it started.
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY naming a playlist this service does not hold becomes a pending play of TRACK_INDEX; the
     * PLAYLIST_LOAD_INTENT is sent so the playlist manager loads it. Otherwise TRACK_INDEX plays at
     * once, and a paused player holding that same item resumes instead of starting over.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("cum.hipHopMusic.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("cum.hipHopMusic.extra.PLAYLIST_ID");
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            this.resumePending = true;
            PendingIntent loadIntent = intent.getParcelableExtra("cum.hipHopMusic.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        this.resumePending = false;
        playIndex(index);
    }

    private void playIndex(int index) {
        if (this.playlist == null) {
            return;
        }
        if (this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = this.playlist.getCurrentItem();
        if (item != null && this.state == State.Paused && AudioItem.isSameItem(item, this.currentItem)) {
            this.player.start();
            setState(State.Playing);
        } else {
            playCurrentItem();
        }
    }

    /**
     * Opens the playlist's current item from the start: an asset under the playlist's audioFolder,
     * the audio cache's file when it holds one, or else the item's URL.
     */
    private void playCurrentItem() {
        AudioItem item = this.playlist != null ? this.playlist.getCurrentItem() : null;
        if (item == null) {
            return;
        }
        releasePlayer();
        this.currentItem = item;
        broadcast(new Intent("cum.hipHopMusic.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("cum.hipHopMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("cum.hipHopMusic.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this.preparedListener);
        this.player.setOnCompletionListener(this.completionListener);
        this.player.setOnErrorListener(this.errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(this.playlist.audioFolder + "/" + item.uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String cachedPath = null;
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                    cachedPath = cache.getPath(item.uri);
                }
                this.streaming = cachedPath == null;
                this.player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        this.player.prepareAsync();
    }

    /**
     * Stopped is broadcast before ERROR, so the receiver's Stopped branch does not blank the error
     * message.
     */
    private void fail() {
        AudioItem item = this.currentItem;
        this.errorCount++;
        stop();
        String name = item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent intent = new Intent("cum.hipHopMusic.broadcast.ERROR");
        intent.putExtra("cum.hipHopMusic.extra.ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
    }

    /**
     * Broadcasts STATE_CHANGED only when the state really changes.
     */
    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            Intent intent = new Intent("cum.hipHopMusic.broadcast.STATE_CHANGED");
            intent.putExtra("cum.hipHopMusic.extra.STATE", state.name());
            intent.putExtra("cum.hipHopMusic.extra.PLAYER_TYPE", this.playerType);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plays the pending track once a playlist with the pending id arrives that holds that index.
     */
    private void resumeWith(Playlist playlist) {
        if (this.resumePending && playlist != null && playlist.id != null && playlist.id.equals(this.pendingPlaylistId) && playlist.isValidIndex(this.pendingIndex)) {
            this.resumePending = false;
            this.playlist = playlist;
            this.errorCount = 0;
            playIndex(this.pendingIndex);
        }
    }

    /**
     * Called by the playlist manager on its worker thread; the playlist is handed over on the main
     * thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.resumeWith(playlist);
                }
            }
        });
    }

    /**
     * Gets the playlist the expansion started from, before the expanded one replaces it. A pending
     * play resumes only if that playlist already holds the pending index.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * False drops a pending play, so the caller's own playback is not overridden later.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.currentItem != null && this.currentItem.title != null ? this.currentItem.title : "";
    }

    /**
     * True once the player is prepared; duration and position exist only then.
     */
    public boolean hasTrack() {
        return this.player != null && this.prepared;
    }

    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while the loaded item is read from its URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return this.player != null && this.streaming;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            this.player.seekTo(position);
            Intent intent = new Intent("cum.hipHopMusic.broadcast.POSITION_CHANGED");
            intent.putExtra("cum.hipHopMusic.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return "cum.hipHopMusic.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cum.hipHopMusic.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cum.hipHopMusic.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "cum.hipHopMusic.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "cum.hipHopMusic.audio.action.NEXT";
    }
}
