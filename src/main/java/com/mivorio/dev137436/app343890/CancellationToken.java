package com.mivorio.dev137436.app343890;

/**
 * Lets one thread ask a long task running on another to stop early.
 */
public interface CancellationToken {
    void cancel();

    boolean isCancelled();
}
