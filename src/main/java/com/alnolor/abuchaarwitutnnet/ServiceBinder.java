/*
 * Wraps a service in a Binder. A bound client calls get on serviceReference, which returns null
 * once the service has been collected.
 */
package com.alnolor.abuchaarwitutnnet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client can't keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
