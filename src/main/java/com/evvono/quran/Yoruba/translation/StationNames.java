package com.evvono.quran.Yoruba.translation;

import android.content.Context;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class StationNames {
    public static int getDefaultStation(Context context) { return 0; }
    public static String getStationName(Context context, int index) { return ""; }
}
