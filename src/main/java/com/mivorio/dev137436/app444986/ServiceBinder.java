package com.mivorio.dev137436.app444986;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service; gives the service back.
 */
public final class ServiceBinder<T> extends Binder
{
    /**
     * A weak reference, so that a client holding the binder doesn't keep the service alive; get()
     * can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
