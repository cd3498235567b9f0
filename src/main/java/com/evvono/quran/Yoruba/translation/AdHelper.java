/*
 * Keeps the screens free of ads: setupBanner hides whatever banner container a screen passes in,
 * and the restart and stop hooks that the screens call do nothing at all.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' ad banner. The app's ad network is "none": no ad is loaded and the banner's
 * container stays hidden.
 */
public final class AdHelper {
    private AdHelper() { }

    public static void setupBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE also frees the container's space in the layout, which INVISIBLE would not.
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reload: no ad is shown. */
    public static void handleRestart() { }

    /** Nothing to pause: no ad is shown. */
    public static void onActivityStopped(Activity activity) { }
}
