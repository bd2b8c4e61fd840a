/*
 * Wraps a service in a weak reference for its binder; a client calls serviceReference.get(), which
 * gives null once the service has been collected.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The service is held weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
