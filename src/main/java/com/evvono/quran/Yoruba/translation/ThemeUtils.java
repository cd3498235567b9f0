/*
 * Static lookups into a Context's theme: the resource an attribute points at, a context wrapped in
 * another theme, and the primary text colour with a fallback.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme values the screens colour their controls with.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** The resource id a theme attribute points at (such as R.attr.toolbar_theme), or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; false means the theme
        // lacks the attribute, hence 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (white where the theme gives none). */
    public static int getTextColor(Context context) {
        return getTextColorWithDefault(context, Color.WHITE);
    }

    /** The theme's primary text colour, or defaultColor where the theme gives none. */
    public static int getTextColorWithDefault(Context context, int defaultColor) {
        // Styled against the context's theme; index 0 below is the single attribute asked for
        // here.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the TypedArray is returned even if getColor throws.
            a.recycle();
        }
    }
}
