package com.mivorio.dev137436.app343890;

/**
 * A CancellationToken backed by a volatile flag; once cancelled it stays cancelled.
 */
public class SimpleCancellationToken implements CancellationToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
