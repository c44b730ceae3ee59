/*
 * Checks that ObjectStackPool hands out the same stack each time a position is asked for. A
 * position that shares a stack gets it back emptied. Growing the capacity keeps stacks already
 * handed out.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectStackPoolTest {
    @Test
    public void getReturnsPooledStackAndReleasesItForAnotherPosition() {
        ObjectStackPool pool = new ObjectStackPool();
        pool.ensureCapacity(2, 40);
        ObjectStack stack = (ObjectStack) pool.get(3);
        assertSame(stack, pool.get(3));
        stack.items = new Object[] {"row"};
        stack.count = 1;
        // With the capacity set by ensureCapacity(2, 40), position 19 gets the same stack as
        // position 3, and get clears its count and items before returning it.
        assertSame(stack, pool.get(19));
        assertEquals(0, stack.count);
        assertNull(stack.items[0]);
    }

    @Test
    public void freshPoolHandsOutAStack() {
        // Even with no ensureCapacity call, get must return a stack, not null.
        assertNotNull(new ObjectStackPool().get(0));
    }

    @Test
    public void growingThePoolKeepsItsStacks() {
        ObjectStackPool pool = new ObjectStackPool();
        pool.ensureCapacity(2, 40);
        ObjectStack stack = (ObjectStack) pool.get(3);
        // Raising the first argument from 2 to 20 must not replace the stack already given out for
        // position 3.
        pool.ensureCapacity(20, 40);
        assertSame(stack, pool.get(3));
    }
}
