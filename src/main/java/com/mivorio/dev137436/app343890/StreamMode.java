package com.mivorio.dev137436.app343890;

/**
 * Whether tracks play straight from the network or from the audio cache once downloaded.
 */
public enum StreamMode {
    STREAM,
    CACHE
}
