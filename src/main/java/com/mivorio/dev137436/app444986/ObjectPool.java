package com.mivorio.dev137436.app444986;

import java.util.Arrays;

/**
 * Base class for a pool of reusable objects. The elements are either kept in a plain array
 * indexed by position or, for larger sizes, in a sparse array that remembers the position
 * stored in each slot.
 */

public abstract class ObjectPool<E>
{
    protected abstract E create();

    protected abstract void release(E e);

    protected abstract E[] newArray(int size);

    /**
     * Direct mode (positions null): the slot is the position. Sparse mode: slot is position %
     * length, and positions holds each slot's owner, -1 for empty.
     */
    private E[] elements;

    private int[] positions;

    private int maxDirectSize = 16;

    private int growth = 16;

    private int size;

    /**
     * Grows the elements array when maxCapacity exceeds its length and creates the arrays
     * if they don't exist yet.
     *
     * @param maxCapacity           The required capacity of the pool
     * @param resetPositionCapacity The number of positions in use. When this value is greater
     *                              than the direct size limit, the elements will be stored in a
     *                              sparse array together with their positions
     *
     * @throws IllegalStateException if the positions array is longer than the elements array
     */
    public final void ensureCapacity(int maxCapacity, int resetPositionCapacity)
    {
        if (this.elements != null && maxCapacity > this.elements.length) {
            // Rounds up past maxCapacity to a multiple of growth. Example: 40 gives 48, and 32
            // also gives 48.
            int max = (maxCapacity / this.growth + 1) * this.growth;

            if (this.positions != null) {
                if (this.elements == null || this.elements.length < this.positions.length)
                    throw new IllegalStateException("positions.length > elements.length");

                E[] newElements = newArray(max);
                int[] newPositions = new int[max];
                Arrays.fill(newPositions, -1);

                for (int i = 0; i < this.positions.length; i++) {
                    int pos = this.positions[i];
                    if (pos != -1) {
                        // Slots are recomputed for the new length. On a collision the element
                        // already placed there is released and replaced.
                        int newIndex = pos % max;
                        if (newElements[newIndex] != null) {
                            release(newElements[newIndex]);
                        }
                        newElements[newIndex] = this.elements[i];
                        newPositions[newIndex] = pos;
                    } else if (this.elements[i] != null) {
                        release(this.elements[i]);
                    }
                }

                this.elements = newElements;
                this.positions = newPositions;
            } else if (this.elements != null) {
                E[] newItems = newArray(max);
                System.arraycopy(this.elements, 0, newItems, 0, this.elements.length);

                this.elements = newItems;
            }
        }

        if (this.elements == null) {
            // Up to maxDirectSize positions get a direct array; more get a sparse one.
            if (resetPositionCapacity <= this.maxDirectSize) {
                this.elements = newArray(Math.max(maxCapacity, resetPositionCapacity));
                this.positions = null;
            } else {
                int max = Math.max(maxCapacity, this.growth);

                this.elements = newArray(max);
                this.positions = new int[max];
                Arrays.fill(this.positions, -1);
            }
        }

        // size is overwritten on every call, even when the arrays are kept.
        this.size = resetPositionCapacity;
    }

    public final E get(int position)
    {
        // Passing the current length never grows the pool; it only creates the arrays on first
        // use.
        ensureCapacity(this.elements != null ? this.elements.length : this.growth, this.size);

        if (this.elements == null) return null;

        // In direct mode position must be below elements.length, or this throws
        // ArrayIndexOutOfBoundsException.
        if (this.elements.length >= this.size) {
            if (this.elements[position] == null) {
                this.elements[position] = create();
            }
        } else {
            // Example: length 16, size 40, position 21 maps to slot 5.
            int index = position % this.elements.length;

            if (this.elements[index] == null) {
                this.elements[index] = create();
            } else if (this.positions == null || this.positions[index] != position) {
                // If there is a different value in this spot,
                // reset it back to its original state by
                // calling release(item)
                release(this.elements[index]);
            }

            if (this.positions != null) {
                this.positions[index] = position;
            }
        }

        return this.elements[this.elements.length >= this.size ? position : position % this.elements.length];
    }
}
