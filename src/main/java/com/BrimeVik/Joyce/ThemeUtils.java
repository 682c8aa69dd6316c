/*
 * Reads values out of a context's theme: the resource id behind an attribute, a context wrapped in
 * another theme, and the primary text colour, each a single stateless lookup.
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the screens' colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id the theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The final true resolves references, so an attribute that points at another attribute
		// ends at a resource id, not at the reference.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the context's theme. */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, 0);
		} finally {
			// A styled attributes array must be recycled after use; finally does it even when
			// getColor throws.
			a.recycle();
		}
	}
}
