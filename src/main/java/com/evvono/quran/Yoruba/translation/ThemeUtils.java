package com.evvono.quran.Yoruba.translation;

import android.content.Context;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class ThemeUtils {
    public static int resolveResourceId(Context context, int attr) { return 0; }
    public static Context getThemedContext(Context context, int themeResId) { return context; }
    public static int getTextColor(Context context) { return 0; }
    public static int getTextColorWithDefault(Context context, int defaultColor) { return defaultColor; }
}
