/*
 * Wraps a service object in a Binder, so a client in the same process can cast the IBinder it
 * receives and call getService.
 */
package com.solnorel.albarzanji.id;

import android.os.Binder;

/**
 * Hands the bound client the service itself, for clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
