/*
 * Describes one playable track: its URI, texts and a Type, which says whether it comes from the
 * app's assets, a remote file or a live stream. It is Parcelable so it can pass between
 * components. The public constructor replaces nulls, but parcel reading does not. Two equality
 * notions exist: equals compares every field exactly, while isSameItem compares only normalized
 * URIs.
 */
package com.telrefen.burung.parkit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class AudioItem implements Parcelable {
	public String title;
	public String description;
	/**
	 * Only the parcel constructor sets these; the public constructor leaves them empty.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public String uri;
	public Type type;

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : Type.ASSET;
	}

	/**
	 * Field order must match writeToParcel. A null type name yields a null type, which makes
	 * isRemote true and isAsset false.
	 */
	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		type = typeName != null ? Type.valueOf(typeName) : null;
	}

	public enum Type {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public static Type fromString(String s) {
			String value = s != null ? s.trim() : "";
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return isHttp(value) ? REMOTE : ASSET;
		}
	}

	private static boolean isHttp(String s) {
		if (s == null) {
			return false;
		}
		String lower = s.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean hasShareableUri() {
		return isRemote() && isHttp(uri);
	}

	public boolean isRemote() {
		return type != Type.ASSET;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims spaces and removes at most one trailing slash, so "x//" becomes "x/".
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String result = uri.trim();
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Stricter than isSameItem: differing metadata or uri case makes items unequal.
		return Objects.equals(title, other.title) && Objects.equals(description, other.description)
				&& Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
				&& Objects.equals(year, other.year) && Objects.equals(uri, other.uri)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, description, artist, album, year, uri, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
