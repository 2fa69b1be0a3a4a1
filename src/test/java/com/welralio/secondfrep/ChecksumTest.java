package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ChecksumTest {

    @Test
    public void hashDependsOnOrderAndTellsNullFromEmpty() {
        Checksum a = new Checksum();
        a.addInt(1);
        a.addInt(2);
        assertEquals((17 * 37 + 1) * 37 + 2, a.hash);

        Checksum b = new Checksum();
        b.addInt(2);
        b.addInt(1);
        assertNotEquals(a.hash, b.hash);

        Checksum nul = new Checksum();
        nul.addObject(null);
        Checksum empty = new Checksum();
        empty.addObject(new int[0]);
        assertEquals(17 * 37, nul.hash);
        assertEquals(17, empty.hash);
    }
}
