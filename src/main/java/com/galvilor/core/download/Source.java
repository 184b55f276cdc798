/*
 * Byte source of known length: open at an offset, then read forward.
 */
package com.galvilor.core.download;

public interface Source {

    long length();

    void open(long offset);

    int read(byte[] buffer);

    void close();
}
