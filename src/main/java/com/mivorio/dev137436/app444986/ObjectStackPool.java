/*
 * Supplies the ObjectPool hooks for ObjectStack elements: a typed ObjectStack array, new stacks
 * built with the size field, and a release step that empties a stack.
 */
package com.mivorio.dev137436.app444986;

import androidx.recyclerview.widget.RecyclerView;

public final class ObjectStackPool extends ObjectPool{
    public RecyclerView.AdapterDataObserver observer;
    private int size;
    @Override
    protected final Object[] newArray(int size) {
        return new ObjectStack[size];
    }
    @Override
    protected final Object create() {
        return new ObjectStack(size);
    }
    @Override
    protected final void release(Object element) {
        ObjectStack stack = (ObjectStack) element;
        // Drop the stored references so a pooled stack keeps nothing alive.
        if (stack.items!=null) {
            // Counts down from count so that slots count-1 to 0 are nulled and count ends at 0.
            // For example, a count of 3 clears index 2, then 1, then 0.
            while (stack.count > 0)
                stack.items[--stack.count]=null;
        }
    }
}
