package com.elvaria.Jannifer.Lopez;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to its clients; the reference is weak, so get() may return null. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
