/*
 * Resolves colors and resource ids from Android theme attributes, falling back to a default when
 * they can't be resolved. Color lookups follow attribute references and accept either a literal
 * color or a color state list, whose default color is used. loadTheme builds a separate theme from
 * a style resource, and that theme can be passed to the text-color getters.
 */
package com.telrefen.burung.parkit;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Unresolved or non-color attributes yield 0.
	 */
	static int resolveColor(Context context, int attr) {
		return resolveColor(context.getTheme(), attr, 0);
	}

	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed here, so a referencing attribute may carry its target id in
		// data rather than resourceId; 0 means the attribute is absent.
		if (context.getTheme().resolveAttribute(attr, value, false)) {
			return value.resourceId != 0 ? value.resourceId : value.data;
		}
		return 0;
	}

	static Resources.Theme loadTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// force=true lets the style overwrite attributes already present in the new theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	static int getPrimaryTextColor(Resources.Theme theme) {
		// Falls back to opaque black.
		return resolveColor(theme, android.R.attr.textColorPrimary, 0xff000000);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
		return resolveColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int resolveColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return defaultColor;
		}
		// Literal colors such as #RGB or #AARRGGBB values arrive directly in data.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			// A color resource such as a selector is loaded as a state list, and its default
			// (stateless) color is returned.
			return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
		}
		return defaultColor;
	}
}
