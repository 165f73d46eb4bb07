/*
 * Reports whether external storage is currently mounted, as Environment reports it.
 */
package com.telrefen.burung.parkit;

import android.os.Environment;

final class ExternalStorage {
	private ExternalStorage() {
	}

	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
