/*
 * Provides the base for screens, whose subclasses supply their layout, toolbar and
 * parent-navigation choices through abstract hooks. onCreate calls setContentView and then
 * configures the action bar's up button. The remaining overridable methods give defaults that
 * subclasses may replace.
 */
package com.telrefen.burung.parkit;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar.
 */
public abstract class AndromoActivity extends Activity {

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void onToolbarSwatchReady(int lightVibrantColor, int darkVibrantColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is installed before getActionBar, so the window decor and its action bar
		// exist when they are fetched.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			// The up arrow appears only when the subclass reports a reachable parent, and only if
			// the toolbar is enabled.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public static class ParentHelper {
		public boolean isReachable(Activity activity, String theme) {
			// A parent counts as reachable whenever the platform can build a parent activity
			// intent for this activity.
			return activity.getParentActivityIntent() != null;
		}
	}
}
