/*
 * Concatenates two arrays into a new one; lengths 3 and 2 give 5.
 */
package com.galvilor.core.utils;

public class UtilFunc {

    public static byte[] mergeBytes(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }
}
