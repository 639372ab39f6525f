/*
 * Reaches the track-info dialog and Share as a user does, through AppHost.pick on a row's context
 * menu or the Share menu item. It then reads the dialog's text views or the sent intent. Station
 * figures come from a server on localhost, so an open connection changes a listener count, and
 * show details come from metadata registered with ShadowMediaMetadataRetriever. Two tests recreate
 * the activity to check that the dialog's content, scroll offset and a pending fetch carry over.
 */
package com.mivorio.dev137436.app343890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.station.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Track info and Share, as a user reaches them: a row's context menu, the options menu, and the
 * screen turning while the info dialog is open.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoShareTest {
    /**
     * Expected multi-line texts are joined with this separator, so they match only if the dialog
     * builds its lines with the same one.
     */
    private static final String NL = System.lineSeparator();
    private StationServer station;
    private AppHost host;
    private ActivityController<Radio61383> controller;

    @Before
    public void open() throws Exception {
        station = StationServer.start(8461);
        host = new AppHost();
        controller = Robolectric.buildActivity(Radio61383.class).setup().visible();
        host.run();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Long-presses a row and picks the context menu entry with this text. */
    private void pick(int row, String entry) {
        AppHost.pick(controller.get(), row, entry);
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so assertEquals(null, ...) checks that the view
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOnAStationShowsItsOwnListenersBitrateAndSong() throws Exception {
        // a listener tuned in to Jazz Station while the info is fetched
        URL jazz = new URL("http://localhost:8462/live/jazz");
        // The connection stays open for the whole try block, so one listener is on the jazz stream
        // while both rows' info is fetched.
        try (InputStream in = jazz.openConnection().getInputStream()) {
            in.read(new byte[8]);
            pick(0, "Track info");
            Dialog morning = ShadowDialog.getLatestDialog();
            // Row 0 still reports 0 listeners while the jazz connection is open, so counts are
            // kept per station.
            assertEquals("Morning Radio", text(morning, R.id.title_text));
            assertEquals(String.join(NL, "Server is online", "Listeners: 0 of 32", "Peak listeners: 0",
                    "Max listeners: 32", "Bitrate: 128 kbps"), text(morning, R.id.shoutcast_text));
            morning.dismiss();
            pick(1, "Track info");
        }
        // A progress dialog was shown during a fetch and is closed by the time the info appears.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title is the station name, a blank line, then the current song.
        assertEquals("Jazz Station" + NL + NL + "Now playing: jazz", text(info, R.id.title_text));
        assertEquals(String.join(NL, "Server is online", "Listeners: 1 of 32", "Peak listeners: 1",
                "Max listeners: 32", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("Jazz around the clock, live", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoWithTheStationDownShowsTheTitleAlone() {
        // With the server stopped before the pick, the status fetch fails and the dialog shows the
        // title with the status section hidden.
        station.stop();
        pick(1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Jazz Station", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOnAShowReadsItsMetadata() {
        String uri = "http://localhost:8461/shows/interview.mp3";
        // Metadata is keyed by the exact show URL the row points at.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Questions");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        pick(2, "Track info");
        // Song title and artist follow the row name after a blank line, joined by " - ".
        assertEquals("The Interview" + NL + NL + "Questions - The Host",
                text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void turningTheScreenKeepsTheInfoDialog() {
        pick(0, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();
        String shoutcast = text(before, R.id.shoutcast_text);
        // Scrolled by 30 pixels so the restored dialog can be checked for the same offset.
        before.findViewById(R.id.scrollview).scrollTo(0, 30);
        // The server stops before recreation, so a fresh fetch would lose the status text;
        // matching the old text shows the new dialog restored it instead.
        station.stop();
        // Switching to landscape and recreating rebuilds the activity, as turning the device does.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        assertFalse(before.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Morning Radio", text(info, R.id.title_text).split(NL)[0]);
        assertEquals(shoutcast, text(info, R.id.shoutcast_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void aPendingFetchSurvivesRecreationAndCancellingStopsIt() {
        // background parts wait until the test runs them
        List<Runnable> background = new ArrayList<>();
        // Async background work is queued here rather than run, so the fetch is still pending when
        // the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        controller.recreate();
        host.run();
        // The queued fetch runs only after recreation, and its result, delivered by the next
        // host.run(), must reach the new activity's dialog.
        background.forEach(Runnable::run);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info, R.id.title_text).startsWith("Morning Radio"));
        info.dismiss();

        background.clear();
        pick(1, "Track info");
        progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before the fetch's queued work runs.
        progress.cancel();
        host.run();
        background.forEach(Runnable::run);
        host.run();
        // The progress dialog is still the latest, so no info dialog appeared after the cancelled
        // fetch finished.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private String share() {
        // Share is clicked from the options menu; the next started activity must be a plain-text
        // ACTION_SEND.
        shadowOf(controller.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRowOrTheAppName() {
        // With nothing playing and no row chosen, the text names the app.
        assertEquals("Listening to " + controller.get().getString(R.string.app_name), share());

        pick(2, "Share");
        // From a row's context menu the text is the row's title and URL; the intent is read here
        // directly because share() clicks the options menu.
        assertEquals("Listening to The Interview http://localhost:8461/shows/interview.mp3",
                shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AppHost.playableMedia(60000);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Tapping row 1 makes it the playing track, which the options-menu share then names.
        list.getChildAt(1).performClick();
        host.run();
        assertEquals("Listening to Jazz Station http://localhost:8462/live/jazz", share());
    }

    @Test
    public void aMalformedStatusLineGivesNoInfo() {
        // Null, empty, a line one field short, one with a non-number and a page without a body
        // each must give the shared empty instance, checked by identity.
        for (String page : Arrays.asList(null, "", "<html><body>3,1,5,32,2,128</body></html>",
                "<html><body>3,1,five,32,2,128,Song</body></html>", "Server not found")) {
            assertSame(page, StreamInfo.empty(), StreamInfo.parse(page));
        }
        // The comma list inside the body is parsed despite upper-case tags and a meta element. The
        // first, third, fourth and sixth values are current, peak and maximum listeners and
        // bitrate, and everything after the sixth comma is the song, commas included.
        StreamInfo info = StreamInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,5,32,2,128,Song, with commas</body></html>");
        assertNotSame(StreamInfo.empty(), info);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with commas", info.getSongTitle());
    }
}
