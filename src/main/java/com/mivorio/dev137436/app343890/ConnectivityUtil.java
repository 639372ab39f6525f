package com.mivorio.dev137436.app343890;

import android.os.Environment;

/**
 * Tells whether the audio cache can be used right now.
 */
public class ConnectivityUtil {

    /**
     * True when external storage, which holds the cache directory, is mounted for writing.
     */
    public static boolean isCacheAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
