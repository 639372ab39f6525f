/*
 * Drives the station screen the way a user would, then checks the title, the time label, the play
 * and pause buttons, the highlighted row and the AudioService state. Every helper that acts on the
 * screen (tap, click, menu, idle) ends with host.run(), so intents the screen starts reach
 * AudioService and its replies arrive before any assertion runs. openScreen sets the playable
 * length to 60000 before the screen is built, runs the host, and keeps the AudioService it started
 * for direct checks. Time moves only when idle advances the main looper, which is what drives the
 * time label, the seek bar and track ends.
 */
package com.mivorio.dev137436.app343890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Plays the station list as a user would: rows and buttons are clicked on the screen, AppHost
 * delivers the intents to AudioService, and the screen follows the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlaybackTest {
    /**
     * Row 0's source is LIVE + "morning", which is the source the failure test targets; SHOW is
     * both the remote source that is made to fail and the key of the cache entry.
     */
    private static final String LIVE = "http://localhost:8461/live/";
    private static final String SHOW = "http://localhost:8461/shows/interview.mp3";

    /**
     * Gives the cache test a real file that is deleted after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private Radio61383 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        // Must run before the activity is built so the sources created during setup get this
        // length; aTrackThatEndsMovesOnByTheRepeatMode shows it is in milliseconds.
        AppHost.playableMedia(60000);
        host = new AppHost();
        activity = Robolectric.buildActivity(Radio61383.class).setup().visible().get();
        // Delivers what the screen started during setup, so the service exists when it is looked
        // up on the next line.
        host.run();
        service = host.service(AudioService.class);
    }

    @Test
    public void tappingAStationPlaysItAndShowsPause() {
        tap(0);
        assertEquals("Morning Radio", title());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(marked(0));
        // 3500 ms reads as "0:03", so the label drops partial seconds instead of rounding them.
        idle(3500);
        assertEquals("0:03", time());
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItWas() {
        tap(1);
        idle(2000);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        // While paused, the time label toggles every 500 ms: invisible, visible, invisible, and
        // its text stays at the paused 0:02.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals("0:02", time());

        click(R.id.play);
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Jazz Station", title());
        // Play resumes from the paused position rather than from 0, and the blinking stops.
        assertTrue(service.getPosition() >= 2000);
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void thePlayingRowsMenuPausesRestartsAndStops() {
        tap(1);
        idle(2000);
        // Chooses the labelled entry in row 1's context menu; host.run() is then needed to deliver
        // the resulting intent before the service is checked.
        AppHost.pick(activity, 1, "Pause");
        host.run();
        assertTrue(service.isPaused());
        AppHost.pick(activity, 1, "Reset progress");
        host.run();
        assertEquals(0, service.getPosition());
        AppHost.pick(activity, 1, "Stop");
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void stopClearsTheTitle() {
        tap(0);
        idle(2000);
        click(R.id.stop);
        assertEquals("", title());
        assertEquals("0:00", time());
        assertTrue(shown(R.id.play));
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousGoToTheServiceWhileItPlaysThisList() {
        tap(0);
        // These go through the service because it is playing this screen's list; the rows are
        // Morning Radio, Jazz Station, The Interview and Sunday Concert.
        click(R.id.next);
        assertEquals("Jazz Station", title());
        click(R.id.prev);
        assertEquals("Morning Radio", title());
        // back from the first track wraps to the last
        click(R.id.prev);
        assertEquals("Sunday Concert", title());
        assertTrue(marked(3));
    }

    @Test
    public void nextAndPreviousMoveTheLocalCursorWhileTheServicePlaysAnotherList() {
        // Builds a one-item list and starts the service on it directly, so the screen never asked
        // for this playback.
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "another screen";
        other.items = new ArrayList<>();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = LIVE + "other";
        item.title = "Other Station";
        item.type = AudioItem.Type.LIVE_STREAM;
        other.items.add(item.build());
        service.setPlaylist(other.build());
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AppHost.PREFIX + "extra.TRACK_INDEX", 0));
        host.run();
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertTrue(marked(0));
        click(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        click(R.id.prev);
        assertTrue(marked(0));
        // the service kept its own list, and its broadcasts never reached this screen
        assertEquals("Other Station", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The title still shows the no_track text, and the play button is still shown.
        assertEquals(activity.getString(R.string.no_track), title());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithTheirToasts() {
        // Shuffle flips between SHUFFLE and SEQUENTIAL; each click shows a toast, saves the mode
        // to preferences and passes it to the service.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertModes("SHUFFLE", null);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertModes("SEQUENTIAL", null);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertModes(null, "ONE_TRACK");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertModes(null, "ALL_TRACKS");
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertModes(null, "OFF");
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void shuffleMayStartAtTheFirstTrackWhenNoneIsCurrent() {
        boolean first = false;
        // A single pick may land on either of the two items, so up to 64 fresh lists are tried and
        // the loop stops at the first that picks index 0; the test fails only if none of them
        // does.
        for (int i = 0; i < 64 && !first; i++) {
            Playlist list = new Playlist();
            list.items = service.getPlaylist().items.subList(0, 2);
            list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
            first = list.next(Playlist.ChangeReason.MANUAL) == 0;
        }
        assertTrue(first);
    }

    @Test
    public void menuItemsSetTheModesAndGoToCurrentTrackToasts() {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertModes("SHUFFLE", "ONE_TRACK");
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The menu can set the modes directly, without stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertModes(null, "ALL_TRACKS");
        // the indicator goes on from the mode the menu set
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertModes("SEQUENTIAL", "OFF");

        // With nothing playing, going to the current track only shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        // Shortens every source to 5000 ms so that one idle(5000) plays a track to its end; tap(2)
        // then moves from The Interview on to Sunday Concert.
        AppHost.playableMedia(5000);
        tap(2);
        idle(5000);
        assertEquals("Sunday Concert", title());
        // the end of the list without repeat stops
        idle(5000);
        assertTrue(service.isStopped());
        assertEquals("", title());
        assertTrue(shown(R.id.play));

        // One click from OFF sets ONE_TRACK, so when Sunday Concert ends it starts again from the
        // beginning, hence a position under 1000.
        click(R.id.indicator_repeat);
        tap(3);
        idle(5000);
        assertEquals("Sunday Concert", title());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);

        // The second click sets ALL_TRACKS, so the end of the last row wraps to row 0.
        click(R.id.indicator_repeat);
        idle(5000);
        assertEquals("Morning Radio", title());
        assertTrue(marked(0));
    }

    @Test
    public void aSourceThatFailsShowsTheErrorText() {
        // Makes preparing Morning Radio's source throw, so that playback fails before it starts.
        ShadowMediaPlayer.addException(AppHost.source(LIVE + "morning"), new IOException("refused"));
        tap(0);
        assertEquals("Unable to play Morning Radio", title());
        assertTrue(shown(R.id.play));

        // a source that breaks off while playing
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // This source plays and then reports an error 1000 ms in; the provider hands it out for
        // every source.
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> breaking);
        tap(1);
        assertTrue(shown(R.id.pause));
        idle(1000);
        assertEquals("Unable to play Jazz Station", title());
        assertTrue(shown(R.id.play));
        assertTrue(service.isStopped());
    }

    @Test
    public void aShowInTheCachePlaysFromItsFile() throws IOException {
        // The remote SHOW source throws, but the cache entry maps SHOW to the temp file and is
        // marked to keep, so playback can only succeed by reading the file, which is why
        // isStreaming() is false.
        File file = folder.newFile("interview.mp3");
        ShadowMediaPlayer.addException(AppHost.source(SHOW), new IOException("offline"));
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFileName(SHOW, file.getAbsolutePath());
        cache.setKeep(SHOW, true);
        tap(2);
        assertEquals("The Interview", title());
        assertTrue(shown(R.id.pause));
        assertFalse(service.isStreaming());
    }

    @Test
    public void aLongPressOpensTheRowsContextMenu() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled it.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Jazz Station", shadowOf(menu).getTitle().toString());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
    }

    private void tap(int row) {
        // getChildAt counts attached child views, not adapter positions; the tall screen set in
        // @Config keeps every row laid out and unscrolled, so the two line up.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due, which is how timers
        // for the time label and track ends fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private String time() {
        return ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean marked(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The current row is recognised by its ColorDrawable background matching
        // R.color.current_row; any other kind of background makes the cast throw.
        ColorDrawable background = (ColorDrawable) list.getChildAt(row).getBackground();
        return background.getColor() == activity.getResources().getColor(R.color.current_row, null);
    }

    private void assertModes(String playlistMode, String repeatMode) {
        // The modes are stored as enum names in the PREFIX + "AudioActivity" preferences; passing
        // null skips that check.
        SharedPreferences prefs = activity.getSharedPreferences(AppHost.PREFIX + "AudioActivity",
                Context.MODE_PRIVATE);
        if (playlistMode != null) {
            assertEquals(playlistMode, prefs.getString("PLAYLIST_MODE", null));
        }
        if (repeatMode != null) {
            assertEquals(repeatMode, prefs.getString("REPEAT_MODE", null));
        }
    }
}
