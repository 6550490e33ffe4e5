package com.weltatec.blackpinksongallnew;

import android.os.Binder;

/**
 * Hands a bound client the service itself, seen through the type T.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
