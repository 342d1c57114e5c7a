/*
 * After binding, a client reaches the service through serviceReference.get() and must check for
 * null on each use, because the reference clears once the service is only weakly reachable.
 */
package com.elmezo.Baqarasudaysibedon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() then gives null.
 */
public class ServiceBinderWrapper<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinderWrapper(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
