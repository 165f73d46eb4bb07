/*
 * Holds one cache entry's mutable state, whose copy constructor lets the map hand out snapshots
 * instead of stored instances.
 */
package com.telrefen.burung.parkit;

public class CacheItem {
	public boolean downloaded;
	public Status status = Status.NONE;
	public String filePath = "";
	public int progress;

	public enum Status {
		QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheItem() {
	}

	CacheItem(CacheItem other) {
		downloaded = other.downloaded;
		status = other.status;
		filePath = other.filePath;
		progress = other.progress;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
