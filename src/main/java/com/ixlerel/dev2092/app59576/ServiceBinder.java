package com.ixlerel.dev2092.app59576;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service by weak reference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Weak, so a held binder does not keep the service alive; get() can return null.
        this.service = new WeakReference<>(service);
    }
}
