/*
 * Static helpers giving the app's single theme index, always 0, and its display name from the
 * app_name string resource.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * This app ships one theme, index 0.
     */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
