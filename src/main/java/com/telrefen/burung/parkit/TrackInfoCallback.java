/*
 * Receives one track's details as an AudioItem.
 */
package com.telrefen.burung.parkit;

public interface TrackInfoCallback {
	void onTrackInfo(AudioItem trackInfo);
}
