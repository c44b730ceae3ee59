/*
 * A fixed-size object array with a used-slot count starting at zero.
 */
package com.mivorio.dev137436.app444986;

final class ObjectStack {
    Object[] items;
    int count;

    ObjectStack(int size) {
        items = new Object[size];
    }
}
