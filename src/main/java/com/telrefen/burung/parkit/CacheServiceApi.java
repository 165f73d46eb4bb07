/*
 * Declares the callback used for cache status changes.
 */
package com.telrefen.burung.parkit;

public interface CacheServiceApi {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
