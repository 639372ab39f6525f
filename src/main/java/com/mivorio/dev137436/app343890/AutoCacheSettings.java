package com.mivorio.dev137436.app343890;

/**
 * Settings for caching playlist items automatically.
 */
public class AutoCacheSettings {

    /**
     * Auto-caching is off; nothing turns it on.
     */
    public static boolean isEnabled() {
        return false;
    }
}
