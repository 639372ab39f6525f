/*
 * Checks the custom views and the Glide setup with native graphics, so drawing yields real pixels
 * that can be inspected. The scrim layouts and the column grid are built on a plain activity, and
 * the station list and scrolling title come from the main screen built by openScreen. Glide's
 * decode format is read by reflection.
 */
package com.mivorio.dev137436.app343890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The custom views and the Glide module, on the screen where the app uses them or standing alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewsTest {
    private static ActivityController<Radio61383> openScreen() {
        AppHost host = new AppHost();
        ActivityController<Radio61383> controller = Robolectric.buildActivity(Radio61383.class).setup().visible();
        host.run();
        return controller;
    }

    @Test
    public void scrimLayoutsPaintTheInsetStrips() throws Exception {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        // Each layout is given an opaque red inset foreground.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrimInsetForeground, "#FFFF0000").build();
        for (Class<?> type : new Class<?>[]{ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, attrs);
            // fitSystemWindows is protected, so it is called by reflection to hand the layout
            // insets of 10 left, 20 top, 30 right and 40 bottom.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            fit.invoke(layout, new Rect(10, 20, 30, 40));
            // Measured and laid out at exactly 200 by 200 pixels so the strip edges fall at known
            // coordinates.
            layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 200, 200);
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            String name = type.getSimpleName();
            // The strips span y 0 to 19 at the top, y 160 (200 - 40) onward at the bottom, x 0 to
            // 9 at the left and x 170 (200 - 30) onward at the right; each probe sits inside one.
            assertEquals(name, Color.RED, bitmap.getPixel(100, 19));  // top
            assertEquals(name, Color.RED, bitmap.getPixel(100, 160)); // bottom
            assertEquals(name, Color.RED, bitmap.getPixel(9, 100));   // left
            assertEquals(name, Color.RED, bitmap.getPixel(170, 100)); // right
            // Inside the insets nothing is drawn, so the pixel stays fully transparent (0).
            assertEquals(name, 0, bitmap.getPixel(11, 21));
            assertEquals(name, 0, bitmap.getPixel(169, 159));
        }
    }

    @Test
    public void columnGridWidensToThePreferredColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The preferred width is stored before the list is attached, when the grid picks its span
        // count.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("preferred_column_width", 600).commit();
        RecyclerView list = new RecyclerView(activity);
        // Starts with 2 spans, the count the preferred width is divided by.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list, new FrameLayout.LayoutParams(1080, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, list.getWidth());
        // 1080 / 4 = 270 is the closest to 600 / 2 = 300.
        assertEquals(4, grid.getSpanCount());

        // Attached again, it starts from the count it was given, not from the one it chose.
        content.removeView(list);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());

        // With auto columns off, the grid keeps the count it was given.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("auto_columns", false).commit();
        content.removeView(list);
        // The count is set back to 2 while detached, so a kept 2 shows the grid did not recompute
        // it.
        grid.setSpanCount(2);
        content.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void stationListDropsItsAdapterWhenDetached() {
        ActivityController<Radio61383> controller = openScreen();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent detaches it, and the list lets go of its adapter then.
        assertNull(list.getAdapter());
    }

    @Test
    public void titleKeepsScrollingWithoutFocus() {
        Radio61383 activity = openScreen().get();
        TextView title = activity.findViewById(R.id.track_title);
        // The text is far longer than the title's width, so it has to scroll to be read.
        title.setText("The Interview, recorded live at the station with the whole band and guests");
        activity.findViewById(R.id.seekbar).requestFocus();
        // Focus moves to the seek bar and the window loses focus, so the title has neither view
        // nor window focus.
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertFalse(title.hasFocus());

        Bitmap before = draw(title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of main-looper time a different drawing shows that the text has
        // moved.
        assertFalse(before.sameAs(draw(title)));
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void glideStartsWithTheAppsModule() throws Exception {
        // Glide.get builds the singleton on first use, applying any module the app declares.
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).get().getApplicationContext());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        // Glide 3 decodes to RGB_565 unless a module asks otherwise.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
