/*
 * Shows a playlist of audio items and plays it through a bound AudioService, while a bound
 * AudioCacheService tracks downloads. The playlist is built from four parallel string arrays or,
 * when Playlist.isExpandable allows, loaded, expanded and saved by Radio61383_PlaylistManager,
 * which answers through local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns
 * the service's state, position, text and error broadcasts into title, seek bar, time and button
 * updates. onStart binds the services and registers the receivers; onStop undoes both. Row context
 * menus encode the action in the group id and the row in the item id, and sound requests wait in
 * pendingType and pendingTrack across permission prompts.
 */
package com.mivorio.dev137436.app343890;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Implements the adapter's click and long-click listeners and View.OnClickListener, so
 * PlaylistAdapter rows and the play, pause and stop buttons all report back to this activity.
 */
public class Radio61383 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemLongClickListener {

    private static boolean titleEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    // Toolbar info
    private int toolbarColor;
    /**
     * Replaced by applyToolbarTheme, from the toolbar theme or from a palette swatch, and used to
     * tint the control icons and the title and time texts.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getThemeIndex, and the share
     * paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts only reach this activity between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers only when the field is null, and onStop unregisters and nulls it, so a second
     * onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, read from the scroll view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. Set before showDialog(3) starts a fetch, cleared by
     * showTrackInfo, by cancelling the progress dialog and by onDestroy; a non-null value restored
     * in onCreate means a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills dialog 2 only while it is set, and onCreate uses it to pick the playlist's maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * isDifferentFromLastBad compares a live stream's uri with this value; when they are equal the
     * live fetch is skipped and empty info is shown. A non-empty result from an asset or remote
     * fetch clears it. Volatile so a write from the fetch callbacks is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * seekBar, timeCurrentView and trackTitleView are looked up on first use; onStop nulls seekBar
     * and trackTitleView so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Set in onCreate and used unchecked by most methods that redraw rows, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while needRefreshAction holds; null otherwise, and the
     * refresh animation methods do nothing to a null item.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true when the playlist comes from the
     * manager, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * starts it once the item is there; stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * The activity's copy of the playlist. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own object when onServiceConnected finds them to be the same
     * playlist.
     */
    private Playlist playlist;
    private Playlist.PlaylistStorage playlistLoader;
    /**
     * At most one sync runs; startCacheSync only creates a new task when none exists or the last
     * one has finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * From Playlist.isExpandable: true sends loading, expanding and saving through the manager
     * service, false builds the list locally in onCreate. Also gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Looked up on first use; onCreate wires them to onClick and updatePlayPauseButtons toggles
     * play and pause visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // pending call used when requesting WRITE_EXTERNAL_STORAGE permission
    private int pendingType = -1;
    /**
     * -1 in both means nothing is pending. The type is the menu group 1, 2 or 3 and also serves as
     * the permission request code, so onRequestPermissionsResult can map it back to ringtone,
     * notification or alarm.
     */
    private int pendingTrack = -1;
    /**
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored
     * unless the service holds this activity's playlist, so playback of another playlist never
     * touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app343890.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.STATE");
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: the title is refreshed from the service, the
                    // pause button is shown and the seek bar and elapsed time start again from
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused the pause button gives way to play and the elapsed time blinks
                    // until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // seekBar is looked up here and on a position change.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text; for
                        // example a title reading the listening text for a song becomes empty,
                        // while no_track stays in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since row appearance depends on which track
                // is current and the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app343890.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app343890.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeUtils.formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app343890.extra.SEEK_POSITION", 0);
                    setTimeText(TimeUtils.formatTime(position));
                }
            } else if ("com.mivorio.dev137436.app343890.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Null or empty text becomes no_track. Otherwise, when the service is stopped and
                // the title does not show no_track, the text is replaced by an empty string,
                // matching what the Stopped state does.
                String playingText = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.NOW_PLAYING_TEXT");
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev137436.app343890.broadcast.ERROR".equals(intentAction)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app343890.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's copy and is pushed to the service, a missing saved playlist triggers expansion,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old copy: sync is needed when the service has none
                // or holds this same playlist.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF, while the shuffle mode is read before the field changes,
                // so the previous copy's mode carries over to the loaded playlist.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode newShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio61383_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and the view
                // untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newShuffleMode;
                    // The loaded playlist goes to the service, the list is redrawn, and it is
                    // saved back to the file so the stored copy carries the modes just set.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After replacing the playlist, blinking resumes if the service is paused on
                    // it, since the receiver only acts while this playlist is the service's.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // no saved playlist could be loaded, so expand it and save it
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as for a loaded playlist, except that it is not saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean needsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode newShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio61383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app343890.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf
                    // throws. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reconciles cache entries with the playlist in the background: kept items whose file is gone
     * lose the keep flag, downloaded files gain it, and playing or streaming statuses are
     * corrected to match the service. startCacheSync sets the activity field before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio61383 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // fetch item statuses from cache
                boolean extStorageAvailable = false;
                // Mounted read-only still counts, because this pass only checks whether cached
                // files exist.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    extStorageAvailable = true;
                }
                boolean isAutoCacheEnabled = AutoCacheSettings.isEnabled();

                AudioItem currentTrackItem;
                boolean isPlaylistPlaying;
                // With the service bound, playback statuses are checked too; without it only the
                // file checks in the second loop run.
                if (activity.audioService != null) {
                    isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (!isPlaylistPlaying) {
                        // When the service plays another playlist, the empty item stands in as the
                        // current one, and isPlaylistPlaying is false, so no row here is treated
                        // as the playing track.
                        currentTrackItem = AudioItem.empty();
                    } else {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; pos++) {
                        // Cancellation is checked once per item, so cancelling from onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isTrackInItemPlaying = false;
                        // Uris are normalized and compared ignoring case to decide whether this
                        // row is the track the service is on.
                        if (currentTrackItem != null && item.uri != null && currentTrackItem.uri != null) {
                            isTrackInItemPlaying =
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentTrackItem.uri));
                        }
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // for items with files, make sure they are okay
                            if (cacheItem.keep) {
                                // A kept entry needs storage to be available, a non-empty file
                                // name and an existing file at the service's path; failing any of
                                // these clears the keep flag.
                                boolean hasFile = extStorageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!hasFile) {
                                    activity.audioCacheService.setKeep(fromUri, false);
                                    didChange = true;
                                }
                            } else {
                                // not keep
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean hasFile = extStorageAvailable &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    didChange = true;
                                }
                            }

                            // The status comes from the entry fetched at the start of this item.
                            // QUEUED entries are queued again when auto-caching is on for
                            // downloadable, non-live items; PLAYING or STREAMING entries become
                            // STOPPED unless this row is the service's current track of this
                            // playlist.
                            CacheItem.Status status = cacheItem.status;
                            switch (status) {
                                case QUEUED:
                                    if (isAutoCacheEnabled &&
                                            item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(item.uri);
                                    }
                                    break;
                                case PLAYING:
                                case STREAMING:
                                    if (!isPlaylistPlaying || !isTrackInItemPlaying) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        didChange = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; other states leave its status as set above.
                        if (isPlaylistPlaying && isTrackInItemPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                                didChange = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                didChange = true;
                            }
                        }

                    }
                } else {
                    // Without the audio service only entries that are in the cache are checked,
                    // with the same file rules as the first loop.
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count; pos++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (!activity.audioCacheService.isCached(fromUri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                        // for items with files, make sure they are okay
                        if (cacheItem.keep) {
                            boolean hasFile = extStorageAvailable &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!hasFile) {
                                activity.audioCacheService.setKeep(fromUri, false);
                                didChange = true;
                            }
                        } else {
                            // not keep
                            if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean hasFile = extStorageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (hasFile) {
                                    activity.audioCacheService.setKeep(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            }

            return didChange;
        }

        @Override
        protected final void onPostExecute(Boolean didChange) {
            if (isCancelled()) {
                return;
            }
            if (didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // track to start once the audio service is connected
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // playback info
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already made instead of
     * building a new one each time.
     */
    private Toast toast = null;

    // service management
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; together with serviceBound it keeps onStart from binding
     * twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When set, the first track starts once both the playlist and the service are ready; onCreate
     * clears it and it is cleared again after use.
     */
    private boolean playFirstTrack;

    /**
     * These flags decide which sound and share entries onPlaylistItemLongClick offers and whether
     * onContextItemSelected acts on them; they start with only sharing enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flips on each blink step, alternating the elapsed time between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the binder's reference; the calls below check for null
            // before using it.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                } else {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's object and points the adapter at it, so both act on one instance;
                    // a different playlist in the service is left alone.
                    if (playlist.isSameAs(serviceList)) {
                        // update the copy, leave the service alone
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track requested by the launching intent wins over playFirstTrack, and both are
                // cleared after use so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so onStop still unbinds
            // through serviceBound.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the service is switched to the main cache file, this activity's
            // cache file is merged into it, and a cache sync starts.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // switch the service over to the main cache file
            String mainCacheName = "audio_cache.dat";
            boolean notFound = false;
            if (mainCacheName.length() > 0) {
                if (audioCacheService.cache != null) {
                    // Nothing happens when the main cache is already current. Otherwise a service
                    // with no current file name switches directly, and one with another file open
                    // saves and closes that file first so its entries are kept.
                    if (!mainCacheName.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache(mainCacheName, true);
                        } else {
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache(mainCacheName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(mainCacheName, false);
                }
            }

            // merge this activity's own cache file into the main cache, unless it is known to be missing
            String radioCacheName = "Radio61383_cache.dat";
            if (radioCacheName.length() > 0) {
                // The key is "notfound_" plus the file name, for example
                // "notfound_Radio61383_cache.dat"; a true value skips the merge.
                SharedPreferences cachePrefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (cachePrefs != null) {
                    notFound = cachePrefs.getBoolean("notfound_" + radioCacheName, false);
                }
                if (!notFound && !radioCacheName.equals(audioCacheService.currentFilename)) {
                    // AudioCacheLoader is asked to merge this file into the current cache and then
                    // delete it.
                    Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.mivorio.dev137436.app343890.extra.FILENAME", radioCacheName);
                    loaderIntent.putExtra("com.mivorio.dev137436.app343890.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(loaderIntent);
                }
            }
            // refreshPlaylistView also calls startCacheSync, so the sync begins with whichever of
            // the playlist or the cache service arrives second.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // blinks the elapsed time while playback is paused
    private DelayedRunnable blinkRunnable = new DelayedRunnable(new Runnable() {
        // Each run shows or hides the elapsed time according to blinkVisible and then flips it.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service and reposts itself one second later
     * while the service is playing, so the ticker ends by itself once playback stops. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeUtils.formatTime(position));
                    } else {
                        // The -1 position is passed to the seek bar as is; only the text is
                        // replaced.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeUtils.formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then any of album, artist and year in brackets separated
     * by commas, then the uri when shareable. For example title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". Without a title the uri alone is used. The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasOptional = hasAlbum || hasArtist || hasYear;
                playingText = itemTitle;
                if (hasOptional) {
                    playingText += " (";
                    if (hasAlbum) {
                        playingText += album;
                        if (hasArtist) {
                            playingText += ", " + artist;
                        }
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        playingText += artist;
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }
                if (item.hasShareableUri()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            } else if ((itemTitle = item.uri) != null && itemTitle.length() > 0) {
                playingText = item.uri;
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // returning from the write settings screen; continue with the request cached in pendingType
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    // Write settings is granted, so the storage permission step runs next with the
                    // request saved before leaving.
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service, replacing what it held, and
                // starts at the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                // The returned names are not stored here.
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
        } else if (buttonId == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else if (buttonId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffling, so one tap switches to
            // SEQUENTIAL and the next to SHUFFLE.
            boolean isShuffling = getPlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL;
            if (!isShuffling) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist the mode reads as
            // OFF, so a tap picks ONE_TRACK, which then only reaches the service and preferences.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the info fetch;
        // it is handled even when the item cannot be found.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent serviceIntent;
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a sound only when their flag is on: with write-settings access
                // the storage permission step runs directly, otherwise the user is first sent to
                // the write-settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's text as plain text; a missing playlist or item shows an error
                // toast instead.
                if (shareEnabled) {
                    int errorStringResId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorStringResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringResId = R.string.error_no_playlist;
                    }
                    if (errorStringResId != -1) {
                        Toast.makeText(this, errorStringResId, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a play intent for this row is wrapped in a PendingIntent that the
            // cache service fires after the download, together with a PendingIntent that reloads
            // the playlist file. Fresh request codes keep these PendingIntents distinct, since the
            // system matches PendingIntents without comparing extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        String title = audioItem.title;

                        serviceIntent = new Intent(
                                "com.mivorio.dev137436.app343890.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYER_TYPE", 3);
                        serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYLIST_ID", playlist.id);
                        serviceIntent.putExtra(
                                "com.mivorio.dev137436.app343890.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio61383_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio61383_PlaylistManager.createLoadIntent(this, "Radio61383_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0);
                        serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                playRequestCode,
                                serviceIntent,
                                0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the service is
                            // started with the download action, the uri and the autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceStartIntent = new Intent(
                                        "com.mivorio.dev137436.app343890.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceStartIntent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", audioItem.uri);
                                serviceStartIntent.putExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", true);
                                serviceStartIntent.putExtra(
                                        "com.mivorio.dev137436.app343890.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceStartIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound cache service queues the uri, an unbound one is started
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent(
                                    "com.mivorio.dev137436.app343890.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app343890.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueue(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service and applies only to queued or downloading
            // items; FileDownloader receives the uri, the current time and the cache file name.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev137436.app343890.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.mivorio.dev137436.app343890.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev137436.app343890.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds.
            case 16: {
                boolean samePlaylist = audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                if (audioService != null && playlist != null && samePlaylist && sameTrack) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            case 17: {
                boolean samePlaylist = audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                if (audioService != null && playlist != null && samePlaylist && sameTrack) {
                    audioService.playerType = 3;
                    audioService.setStopAfterCurrent(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            break;
            // Resetting the current track also resets the service's track; any other row only has
            // its cached progress set to 0, which needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
                    // Records that a progress value was reset, which decides whether the list is
                    // redrawn.
                    boolean progressReset = false;
                    if (samePlaylist && sameTrack) {
                        audioService.playerType = 3;
                        audioService.setStopAfterCurrent(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the row's cached download through the bound cache service, or by starting it
            // with the delete action.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev137436.app343890.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app343890.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio61383_activity_title);
        // The stub becomes the radio_controls layout, after which the play, pause and stop buttons
        // can be found.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from radio_controls instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio61383.this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio61383.this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio61383.this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        boolean showInfoDialog = false;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing key yields false, null or
            // 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means the info dialog was being prepared, which affects the
            // maximum playlist age below.
            showInfoDialog = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the intent carries no autoplay track.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // check if we already have a playlist loading or saving;
        // this can happen when the user rotates the screen rapidly
        playFirstTrack = false;
        if (!Radio61383_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // The refresh item is needed because the list comes from the manager. A saved
                // playlist up to one day old is accepted normally, and 0 is passed while track
                // info is being shown or fetched.
                needRefreshAction = true;

                // check playlist age
                long maxAgeMillis = !showingTrackInfo && !showInfoDialog ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // expand the playlist locally
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Radio61383/radio_playlist_0";
                expander.status = Playlist.Builder.Status.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Radio61383_track_files);
                String[] titles = resources.getStringArray(R.array.Radio61383_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio61383_track_descriptions);
                String[] types = resources.getStringArray(R.array.Radio61383_track_types);
                expander.items = null;
                expander.status = Playlist.Builder.Status.RUNNING;
                expand: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (expander.status == Playlist.Builder.Status.CANCELLED) {
                                // Leaving the labelled block skips the timestamp and the DONE
                                // status.
                                break expand;
                            }
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            expander.items.add(itemBuilder.build());
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.status = Playlist.Builder.Status.DONE;
                }
                // Same name, modes and id as expandPlaylist uses, so locally built and
                // manager-built playlists share these fields.
                expander.sourceType = Playlist.SourceType.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // playlist is being saved/loaded; it's probably a rotation
            // just keep everything and make sure we show the action indicator
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed; with it they were restored above.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Radio61383_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:     // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming or cancelling ends the showing state, so
                                // onPrepareDialog stops filling and the state is no longer saved
                                // as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {     // "fetching track info..." dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is expanded again, so
                // refreshPlaylistView can scroll back to it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share:
                String playingText = "";
                // With an active service the share text is its now-playing text, unless empty or
                // no_track, plus the current item's uri when shareable; otherwise it is built from
                // the playlist's current item, with the app name as the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track index each time the activity
        // pauses.
        saveListIndex();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:     // track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View header;
                    View divider;

                    // An empty title falls back to track_has_no_title; each other field shows its
                    // heading, divider and text only when non-empty and hides all three otherwise.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // for long descriptions, we need the view to finish layout before we
                            // can scroll
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:     // "fetching track info..."
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {

                    // For a live stream whose uri equals lastBadHtml, empty info is shown at once
                    // without fetching; any other uri starts a live info fetch.
                    if (trackItem.type.isLiveStream()) {
                        if (!isDifferentFromLastBad(trackItem.uri)) {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        } else {
                            trackInfoItem = trackItem;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(info -> {
                                StreamInfo streamInfo = info;
                                if (streamInfo == null) {
                                    streamInfo = StreamInfo.empty();
                                }
                                showTrackInfo(trackItem, streamInfo);
                            });
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    } else {
                        trackInfoItem = trackItem;

                        // Asset paths are prefixed with the playlist folder when it is set, for
                        // example folder "radio" and uri "a.mp3" give "radio/a.mp3". A file that
                        // cannot be opened clears the fetch state and posts empty info.
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(info -> {
                                if (info != null && info != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(trackItem, info);
                            });
                            trackInfoTask = task;
                            try {
                                String itemFilePath = trackItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    itemFilePath = folder + "/" + itemFilePath;
                                }
                                AssetFileDescriptor fileDescriptor =
                                        getAssets().openFd(itemFilePath);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks are fetched by uri; a non-empty result clears
                            // lastBadHtml before the dialog is shown.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(info -> {
                                if (info != null && info != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(trackItem, info);
                            });
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio61383_PlaylistManager.readStatus(this);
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
        // The flag records that the activity is being recreated; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        // serviceBindRequested blocks a second bind while the first has not connected yet.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev137436.app343890.audio.action.START",
                    null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // counts from the bind, so that onStop undoes one still waiting to connect
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app343890.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio61383_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onPlaylistItemLongClick(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires phone service, matching the check in
                // setAsSystemSound.
                if (ringtoneEnabled &&
                        hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (item != null) {
                    // Each cache and playback entry is offered where its case acts.
                    CacheItem cacheItem = audioCacheService != null ?
                            audioCacheService.getItem(item.uri) : CacheItem.empty();
                    if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.keep) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (cacheItem.status == CacheItem.Status.QUEUED ||
                            cacheItem.status == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (cacheItem.keep) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    // Pause needs the service to be playing this row; stop needs only that the row
                    // is the current track of the service's playlist.
                    boolean sameTrack = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (sameTrack && audioService.getState() == AudioService.State.Playing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (sameTrack) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (sameTrack || (audioService != null && audioCacheService != null)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                    }
                }
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio61383_activity_title);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Settles textColor, from the argument or, for -1, from the toolbar theme, and accentColor,
     * from the theme with textColor as its fallback, then tints the play, pause and stop icons and
     * the title and time texts with textColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainToolbarStyle(this, toolbarThemeResId));
            }
        } else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainToolbarStyle(this, toolbarThemeResId), this.textColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Seeds the manager with an empty playlist that carries the name, modes and id, then asks it
     * to expand the four resource arrays and save the result to the playlist file. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio61383_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Radio61383/radio_playlist_0";
        expander.sourceType = Playlist.SourceType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio61383_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio61383_track_files);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio61383_track_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio61383_track_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio61383_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", "Radio61383_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.LOAD",
                null, Radio61383.this,
                Radio61383_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", "Radio61383_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(serviceIntent);
    }
    /**
     * Sets the current index, then, when the adapter has an item at that index and the service is
     * bound, hands the playlist to the service and starts that track. If the service has not
     * connected, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null &&
                audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStopAfterCurrent(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, Radio61383.this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app343890.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // look up the title view again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * "PLAYLIST_MODE" with a synchronous commit, and shows the toast text when given.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = playlistMode;
        }

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Applies the mode to the service and the local playlist and stores it under "REPEAT_MODE"; a
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Records the pending request, then sets the sound when storage permission is granted.
     * Otherwise it requests the permission with the type as request code, first showing a
     * confirmation when a rationale should be shown; declining or cancelling clears the pending
     * request.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;

        int checkSelfResult = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkSelfResult != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            } else {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio61383.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }
        } else {
            switch (type) {
                case 1:
                    setAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }
    /**
     * Requires mounted external storage, a valid item that is not a live stream and, for
     * ringtones, phone service; each failure shows a toast. On success SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setAsSystemSound(int position, int type) {
        boolean extStorageAvailable = isExternalStorageMounted();
        if (!extStorageAvailable) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app343890.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app343890.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app343890.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the service starts,
     * so the save works on this object.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev137436.app343890.Radio61383.PlaylistManager.action.SAVE",
                null, Radio61383.this,
                Radio61383_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev137436.app343890.PlaylistManager.extra.FILENAME", "Radio61383_playlist.json");
        Radio61383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text survives until the view
     * appears or the state is saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio61383.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * The same listener handles OK and Cancel, telling them apart by the button; back or a touch
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    /**
     * Expands the refresh item's action view when the menu item exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean started = false;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = true;
        }
        startProgressWhenReady = !started;
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * The posted flag keeps repeated calls from queuing the blink step more than once.
     */
    private void startBlinking() {
        if (blinkRunnable != null) {
            DelayedRunnable blinker = blinkRunnable;
            if (!blinker.posted) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.posted = true;
            }
        }
    }
    /**
     * Does nothing until the time view has been looked up; otherwise removes the pending step and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            DelayedRunnable blinker = blinkRunnable;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.posted = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The first call creates the adapter with this activity as both listeners; later calls swap
     * its playlist. Then the scroll position is restored, a cache sync starts and any pending
     * autoplay runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The track starts when the service is stopped, or paused on another playlist; a
                // service playing, or paused on this playlist, is left alone. autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }
    /**
     * Reconciles the list with the cache once both are there; one run at a time.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null &&
                (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A new task is made for each run, since an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Scrolls to the row saved under "listIndex" in the activity's preferences, row 0 by default.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Also stores the playlist's player state and current index next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // hands the new playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs from the activity's copy, the new playlist is
        // accepted only if the service's one isSameAs it, and the playing track is located in it.
        // For example, if the service plays uri "A.mp3" and the new list has "a.mp3" at 4, index 4
        // becomes current. The player state is copied and the playlist handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                Playlist current = playlist;
                boolean same = true;
                // Two different objects count as the same when every listed field compares equal.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.title, current.title)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.areEqual(servicePlaylist.expansionState, current.expansionState)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.name, current.name)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the new playlist is searched for an equal item, and then for
                    // the same uri ignoring case.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Shared preferences that hold the stored shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app343890.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The loaded playlist's mode wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            // current (loaded) playlist takes precedence
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }
    /**
     * Pause is shown only when playing is true and the service holds this playlist; otherwise play
     * is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playlistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Acts only when the service holds this playlist. The title is set from the service when the
     * title view has not been looked up yet, the time from the position, with -1 showing "0:00",
     * and the progress ticker starts while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null &&
                isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String line = (position != -1) ?
                        TimeUtils.formatTime(position) : "0:00";
                setTimeText(line);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSameAs this one, whatever its state.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    private boolean isDifferentFromLastBad(String html) {
        // False for a null value or one equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the info fields and shows dialog 2.
     */
    private void showTrackInfo(AudioItem itemRequested, StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    if (streamInfo == null ||
                            streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = itemRequested.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song, for example "Station", blank line, "Tune"; a
                        // nonzero server status reads as online.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                itemRequested.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : itemRequested.title;

                        int statusId = streamInfo.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = getString(statusId) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.listenerLimit) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemRequested.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(itemRequested.uri);
                }
            });
        }
    }

    /**
     * Before Android M the check always passes, since the write-settings permission there is
     * granted at install.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private boolean hasPhoneService() {
        // no telephony manager means we don't have phone; if there is one, make sure it isn't None
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }
    /**
     * Records the pending request and asks for confirmation; OK opens the write-settings screen
     * for this package with request code 50, answered in onActivityResult, while declining or
     * cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app343890"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }
}
