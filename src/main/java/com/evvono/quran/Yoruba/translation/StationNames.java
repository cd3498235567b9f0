/*
 * Turns a screen into its station index and an index into a display name. Both methods read
 * parallel string arrays, so the entries of the class array and the title array must stay in the
 * same order.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;

/**
 * Names of the app's screens ("stations") as the share texts give them. A station is a screen's
 * position in R.array.activity_000_classes.
 */
public final class StationNames {
    private StationNames() { }

    /** The position of the context's own screen in the list, or 0 when it is not listed. */
    public static int getDefaultStation(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Array entries are simple class names relative to this class's package.
        String prefix = StationNames.class.getPackage().getName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            // Compares the runtime class exactly, so a subclass or a non-activity context is not
            // found and gets station 0.
            if (context.getClass().getName().equals(prefix + classNames[i])) {
                return i;
            }
        }
        return 0;
    }

    /** The app's name with the title of the screen at index; the app's name alone for no screen. */
    public static String getStationName(Context context, int index) {
        String appName = context.getString(R.string.app_name);
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index of -1, or one past the end of the titles, falls through to the app name alone.
        if (index >= 0 && index < titles.length) {
            // The station_name format takes two arguments: the app name and then the title.
            return context.getString(R.string.station_name, appName, titles[index]);
        }
        return appName;
    }
}
