/*
 * Callback that receives the MetadataFetchResult of a finished status fetch.
 */
package com.telrefen.burung.parkit;

public interface MetadataListener {
	void onMetadataDownloaded(MetadataFetchResult result);
}
