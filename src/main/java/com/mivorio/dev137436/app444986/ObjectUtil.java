/*
 * Null-tolerant equality: two nulls match; otherwise the first's equals decides.
 */
package com.mivorio.dev137436.app444986;

public final class ObjectUtil
{
    public static boolean areEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
