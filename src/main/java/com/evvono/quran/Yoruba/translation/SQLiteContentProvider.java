/*
 * Abstract content provider base that carries a private flag held separately for each thread.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
