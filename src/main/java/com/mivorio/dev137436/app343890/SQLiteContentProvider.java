/*
 * Abstract ContentProvider base that holds one per-thread Boolean flag in a ThreadLocal.
 */
package com.mivorio.dev137436.app343890;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
