/*
 * Reads the playback stream mode from the app's default shared preferences.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "stream_mode" setting; STREAM unless set.
     */
    public static StreamMode getStreamMode(Context context) {
        // valueOf needs the stored text to match a constant name exactly.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name()));
    }
}
