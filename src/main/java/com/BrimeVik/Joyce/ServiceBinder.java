/*
 * Wraps a service in a weak reference, so serviceReference.get() can return null once the service
 * is gone and callers must check.
 */
package com.BrimeVik.Joyce;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients get the service from serviceReference.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
