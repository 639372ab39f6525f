/*
 * Feeds the screen's storage-permission callback a pending row and type, written into its private
 * fields by reflection, and checks what follows. A granted request for a reachable show sends one
 * success broadcast and points the notification default at a media row for the copied file, while
 * an unreachable station sends one error broadcast. Unusable storage, a live stream or no phone
 * service each give a toast and start no service, and a denial resets the pending fields.
 * Broadcasts are collected by a local receiver registered in setup.
 */
package com.mivorio.dev137436.app343890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.mivorio.dev137436.station.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a show as a system sound: the screen's permission result starts SetRingtoneService,
 * which copies the track, registers it and makes it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action and extra names are this prefix plus a suffix, such as SET + "ERROR".
     */
    private static final String SET = AppHost.PREFIX + "SetRingtoneService.";
    /**
     * Row positions in the station list; SHOW also indexes the track-title array when the
     * registered title is checked.
     */
    private static final int LIVE = 0;
    private static final int SHOW = 2;

    private StationServer station;
    private AppHost host;
    private Radio61383 activity;
    /**
     * Filled by the receiver in arrival order; tests assert its size, so a second broadcast would
     * fail them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void openScreen() throws Exception {
        station = StationServer.start(8461);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        activity = Robolectric.buildActivity(Radio61383.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        // An intent matches only if each of its categories is in the filter, so this lets through
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** A pending request for the row, answered by the storage permission dialog. */
    private void answer(int track, int type, int result) throws Exception {
        // The fields are written before the callback, as a request from a row would have left
        // them; the denial test shows the callback resets them.
        pending("pendingTrack", track);
        pending("pendingType", type);
        // The type doubles as the request code, with one permission and one matching result.
        activity.onRequestPermissionsResult(type,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private void pending(String name, int value) throws Exception {
        // A renamed field makes getDeclaredField throw NoSuchFieldException, so the test errors
        // instead of failing an assertion.
        Field field = Radio61383.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(activity, value);
    }

    private int pending(String name) throws Exception {
        Field field = Radio61383.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(activity);
    }

    @Test
    public void downloadedShowBecomesTheNotificationSound() throws Exception {
        answer(SHOW, 2, PackageManager.PERMISSION_GRANTED);
        host.run();

        assertEquals(1, broadcasts.size());
        assertEquals(SET + "RINGTONE_SET", broadcasts.get(0).getAction());

        // Follows the notification default to its media row and reads the file path, notification
        // flag and title from it.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                    copy.getParentFile());
            // The copy must be exactly 256 * 1024 = 262144 bytes long.
            assertEquals(256 * 1024, copy.length());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
            assertEquals(activity.getResources().getStringArray(R.array.Radio61383_track_titles)[SHOW],
                    row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    @Test
    public void unreachableShowBroadcastsAnError() throws Exception {
        // With the server down the show cannot be fetched, which leads to the error broadcast.
        station.stop();
        answer(SHOW, 3, PackageManager.PERMISSION_GRANTED);
        host.run();

        assertEquals(1, broadcasts.size());
        assertEquals(SET + "ERROR", broadcasts.get(0).getAction());
        // Formatting the error string with an empty argument leaves just its fixed text, so this
        // checks the message starts with it whatever detail follows.
        assertTrue(broadcasts.get(0).getStringExtra(SET + "ERROR_MESSAGE")
                .startsWith(activity.getString(R.string.ringtone_error_copy, "")));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedRequestsToastAndStartNothing() throws Exception {
        // The checks run in order: storage first, then a live stream, then phone service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted storage refuses even a live row, as the storage check comes first.
        answer(LIVE, 1, PackageManager.PERMISSION_GRANTED);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.ringtone)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Phone type NONE is set here but does not decide the live row, which is refused at the
        // live-stream check before the phone check.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(LIVE, 1, PackageManager.PERMISSION_GRANTED);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.ringtone)));

        // The show row passes the live-stream check and reaches the phone check, which with phone
        // type NONE gives the wifi message.
        answer(SHOW, 1, PackageManager.PERMISSION_GRANTED);
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    private void assertRefused(String toast) {
        // Only the latest toast is read; because each step expects a different text, a step that
        // shows no toast fails here.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deniedPermissionClearsThePendingRequest() throws Exception {
        answer(SHOW, 2, PackageManager.PERMISSION_DENIED);

        // -1 marks that no request is pending.
        assertEquals(-1, pending("pendingTrack"));
        assertEquals(-1, pending("pendingType"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
