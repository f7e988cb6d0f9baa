/*
 * Checks that recursive_fifo hands bytes back in insertion order, clears isValid when a read finds
 * nothing, and on an overfull insert returns false and sets isOverflow.
 */
package com.bravimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecursiveFifoTest {

    @Test
    public void handsBackStoredBytesInOrderAndReportsOverflow() {
        // Three bytes fit in a capacity of 8; the fourth read finds nothing and clears isValid.
        recursive_fifo fifo = new recursive_fifo(8);
        assertTrue(fifo.insert(new byte[]{0x11, (byte) 0xAA, 0x00}, 3));
        for (byte expected : new byte[]{0x11, (byte) 0xAA, 0x00}) {
            assertEquals(expected, fifo.getByte());
            assertTrue(fifo.isValid);
        }
        fifo.getByte();
        assertFalse(fifo.isValid);

        recursive_fifo small = new recursive_fifo(4);
        // Four bytes into a capacity of 4 fail, yet the first three are kept, so one slot stays
        // unused; once drained, setByte stores again.
        assertFalse(small.insert(new byte[]{1, 2, 3, 4}, 4));
        assertTrue(small.isOverflow);
        for (byte expected = 1; expected <= 3; expected++) assertEquals(expected, small.getByte());
        small.getByte();
        assertFalse(small.isValid);
        small.setByte((byte) 5);
        assertEquals(5, small.getByte());
    }
}
