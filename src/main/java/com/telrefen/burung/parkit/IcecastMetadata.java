/*
 * Immutable snapshot of a stream server's status: stream state, listener counts, bitrate and the
 * current song title. The status-page parser builds instances, and empty() gives one shared
 * all-zero value that error results carry.
 */
package com.telrefen.burung.parkit;

public final class IcecastMetadata {
	private static final IcecastMetadata EMPTY = new IcecastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int streamStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	IcecastMetadata(int streamStatus, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as an empty string, so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static IcecastMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
