/*
 * An abstract ContentProvider base holding a per-thread Boolean, inTransaction, which starts null
 * on each thread.
 */
package com.mivorio.dev183678.app175554;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
