package com.mivorio.dev137436.app343890;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. It holds only a weak
 * reference, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
