package com.evvono.quran.Yoruba.translation;

import android.os.Binder;

import java.lang.ref.WeakReference;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
