/*
 * Wraps the service in a weak reference, so a binder still held by a client does not keep the
 * service object alive.
 */
package com.Velsarel.SibadLagiTampan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients, through which they reach the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        // Clients must check get() for null once the service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
