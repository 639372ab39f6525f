package com.mivorio.dev137436.app343890;

/**
 * The cache record of one audio uri: its download or playback status, whether its file is kept,
 * the file name and the playback progress.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean keep;
    public String fileName = "";
    public int progress;

    /**
     * The shared item handed out for uris without a record. Callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
