/*
 * Stand-in for the ad network: it shows no ad. The screens call it where the
 * real network would load and refresh a banner; here the ad space stays empty.
 */
package com.telrefen.burung.parkit;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
