/*
 * Opens the main screen through the package's launcher intent while a station server runs. It then
 * checks the toolbar title, that the music controls are shown and that each list row carries the
 * matching title from the string array. Finally it renders the whole window into
 * target/screen.png.
 */
package com.mivorio.dev137436.app343890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.station.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as a user would: the station stand-in runs, Radio61383 opens from the
 * launcher entry, and what the screen shows is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Radio61383StartTest {
    private StationServer station;

    @Before
    public void startStation() throws Exception {
        station = StationServer.start(8461);
    }

    @After
    public void stopStation() {
        // Runs even when the test fails, so port 8461 is free again for the next test that starts
        // a server.
        station.stop();
    }

    @Test
    public void launcherOpensTheStationList() throws Exception {
        AppHost host = new AppHost();
        // Resolves the intent from the manifest's launcher entry, as a home screen would, rather
        // than naming the activity class directly.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The activity is driven through its lifecycle and made visible so its views are measured
        // and laid out before they are read and drawn.
        ActivityController<Radio61383> controller =
                Robolectric.buildActivity(Radio61383.class, launch).setup().visible();
        host.run();
        Radio61383 activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Radio61383_activity_title), toolbar.getTitle().toString());
        assertTrue(activity.findViewById(R.id.music_controls).isShown());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Radio61383_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // getChildAt only reaches rows that are laid out, so every title must fit within the 640dp
        // screen height or the lookup returns null.
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }

        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the image size; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
