/*
 * Builds int hash codes by folding values into a running hash, and folds a long id into an int.
 */
package com.mivorio.dev137436.app444986;

import java.lang.reflect.Array;

public final class HashUtil
{
    public static int combine(int hash, int value)
    {
        // For example, combine(1, 5) gives 1 * 37 + 5 = 42. Overflow wraps silently.
        return hash * 37 + value;
    }

    public static int combine(int hash, Object value)
    {
        // Null counts as 0. Arrays, including primitive and nested ones, are folded element by
        // element through reflection, so an empty array leaves the hash unchanged.
        if (value == null) {
            hash = combine(hash, 0);
        } else if (!value.getClass().isArray()) {
            hash = combine(hash, value.hashCode());
        } else {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                hash = combine(hash, Array.get(value, i));
            }
        }

        return hash;
    }

    public static int hash(long id)
    {
        // The high 32 bits are XORed into the low 32 bits and 851 is added, so id 1 gives 852.
        return ((int) (id ^ (id >>> 32))) + 851;
    }
}
