package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Grid settings: whether the column count follows the preferred column width, and that width in
 * pixels (300dp unless set).
 */
public final class LayoutPrefs {
    private LayoutPrefs() {
    }

    public static boolean isAutoColumnsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_columns", true);
    }

    public static int getPreferredColumnWidth(Context context) {
        int defaultWidth = (int) (300 * context.getResources().getDisplayMetrics().density);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("preferred_column_width", defaultWidth);
    }
}
