/*
 * Outcome of one status fetch. success() carries parsed metadata, and error() carries a string
 * with the empty metadata, so metadata is never null for readers.
 */
package com.telrefen.burung.parkit;

public final class MetadataFetchResult {
	public enum Status {
		SUCCESS,
		ERROR
	}

	public final Status status;
	public final IcecastMetadata metadata;
	public final String html;

	private MetadataFetchResult(Status status, IcecastMetadata metadata, String html) {
		this.status = status;
		this.metadata = metadata;
		this.html = html;
	}

	static MetadataFetchResult success(IcecastMetadata metadata) {
		return new MetadataFetchResult(Status.SUCCESS, metadata != null ? metadata : IcecastMetadata.empty(), null);
	}

	static MetadataFetchResult error(String html) {
		return new MetadataFetchResult(Status.ERROR, IcecastMetadata.empty(), html);
	}
}
