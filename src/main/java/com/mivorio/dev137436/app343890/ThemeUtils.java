package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the toolbar's colours from the style that a theme attribute names.
 */
public final class ThemeUtils {
    private static final int[] TOOLBAR_ATTRS = { android.R.attr.textColorPrimary, R.attr.colorAccent };

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the current theme points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static TypedArray obtainToolbarStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TOOLBAR_ATTRS);
    }

    /**
     * Reads and recycles the style; white when it sets no text colour.
     */
    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    public static int getAccentColor(TypedArray style, int defaultColor) {
        int color = style.getColor(1, defaultColor);
        style.recycle();
        return color;
    }
}
