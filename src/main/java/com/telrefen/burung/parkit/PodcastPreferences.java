/*
 * Reads the player type saved under PLAYER_TYPE in the app's private preferences, falling back to
 * STREAM when nothing is saved or the name matches no constant.
 */
package com.telrefen.burung.parkit;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.telrefen.burung.parkit.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
