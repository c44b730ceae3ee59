/*
 * Abstract content-provider base holding one Boolean per thread.
 */
package com.mivorio.dev137436.app444986;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
