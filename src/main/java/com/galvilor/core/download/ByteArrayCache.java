/*
 * Keeps downloaded bytes in memory as one growing array. append adds bytes at the end, read copies
 * bytes from any offset, and complete only sets the flag that isCompleted reports. The array
 * reference is volatile and is replaced, never changed in place, so readers on other threads
 * always see a whole array.
 */
package com.galvilor.core.download;

import com.galvilor.core.utils.Preconditions;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class ByteArrayCache implements Cache {
    private volatile byte[] data;
    private volatile boolean completed;

    public ByteArrayCache() {
        this(new byte[0]);
    }

    public ByteArrayCache(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }

        this.data = data;
    }

    @Override
    public void append(byte[] buffer, int length) {
        Preconditions.checkNotNull(data);
        Preconditions.checkArgument(length >= 0 && length <= buffer.length);

        // Builds a new array with the old contents plus room for length more bytes, then copies in
        // the first length bytes of buffer. The new array is assigned last, so readers keep using
        // the full old array until the copy is done.
        byte[] newData = Arrays.copyOf(data, data.length + length);
        System.arraycopy(buffer, 0, newData, data.length, length);
        data = newData;
    }

    @Override
    public long available() {
        return data.length;
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public int read(byte[] buffer, long offset, int length) {
        // Example: with 10 bytes cached, offset 4 and length 8 return 6 bytes, while offset 10
        // returns -1.
        if (offset >= data.length) {
            return -1;
        }

        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }

        // offset is the position in the cached data, the buffer is filled from its start
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        input.skip(offset);
        return input.read(buffer, 0, length);
    }

    @Override
    public void close() {}
}
