package com.evvono.quran.Yoruba.translation;

import java.util.Date;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class DateParser {
    public static Date parse(String date) { return null; }
}
