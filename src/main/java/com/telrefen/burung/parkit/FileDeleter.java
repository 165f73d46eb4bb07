/*
 * Deletes one file off the main thread and reports the outcome to the callback on the main thread.
 */
package com.telrefen.burung.parkit;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public interface DeleteCallback {
		void delResult(boolean deleted);
	}

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		if ((paths == null) || (paths.length == 0) || (paths[0] == null) || (paths[0].length() == 0)) return Boolean.FALSE;

		File file = new File(paths[0]);

		// A file that was already absent also counts as deleted; an empty or missing path counts
		// as a failure.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) callback.delResult((deleted != null) && deleted);
	}
}
