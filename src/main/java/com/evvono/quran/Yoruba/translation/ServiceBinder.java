/*
 * A generic binder that hands a local service to the clients bound to it.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: the service itself, held weakly so that a
 * connection kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients call get() and must handle null, which is what it returns once the service has been
     * collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
