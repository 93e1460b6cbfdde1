/*
 * Hands a service to bound clients through a weak reference, so the binder alone does not keep the
 * service alive; get() may return null.
 */
package com.dev.app.amal.mahire;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services from onBind: clients reach the service through
 * serviceRef.get().
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
