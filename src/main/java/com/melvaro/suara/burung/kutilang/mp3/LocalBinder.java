package com.melvaro.suara.burung.kutilang.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handing a bound service's own instance to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
