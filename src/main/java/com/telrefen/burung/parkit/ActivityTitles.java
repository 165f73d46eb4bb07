/*
 * Resolves a screen's display label from the manifest by taking the class name at the given index
 * of a string-array resource and falling back to the application label when that fails.
 */
package com.telrefen.burung.parkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager packageManager = context.getPackageManager();
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Reached for an out-of-range index, including a negative one, and when the named activity
		// is not declared in the package.
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
