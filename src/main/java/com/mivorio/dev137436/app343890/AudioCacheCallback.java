package com.mivorio.dev137436.app343890;

/**
 * Implemented by AudioCacheService; no caller needs a method of it.
 */
public interface AudioCacheCallback {
}
