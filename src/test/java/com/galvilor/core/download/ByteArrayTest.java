/*
 * Checks the in-memory cache and source against the Cache and Source contracts: partial appends,
 * reads from an offset, the end-of-data result and a rejected length.
 */
package com.galvilor.core.download;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ByteArrayTest {

    @Test
    public void cacheAppendsAndReadsFromAnOffset() {
        ByteArrayCache cache = new ByteArrayCache();
        // Only the first three bytes are taken, so the 9 never enters the cache.
        cache.append(new byte[]{1, 2, 3, 9}, 3);
        cache.append(new byte[]{4, 5}, 2);
        assertEquals(5, cache.available());
        assertFalse(cache.isCompleted());
        cache.complete();
        assertTrue(cache.isCompleted());

        byte[] buffer = new byte[4];
        // From offset 2 the bytes 3, 4, 5 are read: three, fewer than asked, leaving the last slot
        // at 0.
        assertEquals(3, cache.read(buffer, 2, 4));
        assertArrayEquals(new byte[]{3, 4, 5, 0}, buffer);
        // Offset 5 equals the available count, so read reports -1 rather than 0.
        assertEquals(-1, cache.read(buffer, 5, 4));
        try {
            // A length longer than the array is refused and leaves the stored bytes unchanged.
            cache.append(new byte[2], 3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(5, cache.available());
    }

    @Test
    public void sourceReadsFromAnOffset() {
        ByteArraySource source = new ByteArraySource(new byte[]{1, 2, 3, 4, 5});
        assertEquals(5, source.length());
        source.open(3);
        byte[] buffer = new byte[4];
        // Opened at 3 in five bytes, two remain; the next read gives -1.
        assertEquals(2, source.read(buffer));
        assertArrayEquals(new byte[]{4, 5, 0, 0}, buffer);
        assertEquals(-1, source.read(buffer));
    }
}
