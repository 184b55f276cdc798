/*
 * Serves a fixed byte array as a Source. open must come before read, because it starts a fresh
 * stream at the offset; read returns -1 once the array is used up.
 */
package com.galvilor.core.download;

import java.io.ByteArrayInputStream;

public class ByteArraySource implements Source {
    private final byte[] data;
    private ByteArrayInputStream stream;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public void open(long offset) {
        stream = new ByteArrayInputStream(data);
        stream.skip(offset);
    }

    @Override
    public int read(byte[] buffer) {
        return stream.read(buffer, 0, buffer.length);
    }

    @Override
    public void close() {
    }
}
