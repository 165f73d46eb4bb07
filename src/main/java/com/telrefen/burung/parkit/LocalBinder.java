/*
 * Binder that holds its service only weakly, so serviceRef.get() may return null once the service
 * is collected.
 */
package com.telrefen.burung.parkit;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
