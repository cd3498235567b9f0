package com.evvono.quran.Yoruba.translation;

import android.app.Activity;
import android.widget.LinearLayout;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class AdHelper {
    public static void setupBanner(Activity activity, LinearLayout adLayout) { }
    public static void handleRestart() { }
    public static void onActivityStopped(Activity activity) { }
}
