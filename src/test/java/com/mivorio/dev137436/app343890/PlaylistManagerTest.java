/*
 * Opens Radio61383 and records, through a LocalBroadcastManager receiver, each status broadcast
 * Radio61383_PlaylistManager sends, then compares that sequence, the adapter's items and the saved
 * JSON file with what each start path should give. newProcess makes a new AppHost and registers
 * the recorder again, while files and preferences from earlier steps stay, so a second open acts
 * as a later app start. Each recorded entry is the action's final part, then any STATUS extra,
 * then "+" if the refresh item's action view is expanded at that moment. open, startManager and
 * restart all end with host.run() so queued intents and broadcasts finish before the assertions.
 */
package com.mivorio.dev137436.app343890;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The screen's list through Radio61383_PlaylistManager: built and saved on a first start, loaded
 * from its file later, rebuilt on refresh or when stale, built in place when not expandable.
 * Broadcasts are heard before the screen reacts; "+" marks one heard while the spinner runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are MANAGER + "broadcast." + name; the recorder cuts off MANAGER plus the
     * ten characters of "broadcast.".
     */
    private static final String MANAGER = AppHost.PREFIX + "Radio61383.PlaylistManager.";
    private static final String EXTRA = AppHost.PREFIX + "PlaylistManager.extra.";
    /**
     * The list file inside the app's files directory, where stored(), write() and file() all look.
     */
    private static final String FILE = "Radio61383_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, the age past which the test expects a list to
     * count as stale.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    private ActivityController<Radio61383> screen;
    private final IntentFilter filter = new IntentFilter();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, MANAGER + "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND records
            // as "PLAYLIST_NOT_LOADED NOT_FOUND"; the screen check prevents looking up the menu
            // before open().
            heard.add(intent.getAction().substring(MANAGER.length() + 10)
                    + (status != null ? " " + status : "") + (screen != null && spinning() ? "+" : ""));
        }
    };

    @Before
    public void setUp() {
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // An IntentFilter matches only an intent whose every category it lists, so broadcasts that
        // carry CATEGORY_DEFAULT would otherwise not reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        newProcess();
    }

    @Test
    public void firstStartBuildsTheListAndSavesIt() throws Exception {
        open();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED+", "PLAYLIST_SAVED"), heard);
        assertFalse(spinning());
        assertEquals(arrayTitles(), titles(shown()));
        assertEquals(shown(), stored().items);
        assertEquals(PlaylistStatus.SAVED, Radio61383_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void laterStartsLoadTheSavedList() throws Exception {
        open();
        List<AudioItem> built = shown();
        // Changes the mode so that the save made when the screen is closed can be told apart.
        menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        screen.pause().stop().destroy();
        host.run();
        Playlist saved = stored();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, saved.playlistMode);
        newProcess();
        open();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(built, shown());
        // Loading and saving again keeps the original timestamp, so reopening a list does not make
        // it fresh again.
        assertEquals(saved.timestamp, stored().timestamp);

        // back on the screen, a SAVED list is loaded again and an EXPANDED one expanded again
        restart(PlaylistStatus.SAVED);
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        restart(PlaylistStatus.EXPANDED);
        assertEquals(asList("PLAYLIST_EXPANDED+", "PLAYLIST_SAVED"), heard);
        assertEquals(built, shown());
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void refreshRebuildsTheList() throws Exception {
        // A fresh one-item file is loaded as it is, since it is not stale.
        write(System.currentTimeMillis(), "Old Show");
        open();
        assertEquals(asList("Old Show"), titles(shown()));
        heard.clear();
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // The spinner is already running before host.run(), which means it starts at the moment
        // the menu item is chosen.
        assertTrue(spinning());
        host.run();
        assertEquals(asList("PLAYLIST_EXPANDED+", "PLAYLIST_SAVED"), heard);
        assertFalse(spinning());
        assertEquals(arrayTitles(), titles(shown()));
        assertEquals(shown(), stored().items);

        // the rebuilt list stays where the user had scrolled it
        list().scrollToPosition(3);
        host.run();
        menu().performIdentifierAction(R.id.refresh, 0);
        host.run();
        assertEquals(3, screen.get().layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void notExpandableBuildsTheListInPlace() throws Exception {
        open();
        List<AudioItem> expanded = shown();
        screen.close();
        host.run();
        // Without the file and with expansion off, the list must come from building it in place.
        assertTrue(file().delete());
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("playlist_expandable", false).commit();
        newProcess();
        open();
        assertEquals(expanded, shown());
        assertNull(menu().findItem(R.id.refresh));
        screen.pause().stop();
        host.run();
        // With expansion off, stopping the screen sends no broadcast and writes no file.
        assertTrue(heard.isEmpty());
        assertFalse(file().exists());
    }

    @Test
    public void staleListsAreRebuiltAndErrorsAndCancelsReported() throws Exception {
        // A day plus one minute old, so the list counts as STALE and is rebuilt with a current
        // timestamp.
        write(System.currentTimeMillis() - DAY - 60000, "Old Show");
        open();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED+", "PLAYLIST_SAVED"), heard);
        assertEquals(arrayTitles(), titles(shown()));
        assertTrue(System.currentTimeMillis() - stored().timestamp < 60000);

        // Overwrites the file with cut-off JSON, so the load fails and falls back to rebuilding
        // the list.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"items\":".getBytes());
        }
        heard.clear();
        startManager("LOAD", FILE);
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED+", "PLAYLIST_SAVED"), heard);

        heard.clear();
        // With no file name there is nothing to fall back on: only an ERROR is sent, and
        // ERROR_LOADING is kept as the status.
        startManager("LOAD", null);
        assertEquals(asList("ERROR ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio61383_PlaylistManager.readStatus(host.app));

        // an expand that finds no current playlist fails, and the spinner stops
        heard.clear();
        menu().performIdentifierAction(R.id.refresh, 0);
        // Cleared between choosing refresh and running the host, so the expand that the refresh
        // queued finds no list; the "+" shows the spinner was still running when the error
        // arrived.
        Radio61383_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals(asList("ERROR ERROR_EXPANDING+"), heard);
        assertFalse(spinning());

        // CANCEL stops a running load, held here at a pipe until the cancel is in
        File pipe = new File(host.app.getFilesDir(), "pipe");
        // mkfifo must exist on the host and succeed; opening a named pipe for reading blocks until
        // a writer opens it, which holds the LOAD at a known point.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        heard.clear();
        host.deliver(managerIntent("LOAD", pipe.getName()));
        // CANCEL is sent only after the manager reports LOADING, so it arrives while the load is
        // blocked.
        await(() -> Radio61383_PlaylistManager.readStatus(host.app) == PlaylistStatus.LOADING);
        Service manager = host.deliver(managerIntent("CANCEL", null));
        // Writing releases the blocked reader; the thread is a daemon and the join is limited to
        // ten seconds so a stuck pipe cannot hang the run.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        writer.join(10000);
        host.finish(manager);
        await(() -> !heard.isEmpty());
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
        // The cancelled load leaves the list that was shown before unchanged.
        assertEquals(arrayTitles(), titles(shown()));
    }

    /**
     * Files and preferences stay; services and broadcasts start again.
     */
    private void newProcess() {
        host = new AppHost();
        heard.clear();
        // The new host needs the receiver registered again; files and preferences on disk are not
        // touched.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    private void open() {
        screen = Robolectric.buildActivity(Radio61383.class).setup();
        host.run();
    }

    private Intent managerIntent(String action, String fileName) {
        return new Intent(MANAGER + "action." + action, null, host.app, Radio61383_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private void startManager(String action, String fileName) {
        host.app.startService(managerIntent(action, fileName));
        host.run();
    }

    /**
     * Waits, up to ten seconds, for the manager's worker; what it sends the screen is delivered.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 2000 passes of 5 ms give the ten seconds; each pass drains the main looper so posted
        // broadcasts are delivered. It returns quietly on timeout, and the assertions that follow
        // then fail.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Menu menu() {
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private boolean spinning() {
        return MenuItemCompat.isActionViewExpanded(menu().findItem(R.id.refresh));
    }

    private void restart(PlaylistStatus status) {
        // Stopping the screen saves the list, so the status is SAVED before it is overwritten.
        screen.pause().stop();
        host.run();
        assertEquals(PlaylistStatus.SAVED, Radio61383_PlaylistManager.readStatus(host.app));
        // Writes the given status into the manager's preferences, named MANAGER without its final
        // dot, so the restart acts on that status.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                .putString("STATUS", status.name()).commit();
        heard.clear();
        screen.restart().resume();
        host.run();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    private List<AudioItem> shown() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static List<String> titles(List<AudioItem> items) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    private List<String> arrayTitles() {
        return asList(host.app.getResources().getStringArray(R.array.Radio61383_track_titles));
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    private Playlist stored() throws IOException {
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // Reads the file the way the manager does, so the comparisons see exactly what was saved.
        storage.load(host.app, FILE);
        return new Playlist(storage, host.app);
    }

    private void write(long timestamp, String title) throws IOException {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://localhost:8461/shows/old.mp3";
        item.title = title;
        item.type = AudioItem.Type.REMOTE;
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // The id is the screen's class name, and a timestamp chosen by the caller lets a test make
        // the file fresh or stale.
        builder.id = Radio61383.class.getName();
        builder.timestamp = timestamp;
        builder.items = new ArrayList<>(asList(item.build()));
        new Playlist.PlaylistStorage(builder.build()).save(host.app, FILE);
    }
}
