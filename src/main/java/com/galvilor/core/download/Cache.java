/*
 * Growable byte store: append data, mark it complete, read by offset.
 */
package com.galvilor.core.download;

public interface Cache {

    void append(byte[] buffer, int length);

    long available();

    void complete();

    boolean isCompleted();

    int read(byte[] buffer, long offset, int length);

    void close();
}
