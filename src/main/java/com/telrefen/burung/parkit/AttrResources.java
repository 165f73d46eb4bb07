package com.telrefen.burung.parkit;

/**
 * The app's attribute sets, in the order their readers index them.
 */
final class AttrResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
