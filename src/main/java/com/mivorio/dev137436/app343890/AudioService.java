/*
 * Plays a Playlist with a single MediaPlayer. onStartCommand turns the PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT intents into calls on that player. Every state change, track change, position tick and
 * error goes out as a local broadcast. For each track, play picks its source in order: a kept file
 * from the main audio cache, then a bundled asset, else the uri streamed over the network. A
 * static instance field lets onPlaylistLoaded reach the running service, and onPlaylistLoaded
 * posts its work to the main looper. setState copies each state into the playlist and starts or
 * stops the once-a-second position ticker.
 */
package com.mivorio.dev137436.app343890;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer and tells its clients through local broadcasts. A
 * PLAY that arrives while it has no playlist (after the process was restarted) sends the
 * PLAYLIST_LOAD_INTENT that comes with it, and plays once the playlist manager has loaded the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev137436.app343890.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app343890.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app343890.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app343890.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app343890.audio.action.NEXT";
    private static final String MAIN_CACHE_FILENAME = "audio_cache.dat";
    /**
     * While Playing, a POSITION_CHANGED broadcast goes out once every second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * This value is only passed along in STATE_CHANGED broadcasts as PLAYER_TYPE.
     */
    public int playerType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only when the player reads the uri directly; it is false for cached files and assets.
     */
    private boolean streaming;
    /**
     * When set, onCompletion stops instead of moving to the next track.
     */
    private boolean stopAfterCurrent;
    /**
     * A PLAY waiting for its playlist to be loaded: the track and the playlist's id.
     */
    private int pendingTrackIndex = -1;
    /**
     * Compared with equals against the loaded playlist's id, so a null id here never matches and
     * the PLAY is never carried out.
     */
    private String pendingPlaylistId;

    /**
     * Reposts itself each second for as long as the state stays Playing. With 3.5 seconds of
     * playing, ticks go out at about 0, 1, 2 and 3 seconds, and the chain ends at the first run
     * after the state changes.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = newBroadcast("com.mivorio.dev137436.app343890.broadcast.POSITION_CHANGED");
                intent.putExtra("com.mivorio.dev137436.app343890.extra.SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    static void onPlaylistLoaded(final Playlist loaded) {
        // The checks run later on the main thread, not at the moment of the call, so the service's
        // fields are only touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Acts only if the service is running, still has no playlist, has a PLAY waiting,
                // and the loaded list is non-empty with the same id. Otherwise the pending PLAY
                // stays as it is.
                if (service != null && service.playlist == null && service.pendingTrackIndex >= 0
                        && loaded.size() > 0 && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.playlist = loaded;
                    int index = service.pendingTrackIndex;
                    // Cleared before play, so a second load of the same list does not start
                    // playback again.
                    service.pendingTrackIndex = -1;
                    service.play(index);
                }
            }
        });
    }

    /**
     * An expanded list is handled exactly like a freshly loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Cleared only if it still points here, so a service created in the meantime keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, and play turns an invalid index into the current or first
            // track.
            int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app343890.extra.TRACK_INDEX", -1);
            if (playlist == null) {
                pendingTrackIndex = trackIndex;
                pendingPlaylistId = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.PLAYLIST_ID");
                PendingIntent loadIntent =
                        intent.getParcelableExtra("com.mivorio.dev137436.app343890.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load cannot be sent, so the waiting PLAY is dropped and a list
                        // loaded later will not start playing.
                        pendingTrackIndex = -1;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() may return an index outside the list; play handles that.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.ChangeReason.MANUAL));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the list's current (else first) track when index is not in the
     * list. The paused current track resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with a valid current index of 3 plays track 3; with no valid current
        // index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only a paused player on the same index whose item is still the same track by
        // isSame. Any other case rebuilds the player from scratch.
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The list's index is updated before TRACK_CHANGED goes out, so receivers see the new
        // position.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        // Falls back to the uri when there is no title; the text is used in broadcasts and in the
        // error message.
        nowPlayingText = currentItem.title != null ? currentItem.title : currentItem.uri;
        Intent trackChanged = newBroadcast("com.mivorio.dev137436.app343890.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.mivorio.dev137436.app343890.extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast("com.mivorio.dev137436.app343890.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.mivorio.dev137436.app343890.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(currentItem);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it straight away.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing is announced first; onPrepared later starts the player and moves to
            // Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The downloaded file of the item in the main audio cache, or null.
     */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(MAIN_CACHE_FILENAME);
        // Only items marked keep count; anything else is streamed or opened as an asset.
        if (cache != null && item.uri != null && cache.isCached(item.uri) && cache.getItem(item.uri).keep) {
            String path = cache.getFilePath(item.uri);
            // The map can list a file that no longer exists, and then the track is not played from
            // the cache.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // A player still Preparing is not paused.
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.mivorio.dev137436.app343890.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev137436.app343890.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // The old callback is removed before any new post, so at most one ticker chain runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.post(positionUpdater);
        }
    }

    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast("com.mivorio.dev137436.app343890.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from an older, already released player are ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * At a track's end the list's repeat and playlist modes choose what follows; the end of the
     * list without repeat stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 means stop: stopAfterCurrent is set, there is no playlist, or next() found nothing to
        // play.
        int next = stopAfterCurrent || playlist == null ? -1 : playlist.next(Playlist.ChangeReason.COMPLETED);
        if (next == -1) {
            stop();
        } else {
            // The same index again (repeat one track) plays from the start.
            state = State.Stopped;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        // Example: while Preparing or Stopped this returns -1 even if a player exists.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * Preparing counts as playing: the track has been asked for and is on its way.
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isActive() {
        // True for Preparing, Playing and Paused.
        return state != State.Stopped;
    }

    /**
     * Whether the current track comes from the network rather than a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    /**
     * Starts the current track over.
     */
    public void resetTrack() {
        if (player != null && (state == State.Playing || state == State.Paused)) {
            // Ignored while Preparing or Stopped.
            player.seekTo(0);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored anywhere.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // Reports SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
